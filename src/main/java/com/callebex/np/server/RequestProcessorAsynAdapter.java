/*
 * Runs long commands on daemon threads and keeps their state in a static map keyed by job id,
 * shared by every instance of the class. processAsync chooses between polling, chunked upload and
 * a normal start. A start creates a job with newJob, then startJob runs process on a new thread
 * with the same user and request. The thread stores the finished ServerResponse, plus a deflated
 * file for large jobs, and sets finished last. Polling copies that response out and drops the job.
 * Download sends the file in 100 KiB chunks and then drops the job and deletes its files. Finished
 * jobs left unclaimed for over an hour are swept whenever a new job is created.
 */
package com.callebex.np.server;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Processor of long jobs: the dispatcher calls processAsync, which starts process on a background
 * thread and answers "+OK" with ParamCommand jobid at once. The client then polls
 * "npserver:queryasync" (answered "+OK:ASYNCPROCESSING" + message while it runs, then the job's
 * own response), see np.util.AsyncSender. A large request (context largeflag=1) is uploaded in
 * chunks first and its response is downloaded with "npserver:downloadrespfile", see
 * np.util.AsyncSenderLarge. np_service maps the two poll commands to this class.
 */
public class RequestProcessorAsynAdapter extends RequestProcessorAdapter {
	/**
	 * Bytes per downloaded response chunk: 100 × 1024 = 102400.
	 */
	static final int CHUNKSIZE = 100 * 1024;
	/**
	 * One hour. A finished job is swept by newJob once this much time has passed since its
	 * donetime; running jobs are never swept.
	 */
	static final long KEEPMILLIS = 3600 * 1000L;
	/**
	 * Static, so a poll handled by any instance of this class finds jobs started by another.
	 */
	static ConcurrentHashMap<String, Asyncjob> jobs = new ConcurrentHashMap<String, Asyncjob>();
	private static final SecureRandom idrandom = new SecureRandom();

	/** The job this processor runs (set on the job's thread). */
	private Asyncjob currentjob = null;

	/**
	 * finished is volatile and is written after response, responsefile and donetime. A thread that
	 * reads finished as true therefore also sees those values.
	 */
	static class Asyncjob {
		String jobid;
		volatile String message = "";
		volatile boolean finished = false;
		ServerResponse response;
		File requestfile;
		File responsefile;
		boolean large = false;
		long donetime = 0;
	}

	/** Publishes the progress message the client sees while polling. */
	protected void asyncRunMessage(String message) {
		// currentjob is set only by a job thread, so a call made outside a job does nothing.
		if (currentjob != null) currentjob.message = message;
	}

	/**
	 * The two poll commands are checked first, so they are never started as jobs. A request with
	 * largeflag "1" is a chunk upload, and any other command starts a job at once.
	 */
	public int processAsync(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		String command = req.getCommand();
		if ("npserver:queryasync".equals(command)) {
			return queryAsync(req, resp);
		}
		if ("npserver:downloadrespfile".equals(command)) {
			return downloadRespfile(req, resp);
		}
		if ("1".equals(req.getContextvalue("largeflag"))) {
			return uploadRequest(userinfo, req, resp);
		}
		Asyncjob job = newJob();
		startJob(job, userinfo, req);
		resp.addCommand("+OK");
		ParamCommand pc = new ParamCommand();
		pc.addParam("jobid", job.jobid);
		resp.addCommand(pc);
		return 0;
	}

	/**
	 * Synchronized, so the sweep and the check-then-put of a new id cannot interleave with another
	 * newJob. The iterator's remove also removes the entry from the map.
	 */
	static synchronized Asyncjob newJob() {
		long now = System.currentTimeMillis();
		Iterator<Asyncjob> it = jobs.values().iterator();
		while (it.hasNext()) {
			Asyncjob j = it.next();
			if (j.finished && now - j.donetime > KEEPMILLIS) {
				deleteFiles(j);
				it.remove();
			}
		}
		Asyncjob job = new Asyncjob();
		// The id joins the creation time, the map size and 128 random bits in hex. If it ever
		// exists already, a "0" is appended until it is unique.
		job.jobid = "async" + now + "." + jobs.size() + "." + Long.toHexString(idrandom.nextLong()) + Long.toHexString(idrandom.nextLong());
		while (jobs.containsKey(job.jobid)) job.jobid = job.jobid + "0";
		jobs.put(job.jobid, job);
		return job;
	}

	static void deleteFiles(Asyncjob j) {
		if (j.requestfile != null) j.requestfile.delete();
		if (j.responsefile != null) j.responsefile.delete();
	}

	void startJob(final Asyncjob job, final Userruninfo userinfo, final ClientRequest req) {
		// The thread sets currentjob on this processor instance, so asyncRunMessage calls made by
		// process on this instance update this job's message.
		Thread t = new Thread("asyncjob " + job.jobid) {
			public void run() {
				currentjob = job;
				ServerResponse jobresp = new ServerResponse();
				jobresp.setReqversion(versionOf(req));
				try {
					// An error line is added only when process returns below zero and wrote
					// nothing. A subclass that returns -1 but filled jobresp keeps its commands.
					if (process(userinfo, req, jobresp) < 0 && jobresp.getCommandcount() == 0) {
						jobresp.addCommand("-ERROR:没有处理命令" + req.getCommand());
					}
				} catch (Throwable e) {
					logger.error("async job " + job.jobid, e);
					// A throw discards whatever process had written and leaves a single "-ERROR:"
					// line carrying the exception message.
					jobresp = new ServerResponse();
					jobresp.setReqversion(versionOf(req));
					jobresp.addCommand("-ERROR:" + e.getMessage());
				}
				// Large jobs also deflate the whole response to a temporary file for chunked
				// download. If writing fails, responsefile stays null and downloadRespfile reports
				// that no response file was made.
				if (job.large) {
					try {
						File f = File.createTempFile("asyncdown", ".tmp");
						DeflaterOutputStream out = new DeflaterOutputStream(new FileOutputStream(f));
						try {
							jobresp.writeData(out);
							out.finish();
						} finally {
							out.close();
						}
						job.responsefile = f;
					} catch (Exception e) {
						logger.error("async job " + job.jobid, e);
					}
				}
				job.response = jobresp;
				job.donetime = System.currentTimeMillis();
				// Must stay last: pollers test finished without locking, so the response and file
				// must be in place before it turns true.
				job.finished = true;
			}
		};
		// Daemon, so a running job does not keep the JVM from exiting.
		t.setDaemon(true);
		t.start();
	}

	static String versionOf(ClientRequest req) {
		// A request without a version gives the response an empty version instead of null.
		return req.getVersion() == null ? "" : req.getVersion();
	}

	int queryAsync(ClientRequest req, ServerResponse resp) {
		Asyncjob job = findJob(req);
		if (job == null) {
			resp.addCommand("-ERROR:没有找到异步任务" + jobidOf(req));
			return 0;
		}
		if (!job.finished) {
			processingReply(job, resp);
			return 0;
		}
		// The finished response's commands are copied into this reply, and the job is removed. A
		// second poll for the same id then gets the not-found error.
		for (int i = 0; i < job.response.getCommandcount(); i++) {
			resp.addCommand(job.response.commandAt(i));
		}
		jobs.remove(job.jobid);
		return 0;
	}

	void processingReply(Asyncjob job, ServerResponse resp) {
		resp.addCommand("+OK:ASYNCPROCESSING");
		ParamCommand pc = new ParamCommand();
		pc.addParam("message", job.message);
		resp.addCommand(pc);
	}

	static String jobidOf(ClientRequest req) {
		// A non-empty jobid in a ParamCommand at index 1 wins; otherwise the request context's
		// jobid is used.
		if (req.getCommandcount() > 1 && req.commandAt(1) instanceof ParamCommand) {
			String id = ((ParamCommand) req.commandAt(1)).getValue("jobid");
			if (id != null && id.length() > 0) return id;
		}
		return req.getContextvalue("jobid");
	}

	static Asyncjob findJob(ClientRequest req) {
		String id = jobidOf(req);
		// The null check matters because ConcurrentHashMap.get throws NullPointerException for a
		// null key.
		return id == null ? null : jobs.get(id);
	}

	/** One chunk of a large request: [1] ParamCommand(jobid,startpos,length,finished), [2] bytes. */
	int uploadRequest(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		// A chunk with an empty jobid creates a large job and its temp file, and later chunks name
		// that jobid. Once the last chunk has run, requestfile is null, so any further chunk for
		// that id is rejected.
		ParamCommand pc = (ParamCommand) req.commandAt(1);
		String jobid = pc.getValue("jobid");
		Asyncjob job;
		if (jobid == null || jobid.length() == 0) {
			job = newJob();
			job.large = true;
			job.requestfile = File.createTempFile("asyncup", ".dat");
		} else {
			job = jobs.get(jobid);
			if (job == null || job.requestfile == null) {
				resp.addCommand("-ERROR:没有找到异步任务" + jobid);
				return 0;
			}
		}
		byte[] data = ((BinfileCommand) req.commandAt(2)).getBindata();
		RandomAccessFile raf = new RandomAccessFile(job.requestfile, "rw");
		try {
			// Each chunk is written at its own startpos, so chunks may arrive in any order. For
			// example, a second 102400-byte chunk with startpos 102400 fills bytes 102400 to
			// 204799.
			raf.seek(Long.parseLong(pc.getValue("startpos")));
			raf.write(data);
		} finally {
			raf.close();
		}
		// On the chunk marked finished, the whole file is inflated into a new request, the
		// caller's remote IP is copied onto it, and the file is deleted. Only then is the job
		// started, so process sees the full request.
		if ("1".equals(pc.getValue("finished"))) {
			ClientRequest bigreq = new ClientRequest();
			InflaterInputStream in = new InflaterInputStream(new FileInputStream(job.requestfile));
			try {
				bigreq.readData(in);
			} finally {
				in.close();
			}
			bigreq.setRemoteip(req.getRemoteip());
			job.requestfile.delete();
			job.requestfile = null;
			startJob(job, userinfo, bigreq);
		}
		resp.addCommand("+OK");
		ParamCommand ret = new ParamCommand();
		ret.addParam("jobid", job.jobid);
		resp.addCommand(ret);
		return 0;
	}

	/** A chunk of the deflated response of a large job from startpos. */
	int downloadRespfile(ClientRequest req, ServerResponse resp) throws Exception {
		Asyncjob job = findJob(req);
		if (job == null) {
			resp.addCommand("-ERROR:没有找到异步任务" + jobidOf(req));
			return 0;
		}
		if (!job.finished) {
			processingReply(job, resp);
			return 0;
		}
		if (job.responsefile == null) {
			resp.addCommand("-ERROR:异步任务没有生成响应文件" + job.jobid);
			return 0;
		}
		long startpos = Long.parseLong(((ParamCommand) req.commandAt(1)).getValue("startpos"));
		long total = job.responsefile.length();
		// Example: a total of 250000 bytes from startpos 204800 gives min(102400, 45200) = 45200.
		// A startpos at or past the end gives 0.
		int len = (int) Math.max(0, Math.min(CHUNKSIZE, total - startpos));
		byte[] buf = new byte[len];
		RandomAccessFile raf = new RandomAccessFile(job.responsefile, "r");
		try {
			raf.seek(startpos);
			raf.readFully(buf);
		} finally {
			raf.close();
		}
		// Finished is true once this chunk reaches the end of the file. The files are then deleted
		// and the job removed, so the last chunk cannot be fetched again.
		boolean finished = startpos + len >= total;
		resp.addCommand("+OK");
		ParamCommand pc = new ParamCommand();
		pc.addParam("startpos", String.valueOf(startpos));
		pc.addParam("length", String.valueOf(len));
		pc.addParam("finished", finished ? "1" : "0");
		resp.addCommand(pc);
		// A zero-length chunk sends only the parameters, with no binary command.
		if (len > 0) resp.addCommand(new BinfileCommand(buf));
		if (finished) {
			deleteFiles(job);
			jobs.remove(job.jobid);
		}
		return 0;
	}
}
