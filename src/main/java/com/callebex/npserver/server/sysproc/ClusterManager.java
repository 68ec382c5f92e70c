/*
 * Dispatches client requests to processor classes, looked up by command in np_service. doPost
 * first drops acknowledged answers. For requests carrying both msgid and sendseqid, it registers a
 * Msgentry, so a duplicate arriving during or after the first run is answered from that entry
 * instead of running twice. dispatch resolves the session, creates the processor through
 * DefaultNPParam.classloader and lets it fill the response; any Throwable becomes a "-ERROR:"
 * response. The processor-class cache and the answer cache are ConcurrentHashMaps shared by all
 * request threads.
 */
package com.callebex.npserver.server.sysproc;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.UserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.server.RequestProcessorAsynAdapter;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npclient.httpclient.HttpclientUtils;
import com.callebex.npclient.netmoni.NetmoniDbprocessor;
import com.callebex.npserver.cluster.ServerrunManager;
import com.callebex.npserver.cluster.setup.ServerrunInfo;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.npserver.server.Server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Category;

/**
 * The one dispatcher of client requests (HTTP and in-process). doPost finds the session by the
 * request's authstring (UserManager), the processor class of the command in np_service, and lets
 * it answer. A request resent with the same msgid while the first is still running gets
 * "+OK:PROCESSING"; a finished answer is kept until the client names its msgid in todeletemsgid
 * (or for CACHEMILLIS) and is sent again for a resend. Each dispatched request is counted in this
 * server's ServerrunInfo (in progress, answered, milliseconds spent).
 */
public class ClusterManager {
	static Category logger = Category.getInstance(ClusterManager.class);
	/**
	 * Kept answers older than 600000 ms (10 minutes) are purged by the sweep in dropAnswered.
	 */
	static final long CACHEMILLIS = 10 * 60 * 1000L;
	/**
	 * A resend waits at most 3000 ms for the first run to finish before it gets +OK:PROCESSING.
	 */
	static final long WAITPROCESSINGMILLIS = 3000L;
	/** commands answered without a session */
	static final HashSet<String> NOLOGINCOMMANDS = new HashSet<String>(
			Arrays.asList("ping", "npclient:login", "npclient.查询镜像", "npserver:datasource"));

	private static ClusterManager instance = null;
	/**
	 * Stays -1 until setConnectport stores a port; getConnectport treats any value of 0 or less as
	 * unset.
	 */
	private static int connectport = -1;
	private ConcurrentHashMap<String, String> services = new ConcurrentHashMap<String, String>();
	/**
	 * Maps msgid to its entry. The entry exists from the first arrival and gets its response once
	 * dispatch returns.
	 */
	private ConcurrentHashMap<String, Msgentry> msgcache = new ConcurrentHashMap<String, Msgentry>();
	private long lastcacheclean = System.currentTimeMillis();

	static class Msgentry {
		/**
		 * Creation time, read only by the age sweep, so an entry expires 10 minutes after the
		 * first arrival, not after its answer.
		 */
		long time = System.currentTimeMillis();
		ServerResponse response = null;
	}

	public static synchronized ClusterManager getInstance() {
		if (instance == null) {
			// Boots the server (parameters and shutdown hook) before the first dispatcher is
			// created.
			Server.getInstance();
			instance = new ClusterManager();
		}
		return instance;
	}

	public ServerResponse doPost(ClientRequest req) {
		long start = System.currentTimeMillis();
		String msgid = req.getContextvalue("msgid");
		dropAnswered(req.getContextvalue("todeletemsgid"));
		Msgentry entry = null;
		// only senders that resend (Sendworker sets sendseqid) get their answers kept
		if (msgid != null && msgid.length() > 0 && req.getContextvalue("sendseqid") != null) {
			boolean first = false;
			// The get and the put share one lock, so of two simultaneous copies of a msgid exactly
			// one becomes first and runs the command.
			synchronized (msgcache) {
				entry = msgcache.get(msgid);
				if (entry == null) {
					entry = new Msgentry();
					msgcache.put(msgid, entry);
					first = true;
				}
			}
			if (!first) {
				NetmoniDbprocessor.noteResend(req);
				return answerResend(req, entry, start);
			}
		}
		// this server's run counters (op 1028): requests in progress, requests answered, their time
		ServerrunInfo run = ServerrunManager.getInstance().getSelf();
		// Many request threads share one ServerrunInfo, so each read-modify-write of its counters
		// holds that object's lock.
		synchronized (run) {
			run.setConcurrentreqcount(run.getConcurrentreqcount() + 1);
		}
		ServerResponse resp = dispatch(req);
		synchronized (run) {
			run.setConcurrentreqcount(run.getConcurrentreqcount() - 1);
			run.incProcesscount();
			run.addProcesstime(System.currentTimeMillis() - start);
		}
		// serverperiod is the total time spent on this server in ms: a start at 1000 and an end at
		// 1250 give "250".
		resp.putContextvalue("serverperiod", String.valueOf(System.currentTimeMillis() - start));
		if (entry != null) {
			// Publishes the answer and wakes any resend that is waiting in answerResend on this
			// entry.
			synchronized (entry) {
				entry.response = resp;
				entry.notifyAll();
			}
		}
		return resp;
	}

	/** The kept answer of msgid, after waiting a little for it; else "+OK:PROCESSING". */
	private ServerResponse answerResend(ClientRequest req, Msgentry entry, long start) {
		// Waits at most once, for up to WAITPROCESSINGMILLIS; notifyAll from doPost ends the wait
		// early. An interrupt also ends the wait, and the response is checked again.
		synchronized (entry) {
			if (entry.response == null) {
				try {
					entry.wait(WAITPROCESSINGMILLIS);
				} catch (InterruptedException e) {
				}
			}
			if (entry.response != null) {
				// Returns the very ServerResponse object that the first request produced.
				return entry.response;
			}
		}
		ServerResponse resp = newResponse(req);
		resp.addCommand("+OK:PROCESSING");
		resp.putContextvalue("serverperiod", String.valueOf(System.currentTimeMillis() - start));
		return resp;
	}

	private void dropAnswered(String todeletemsgid) {
		if (todeletemsgid != null && todeletemsgid.length() > 0) {
			// todeletemsgid is a colon-separated list: "a1:b2" removes a1 and b2, and the empty
			// piece in "a1::b2" is skipped.
			for (String id : todeletemsgid.split(":")) {
				if (id.length() > 0) msgcache.remove(id);
			}
		}
		long now = System.currentTimeMillis();
		// The age sweep runs at most once a minute, carried out by whichever incoming request
		// comes after that minute.
		if (now - lastcacheclean > 60000L) {
			lastcacheclean = now;
			Iterator<Msgentry> it = msgcache.values().iterator();
			while (it.hasNext()) {
				if (now - it.next().time > CACHEMILLIS) it.remove();
			}
		}
	}

	private ServerResponse newResponse(ClientRequest req) {
		ServerResponse resp = new ServerResponse();
		// reqversion is never null; msgid is copied only when the request has one.
		resp.setReqversion(req.getVersion() == null ? "" : req.getVersion());
		String msgid = req.getContextvalue("msgid");
		if (msgid != null) resp.setMsgid(msgid);
		return resp;
	}

	private ServerResponse dispatch(ClientRequest req) {
		ServerResponse resp = newResponse(req);
		String command = req.getCommand();
		try {
			if (command == null) {
				resp.addCommand("-ERROR:请求中没有命令");
				return resp;
			}
			Userruninfo userinfo = UserManager.getUser(req.getAuthstring());
			// This fallback applies only in debug mode, outside the server, and for a request with
			// no authstring.
			if (userinfo == null && DefaultNPParam.debug == 1 && !DefaultNPParam.runonserver
					&& (req.getAuthstring() == null || req.getAuthstring().length() == 0)) {
				// a screen started from its own main (debug, in-process server, never logged in)
				// runs as the client's current user
				userinfo = ClientUserManager.getCurrentUser();
			}
			if (userinfo == null) {
				// npserver:datasource takes a carried authstring as a checked session
				if (!NOLOGINCOMMANDS.contains(command) || ("npserver:datasource".equals(command)
						&& req.getAuthstring() != null && req.getAuthstring().length() > 0)) {
					resp.addCommand("-ERROR:没有登录或登录已超时,请重新登录");
					return resp;
				}
				// Session-less commands run under a new Userruninfo that holds only the request's
				// authstring, with null turned into "".
				userinfo = new Userruninfo();
				userinfo.setAuthstring(req.getAuthstring() == null ? "" : req.getAuthstring());
			}
			String classname = findProcessorclass(command);
			// Recorded before the null check, so the command, user and class name are set for the
			// request even when the command is not registered.
			com.callebex.npserver.dbcp.DbcpRecorder.setRequest(command, userinfo.getUserid(), classname);
			if (classname == null) {
				resp.addCommand("-ERROR:服务器没有注册命令" + command);
				return resp;
			}
			// A new processor instance is created per request, with its no-argument constructor. A
			// missing class or a class of the wrong type ends in the catch below.
			RequestProcessorAdapter processor = (RequestProcessorAdapter) Class
					.forName(classname, true, DefaultNPParam.classloader).getDeclaredConstructor().newInstance();
			int ret;
			// Async processors are called through processAsync, others through process. A negative
			// result with no command added to the response gets an error naming the class and the
			// command.
			if (processor instanceof RequestProcessorAsynAdapter) {
				ret = ((RequestProcessorAsynAdapter) processor).processAsync(userinfo, req, resp);
			} else {
				ret = processor.process(userinfo, req, resp);
			}
			if (ret < 0 && resp.getCommandcount() == 0) {
				resp.addCommand("-ERROR:" + classname + "不处理命令" + command);
			}
		} catch (Throwable e) {
			logger.error("command " + command, e);
			// A fresh response replaces anything the processor had partly written, so the client
			// gets only the error.
			resp = newResponse(req);
			resp.addCommand("-ERROR:" + e);
		}
		return resp;
	}

	/** np_service.classname of the command (cached). */
	private String findProcessorclass(String command) throws Exception {
		// Only found class names are cached, so an unknown command queries np_service again on
		// every request.
		String classname = services.get(command);
		if (classname != null) return classname;
		Connection con = DBConnectPoolFactory.getInstance().getConnection();
		try {
			PreparedStatement ps = con.prepareStatement("select classname from np_service where command=?");
			ps.setString(1, command);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) classname = rs.getString(1);
			rs.close();
			ps.close();
		} finally {
			con.close();
		}
		if (classname != null) {
			// Stored trimmed, so padding in np_service does not reach Class.forName.
			classname = classname.trim();
			services.put(command, classname);
		}
		return classname;
	}

	/** Forgets the np_service entries read so far (after np_service was changed). */
	public void clearServicecache() {
		services.clear();
	}

	/**
	 * Sends the request to another server of the cluster over HTTP; url null = the application
	 * server this program talks to (DefaultNPParam.defaultappsvrurl).
	 */
	public ServerResponse send2ServerhostHttpclient(ClientRequest req, String url) throws Exception {
		if (url == null) url = DefaultNPParam.defaultappsvrurl;
		return HttpclientUtils.postNpRequest(url, req, 60, TimeUnit.SECONDS, null);
	}

	/** The port the server program listens on (set by the program when it started). */
	public static void setConnectport(int port) {
		connectport = port;
	}

	/**
	 * The HTTP port of this server: the one the server program registered, else the HTTP connector
	 * of tomcatHome/conf/server.xml, else 8080.
	 */
	public static int getConnectport(String tomcatHome) {
		// A registered positive port wins without reading any file.
		if (connectport > 0) return connectport;
		try {
			File f = new File(tomcatHome, "conf/server.xml");
			if (f.exists()) {
				String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
				// Takes the first Connector whose port attribute comes before protocol="HTTP/1.1".
				// For example, <Connector port="8081" protocol="HTTP/1.1"> yields 8081, while the
				// same attributes in the other order do not match.
				Matcher m = Pattern.compile("<Connector[^>]*port=\"(\\d+)\"[^>]*protocol=\"HTTP/1.1\"").matcher(xml);
				if (m.find()) return Integer.parseInt(m.group(1));
			}
		} catch (Exception e) {
			logger.error("read " + tomcatHome, e);
		}
		// A missing file, no matching Connector and a read error all fall back to 8080.
		return 8080;
	}
}
