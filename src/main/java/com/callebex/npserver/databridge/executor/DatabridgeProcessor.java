/*
 * Serves the npdatabridge.* commands by dispatching on the command name in process to one helper
 * per command. Plan zips and .mserver files live in one directory, and planFile confines every
 * client-supplied name to it. The test and send commands each open a DatabridgeRunContext, commit
 * or roll back around the executor, and always close its connections before replying.
 * Monitor-server commands go to the MonitorServerMgr singleton, and its state is returned as Gson
 * JSON. Every reply starts with +OK, followed by a ParamCommand, StringCommand or DataCommand
 * payload.
 */
package com.callebex.npserver.databridge.executor;

import com.google.gson.Gson;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.rule.define.Send2databridgeRule;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npserver.databridge.service.LogictableExtserviceIF;
import com.callebex.npserver.databridge.service.MonitorServerMgr;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;
import com.callebex.npserver.databridge.wrapper.DatabridgeMonitorSvrWrap;
import com.callebex.npserver.databridge.wrapper.DatabridgeMonitorSvrsWrap;
import com.callebex.npserver.databridge.wrapper.DatabridgeserviceParamWrap;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.LogictableExtserviceWrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;
import com.callebex.npserver.server.sysproc.CurrentappHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Vector;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * 数据桥服务器命令npdatabridge.*：方案文件(WEB-INF/databridgeplan/*.zip)、测试运行、监控服务器、
 * 逻辑表扩展服务、发送记录到数据桥
 */
public class DatabridgeProcessor extends RequestProcessorAdapter {

	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse res) throws Exception {
		String cmd = req.getCommand();
		// Parameters are read from the second command; if it is missing or of another type, an
		// empty ParamCommand is used.
		ParamCommand pc = req.getCommandcount() > 1 && req.commandAt(1) instanceof ParamCommand
				? (ParamCommand) req.commandAt(1) : new ParamCommand();
		try {
			if (cmd.equals("npdatabridge.下载数据桥方案清单"))
				listPlans(res);
			else if (cmd.equals("npdatabridge.上传数据桥方案文件"))
				uploadPlan(req, pc, res);
			else if (cmd.equals("npdatabridge.删除数据桥方案")) {
				planFile(pc.getValue("filename")).delete();
				res.addCommand("+OK");
			} else if (cmd.equals("npdatabridge.测试数据桥方案"))
				testPlan(userinfo, pc, res);
			else if (cmd.equals("npdatabridge.测试数据桥"))
				testDatabridge(userinfo, pc, res);
			else if (cmd.equals("npdatabridge.保存数据桥监控"))
				saveMonitors(pc, res);
			else if (cmd.equals("npdatabridge.查询数据桥监控")) {
				res.addCommand("+OK");
				ParamCommand r = new ParamCommand();
				r.addParam("gstring", new Gson().toJson(MonitorServerMgr.getInstance().getMserverswrap()));
				res.addCommand(r);
			} else if (cmd.equals("npdatabridge.启动数据桥服务器") || cmd.equals("npdatabridge.关闭数据桥服务器")) {
				// The names are colon separated and empty pieces are skipped, so "a::b:" starts or
				// stops only a and b.
				for (String name : pc.getValue("mservername").split(":")) {
					if (name.length() == 0)
						continue;
					if (cmd.equals("npdatabridge.启动数据桥服务器"))
						MonitorServerMgr.getInstance().runServer(name);
					else
						MonitorServerMgr.getInstance().stopServer(name);
				}
				res.addCommand("+OK");
			} else if (cmd.equals("npdatabridge.重置时间戳")) {
				MonitorServerMgr.getInstance().resetTimestamp();
				res.addCommand("+OK");
			} else if (cmd.equals("npdatabridge.查询数据桥服务器运行状态")) {
				res.addCommand("+OK");
				res.addCommand(new StringCommand(new Gson().toJson(MonitorServerMgr.getInstance().getMserverswrap())));
			} else if (cmd.equals("npdatabridge.创建逻辑表扩展服务"))
				createExtservice(pc, res);
			else if (cmd.equals("npdatabridge.发送记录到数据桥"))
				sendRows(userinfo, req, pc, res);
			else
				return -1;
		} catch (Exception e) {
			logger.error("command " + cmd, e);
			// A failing command is logged and reported to the client as -ERROR: plus the exception
			// message rather than thrown.
			res.addCommand("-ERROR:" + e.getMessage());
		}
		return 0;
	}

	static File planDir() {
		File dir = new File(CurrentappHelper.guessAppdir(), "WEB-INF/databridgeplan");
		// mkdirs runs on every call, so listing and uploading work before any plan exists.
		dir.mkdirs();
		return dir;
	}

	/** 方案目录下的文件，路径不能出方案目录 */
	static File planFile(String filename) throws Exception {
		File dir = planDir().getCanonicalFile();
		File f = new File(dir, filename).getCanonicalFile();
		// Both paths are canonical, so ".." and nested names are resolved first; "x/a.zip" or
		// "../a.zip" has a parent other than the plan directory and is rejected.
		if (!dir.equals(f.getParentFile()))
			throw new Exception("文件名不合法:" + filename);
		return f;
	}

	/** 每个方案zip的databridgeplan.txt一行 */
	void listPlans(ServerResponse res) throws Exception {
		res.addCommand("+OK");
		File[] files = planDir().listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			// Only plain files ending in .zip, in any letter case, are read; zips without
			// databridgeplan.txt, or whose first line is empty, add no line.
			if (!files[i].isFile() || !files[i].getName().toLowerCase().endsWith(".zip"))
				continue;
			ZipFile zip = new ZipFile(files[i]);
			try {
				ZipEntry ze = zip.getEntry("databridgeplan.txt");
				if (ze == null)
					continue;
				String line = new BufferedReader(new InputStreamReader(zip.getInputStream(ze), "UTF-8")).readLine();
				if (line != null && line.length() > 0)
					res.addCommand(new StringCommand(line));
			} finally {
				zip.close();
			}
		}
	}

	/** 分块写入fileuri最后一段名字的方案文件 */
	void uploadPlan(ClientRequest req, ParamCommand pc, ServerResponse res) throws Exception {
		String fileuri = pc.getValue("fileuri");
		// Only the text after the last '/' of fileuri is kept, so "plans/a.zip" is written as
		// a.zip in the plan directory.
		File f = planFile(fileuri.substring(fileuri.lastIndexOf('/') + 1));
		int startpos = Integer.parseInt(pc.getValue("startpos"));
		// The chunk bytes arrive as the third command of the request.
		byte[] data = ((BinfileCommand) req.commandAt(2)).getBindata();
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		try {
			if (startpos == 0)
				raf.setLength(0);
			raf.seek(startpos);
			// Only the first length bytes of the chunk are written.
			raf.write(data, 0, Integer.parseInt(pc.getValue("length")));
		} finally {
			raf.close();
		}
		res.addCommand(new StringCommand("+OK"));
	}

	DatabridgeRunContext newContext(Userruninfo userinfo) {
		DatabridgeRunContext ctx = new DatabridgeRunContext();
		ctx.setUserinfo(userinfo);
		return ctx;
	}

	void testPlan(Userruninfo userinfo, ParamCommand pc, ServerResponse res) throws Exception {
		DatabridgeRunContext ctx = newContext(userinfo);
		DatabridgeplanExecutor exec = new DatabridgeplanExecutor();
		try {
			exec.doPlandatabridge(ctx, pc.getValue("planname"), pc.getValue("databridgename"), pc.getValue("entrywheres"));
			// The commit happens only if the whole plan ran; on failure the rollback runs and the
			// exception reaches process as -ERROR.
			ctx.commit();
		} catch (Exception e) {
			ctx.rollback();
			throw e;
		} finally {
			ctx.closeAllConnection();
		}
		res.addCommand("+OK");
		ParamCommand r = new ParamCommand();
		r.addParam("runinfo", exec.getRuninfo());
		r.addParam("errormessage", exec.getErrormessage());
		// count tells the client how many DataCommands follow, one per target primary-key model.
		r.addParam("count", String.valueOf(exec.getTargetpkdbmodels().size()));
		res.addCommand(r);
		for (DBTableModel dm : exec.getTargetpkdbmodels()) {
			DataCommand dc = new DataCommand();
			dc.setDbmodel(dm);
			res.addCommand(dc);
		}
	}

	/** testtype all: 执行并提交，每个逻辑转换返回目标主键行；targetlogictablenode：返回该逻辑表的行，不提交 */
	void testDatabridge(Userruninfo userinfo, ParamCommand pc, ServerResponse res) throws Exception {
		Databridgewrap bridge = Databridgewrap.create(pc.getValue("gstring"));
		// Any testtype other than "all" is rolled back after running, so the test leaves no data
		// behind.
		boolean all = "all".equals(pc.getValue("testtype"));
		DatabridgeRunContext ctx = newContext(userinfo);
		DatabridgeExecutor exec = new DatabridgeExecutor(ctx);
		exec.setDatabridgewrap(bridge);
		String error = "";
		try {
			exec.doDatabridge(pc.getValue("entrywheres"));
			if (all)
				ctx.commit();
			else
				ctx.rollback();
		} catch (Exception e) {
			logger.error("测试数据桥", e);
			ctx.rollback();
			// The error is kept instead of rethrown, so the client still receives the run messages
			// gathered before the failure.
			error = e.getMessage();
		} finally {
			ctx.closeAllConnection();
		}
		StringBuffer runinfo = new StringBuffer();
		// Run messages of all logical transforms are joined one per line; null messages are
		// skipped.
		for (Ltranresult r : exec.getLtranresults())
			if (r.runmessage != null)
				runinfo.append(r.runmessage).append("\n");
		res.addCommand("+OK");
		ParamCommand r = new ParamCommand();
		r.addParam("runinfo", runinfo.toString());
		r.addParam("errormessage", error);
		res.addCommand(r);
		if (all) {
			r.addParam("count", String.valueOf(bridge.ltrans.size()));
			for (Ltranwrap lt : bridge.ltrans) {
				DataCommand dc = new DataCommand();
				dc.setDbmodel(exec.getTargetpkdm(lt.ltranname));
				res.addCommand(dc);
			}
		} else {
			DataCommand dc = new DataCommand();
			// The rows of one logical table in one transform are returned, read before the
			// connections were closed by the executor.
			dc.setDbmodel(exec.getLogictabledm(pc.getValue("ltranname"), pc.getValue("logictablename")));
			res.addCommand(dc);
		}
	}

	/** 一个监控服务器一个<服务器名>.mserver文件，没发来的删除，再重新加载 */
	void saveMonitors(ParamCommand pc, ServerResponse res) throws Exception {
		Gson gson = new Gson();
		DatabridgeMonitorSvrsWrap servers = gson.fromJson(pc.getValue("gstring"), DatabridgeMonitorSvrsWrap.class);
		Vector<File> keep = new Vector<File>();
		for (DatabridgeMonitorSvrWrap svr : servers.mservers) {
			// planFile keeps the server name from leaving the plan directory, and the file it
			// returns is canonical.
			File f = planFile(svr.servername + ".mserver");
			FileWriter w = new FileWriter(f);
			w.write(gson.toJson(svr));
			w.close();
			keep.add(f);
		}
		File[] files = planDir().listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			if (files[i].getName().toLowerCase().endsWith(".mserver") && !keep.contains(files[i].getCanonicalFile()))
				files[i].delete();
		// The manager reloads only after all files are written and deleted, so it sees exactly the
		// set sent.
		MonitorServerMgr.getInstance().loadServerdefine();
		res.addCommand("+OK");
	}

	void createExtservice(ParamCommand pc, ServerResponse res) throws Exception {
		LogictableExtserviceWrap wrap = new LogictableExtserviceWrap();
		wrap.classname = pc.getValue("classname");
		LogictableExtserviceIF service = wrap.createService();
		wrap.servicename = service.getServicename();
		// Each service parameter becomes a column assignment with only its target column set, for
		// the client to fill in the source.
		for (DatabridgeserviceParamWrap p : service.getParams()) {
			Columnassignwrap ca = new Columnassignwrap();
			ca.targetcolname = p.paramname;
			wrap.params.add(ca);
		}
		wrap.extcolnames = service.getExterncolnames();
		res.addCommand("+OK");
		res.addCommand(new StringCommand(wrap.toGson()));
	}

	/**
	 * 客户端选中的行按规则执行数据桥。合并调用一次执行全部行，否则逐行执行逐行提交；
	 * 每行带回saveresult/savemessage和returncolassigns(客户端列${列}取源逻辑表列的值)
	 */
	void sendRows(Userruninfo userinfo, ClientRequest req, ParamCommand pc, ServerResponse res) throws Exception {
		Send2databridgeRule rule = new Gson().fromJson(pc.getValue("gstring"), Send2databridgeRule.class);
		DBTableModel rows = ((DataCommand) req.commandAt(2)).getDbmodel();
		DatabridgeRunContext ctx = newContext(userinfo);
		StringBuffer runinfo = new StringBuffer();
		try {
			Vector<DBTableModel> parts = new Vector<DBTableModel>();
			// With mergecall every selected row runs in one plan call; otherwise each row is
			// copied into its own one-row model.
			if (rule.isMergecall())
				parts.add(rows);
			else
				for (int i = 0; i < rows.getRowCount(); i++) {
					DBTableModel one = rows.copyStruct();
					one.appendRecord(rows.getRecordThunk(i));
					parts.add(one);
				}
			int row = 0;
			for (DBTableModel part : parts) {
				int result = 0;
				String message = "";
				try {
					DatabridgeplanExecutor exec = new DatabridgeplanExecutor();
					// All parts share one context, so a commit after each part keeps earlier parts
					// saved when a later part fails and is rolled back.
					exec.doPlandatabridge(ctx, rule.getPlanname(), rule.getDatabridgename(), rule, part);
					ctx.commit();
					runinfo.append(exec.getRuninfo());
					message = exec.getRuninfo();
				} catch (Exception e) {
					logger.error("发送记录到数据桥", e);
					ctx.rollback();
					result = -1;
					message = e.getMessage();
				}
				// row walks the client rows in the same order as the parts, so three single-row
				// parts update rows 0, 1 and 2.
				for (int i = 0; i < part.getRowCount(); i++, row++) {
					// Return values are filled only for parts that committed; every row gets
					// result 0 or -1 with that part's message.
					if (result == 0)
						returnValues(ctx, rule, rows, row);
					rows.getRecordThunk(row).setSaveresult(result, message);
				}
			}
		} finally {
			ctx.closeAllConnection();
		}
		res.addCommand("+OK");
		ParamCommand r = new ParamCommand();
		r.addParam("runinfo", runinfo.toString());
		res.addCommand(r);
		DataCommand dc = new DataCommand();
		dc.setDbmodel(rows);
		res.addCommand(dc);
	}

	/** 执行后重新查询源逻辑表，把returncolassigns的值放入客户端行 */
	void returnValues(DatabridgeRunContext ctx, Send2databridgeRule rule, DBTableModel rows, int row) throws Exception {
		if (rule.getReturncolassigns().size() == 0)
			return;
		HashMap<String, String> prow = new HashMap<String, String>();
		for (int c = 0; c < rows.getColumnCount(); c++)
			prow.put(rows.getColumnDBName(c).toUpperCase(), DatabridgeExecutor.nvl(rows.getItemValue(row, c)));
		HashMap<String, String> src = prow;
		if (rule.getQuerycols() != null && rule.getQuerycols().size() > 0) {
			DatabridgeExecutor exec = new DatabridgeExecutor(ctx);
			exec.setDatabridgewrap(DatabridgeplanSvrloader.loadDatabridge(rule.getPlanname(), rule.getDatabridgename()));
			Vector<HashMap<String, String>> found = exec.querySource(rule.getOtherwheres(), rule.getQuerycols(), prow);
			// With no matching source row, the client row is left unchanged.
			if (found.size() == 0)
				return;
			src = found.get(0);
		}
		for (Columnassignwrap ca : rule.getReturncolassigns())
			rows.setItemValue(row, DatabridgeExecutor.unwrap(ca.srccolname), DatabridgeExecutor.get(src, ca.targetcolname));
	}
}
