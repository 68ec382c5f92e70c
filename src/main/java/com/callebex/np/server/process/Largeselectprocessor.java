/*
 * Runs a large select on a daemon thread against a named connection pool, streaming the table
 * structure and then every row into a deflated temporary file. Jobs live in a static map keyed by
 * that file's name. The client polls status until the file is complete, then reads it in 1 MiB
 * chunks by startpos, and finally sends the end command, which removes the job and deletes the
 * file. Nothing is removed unless that end command arrives.
 */
package com.callebex.np.server.process;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.SelectHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DeflaterOutputStream;

/**
 * Large queries (LargeselectHelper). "np:大数据量查询" [1] ParamCommand sql, startrow,
 * maxrowcount, connectpoolname starts the query in the background into a zlib file (the table's
 * structure, then one RecordTrunk per row); "np:大数据量查询状态" (jobid, startpos) and the first
 * reply answer "+OK", [1] ParamCommand jobid, msg, haserror, finished "true"/"false", length, and
 * [2] BinfileCommand of length bytes of the file from startpos when the file is complete;
 * "np:大数据量查询结束" (jobid) drops the job.
 */
public class Largeselectprocessor extends RequestProcessorAdapter {
	/**
	 * Bytes per reply chunk: 1024 × 1024 = 1048576.
	 */
	static final int CHUNKSIZE = 1024 * 1024;
	static ConcurrentHashMap<String, Largejob> jobs = new ConcurrentHashMap<String, Largejob>();

	/**
	 * error, done and msg are volatile because the query thread writes them while request threads
	 * read them.
	 */
	static class Largejob {
		String jobid;
		volatile String msg = "";
		volatile String error = null;
		volatile boolean done = false;
		File file;
	}

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		String command = req.getCommand();
		if ("np:大数据量查询".equals(command)) {
			ParamCommand pc = (ParamCommand) req.commandAt(1);
			Largejob job = start(pc);
			reply(job, 0, resp);
		} else if ("np:大数据量查询状态".equals(command)) {
			ParamCommand pc = (ParamCommand) req.commandAt(1);
			Largejob job = jobs.get(pc.getValue("jobid"));
			if (job == null) {
				resp.addCommand("-ERROR:没有找到查询" + pc.getValue("jobid"));
			} else {
				reply(job, Long.parseLong(pc.getValue("startpos")), resp);
			}
		} else if ("np:大数据量查询结束".equals(command)) {
			// The end command answers "+OK" even for an unknown id, so ending twice does no harm.
			Largejob job = jobs.remove(((ParamCommand) req.commandAt(1)).getValue("jobid"));
			if (job != null && job.file != null) job.file.delete();
			resp.addCommand("+OK");
		}
		// Every branch writes a command, so a handled command returns 0 and an unknown one returns
		// -1.
		return super.process(userinfo, req, resp);
	}

	Largejob start(ParamCommand pc) throws Exception {
		final Largejob job = new Largejob();
		final String sql = pc.getValue("sql");
		final int startrow = Integer.parseInt(pc.getValue("startrow"));
		int max = Integer.parseInt(pc.getValue("maxrowcount"));
		// A maxrowcount of 0 or less means no limit, passed as Integer.MAX_VALUE - 1.
		final int maxrow = max > 0 ? max : Integer.MAX_VALUE - 1;
		final String poolname = pc.getValue("connectpoolname");
		job.file = File.createTempFile("largequery", ".dat");
		// The id is the temp file's name, which createTempFile made unique when it created the
		// file.
		job.jobid = job.file.getName();
		job.msg = "正在查询...";
		jobs.put(job.jobid, job);
		Thread t = new Thread("largequery " + job.jobid) {
			public void run() {
				Connection con = null;
				try {
					con = DBConnectPoolFactory.getInstance().getExtConnection(poolname);
					con.setAutoCommit(false);
					DBTableModel model = new SelectHelper(sql).executeSelect(con, startrow, maxrow);
					job.msg = "查询到" + model.getRowCount() + "条记录,正在生成数据...";
					DeflaterOutputStream out = new DeflaterOutputStream(
							new BufferedOutputStream(new FileOutputStream(job.file)));
					try {
						model.copyStruct().writeData(out);
						for (int i = 0; i < model.getRowCount(); i++) {
							model.getRecordThunk(i).writeData(out);
						}
						out.finish();
					} finally {
						out.close();
					}
					job.msg = "查询完成," + model.getRowCount() + "条记录";
				} catch (Exception e) {
					logger.error("large query " + sql, e);
					job.error = e.getMessage() == null ? e.toString() : e.getMessage();
				} finally {
					// The query only reads, so the connection is rolled back and closed, and any
					// error there is ignored. done is set in finally, so it becomes true even
					// after a failure.
					if (con != null) try { con.rollback(); con.close(); } catch (Exception e) { }
					job.done = true;
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return job;
	}

	void reply(Largejob job, long startpos, ServerResponse resp) throws Exception {
		ParamCommand pc = new ParamCommand();
		pc.addParam("jobid", job.jobid);
		byte[] data = null;
		// The error is checked first, so a failed job reports finished "true" with no data
		// whatever its done flag says.
		if (job.error != null) {
			pc.addParam("msg", job.error);
			pc.addParam("haserror", "1");
			pc.addParam("finished", "true");
			pc.addParam("length", "0");
		} else if (!job.done) {
			pc.addParam("msg", job.msg);
			pc.addParam("haserror", "0");
			pc.addParam("finished", "false");
			pc.addParam("length", "0");
		} else {
			long total = job.file.length();
			// Example: a total of 2500000 bytes from startpos 2097152 gives min(1048576, 402848) =
			// 402848. While the job is still running, length is "0" and no bytes are sent.
			int len = (int) Math.max(0, Math.min(CHUNKSIZE, total - startpos));
			data = new byte[len];
			RandomAccessFile raf = new RandomAccessFile(job.file, "r");
			try {
				raf.seek(startpos);
				raf.readFully(data);
			} finally {
				raf.close();
			}
			pc.addParam("msg", job.msg);
			pc.addParam("haserror", "0");
			// Compares against the file's length, so the client stops requesting once startpos
			// plus this chunk's length covers the file.
			pc.addParam("finished", startpos + len >= total ? "true" : "false");
			pc.addParam("length", String.valueOf(len));
		}
		resp.addCommand("+OK");
		resp.addCommand(pc);
		if (data != null && data.length > 0) resp.addCommand(new BinfileCommand(data));
	}
}
