/*
 * Checks the data bridge through the npdatabridge.* server commands and through the engine's
 * classes directly. setUp points nphome at a temp directory, logs in, and recreates the tables
 * dbt_src, dbt_tgt, dbt_sub, dbt_rel and dbt_code and the sequence dbt_seq. It seeds source rows
 * (1,'a',5,'X') and (2,'b',7,'Y') and the codes X→叉, Y→歪. Static helpers build table, logic table,
 * assignment and bridge wrappers, pack plans into zips, and send requests, where send asserts a
 * +OK answer. Each test first clears the target tables it reads, so it does not depend on rows
 * another test left.
 */
package com.callebex.npserver.databridge.executor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Vector;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.rule.define.Send2databridgeRule;
import com.callebex.np.server.Testlogin;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.SendHelper;
import com.callebex.np.util.UpdateHelper;
import com.callebex.npserver.databridge.Constant;
import com.callebex.npserver.databridge.DatabridgeuploadFrame;
import com.callebex.npserver.databridge.actions.CallsbridgeparamsDlg;
import com.callebex.npserver.databridge.actions.CallserviceparamsDlg;
import com.callebex.npserver.databridge.actions.LTranActionBase;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.service.DatabridgeServicebase;
import com.callebex.npserver.databridge.service.LogictableExtserviceIF;
import com.callebex.npserver.databridge.service.MonitorcolRuninfo;
import com.callebex.npserver.databridge.service.Oracle2sqlserver;
import com.callebex.npserver.databridge.setup.ViewlogictableFrame;
import com.callebex.npserver.databridge.setup.Viewlogtablecond;
import com.callebex.npserver.databridge.wrapper.DatabridgeMonitorSvrWrap;
import com.callebex.npserver.databridge.wrapper.DatabridgeMonitorSvrsWrap;
import com.callebex.npserver.databridge.wrapper.DatabridgeMonitorWrap;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;
import com.callebex.npserver.databridge.wrapper.ConstraintcheckWrapper;
import com.callebex.npserver.databridge.wrapper.DatabridgeexecNode;
import com.callebex.npserver.databridge.wrapper.Databridgenamefile;
import com.callebex.npserver.databridge.wrapper.DatabridgeplanWrapper;
import com.callebex.npserver.databridge.wrapper.DatabridgeServiceWrap;
import com.callebex.npserver.databridge.wrapper.DatabridgeserviceParamWrap;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.LogictableExtserviceWrap;
import com.callebex.npserver.databridge.wrapper.Ltran2databridge;
import com.callebex.npserver.databridge.wrapper.Ltranbackwardwrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;
import com.callebex.npserver.databridge.wrapper.QueryseqnodeWrap;
import com.callebex.npserver.databridge.wrapper.TrancodeWrap;
import com.callebex.npserver.databridge.wrapper.UpdatesetWrap;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

/**
 * The data bridge through the server commands npdatabridge.* (in-process server): plans, test runs,
 * sent rows; and the engine's rules: assign methods, relating, checks, code translation, extension
 * service, backward actions, sub-bridge keys.
 */
class DatabridgeTest {
	static File home;
	/**
	 * The nphome value setUp replaced; null means the property was unset, and tearDown then clears
	 * it.
	 */
	static String oldhome;

	@BeforeAll
	static void setUp() throws Exception {
		DefaultNPParam.debug = 1;
		oldhome = System.getProperty("nphome");
		home = Files.createTempDirectory("npdb").toFile();
		System.setProperty("nphome", home.getPath());
		Testlogin.login();
		// Drops first, so each run starts from the same seeded rows. mtime defaults to now(), and
		// it is the column the monitor tests poll.
		sql("drop table if exists dbt_src", "drop table if exists dbt_tgt", "drop table if exists dbt_sub",
				"drop table if exists dbt_rel", "drop table if exists dbt_code", "drop sequence if exists dbt_seq",
				"create table dbt_src(id numeric primary key, name varchar(20), qty numeric, code varchar(10), mtime timestamp(0) default now())",
				"create table dbt_tgt(tid numeric primary key, srcid numeric, name varchar(20), qty numeric,"
						+ " opid varchar(10), cnt numeric, mx numeric, mn numeric, kind varchar(10), cname varchar(20), flag varchar(10))",
				"create table dbt_sub(sid numeric primary key, tid numeric, note varchar(20))",
				"create table dbt_rel(relid numeric primary key, srcid numeric, tid numeric)",
				"create table dbt_code(code varchar(10), cname varchar(20))", "create sequence dbt_seq",
				"insert into dbt_src values(1,'a',5,'X')", "insert into dbt_src values(2,'b',7,'Y')",
				"insert into dbt_code values('X','叉')", "insert into dbt_code values('Y','歪')");
	}

	@AfterAll
	static void tearDown() {
		if (oldhome == null)
			System.clearProperty("nphome");
		else
			System.setProperty("nphome", oldhome);
	}

	/**
	 * Runs each statement in order on one connection and commits once at the end; if one throws,
	 * the rest don't run and the commit is not reached.
	 */
	static void sql(String... sqls) throws Exception {
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			for (String s : sqls)
				new UpdateHelper(s).executeUpdate(con);
			con.commit();
		}
	}

	static DBTableModel select(String sql) throws Exception {
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			return new SelectHelper(sql).executeSelect(con);
		}
	}

	/**
	 * One primary key and one sequence name; an empty sequence is passed for tables whose keys
	 * come from elsewhere. A column is NUMBER when its name ends in id, starts with m, or is qty
	 * or cnt; otherwise it is VARCHAR2, always of length 20. So srcid and mx are NUMBER, and cname
	 * and flag are VARCHAR2.
	 */
	static Dbtablewrap table(String name, String pk, String seq, String... cols) {
		Dbtablewrap t = new Dbtablewrap();
		t.tablename = name;
		t.pkcolnames = new String[] { pk };
		t.seqnames = new String[] { seq };
		for (String c : cols)
			t.cols.add(new DBColumnInfo(c, c.endsWith("id") || c.equals("qty") || c.equals("cnt") || c.startsWith("m")
					? "NUMBER" : "VARCHAR2", 20, 0));
		return t;
	}

	static Logictablewrap logic(String name, String sourcetarget, Dbtablewrap... tables) {
		Logictablewrap l = new Logictablewrap();
		l.logictablename = name;
		l.sourcetarget = sourcetarget;
		for (Dbtablewrap t : tables)
			l.dbtables.add(t);
		return l;
	}

	/**
	 * Used for column assignments, relate columns and parent-column links alike: the target
	 * column, the method, and a source that may hold ${table.column} references.
	 */
	static Columnassignwrap assign(String target, String method, String src) {
		Columnassignwrap c = new Columnassignwrap();
		c.targetcolname = target;
		c.assignmethod = method;
		c.srccolname = src;
		return c;
	}

	/** bridge dbt_src -> dbt_tgt related by srcid = ${DBT_SRC.ID} */
	static Databridgewrap bridge(String name) {
		// Source and target both use the connection 主连接. srcid and name are copied, and the relate
		// pair srcid = source id is how a rerun finds its earlier target row: the second run
		// reports 修改 instead of 新增.
		Databridgewrap b = new Databridgewrap();
		b.databridgename = name;
		b.srcdsname = "主连接";
		b.srcds = new Datasourcewrap();
		b.srclogictable = logic("源", Constant.datasourcefrom_source, table("dbt_src", "id", "", "id", "name", "qty", "code"));
		Ltranwrap lt = new Ltranwrap();
		lt.ltranname = "到目标";
		lt.targetdsname = "主连接";
		lt.targetds = new Datasourcewrap();
		lt.targetlogictable = logic("目标", Constant.datasourcefrom_target,
				table("dbt_tgt", "tid", "dbt_seq", "tid", "srcid", "name", "qty", "opid", "cnt", "mx", "mn", "kind", "cname", "flag"));
		lt.columnassigns.add(assign("dbt_tgt.srcid", "=", "${dbt_src.id}"));
		lt.columnassigns.add(assign("dbt_tgt.name", "=", "${dbt_src.name}"));
		lt.relatecolsassigndirect.add(assign("dbt_tgt.srcid", "=", "${dbt_src.id}"));
		b.ltrans.add(lt);
		return b;
	}

	static ServerResponse send(ClientRequest req) throws Exception {
		ServerResponse resp = SendHelper.sendRequest(req);
		// The server's command text is the failure message.
		assertTrue(resp.getCommand().startsWith("+OK"), resp.getCommand());
		return resp;
	}

	/**
	 * namevalues alternate name and value, so the count must be even; an odd count throws on the
	 * last name.
	 */
	static ClientRequest request(String command, String... namevalues) {
		ClientRequest req = new ClientRequest(command);
		ParamCommand pc = new ParamCommand();
		for (int i = 0; i < namevalues.length; i += 2)
			pc.addParam(namevalues[i], namevalues[i + 1]);
		req.addCommand(pc);
		return req;
	}

	static ServerResponse testBridge(Databridgewrap b) throws Exception {
		// Tests the whole bridge with no entry condition, so every source row is taken.
		return send(request("npdatabridge.测试数据桥", "testtype", "all", "gstring", b.toGson(), "entrywheres", ""));
	}

	static String info(ServerResponse resp) {
		ParamCommand p = (ParamCommand) resp.commandAt(1);
		// Joins runinfo and errormessage so one contains check covers either; a missing value
		// shows up as the text null.
		return p.getValue("runinfo") + p.getValue("errormessage");
	}

	/**
	 * databridgeplan.txt holds the plan's JSON, and each bridge goes in as name.model, the file
	 * names the plan lists in databridgenames.
	 */
	static byte[] planzip(DatabridgeplanWrapper plan, Databridgewrap... bridges) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		zos.putNextEntry(new ZipEntry("databridgeplan.txt"));
		zos.write(new Gson().toJson(plan).getBytes("UTF-8"));
		for (Databridgewrap b : bridges) {
			zos.putNextEntry(new ZipEntry(b.databridgename + ".model"));
			zos.write(new Gson().toJson(b).getBytes("UTF-8"));
		}
		zos.close();
		return bos.toByteArray();
	}

	/**
	 * Sends data[from..to) as one chunk; finished is true only for the chunk that reaches the end.
	 * Example: a 300-byte zip sent as 0..100 then 100..300 gives length 100, startpos 0, finished
	 * false, then length 200, startpos 100, finished true.
	 */
	static void upload(String fileuri, byte[] data, int from, int to) throws Exception {
		ClientRequest req = request("npdatabridge.上传数据桥方案文件", "withfile", "true", "length", String.valueOf(to - from),
				"startpos", String.valueOf(from), "finished", String.valueOf(to == data.length), "fileuri", fileuri);
		req.addCommand(new BinfileCommand(data, from, to - from));
		assertEquals("+OK", ((StringCommand) SendHelper.sendRequest(req).commandAt(0)).getString());
	}

	@Test
	void planUploadedListedTestedWithSubbridgeAndDeleted() throws Exception {
		sql("delete from dbt_tgt", "delete from dbt_sub");
		Databridgewrap parent = bridge("主桥");
		// sub-bridge: its source is the parent's target table, fed with the parent's target keys
		Databridgewrap sub = new Databridgewrap();
		sub.databridgename = "下级桥";
		sub.srcdsname = "主连接";
		sub.srcds = new Datasourcewrap();
		sub.srclogictable = logic("源", Constant.datasourcefrom_source, table("dbt_tgt", "tid", "", "tid", "name"));
		Ltranwrap lt = new Ltranwrap();
		lt.ltranname = "到子表";
		lt.targetdsname = "主连接";
		lt.targetds = new Datasourcewrap();
		lt.targetlogictable = logic("子表", Constant.datasourcefrom_target, table("dbt_sub", "sid", "dbt_seq", "sid", "tid", "note"));
		lt.columnassigns.add(assign("dbt_sub.tid", "=", "${dbt_tgt.tid}"));
		lt.columnassigns.add(assign("dbt_sub.note", "=", "${dbt_tgt.name}"));
		// The sub rows are found again by tid, so a rerun updates them instead of adding more.
		lt.relatecolsassigndirect.add(assign("dbt_sub.tid", "=", "${dbt_tgt.tid}"));
		sub.ltrans.add(lt);

		DatabridgeplanWrapper plan = new DatabridgeplanWrapper();
		plan.planname = "测试方案";
		plan.databridgenames.add(new Databridgenamefile("主桥", "主桥.model"));
		plan.databridgenames.add(new Databridgenamefile("下级桥", "下级桥.model"));
		DatabridgeexecNode node = new DatabridgeexecNode();
		node.databridgename = "主桥";
		// Runs 下级桥 under the ltran 到目标 of 主桥.
		Ltran2databridge l2 = new Ltran2databridge();
		l2.ltranname = "到目标";
		l2.subexecnode = new DatabridgeexecNode();
		l2.subexecnode.databridgename = "下级桥";
		node.ltran2databridges.add(l2);
		plan.databridgeexecs.add(node);
		byte[] zip = planzip(plan, parent, sub);
		String uri = "fileuri://com/callebex/npserver/databridgeplan/测试方案.zip";
		// Uploaded in two chunks, the first 100 bytes and then the rest, so the server has to join
		// them.
		upload(uri, zip, 0, 100);
		upload(uri, zip, 100, zip.length);

		ServerResponse list = send(new ClientRequest("npdatabridge.下载数据桥方案清单"));
		// The first command is the status, followed by one per plan, so one plan gives two
		// commands.
		assertEquals(2, list.getCommandcount());
		assertEquals("测试方案", new Gson().fromJson(((StringCommand) list.commandAt(1)).getString(),
				DatabridgeplanWrapper.class).planname);

		ServerResponse run = send(request("npdatabridge.测试数据桥方案", "planname", "测试方案", "databridgename", "主桥",
				"entrywheres", ""));
		// Both source rows are new: 新增2行, count 2 and two returned rows.
		assertTrue(info(run).contains("新增2行"), info(run));
		assertEquals("2", ((ParamCommand) run.commandAt(1)).getValue("count"));
		assertEquals(2, ((DataCommand) run.commandAt(2)).getDbmodel().getRowCount());
		DBTableModel subrows = select("select s.note from dbt_sub s,dbt_tgt t where s.tid=t.tid order by s.note");
		assertEquals(2, subrows.getRowCount());
		// The sub-bridge made one dbt_sub row per target row, with note copied from name; a sorts
		// first.
		assertEquals("a", subrows.getItemValue(0, "note"));

		run = send(request("npdatabridge.测试数据桥方案", "planname", "测试方案", "databridgename", "主桥", "entrywheres", ""));
		// The rerun finds both rows through srcid and updates them without adding more.
		assertTrue(info(run).contains("修改2行"), info(run));
		assertEquals(2, select("select tid from dbt_tgt").getRowCount());

		// A filename that climbs out of the plan directory with ../ must give -ERROR; sendRequest
		// is called directly because send would fail on it.
		ServerResponse outside = SendHelper.sendRequest(request("npdatabridge.删除数据桥方案", "planname", "x", "filename", "../x.zip"));
		assertTrue(outside.getCommand().startsWith("-ERROR"), outside.getCommand());
		send(request("npdatabridge.删除数据桥方案", "planname", "测试方案", "filename", "测试方案.zip"));
		// Only the status command remains after the delete.
		assertEquals(1, send(new ClientRequest("npdatabridge.下载数据桥方案清单")).getCommandcount());
	}

	@Test
	@SuppressWarnings("unchecked")
	void saveAllUploadsEveryChangedPlan() throws Exception {
		for (String name : new String[] { "改一", "改二" }) {
			DatabridgeplanWrapper p = new DatabridgeplanWrapper();
			p.planname = name;
			// A plan with no bridges yet.
			byte[] zip = planzip(p);
			upload("fileuri://com/callebex/npserver/databridgeplan/" + name + ".zip", zip, 0, zip.length);
		}
		DatabridgeuploadFrame frm = new DatabridgeuploadFrame();
		try {
			// planModel and plans are private fields of the frame, read by reflection.
			Field f = DatabridgeuploadFrame.class.getDeclaredField("planModel");
			f.setAccessible(true);
			DBTableModel planModel = (DBTableModel) f.get(frm);
			f = DatabridgeuploadFrame.class.getDeclaredField("plans");
			f.setAccessible(true);
			// both plans get a bridge and are marked modified, as the bridge editor leaves them
			for (DatabridgeplanWrapper p : (Vector<DatabridgeplanWrapper>) f.get(frm)) {
				if (!p.planname.startsWith("改"))
					continue;
				// The plan is downloaded before it is edited.
				DatabridgeuploadFrame.downloadPlan(p.planname);
				DatabridgeexecNode node = new DatabridgeexecNode();
				node.databridgename = "新桥";
				p.databridgeexecs.add(node);
				// The plan's row is found by name in the frame's table model.
				planModel.setdbStatus(planModel.searchColumnvalue("planname", p.planname), 2);
			}
			// saveAll is private, so it is invoked by reflection.
			Method saveAll = DatabridgeuploadFrame.class.getDeclaredMethod("saveAll");
			saveAll.setAccessible(true);
			saveAll.invoke(frm);
			ServerResponse list = send(new ClientRequest("npdatabridge.下载数据桥方案清单"));
			int saved = 0;
			// Starts at 1 to skip the status command.
			for (int i = 1; i < list.getCommandcount(); i++) {
				DatabridgeplanWrapper p = new Gson().fromJson(((StringCommand) list.commandAt(i)).getString(),
						DatabridgeplanWrapper.class);
				// Counts only the 改 plans that now have exactly the one added node.
				if (p.planname.startsWith("改") && p.databridgeexecs.size() == 1)
					saved++;
			}
			assertEquals(2, saved);
		} finally {
			frm.dispose();
			for (String name : new String[] { "改一", "改二" }) {
				send(request("npdatabridge.删除数据桥方案", "planname", name, "filename", name + ".zip"));
				// The folder's file is deleted before the folder, since File.delete fails on a
				// non-empty directory.
				new File(DatabridgeuploadFrame.rootdir, name + "/databridgeplan.txt").delete();
				new File(DatabridgeuploadFrame.rootdir, name).delete();
				new File(DatabridgeuploadFrame.rootdir, name + ".zip").delete();
			}
		}
	}

	@Test
	void assignMethodsMergeWithTheTargetRow() throws Exception {
		sql("delete from dbt_tgt");
		Databridgewrap b = bridge("赋值");
		Ltranwrap lt = b.ltrans.get(0);
		// The add, count, max and min methods fold each run's source value into the existing
		// target row.
		lt.columnassigns.add(assign("dbt_tgt.qty", Constant.colassignmethod_add, "${dbt_src.qty}"));
		lt.columnassigns.add(assign("dbt_tgt.cnt", Constant.colassignmethod_count, ""));
		lt.columnassigns.add(assign("dbt_tgt.mx", Constant.colassignmethod_max, "${dbt_src.qty}"));
		lt.columnassigns.add(assign("dbt_tgt.mn", Constant.colassignmethod_min, "${dbt_src.qty}"));
		// The system source userid is expected to give the logged-in user's id, 0.
		lt.columnassigns.add(assign("dbt_tgt.opid", Constant.colassignmethod_system, Constant.system_userid));
		lt.columnassigns.add(assign("dbt_tgt.kind", Constant.colassignmethod_constant, "K"));
		lt.columnassigns.add(assign("dbt_tgt.flag", Constant.colassignmethod_seq, "dbt_seq"));
		testBridge(b);
		// The second run sees qty 3 for source 1; it is set back to 5 in finally for the other
		// tests.
		sql("update dbt_src set qty=3 where id=1");
		try {
			testBridge(b);
		} finally {
			sql("update dbt_src set qty=5 where id=1");
		}
		DBTableModel dm = select("select * from dbt_tgt where srcid=1");
		// Worked for source 1: add 5+3=8, count 2 runs, max 5, min 3, with opid 0 and kind K from
		// the constant.
		assertEquals("8", dm.getItemValue(0, "qty"));
		assertEquals("2", dm.getItemValue(0, "cnt"));
		assertEquals("5", dm.getItemValue(0, "mx"));
		assertEquals("3", dm.getItemValue(0, "mn"));
		assertEquals("0", dm.getItemValue(0, "opid"));
		assertEquals("K", dm.getItemValue(0, "kind"));
		DBTableModel two = select("select flag from dbt_tgt where srcid=2");
		// Each target row draws its own value from dbt_seq, so the two flags differ.
		assertNotEquals(two.getItemValue(0, "flag"), dm.getItemValue(0, "flag"));
	}

	@Test
	void relationTableFindsTheTargetOnRerun() throws Exception {
		sql("delete from dbt_tgt", "delete from dbt_rel");
		Databridgewrap b = bridge("关系表");
		Ltranwrap lt = b.ltrans.get(0);
		// The direct relate columns are dropped; the target is found through dbt_rel instead.
		lt.relatecolsassigndirect.clear();
		lt.relatetype = Constant.ltrantype_relatetable;
		lt.relatetable = table("dbt_rel", "relid", "dbt_seq", "relid", "srcid", "tid");
		Columnassignwrap s = assign("dbt_rel.srcid", "=", "${dbt_src.id}");
		// The dbt_rel row takes srcid from the source side and tid from the target side.
		s.sourcetarget = Constant.datasourcefrom_source;
		Columnassignwrap t = assign("dbt_rel.tid", "=", "${dbt_tgt.tid}");
		t.sourcetarget = Constant.datasourcefrom_target;
		lt.relatecolsassigntable.add(s);
		lt.relatecolsassigntable.add(t);
		// Drops the srcid copy, so target rows are linked to their source only through dbt_rel.
		lt.columnassigns.remove(0);
		assertTrue(info(testBridge(b)).contains("新增2行"));
		// Each new target row got a relation row pointing at its tid.
		assertEquals(2, select("select * from dbt_rel r,dbt_tgt t where r.tid=t.tid").getRowCount());
		// The rerun finds both rows through dbt_rel, so it reports 修改, and the target count stays
		// 2.
		assertTrue(info(testBridge(b)).contains("修改2行"));
		assertEquals(2, select("select * from dbt_tgt").getRowCount());
	}

	@Test
	void constraintChecksBeforeAndAfterStopTheRun() throws Exception {
		sql("delete from dbt_tgt");
		Databridgewrap b = bridge("约束");
		ConstraintcheckWrapper src = new ConstraintcheckWrapper();
		src.dbtablename = "dbt_code";
		// The source row passes only if dbt_code has its code; the message names the code.
		src.checkwheres = "code=${dbt_src.code}";
		src.warnmessage = "没有编码${dbt_src.code}";
		b.ltrans.get(0).srcchecks.add(src);
		ConstraintcheckWrapper after = new ConstraintcheckWrapper();
		after.dbtablename = "dbt_tgt";
		after.checktime = Constant.constraintcheck_after;
		// Runs after the write: the written row must have name b, which row 1 ('a') fails.
		after.checkwheres = "srcid=${dbt_tgt.srcid} and name='b'";
		after.warnmessage = "目标不是b:${dbt_tgt.srcid}";
		b.ltrans.get(0).targetchecks.add(after);
		ParamCommand p = (ParamCommand) testBridge(b).commandAt(1);
		assertEquals("目标不是b:1", p.getValue("errormessage"));
		// The failed check leaves no target row, so the run's writes are not kept.
		assertEquals(0, select("select * from dbt_tgt").getRowCount());

		sql("delete from dbt_code where code='Y'");
		try {
			p = (ParamCommand) testBridge(b).commandAt(1);
			// Row 2's source check is reported, not row 1's after check, so the source checks are
			// expected to fail the run before any row is written.
			assertEquals("没有编码Y", p.getValue("errormessage"));
		} finally {
			sql("insert into dbt_code values('Y','歪')");
		}
	}

	@Test
	void codeTranslationGivesColumnsToAssign() throws Exception {
		sql("delete from dbt_tgt");
		Databridgewrap b = bridge("编码转换");
		TrancodeWrap tc = new TrancodeWrap();
		tc.trancodename = "编码";
		// as the setup pane stores it: the return column is the source column it replaces
		tc.sql = "select cname as code from dbt_code where code=${dbt_src.code}";
		// Worked: source 2 has code Y, which dbt_code turns into 歪, and that is copied to cname.
		tc.returncols.add("DBT_SRC.CODE");
		b.srclogictable.trancodes.add(tc);
		b.ltrans.get(0).columnassigns.add(assign("dbt_tgt.cname", "=", "${dbt_src.code}"));
		testBridge(b);
		assertEquals("歪", select("select cname from dbt_tgt where srcid=2").getItemValue(0, "cname"));
	}

	/** extension service of the test: adds column EXTQTY = qty*10 */
	public static class TenfoldService extends DatabridgeServicebase implements LogictableExtserviceIF {
		public String getServicename() {
			return "十倍";
		}

		public DatabridgeserviceParamWrap[] getParams() {
			return new DatabridgeserviceParamWrap[] { new DatabridgeserviceParamWrap("数量") };
		}

		public String[] getExterncolnames() {
			return new String[] { "EXTQTY" };
		}

		public DBTableModel doExtService(Databridgewrap databridge, Ltranwrap ltran, Logictablewrap logictable, DBTableModel subds,
				LogictableExtserviceWrap extservice) throws Exception {
			// Copies each row of subds column by column into a model with EXTQTY added, filled
			// with DBT_SRC.QTY times 10, so qty 7 gives 70. parseInt throws on an empty or
			// non-integer qty.
			Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>(subds.getDisplaycolumninfos());
			cols.add(new DBColumnDisplayInfo("EXTQTY", "number"));
			DBTableModel dm = new DBTableModel(cols);
			for (int r = 0; r < subds.getRowCount(); r++) {
				dm.appendRow();
				for (int c = 0; c < subds.getColumnCount(); c++)
					dm.setItemValue(r, c, subds.getItemValue(r, c));
				dm.setItemValue(r, "EXTQTY", String.valueOf(Integer.parseInt(subds.getItemValue(r, "DBT_SRC.QTY")) * 10));
			}
			return dm;
		}
	}

	@Test
	void extensionServiceIsCreatedAndAddsColumns() throws Exception {
		sql("delete from dbt_tgt");
		// The server is given the class name and returns the service's description as a string in
		// its second command.
		ServerResponse resp = send(request("npdatabridge.创建逻辑表扩展服务", "classname", TenfoldService.class.getName()));
		LogictableExtserviceWrap w = LogictableExtserviceWrap.create(((StringCommand) resp.commandAt(1)).getString());
		assertEquals("十倍", w.servicename);
		// The service's one parameter, 数量, appears as the target column of the first param.
		assertEquals("数量", w.params.get(0).targetcolname);
		Databridgewrap b = bridge("扩展服务");
		b.ltrans.get(0).srclogictableservice = w;
		// qty takes the extension column, so source 2 (qty 7) writes 70.
		b.ltrans.get(0).columnassigns.add(assign("dbt_tgt.qty", "=", "${EXTQTY}"));
		testBridge(b);
		assertEquals("70", select("select qty from dbt_tgt where srcid=2").getItemValue(0, "qty"));
	}

	/** a plan of the one bridge b, uploaded */
	static void uploadPlan(String planname, Databridgewrap b) throws Exception {
		DatabridgeplanWrapper plan = new DatabridgeplanWrapper();
		plan.planname = planname;
		plan.databridgenames.add(new Databridgenamefile(b.databridgename, b.databridgename + ".model"));
		DatabridgeexecNode node = new DatabridgeexecNode();
		node.databridgename = b.databridgename;
		plan.databridgeexecs.add(node);
		byte[] zip = planzip(plan, b);
		// The whole zip goes in one chunk.
		upload("fileuri://com/callebex/npserver/databridgeplan/" + planname + ".zip", zip, 0, zip.length);
	}

	/** the one monitor server saved: it polls the bridge on dbt_src.mtime */
	static void saveMonitor(String servername, String planname, String databridgename) throws Exception {
		DatabridgeMonitorSvrsWrap servers = new DatabridgeMonitorSvrsWrap();
		DatabridgeMonitorSvrWrap svr = new DatabridgeMonitorSvrWrap();
		svr.servername = servername;
		// Not started by itself; the tests start it with 启动数据桥服务器.
		svr.autostart = false;
		svr.delaymicrosecond = 1000;
		DatabridgeMonitorWrap mon = new DatabridgeMonitorWrap();
		mon.planname = planname;
		mon.databridgename = databridgename;
		// 1=1 admits every source row.
		mon.startcond = "1=1";
		mon.monitorcolname = "dbt_src.mtime";
		mon.monitorcoltype = "date";
		svr.databridgemonitors.add(mon);
		servers.mservers.add(svr);
		send(request("npdatabridge.保存数据桥监控", "gstring", new Gson().toJson(servers)));
	}

	/**
	 * Checks up to 100 times, 100 ms apart (about ten seconds), for the exact row count, and
	 * returns false if the count never matches.
	 */
	static boolean waitFor(String sql, int rows) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (select(sql).getRowCount() == rows)
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	void monitorCarriesNewRowsShowsStatusStopsAndResets() throws Exception {
		sql("delete from dbt_tgt");
		Databridgewrap b = bridge("监控桥");
		ConstraintcheckWrapper known = new ConstraintcheckWrapper();
		known.dbtablename = "dbt_code";
		known.checkwheres = "code=${dbt_src.code}";
		known.warnmessage = "没有编码${dbt_src.code}";
		// Source rows whose code is not in dbt_code fail, as row 5 (code Z) below does.
		b.ltrans.get(0).srcchecks.add(known);
		uploadPlan("监控方案", b);
		saveMonitor("监控1", "监控方案", b.databridgename);
		assertEquals("监控1", new Gson().fromJson(((ParamCommand) send(request("npdatabridge.查询数据桥监控")).commandAt(1))
				.getValue("gstring"), DatabridgeMonitorSvrsWrap.class).mservers.get(0).servername);

		send(request("npdatabridge.启动数据桥服务器", "mservername", "监控1"));
		try {
			assertTrue(waitFor("select * from dbt_tgt", 2));
			DatabridgeMonitorSvrsWrap state = new Gson().fromJson(((StringCommand) send(
					request("npdatabridge.查询数据桥服务器运行状态")).commandAt(1)).getString(), DatabridgeMonitorSvrsWrap.class);
			// 1 is a running server.
			assertEquals(1, state.mservers.get(0).runningstatus);
			// between polls it sleeps: a few run lines a poll, not a flood
			Thread.sleep(1500);
			state = new Gson().fromJson(((StringCommand) send(request("npdatabridge.查询数据桥服务器运行状态")).commandAt(1))
					.getString(), DatabridgeMonitorSvrsWrap.class);
			assertTrue(state.mservers.get(0).runinfos.size() < 20, "" + state.mservers.get(0).runinfos.size());
			// mtime takes now(), so it is newer than the rows already carried.
			sql("insert into dbt_src(id,name,qty,code) values(4,'d',1,'X')");
			assertTrue(waitFor("select * from dbt_tgt where srcid=4", 1));
			// an older row with an unknown code comes first in every poll and fails
			sql("insert into dbt_src(id,name,qty,code,mtime) values(5,'e',1,'Z',now() - interval '30 minutes')");
			// Polls the status for up to about ten seconds until two errors are counted.
			for (int i = 0; i < 100 && state.mservers.get(0).errorcount < 2; i++) {
				Thread.sleep(100);
				state = new Gson().fromJson(((StringCommand) send(request("npdatabridge.查询数据桥服务器运行状态")).commandAt(1))
						.getString(), DatabridgeMonitorSvrsWrap.class);
			}
		} finally {
			// Stops the server and removes the added source rows even when a check fails.
			send(request("npdatabridge.关闭数据桥服务器", "mservername", "监控1"));
			sql("delete from dbt_src where id in (4,5)");
		}
		DatabridgeMonitorSvrsWrap state = new Gson().fromJson(((StringCommand) send(
				request("npdatabridge.查询数据桥服务器运行状态")).commandAt(1)).getString(), DatabridgeMonitorSvrsWrap.class);
		// 0 after the close request.
		assertEquals(0, state.mservers.get(0).runningstatus);
		// the polls whose first row failed keep the timestamp the carried rows reached
		assertTrue(state.mservers.get(0).errorcount >= 2);
		assertNotEquals("", MonitorcolRuninfo.create("监控方案", "监控桥").timestampvalue);
		send(request("npdatabridge.重置时间戳"));
		// The reset sets the stored timestamp back to 1970-1-1 00:00:00.
		assertEquals("1970-1-1 00:00:00", MonitorcolRuninfo.create("监控方案", "监控桥").timestampvalue);
	}

	@Test
	void monitorGoesPastAFullBatchOfOneTimestamp() throws Exception {
		// Rows 100..1199 come from one insert, so they share one now() mtime; with rows 1 and 2
		// that makes 1102 target rows.
		sql("delete from dbt_tgt", "insert into dbt_src(id,name,qty,code) select g,'n',1,'X' from generate_series(100,1199) g");
		uploadPlan("整批方案", bridge("整批桥"));
		saveMonitor("整批", "整批方案", "整批桥");
		send(request("npdatabridge.启动数据桥服务器", "mservername", "整批"));
		try {
			// Retries waitFor up to five times (about 50 seconds) and stops early once 1102 rows
			// are there; waitFor's result is not used here.
			for (int i = 0; i < 5 && select("select * from dbt_tgt").getRowCount() < 1102; i++)
				waitFor("select * from dbt_tgt", 1102);
			assertEquals(1102, select("select * from dbt_tgt").getRowCount());
		} finally {
			send(request("npdatabridge.关闭数据桥服务器", "mservername", "整批"));
			sql("delete from dbt_src where id>=100");
		}
	}

	/**
	 * A target-side action on one table, with ${...} references in its where clause.
	 */
	static LTranActionBase action(String type, String table, String wheres) {
		LTranActionBase a = new LTranActionBase();
		a.actiontype = type;
		a.sourcetarget = Constant.datasourcefrom_target;
		a.dbtablename = table;
		a.wheres = wheres;
		return a;
	}

	@Test
	void backwardActionsSeeQueriedTablesAndBranch() throws Exception {
		// Source 1 already has target row 101; source 2 has none.
		sql("delete from dbt_tgt", "insert into dbt_tgt(tid,srcid,name) values(101,1,'a')");
		Databridgewrap b = bridge("反向");
		// The forward ltran is dropped; this bridge has only the backward one.
		b.ltrans.clear();
		Ltranbackwardwrap lt = new Ltranbackwardwrap();
		lt.ltranname = "回写";
		lt.targetdsname = "主连接";
		lt.targetds = new Datasourcewrap();
		Logictablewrap tgt = logic("目标", Constant.datasourcefrom_target, table("dbt_tgt", "tid", "", "tid", "srcid", "name"));
		lt.backwardlogictables.add(tgt);
		// Queries 源 first, then 目标 through srcid = source id.
		lt.queryseqnode.logictablename = "源";
		QueryseqnodeWrap n = new QueryseqnodeWrap();
		n.logictablename = "目标";
		n.relatecols.add(assign("dbt_tgt.srcid", "=", "${dbt_src.id}"));
		lt.queryseqnode.children.add(n);
		// found: the target row gets flag 'ok'+tid; not found: flag 'none' on a row added for it
		LTranActionBase sel = action(LTranActionBase.actiontype_select, "dbt_tgt", "srcid=${dbt_src.id}");
		LTranActionBase upd = action(LTranActionBase.actiontype_update, "dbt_tgt", "tid=${dbt_tgt.tid}");
		UpdatesetWrap us = new UpdatesetWrap();
		us.targetcolname = "flag";
		us.assignmethod = "=";
		// Worked: row 101 becomes ok101.
		us.srccolname = "ok${dbt_tgt.tid}";
		upd.updatesets.add(us);
		sel.subactionswhensuccess.add(upd);
		LTranActionBase ins = action(LTranActionBase.actiontype_insert, "dbt_tgt", "");
		ins.inserttablename = "dbt_tgt";
		UpdatesetWrap c1 = new UpdatesetWrap();
		c1.targetcolname = "tid";
		// Worked: source 2 gives tid 202.
		c1.srccolname = "20${dbt_src.id}";
		UpdatesetWrap c2 = new UpdatesetWrap();
		c2.targetcolname = "flag";
		c2.srccolname = "none";
		ins.insertcols.add(c1);
		ins.insertcols.add(c2);
		sel.subactionswhenfailure.add(ins);
		lt.backwardactions.add(sel);
		b.ltrans.add(lt);

		// Runs only the 目标 node of 回写: it returns the one queried target row, 101, and writes
		// nothing, so the table still has one row.
		ServerResponse node = send(request("npdatabridge.测试数据桥", "testtype", "targetlogictablenode", "gstring", b.toGson(),
				"entrywheres", "", "ltranname", "回写", "logictablename", "目标"));
		DBTableModel rows = ((DataCommand) node.commandAt(2)).getDbmodel();
		assertEquals(1, rows.getRowCount());
		assertEquals("101", rows.getItemValue(0, "DBT_TGT.TID"));
		assertEquals(1, select("select * from dbt_tgt").getRowCount());

		testBridge(b);
		assertEquals("ok101", select("select flag from dbt_tgt where tid=101").getItemValue(0, "flag"));
		// 101 took the success branch, and 202 was added by the failure branch.
		assertEquals("none", select("select flag from dbt_tgt where tid=202").getItemValue(0, "flag"));

		sel.subactionswhensuccess.clear();
		LTranActionBase stop = action(LTranActionBase.actiontype_throwexception, "", "");
		stop.errormessage = "已有目标${dbt_tgt.tid}";
		sel.subactionswhensuccess.add(stop);
		// Row 202 is removed, so only row 101 remains in the target before the throwing rerun.
		sql("delete from dbt_tgt where tid=202");
		ParamCommand p = (ParamCommand) testBridge(b).commandAt(1);
		// The found row 101 now throws, and its tid fills the message.
		assertEquals("已有目标101", p.getValue("errormessage"));
	}

	@Test
	void forwardActionsRunAfterEachRowAndThrowStopsIt() throws Exception {
		// Relation rows for sources 1, 2 and 9, all without a target key.
		sql("delete from dbt_tgt", "delete from dbt_rel", "insert into dbt_rel values(-1,1,null)",
				"insert into dbt_rel values(-2,2,null)", "insert into dbt_rel values(-3,9,null)");
		Databridgewrap b = bridge("正向动作");
		// each transferred row: its relation rows go, one with the new target key comes
		LTranActionBase del = action(LTranActionBase.actiontype_delete, "dbt_rel", "srcid=${dbt_src.id}");
		LTranActionBase ins = action(LTranActionBase.actiontype_insert, "dbt_rel", "");
		ins.inserttablename = "dbt_rel";
		for (String c : new String[] { "relid", "tid" }) {
			UpdatesetWrap us = new UpdatesetWrap();
			us.targetcolname = c;
			us.srccolname = "${dbt_tgt.tid}";
			ins.insertcols.add(us);
		}
		// The insert runs only when the delete succeeds.
		del.subactionswhensuccess.add(ins);
		b.ltrans.get(0).backwardactions.add(del);
		String info = info(testBridge(b));
		// Two rows, each with a delete and then an insert, give 4 actions.
		assertTrue(info.contains("新增2行，修改0行，执行动作4次"), info);
		assertEquals(3, select("select * from dbt_rel").getRowCount());
		// The rows for 1 and 2 were replaced and 9 was left: 3 rows, the two new ones with relid
		// and tid both equal to their target tid.
		assertEquals(2, select("select * from dbt_rel r,dbt_tgt t where r.relid=t.tid and r.tid=t.tid").getRowCount());

		// a throw action set up in its pane still saves, and the run stops with its message
		LTranActionBase stop = LTranActionBase.createAction(LTranActionBase.actiontype_throwexception);
		stop.createSetuppane(b, b.srclogictable, b.ltrans.get(0));
		stop.onconfirm();
		b.ltrans.get(0).backwardactions.set(0, stop);
		sql("delete from dbt_tgt");
		// Its default message comes back, and the rollback leaves no target row.
		assertEquals("扔出异常，数据库回滚", ((ParamCommand) testBridge(b).commandAt(1)).getValue("errormessage"));
		assertEquals(0, select("select * from dbt_tgt").getRowCount());
	}

	@Test
	void sentRowsGetReturnedValuesAndTheirOwnResults() throws Exception {
		sql("delete from dbt_tgt");
		Databridgewrap b = bridge("发送");
		b.ltrans.get(0).columnassigns.add(assign("dbt_tgt.qty", "=", "${dbt_src.qty}"));
		ConstraintcheckWrapper ck = new ConstraintcheckWrapper();
		ck.dbtablename = "dbt_code";
		ck.checkwheres = "code=${dbt_src.code}";
		ck.warnmessage = "没有编码";
		b.ltrans.get(0).srcchecks.add(ck);
		uploadPlan("发送方案", b);
		// Source 3 has code Z, so the check fails for it.
		sql("insert into dbt_src values(3,'c',9,'Z')");
		try {
			Send2databridgeRule rule = new Send2databridgeRule();
			rule.setExpr("{\"planname\":\"发送方案\",\"databridgename\":\"发送\",\"servercommand\":\"npdatabridge.发送记录到数据桥\","
					+ "\"querycols\":[{\"targetcolname\":\"dbt_src.id\",\"srccolname\":\"${srcid}\"}],"
					+ "\"colassigns\":[{\"targetcolname\":\"dbt_src.qty\",\"srccolname\":\"${sendqty}\"}],"
					+ "\"returncolassigns\":[{\"targetcolname\":\"dbt_src.name\",\"srccolname\":\"${srcname}\"}]}");
			Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
			cols.add(new DBColumnDisplayInfo("srcid", "number"));
			cols.add(new DBColumnDisplayInfo("sendqty", "number"));
			cols.add(new DBColumnDisplayInfo("srcname", "varchar"));
			DBTableModel rows = new DBTableModel(cols);
			// Rows are sent out of order: 2, 3, then 1; srcid picks the source row, and sendqty
			// replaces its qty.
			for (String[] r : new String[][] { { "2", "70" }, { "3", "90" }, { "1", "50" } }) {
				int i = rows.getRowCount();
				rows.appendRow();
				rows.setItemValue(i, "srcid", r[0]);
				rows.setItemValue(i, "sendqty", r[1]);
			}
			ClientRequest req = request("npdatabridge.发送记录到数据桥", "gstring", rule.toGson());
			DataCommand dc = new DataCommand();
			dc.setDbmodel(rows);
			req.addCommand(dc);
			DBTableModel back = ((DataCommand) send(req).commandAt(2)).getDbmodel();
			// Each returned row keeps its position and gets name back from its source row: b for 2
			// and a for 1.
			assertEquals("b", back.getItemValue(0, "srcname"));
			assertEquals(0, back.getRecordThunk(0).getSaveresult());
			// Source 3 fails alone with its own message; the other rows still have result 0.
			assertNotEquals(0, back.getRecordThunk(1).getSaveresult());
			assertTrue(back.getRecordThunk(1).getSavemessage().contains("没有编码"), back.getRecordThunk(1).getSavemessage());
			assertEquals("a", back.getItemValue(2, "srcname"));
			// The sent 70 replaced source 2's qty of 7, and nothing was written for 3.
			assertEquals("70", select("select qty from dbt_tgt where srcid=2").getItemValue(0, "qty"));
			assertEquals(0, select("select * from dbt_tgt where srcid=3").getRowCount());
		} finally {
			sql("delete from dbt_src where id=3");
		}
	}
	/**
	 * Each sub node gets its own Ltran2databridge, with no ltranname set.
	 */
	static DatabridgeexecNode node(String name, DatabridgeexecNode... subs) {
		DatabridgeexecNode n = new DatabridgeexecNode();
		n.databridgename = name;
		for (DatabridgeexecNode sub : subs) {
			Ltran2databridge l2 = new Ltran2databridge();
			l2.subexecnode = sub;
			n.ltran2databridges.add(l2);
		}
		return n;
	}

	@Test
	void renamedBridgeIsRenamedWhereverThePlanRunsIt() {
		DatabridgeplanWrapper plan = new DatabridgeplanWrapper();
		plan.databridgeexecs.add(node("旧", node("旧")));
		plan.databridgeexecs.add(node("其他", node("旧")));
		// Renames in both the top-level nodes and their sub nodes.
		plan.bridgeRename("旧", "新");
		for (DatabridgeexecNode n : plan.databridgeexecs)
			assertFalse(n.isUse("旧"));
	}

	@Test
	void aFailedCommitIsThrown() throws Exception {
		sql("drop table if exists dbt_defer",
				"create table dbt_defer(id numeric unique deferrable initially deferred)");
		DatabridgeRunContext ctx = new DatabridgeRunContext();
		Connection con = DBConnectPoolFactory.getInstance().getConnection();
		ctx.setConnectpoolConnection("主连接", con);
		try {
			new UpdateHelper("insert into dbt_defer values(1),(1)").executeUpdate(con);
			// The failed commit must reach the caller as an exception.
			assertThrows(Exception.class, ctx::commit);
		} finally {
			ctx.closeAllConnection();
		}
	}

	@Test
	void serviceConnectionIsClosedWithTheRunContext() throws Exception {
		DatabridgeRunContext ctx = new DatabridgeRunContext();
		Oracle2sqlserver service = new Oracle2sqlserver();
		service.setRuncontext(ctx);
		service.spzl2sqlserver("1", "桥");
		// The service's connection field is read after the first call.
		Connection first = (Connection) call(service, null, "connection");
		service.spzl2sqlserver("1", "桥");
		ctx.closeAllConnection();
		// The connection from the first call is closed by the run context, even after a second
		// call.
		assertTrue(first.isClosed());
	}
	/**
	 * Optionally invokes a no-argument private method, then reads a field; getDeclaredMethod and
	 * getDeclaredField look only at o's own class, not its superclasses.
	 */
	static Object call(Object o, String method, String field) throws Exception {
		if (method != null) {
			Method m = o.getClass().getDeclaredMethod(method);
			m.setAccessible(true);
			m.invoke(o);
		}
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	@SuppressWarnings("unchecked")
	void childOfTwoParentsIsFilteredByEachParentsSelectedRow() throws Exception {
		// Two target rows, both with cname 歪, and srcid 1 and 2.
		sql("delete from dbt_tgt", "insert into dbt_tgt(tid,srcid,cname) values(1,1,'歪')",
				"insert into dbt_tgt(tid,srcid,cname) values(2,2,'歪')");
		Vector<Viewlogtablecond> conds = new Vector<Viewlogtablecond>();
		// Two parent tables, each given a key model of two rows: ids 1 and 2, and codes X and Y.
		for (String[] t : new String[][] { { "dbt_src", "id", "number", "1", "2" }, { "dbt_code", "code", "varchar", "X", "Y" } }) {
			Viewlogtablecond c = new Viewlogtablecond();
			c.ds = new Datasourcewrap();
			c.dbtable = table(t[0], t[1], "", t[1], t[0].equals("dbt_src") ? "name" : "cname");
			Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
			cols.add(new DBColumnDisplayInfo(t[1], t[2], t[1]));
			c.pkdm = new DBTableModel(cols);
			for (int i = 3; i < t.length; i++) {
				c.pkdm.appendRow();
				c.pkdm.setItemValue(i - 3, t[1], t[i]);
			}
			conds.add(c);
		}
		Viewlogtablecond child = new Viewlogtablecond();
		child.ds = new Datasourcewrap();
		child.dbtable = table("dbt_tgt", "tid", "", "tid", "srcid", "cname");
		child.parenttablecols.add(assign("srcid", "=", "${dbt_src.id}"));
		// The child is filtered by both parents: srcid from dbt_src's row and cname from
		// dbt_code's row.
		child.parenttablecols.add(assign("cname", "=", "${dbt_code.cname}"));
		conds.add(child);
		for (Viewlogtablecond c : conds)
			for (DBColumnInfo d : c.dbtable.cols)
				d.setCnname("");
		ViewlogictableFrame frame = new ViewlogictableFrame(conds);
		try {
			Vector<Object> tabs = (Vector<Object>) call(frame, null, "tabs");
			// dbt_src stays on its first row (id 1) while the second row (歪) of dbt_code is chosen
			((CEditableTable) call(tabs.get(1), null, "grid")).changeSelection(1, 0, false, false);
			DBTableModel rows = (DBTableModel) call(tabs.get(2), null, "model");
			assertEquals(1, rows.getRowCount());
			// id 1 with 歪 leaves only tid 1; tid 2 has srcid 2.
			assertEquals("1", rows.getItemValue(0, "tid"));
		} finally {
			frame.dispose();
		}
	}

	@Test
	void serviceParamSettingsStayWithTheirParameters() throws Exception {
		Databridgewrap b = bridge("服务参数");
		DatabridgeServiceWrap sw = new DatabridgeServiceWrap();
		sw.servicename = "服务";
		sw.params.add(new DatabridgeserviceParamWrap("甲"));
		sw.params.add(new DatabridgeserviceParamWrap("乙"));
		b.services.add(sw);
		Vector<UpdatesetWrap> saved = new Vector<UpdatesetWrap>();
		CallserviceparamsDlg dlg = new CallserviceparamsDlg("参数", b.srcds, b.srclogictable, "服务", saved, b);
		((DBTableModel) call(dlg, null, "paramModel")).setItemValue(1, "srccolname", "${dbt_src.id}");
		call(dlg, "saveUpdateSets", "paramModel");
		dlg.dispose();
		dlg = new CallserviceparamsDlg("参数", b.srcds, b.srclogictable, "服务", saved, b);
		// The reopened dialog shows the saved setting on the same parameter, 乙.
		assertEquals("${dbt_src.id}", ((DBTableModel) call(dlg, null, "paramModel")).getItemValue(1, "srccolname"));
		dlg.dispose();
	}

	@Test
	void bridgeParamMappingsAreKeptWhenTheBridgeFailsToLoad() throws Exception {
		Vector<UpdatesetWrap> saved = new Vector<UpdatesetWrap>();
		UpdatesetWrap us = new UpdatesetWrap();
		us.targetcolname = "dbt_src.id";
		us.srccolname = "${dbt_tgt.srcid}";
		saved.add(us);
		// the download's error messages are closed as they show
		ScheduledExecutorService closer = Testlogin.closeDialogs();
		Databridgewrap b = bridge("调用方");
		CallsbridgeparamsDlg dlg;
		try {
			// The plan 没有的方案 does not exist, so the download fails while the dialog is built.
			dlg = new CallsbridgeparamsDlg("参数", b.srcds, b.srclogictable, "没有的方案", "桥", saved, b);
		} finally {
			// The closer stops in finally, even if the constructor throws.
			closer.shutdownNow();
		}
		// Removes a folder of that name under rootdir if one is there; otherwise delete just
		// returns false.
		new File(DatabridgeuploadFrame.rootdir, "没有的方案").delete();
		call(dlg, "collectParams", "paramColumns");
		dlg.dispose();
		// The one saved mapping is still there after collectParams.
		assertEquals(1, saved.size());
	}
}
