/*
 * Integration test of the goods classification server commands, run in-process after
 * `Testlogin.login`. The setup deletes every row of class types 9001 and 9002 and of goods
 * 99001–99003, then inserts those three goods. `saveTree` creates a type and a two-level class
 * tree through the same commands ClasssetupFrame sends. The first test then adds, moves, removes
 * and assigns members before deleting the tree. The second test drives PubgoodsclassFrame's
 * components directly. Both tests share database rows, so the cleanup in `login()` must run first
 * and must cover both type ids.
 */
package com.callebex.npclient.classx;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.server.Testlogin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SendHelper;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JScrollPane;

import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.dragdrop.Droparea;

/** The classification commands of the goods classification screen, sent as the screen sends them (in-process server); the screen's selection. */
class ClassxProcessorTest {
	/**
	 * Class type id of every row this test creates. `params()` sends it with every command, and
	 * `login()` deletes by it.
	 */
	static final String TYPE = "9001";

	@BeforeAll
	static void login() throws Exception {
		Testlogin.login();
		// Deletes run from children to parents: details first, then auto conditions, then classes,
		// then types. Auto conditions are found through their classes, so they must be deleted
		// before the classes go. Goods 99001 and 99003 have names containing 糖浆, which the auto
		// condition saved later matches.
		for (String sql : new String[] { "delete from pub_goods_class_dtl where classtypeid=" + TYPE,
				"delete from pub_goods_class where classtypeid=9002", "delete from pub_goods_classtype where classtypeid=9002",
				"delete from pub_goods_class_autocond where classid in (select classid from pub_goods_class where classtypeid=" + TYPE + ")",
				"delete from pub_goods_class where classtypeid=" + TYPE, "delete from pub_goods_classtype where classtypeid=" + TYPE,
				"delete from pub_goods where goodsid between 99001 and 99003",
				"insert into pub_goods(goodsid,opcode,goodsname) values (99001,'TJ','糖浆'),(99002,'GML','感冒灵'),(99003,'TJ2','止咳糖浆')" }) {
			update(sql);
		}
	}

	/**
	 * Runs SQL directly on a pooled connection with autocommit on, so each statement is committed
	 * before the next server command reads the table. The finally block returns the connection to
	 * the pool even when the statement throws.
	 */
	static void update(String sql) throws Exception {
		java.sql.Connection con = com.callebex.npserver.dbcp.DBConnectPoolFactory.getInstance().getConnection();
		try {
			con.setAutoCommit(true);
			con.createStatement().executeUpdate(sql);
		} finally {
			con.close();
		}
	}

	/**
	 * Reads through the client's remote query path, the same one the screens use, from row 0 and
	 * capped at 1000 rows.
	 */
	static DBTableModel select(String sql) throws Exception {
		return new RemotesqlHelper().doSelect(sql, 0, 1000);
	}

	/**
	 * Builds the request in the order the server reads it: the parameters as the first command,
	 * then one DataCommand per model in argument order. It returns only the reply's command line,
	 * e.g. "+OK" or a line starting "-ERROR".
	 */
	static String send(String command, ParamCommand pc, DBTableModel... data) throws Exception {
		ClientRequest req = new ClientRequest(command);
		req.addCommand(pc);
		for (DBTableModel dm : data) {
			DataCommand dc = new DataCommand();
			dc.setDbmodel(dm);
			req.addCommand(dc);
		}
		return SendHelper.sendRequest(req).getCommand();
	}

	/**
	 * Adds the table and key names every classification command needs, then extra name/value pairs
	 * taken two at a time. For example, `params("classid","5")` adds classid=5 after the six
	 * defaults. An odd-length argument list throws ArrayIndexOutOfBoundsException.
	 */
	static ParamCommand params(String... kv) {
		ParamCommand pc = new ParamCommand();
		pc.addParam("classtablename", "pub_goods_class");
		pc.addParam("classdtltablename", "pub_goods_class_dtl");
		pc.addParam("condtablename", "pub_goods_class_autocond");
		pc.addParam("entitytablename", "pub_goods");
		pc.addParam("entitytablepkcolname", "goodsid");
		pc.addParam("classtypeid", TYPE);
		for (int i = 0; i < kv.length; i += 2) pc.addParam(kv[i], kv[i + 1]);
		return pc;
	}

	/**
	 * A one-column model of goods ids with one appended row per id. It serves as the member list
	 * of the member commands.
	 */
	static DBTableModel goods(String... ids) {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("goodsid", "number", "goodsid"));
		DBTableModel dm = new DBTableModel(cols);
		for (String id : ids) {
			dm.appendRow();
			dm.setItemValue(dm.getRowCount() - 1, "goodsid", id);
		}
		return dm;
	}

	/** A new type and a class with a sub class and an auto condition, saved as ClasssetupFrame saves them. */
	static String[] saveTree() throws Exception {
		// `setdbStatus(row, 1)` marks each row for insertion by the save. The check after saving
		// reads the type back and expects its inputmanid to be "0".
		DBTableModel types = new ClasstypeDbmodel("PUB_GOODS_INNERTYPE");
		types.appendRow();
		types.setItemValue(0, "classtypeid", TYPE);
		types.setItemValue(0, "classtype", "剂型");
		types.setItemValue(0, "innertype", "99");
		types.setdbStatus(0, 1);
		ParamCommand pc = new ParamCommand();
		pc.addParam("tablename", "pub_goods_classtype");
		assertEquals("+OK", send("npserver:保存分类类型", pc, types));
		assertEquals("0", select("select inputmanid from pub_goods_classtype where classtypeid=" + TYPE).getItemValue(0, 0));

		// Class ids are drawn from the sequence before saving so the child row can name its parent
		// in parentclassid. The top class has leafflag 0 and an empty parent; the child has
		// leafflag 1.
		String a = select("select pub_goods_class_seq.nextval from dual").getItemValue(0, 0);
		String b = select("select pub_goods_class_seq.nextval from dual").getItemValue(0, 0);
		DBTableModel classes = new ClassDbmodel();
		String[][] rows = { { a, "001", "液体", "0", "" }, { b, "001.001", "糖浆剂", "1", a } };
		for (String[] r : rows) {
			int row = classes.getRowCount();
			classes.appendRow();
			classes.setItemValue(row, "classid", r[0]);
			classes.setItemValue(row, "classtypeid", TYPE);
			classes.setItemValue(row, "classno", r[1]);
			classes.setItemValue(row, "classname", r[2]);
			classes.setItemValue(row, "leafflag", r[3]);
			classes.setItemValue(row, "parentclassid", r[4]);
			classes.setdbStatus(row, 1);
		}
		// The condition model comes from ClasssetupPane so its columns match the screen's. The
		// seqid column is given the name of its sequence.
		DBTableModel conds = new ClasssetupPane().getDmcond();
		conds.appendRow();
		conds.setItemValue(0, "classid", b);
		conds.setItemValue(0, "autowheres", "goodsname like '%糖浆%' and goodsid>99000");
		conds.getDBColumnDisplayInfo("seqid").setSeqname("pub_goods_class_autocond_seq");
		conds.setdbStatus(0, 1);
		// Classes and conditions go in one request, classes first, so the condition's classid
		// refers to a class saved in the same call.
		assertEquals("+OK", send("npserver:保存分类", params(), classes, conds));
		return new String[] { a, b };
	}

	@Test
	void classesMembersAndDeleteCascade() throws Exception {
		String[] ids = saveTree();
		String leaf = ids[1];
		assertEquals(2, select("select classid from pub_goods_class where classtypeid=" + TYPE).getRowCount());

		// auto condition: the two syrups join; a goods already in a class of the type is skipped
		update("insert into pub_goods_class_dtl(classid,classtypeid,goodsid) values (" + ids[0] + "," + TYPE + ",99003)");
		// The condition matches 99001 and 99003, but 99003 was just put in the top class of the
		// same type, so only 99001 joins the leaf: exactly one row.
		assertEquals("+OK", send("npserver:由自动条件加入分类", params("classid", leaf, "classname", "糖浆剂")));
		DBTableModel m = select("select goodsid from pub_goods_class_dtl where classid=" + leaf + " order by goodsid");
		assertEquals(1, m.getRowCount());
		assertEquals("99001", m.getItemValue(0, 0));

		// 99002 does not match the condition, so it is added by explicit list. Next, 99003 moves
		// from the top class to the leaf, giving 99001, 99002 and 99003 in the leaf: 3 rows.
		assertEquals("+OK", send("npserver:根据条件加入分类", params("classid", leaf, "classname", "糖浆剂"), goods("99002")));
		assertEquals("+OK", send("npserver:移动所属分类", params("fromclassid", ids[0], "toclassid", leaf), goods("99003")));
		assertEquals(3, select("select goodsid from pub_goods_class_dtl where classid=" + leaf).getRowCount());
		// Removing 99002 leaves 99001 and 99003, so 2 rows.
		assertEquals("+OK", send("npserver:删除分类成员", params("classid", leaf), goods("99002")));
		assertEquals(2, select("select goodsid from pub_goods_class_dtl where classid=" + leaf).getRowCount());
		// a second class of the same type for one goods is refused by the key
		assertTrue(send("npserver:根据条件加入分类", params("classid", ids[0]), goods("99001")).startsWith("-ERROR"));

		// AssignclassDlg: one class of each type for one goods, replaced, then cleared
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		// Each pass sends one row of class type and class for goods 99002: first the top class,
		// then the leaf, then an empty id. After each pass the goods must have one detail row with
		// that class, or none after the empty id.
		cols.add(new DBColumnDisplayInfo("classtypeid", "varchar", "classtypeid"));
		cols.add(new DBColumnDisplayInfo("classid", "varchar", "classid"));
		for (String classid : new String[] { ids[0], leaf, "" }) {
			DBTableModel assign = new DBTableModel(cols);
			assign.appendRow();
			assign.setItemValue(0, "classtypeid", TYPE);
			assign.setItemValue(0, "classid", classid);
			ParamCommand pc = params("entityid", "99002");
			assertEquals("+OK", send("npserver:设置实体所属分类", pc, assign));
			DBTableModel now = select("select classid from pub_goods_class_dtl where goodsid=99002");
			assertEquals(classid.length() == 0 ? 0 : 1, now.getRowCount());
			if (classid.length() > 0) assertEquals(classid, now.getItemValue(0, 0));
		}

		// deleting the top class takes its sub class, members and conditions
		assertEquals("+OK", send("npserver:删除分类", params("classid", ids[0])));
		// Checks all three tables by type or leaf id, so a leftover child class, member or
		// condition fails the test.
		assertEquals(0, select("select classid from pub_goods_class where classtypeid=" + TYPE).getRowCount());
		assertEquals(0, select("select goodsid from pub_goods_class_dtl where classtypeid=" + TYPE).getRowCount());
		assertEquals(0, select("select seqid from pub_goods_class_autocond where classid=" + leaf).getRowCount());
	}

	/** Saving the types (as adding a class does) keeps the type selected, so the class clicked next gets the member list. */
	@Test
	void classClickedAfterTheTypesAreSavedShowsItsMembers() throws Exception {
		// Type 9002 and its two leaf classes are inserted directly instead of through the server.
		// `login()` deletes them again on the next run.
		update("insert into pub_goods_classtype(classtypeid,classtype,innertype,usestatus) values (9002,'区域',99,1)");
		update("insert into pub_goods_class(classid,classtypeid,classno,classname,leafflag) values (990201,9002,'001','北区',1),(990202,9002,'002','南区',1)");
		PubgoodsclassFrame f = new PubgoodsclassFrame();
		CEditableTable types = null;
		Classsetuptree tree = null;
		// Takes the first CEditableTable among the frame's scroll panes as the type table and the
		// Classsetuptree as the tree, so the test depends on the layout order of those panes.
		for (JScrollPane sp : Droparea.scrollpanes(f.getContentPane())) {
			Component v = sp.getViewport().getView();
			if (v instanceof CEditableTable && types == null) types = (CEditableTable) v;
			if (v instanceof Classsetuptree) tree = (Classsetuptree) v;
		}
		// The steps are: select type 9002's row, click a class, save the types, then click a
		// second class. The member pane must then hold 990202; if the save dropped the type
		// selection, the second click would not reach it.
		types.changeSelection(f.classtypeModel.searchColumnvalue("classtypeid", "9002"), 0, false, false);
		tree.selectNodebyclassid("990201");
		f.saveclasstype();
		tree.selectNodebyclassid("990202");
		assertEquals("990202", f.memberPane.classId);
		f.dispose();
	}
}
