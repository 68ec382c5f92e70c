/*
 * Simulates one virtual user of a load test against a server reached over HTTP. runUser hands a
 * UserRunner to a thread pool, which sends the enabled head-flagged requests once, then repeats
 * the body requests (neither head nor tail) with random pauses until stopRun, then sends the tail
 * requests. Each request is built through RunningActiondata, posted by sendRequest on a new
 * socket, and scored by onrecvResponse, which updates this user's counters and the shared
 * PresstestDatacenter statistics. Values extracted from answers by onReceiveresp are kept in
 * respVarValues, and assignRequestvar writes them, or global data rows, into request commands.
 * Message ids read from each request's context are queued and handed to the next request as
 * "todeletemsgid".
 */
package com.callebex.npclient.presstest;

import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.CommandBase;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.InflatInputStreamWrapper;
import com.callebex.np.communicate.InputStreamWrapper;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.NprunnablePool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Category;

// 虚拟用户.
public class Vuser {
	// 虚拟用户依次发送请求序列, 之间随机停顿.

	protected String testscriptpath = "";
	protected int maxusercount = 10000;
	// 第一个实际的数据请求. index
	private int actionStartIndex;
	// 最后一个实际的数据请求. index
	private int actionStopIndex;

	/**
	 * Ordered request script; the head, body and tail phases each scan all of it and pick entries
	 * by their flags.
	 */
	private Vector<Reqinfo> clientRequests = null;

	// 缺省.
	public static final int STATUS_PEND = 0;
	// 登录过程中.
	public static final int STATUS_LOGONING = 1;
	// 已经登录.
	public static final int STATUS_LOGON = 2;
	// 登出中.
	public static final int STATUS_LOGOUTING = 3;
	// 已经登出.
	public static final int STATUS_LOGOUTED = 4;

	private int tailStartIndex = 0;
	private int spareCounter = 0;
	/**
	 * Stamped with the current time by each success or error count and cleared to 0 while a
	 * request is in flight.
	 */
	private long lastActiveTime = 0;
	/**
	 * Empty means not logged on; the body phase stops as soon as it is empty.
	 */
	private String authString = "";
	private int successCount = 0;
	private int errorCount = 0;
	private boolean sending = false;
	private long sendStartTime = 0;
	private String prevAuthString = "";
	/**
	 * Colon-separated queue of message ids, touched only through the synchronized appendMsgId and
	 * takeDeleteMsgIds.
	 */
	protected StringBuffer todeletemsgid;

	// 同步开始时间.
	private long latchTime = Long.MAX_VALUE;

	private transient Random sleepRand;
	private int sleepTime1;
	private int sleepTime2;

	public Vuser() {
		todeletemsgid = new StringBuffer();
	}

	/**
	 * Groups the response-variable settings of reqinfo by the index of the request whose answer
	 * supplies them, so onReceiveresp looks only at the variables bound to the request just
	 * answered. Example: two settings with reqindex "3" share one RespBinding keyed "3".
	 */
	public Vuser(Reqdirinfo reqinfo, int actionstartindex, int actionstopindex,
			Vector<Reqinfo> clientrequests, int sleeptime1, int sleeptime2,
			Random rand) {
		todeletemsgid = new StringBuffer();
		reqDirInfo = reqinfo;
		actionStartIndex = actionstartindex;
		actionStopIndex = actionstopindex;
		clientRequests = clientrequests;
		sleepTime1 = sleeptime1;
		sleepTime2 = sleeptime2;
		sleepRand = rand;
		for (RespvarSetting respvar : reqinfo.getRespvarmap().values()) {
			String reqindex = respvar.reqindex;
			RespBinding respBinding = respVarGroups.get(reqindex);
			if (respBinding == null) {
				respBinding = new RespBinding();
				respVarGroups.put(reqindex, respBinding);
				respBinding.reqIndex = reqindex;
			}
			respBinding.respvars.add(respvar);
		}
	}

	public String getAuthstring() {
		return authString;
	}

	/**
	 * The logged-on count in the data center rises only on the change from empty to non-empty;
	 * replacing one non-empty string with another does not count again. Status is set to
	 * STATUS_LOGON in every case.
	 */
	public void setAuthstring(String authstring) {
		if (authString.length() == 0 && authstring.length() > 0) {
			// 增加登录用户.
			PresstestDatacenter.getInstance().inclogonusercount();
		}
		prevAuthString = authString;
		authString = authstring;
		setUserstatus(STATUS_LOGON);
	}

	/**
	 * Records a failure, marks the user as no longer sending and stamps the last activity time.
	 */
	public void addErrorcount(String command) {
		errorCount++;
		lastActiveTime = System.currentTimeMillis();
		sending = false;
	}

	/**
	 * Besides counting, a successful login or logout command moves the user status to STATUS_LOGON
	 * or STATUS_LOGOUTED.
	 */
	public void addSuccesscount(String command) {
		successCount++;
		lastActiveTime = System.currentTimeMillis();
		sending = false;
		if (command.equals("npclient:login")) {
			setUserstatus(Vuser.STATUS_LOGON);
		} else if (command.equals("npclient:logout")) {
			setUserstatus(Vuser.STATUS_LOGOUTED);
		}
	}

	/**
	 * Marks a request in flight; lastActiveTime stays 0 until the next success or error count
	 * stamps it.
	 */
	public void sendingdata() {
		sending = true;
		sendStartTime = System.currentTimeMillis();
		lastActiveTime = 0;
	}

	/**
	 * Null and empty ids are ignored; others are joined with ":", so "a" then "b" gives "a:b".
	 */
	private synchronized void appendMsgId(String msgid) {
		if (msgid == null)
			return;
		if (msgid.length() == 0)
			return;
		if (todeletemsgid.length() > 0) {
			todeletemsgid.append(":");
		}
		todeletemsgid.append(msgid);
	}

	/**
	 * Reads and empties the buffer in one synchronized step, so each queued id goes to only one
	 * later request.
	 */
	private synchronized String takeDeleteMsgIds() {
		String ret = todeletemsgid.toString();
		todeletemsgid.delete(0, todeletemsgid.length());
		return ret;
	}

	public long getLatchtime() {
		return latchTime;
	}

	public void setLatchtime(long latchtime) {
		latchTime = latchtime;
	}

	/**
	 * Returns the requests after actionStopIndex, stamping each with the current auth string;
	 * these are the same objects held in clientRequests, so the stamp stays on the script entries.
	 */
	public Vector<Reqinfo> getTailreqs() {
		Vector<Reqinfo> retvec = new Vector<Reqinfo>();
		for (int i = actionStopIndex + 1; i < clientRequests.size(); i++) {
			Reqinfo reqinfo = clientRequests.get(i);
			reqinfo.req.setAuthstring(authString);
			retvec.add(reqinfo);
		}
		return retvec;
	}

	public int getUserstatus() {
		return userStatus;
	}

	/**
	 * Entering STATUS_LOGOUTING points tailStartIndex at the first request after the action range.
	 */
	public void setUserstatus(int userstatus) {
		this.userStatus = userstatus;
		if (userstatus == Vuser.STATUS_LOGOUTING) {
			tailStartIndex = actionStopIndex + 1;
		}
		if (userstatus == Vuser.STATUS_LOGOUTING) {
			int three = 3;
		}
	}

	/**
	 * One request index together with the response variables read from that request's answer.
	 */
	class RespBinding {
		String reqIndex;
		Vector<RespvarSetting> respvars;
		{
			respvars = new Vector<RespvarSetting>();
		}
	}

	// 当前用户的状态. 如, 已登录等等.
	private int userStatus = 0;
	static AtomicInteger instanceCounter = new AtomicInteger();
	private Reqinfo lastRequest = null;
	private long pendingTime = 0;
	/**
	 * Variable name to last extracted value; a later extraction under the same name overwrites it.
	 */
	private HashMap<String, String> respVarValues = new HashMap<String, String>();
	/**
	 * Keyed by request index and filled once in the constructor.
	 */
	HashMap<String, RespBinding> respVarGroups = new HashMap<String, RespBinding>();
	Reqdirinfo reqDirInfo;

	public Vector<Reqinfo> getClientrequests() {
		return clientRequests;
	}

	/**
	 * For each variable bound to reqindex, takes the answer's command at respcommandindex and
	 * extracts by its type: the whole string, a named parameter, a table cell at row and col, or
	 * an element of a line result. An index with no binding returns at once.
	 */
	public void onReceiveresp(String reqindex, ServerResponse svrresp) {
		RespBinding respBinding = respVarGroups.get(reqindex);
		if (respBinding == null)
			return;
		for (RespvarSetting respvar : respBinding.respvars) {
			String respvarname = respvar.varname;
			CommandBase respcommand = svrresp.commandAt(respvar.respcommandindex);
			if (respcommand instanceof StringCommand) {
				String strvalue = ((StringCommand) respcommand).getString();
				respVarValues.put(respvarname, strvalue);
			} else if (respcommand instanceof ParamCommand) {
				ParamCommand paramcommand = (ParamCommand) respcommand;
				String value = paramcommand.getValue(respvar.paramname);
				respVarValues.put(respvarname, value);
			} else if (respcommand instanceof DataCommand) {
				DataCommand mysprcaccountCommand = (DataCommand) respcommand;
				DBTableModel model = mysprcaccountCommand.getDbmodel();
				String value = model.getItemValue(respvar.row, respvar.col);
				respVarValues.put(respvarname, value);
			} else if (respcommand instanceof ResultCommand) {
				ResultCommand res = (ResultCommand) respcommand;
				RecordTrunk rec = res.getLineresult(respvar.row);
				String value = rec.elementAt(respvar.col);
				respVarValues.put(respvarname, value);
			} else if (respcommand instanceof BinfileCommand) {
				// The binary file is turned into a table; the cell is stored only when a model
				// exists and row is in range, otherwise the variable keeps its earlier value.
				BinfileCommand binfileresp = (BinfileCommand) respcommand;
				DBTableModel model = DBTableModel
						.createFrombinfile(binfileresp);
				if (model != null) {
					if (respvar.row >= 0 && respvar.row < model.getRowCount()) {
						String value = model.getItemValue(respvar.row,
								respvar.col);
						respVarValues.put(respvarname, value);
					}
				}
			}
		}
	}

	/**
	 * Writes variable values into the commands of reqinfo.req using the variable table for
	 * reqinfo.seq, returning if there is none. The global row map fetched here is shared by all
	 * variables of this request, so every "全局." variable in it reads the same row.
	 */
	public void assignRequestvar(Reqinfo reqinfo) {
		Integer dsdmcol;
		Reqvartable params = reqDirInfo.reqindexreqvarmap.get(reqinfo.seq);
		if (params == null)
			return;
		GlobaldataMgr globaldata = GlobaldataMgr.getInstance();
		HashMap<String, Integer> dsdmrow = globaldata.getNextDsdmrow();
		String dsdmvarname = null;
		String dsdmcolname = null;
		String itemvalue = null;

		for (ReqvarSetting reqvar : params.reqvars) {
			dsdmvarname = null;
			dsdmcolname = null;
			itemvalue = "";
			// A name "全局.X.C" splits into data set X and column C, e.g. "全局.cust.name" gives
			// "cust" and "name"; when dsdmrow has no row for the set, the value stays "".
			if (reqvar.respvarname.startsWith("全局.")) {
				String[] sp = reqvar.respvarname.split("\\.");
				dsdmvarname = sp[1];
				dsdmcolname = sp[2];
				dsdmcol = dsdmrow.get(dsdmvarname);
				if (dsdmcol != null) {
					itemvalue = GlobaldataMgr.getInstance().getItemvalue(
							dsdmvarname, dsdmcol, dsdmcolname);
				}
			} else {
				// Other names take the value captured from an earlier answer, which is null if
				// nothing was captured yet.
				itemvalue = respVarValues.get(reqvar.respvarname);
			}

			// Constant forms override whatever was found: "常数空值" gives "", and the "常数:" prefix
			// gives the text after it, so "常数:42" yields "42".
			if (reqvar.respvarname.equals("常数空值")) {
				itemvalue = "";
			} else if (reqvar.respvarname.startsWith("常数:")) {
				itemvalue = reqvar.respvarname.substring("常数:".length());
			}
			CommandBase respcommand = reqinfo.req
					.commandAt(reqvar.reqcommandindex);
			if (respcommand instanceof StringCommand) {
				((StringCommand) respcommand).setValue(itemvalue);
			} else if (respcommand instanceof ParamCommand) {
				ParamCommand paramcommand = (ParamCommand) respcommand;
				paramcommand.addParam(reqvar.paramname, itemvalue);
			} else if (respcommand instanceof DataCommand) {
				DataCommand mysprcaccountCommand = (DataCommand) respcommand;
				// A table cell is written only when row and col are both in range; otherwise this
				// variable is skipped.
				if (reqvar.row >= 0
						&& reqvar.row < mysprcaccountCommand.getDbmodel()
								.getRowCount()) {
					if (reqvar.col >= 0
							&& reqvar.col < mysprcaccountCommand.getDbmodel()
									.getColumnCount()) {
						mysprcaccountCommand.getDbmodel().setItemValue(
								reqvar.row, reqvar.col, itemvalue);
						// For a global variable written into a table with more rows, each row from
						// 1 on takes a fresh global row, so row 0 gets the first row and later
						// rows the next ones. If a fresh row has no entry for the set, the
						// previous value repeats.
						if (dsdmvarname != null
								&& dsdmvarname.length() > 0
								&& mysprcaccountCommand.getDbmodel()
										.getRowCount() > 1) {
							for (int row = 1; row < mysprcaccountCommand
									.getDbmodel().getRowCount(); row++) {
								dsdmrow = globaldata.getNextDsdmrow();
								Integer col = dsdmrow.get(dsdmvarname);
								if (col != null) {
									itemvalue = globaldata.getItemvalue(
											dsdmvarname, col, dsdmcolname);
								}
								mysprcaccountCommand.getDbmodel().setItemValue(
										row, reqvar.col, itemvalue);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The scenario is stored before the runner starts, because sendRequest and waitBetweenRounds
	 * read it.
	 */
	public void runUser(Scenario scenario, NprunnablePool threadpool) {
		this.scenario = scenario;
		threadpool.execute(new UserRunner());
	}

	/**
	 * Checked by the body loop and the retry loops; once seen, the runner moves on to the tail
	 * requests.
	 */
	boolean stopRequested = false;
	Scenario scenario;

	public void stopRun() {
		stopRequested = true;
	}

	/**
	 * Any exception, such as a refused login, ends this user without running the body or tail
	 * requests.
	 */
	class UserRunner implements Runnable {
		@Override
		public void run() {
			Category logger = Category.getInstance(getClass());
			try {
				runHeadRequests();
				while (!stopRequested) {
					runBodyRequests();
				}
				runTailRequests();
			} catch (Exception e) {
				logger.error("error", e);
			}
		}
	}

	/**
	 * Sends the enabled head-flagged requests in order; each gets the queued message ids, is
	 * turned into bytes, and its own msgid is queued for the next request.
	 */
	void runHeadRequests() throws Exception {
		Category logger = Category.getInstance(getClass());
		for (Reqinfo reqinfo : clientRequests) {
			if (reqinfo.disabled)
				continue;
			if (!reqinfo.headflag)
				continue;
			reqinfo.req.putContextvalue("todeletemsgid", takeDeleteMsgIds());
			RunningActiondata senddata = new RunningActiondata(this, reqinfo,
					1);
			byte[] reqdata = senddata.getData();
			appendMsgId(reqinfo.req.getContextvalue("msgid"));
			String reqcommand = reqinfo.command;
			ServerResponse svrresp = null;
			PresstestDatacenter datacenter = PresstestDatacenter.getInstance();
			datacenter.createSendTrantimeinfo(reqinfo.command);

			long start = System.nanoTime();
			String servercommand = "";
			// Retries until an answer or stop: a null result, meaning all attempts in sendRequest
			// failed, waits 3 s, and a "+OK:PROCESSING" answer is freed and also waits 3 s. The
			// measured time includes these waits.
			while (!stopRequested) {
				svrresp = sendRequest(reqinfo.command, reqdata);
				if (svrresp == null) {
					Thread.sleep(3000);
					continue;
				}
				servercommand = svrresp.getCommand();
				if (svrresp != null
						&& svrresp.commandAt(0) instanceof StringCommand
						&& servercommand.equals("+OK:PROCESSING")) {
					logger.info("因为OK:PROCESSING,再试");
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
					}
					svrresp.free();
					svrresp = null;
					continue;
				}
				if (svrresp != null)
					break;
				logger.info("因为svrresp=null,再试");
				Thread.sleep(3000);
			}
			// A stop before any answer also skips the remaining head requests.
			if (svrresp == null)
				return;
			String reqcommand2 = reqcommand;
			long end = System.nanoTime();
			// Nanoseconds to milliseconds, e.g. 1,500,000,000 ns gives 1500.
			int costtime = (int) ((end - start) / 1000000);
			// On a "+OK" login answer the auth string comes from parameter "authstring" of the
			// second command; any other answer is counted as a failure and thrown, ending this
			// user.
			if (reqinfo.command.equals("npclient:login")) {
				if (servercommand.startsWith("+OK")) {
					ParamCommand paramcommand = (ParamCommand) svrresp
							.commandAt(1);
					String newauth = paramcommand.getValue("authstring");
					setAuthstring(newauth);
				} else {
					addErrorcount(servercommand);
					datacenter
							.incsvrrespfailcount(servercommand + ",请求="
									+ reqcommand2);
					datacenter.setTranFailure(servercommand, costtime);
					throw new Exception(servercommand);
				}
			}
			onrecvResponse(senddata, svrresp, costtime, reqcommand, datacenter);
			svrresp.free();
		}
	}

	/**
	 * Scores an answer by the type of its first command, updates user counters and the data
	 * center, and extracts response variables on success.
	 */
	protected void onrecvResponse(RunningActiondata senddata,
			ServerResponse svrresp, long costtimeMs, String reqcommand,
			PresstestDatacenter datacenter) {
		// An answer with no commands counts as a failure.
		if (svrresp.getCommandcount() == 0) {
			String message = "不遵守开发规范无返回,请求=" + reqcommand;
			datacenter.incsvrrespfailcount(message);
			addErrorcount(message);
			datacenter.setTranFailure(message, (int) costtimeMs);
			return;
		}
		if (svrresp.commandAt(0) instanceof StringCommand) {
			StringCommand commandresult = (StringCommand) svrresp.commandAt(0);
			String servercommand = svrresp.getCommand();
			if (servercommand == null)
				servercommand = "-ERROR:返回命令为NULL";
			// A string answer succeeds when its command starts with "+OK".
			if (servercommand.startsWith("+OK")) {
				addSuccesscount(reqcommand);
				datacenter.setTranSuccess(reqcommand, (int) costtimeMs);
				onReceiveresp(senddata.getReqindex(), svrresp);
			} else {
				String message = reqcommand;
				String reqcommand2 = reqcommand;
				String svrrespcommand2 = servercommand;
				// Non-OK answers to commands containing these download markers still count as
				// success.
				if (reqcommand.indexOf("下载专项") >= 0
						|| reqcommand.indexOf("downloadzxzip") >= 0
						|| reqcommand.indexOf("qf:下载") >= 0) {
					addSuccesscount(reqcommand);
					datacenter.setTranSuccess(reqcommand, (int) costtimeMs);
				} else {
					datacenter.incsvrrespfailcount(message + svrrespcommand2
							+ ",请求=" + reqcommand2);
					addErrorcount(reqcommand2);
					datacenter
							.setTranFailure(reqcommand2, (int) costtimeMs);
				}
			}
		} else if (svrresp.commandAt(0) instanceof ResultCommand) {
			// Failed lines are those with a non-zero save result in the first command and, when
			// present, a second result command; their messages are joined by commas. Example:
			// results 0, 2, 5 with messages "x" and "y" on the last two give "x,y", and any such
			// message makes the request fail.
			StringBuffer getresults = null;
			getresults = new StringBuffer();
			Vector<RecordTrunk> tmplineresults;
			ResultCommand resfromsvr = (ResultCommand) svrresp.commandAt(0);
			tmplineresults = resfromsvr.getLineresults();
			for (RecordTrunk linerec : tmplineresults) {
				int saveresult = linerec.getSaveresult();
				if (saveresult != 0) {
					if (getresults.length() > 0) {
						getresults.append(",");
					}
					getresults.append(linerec.getSavemessage());
				}
			}

			if (svrresp.getCommandcount() >= 2
					&& svrresp.commandAt(1) instanceof ResultCommand) {
				ResultCommand resfromsvr2 = (ResultCommand) svrresp
						.commandAt(1);
				tmplineresults = resfromsvr2.getLineresults();
				for (RecordTrunk linerec : tmplineresults) {
					int saveresult = linerec.getSaveresult();
					if (saveresult != 0) {
						if (getresults.length() > 0) {
							getresults.append(",");
						}
						getresults.append(linerec.getSavemessage());
					}
				}
			}

			if (getresults.length() == 0) {
				onReceiveresp(senddata.getReqindex(), svrresp);
				addSuccesscount(reqcommand);
				datacenter.setTranSuccess(reqcommand, (int) costtimeMs);
			} else {
				addErrorcount(reqcommand);
				datacenter.incsvrrespfailcount(getresults.toString() + ",请求="
						+ reqcommand);
				datacenter.setTranFailure(reqcommand, (int) costtimeMs);
			}
		} else if (svrresp.commandAt(0) instanceof DataCommand) {
			// A data answer always counts as success.
			onReceiveresp(senddata.getReqindex(), svrresp);
			addSuccesscount(reqcommand);
			datacenter.setTranSuccess(reqcommand, (int) costtimeMs);
		} else {
			// Any other first-command type is a failure, logged with its class name.
			addErrorcount(reqcommand);
			String message = reqcommand + "server response 返回第0个命令是:"
					+ svrresp.commandAt(0).getClass().getName();
			datacenter.incsvrrespfailcount(message);
			datacenter.setTranFailure(reqcommand, (int) costtimeMs);

		}
	}

	/**
	 * One pass over the body requests; it stops early on stop or once the auth string is empty,
	 * such as after a logout. Every sent request is followed by a random pause, including the
	 * last.
	 */
	void runBodyRequests() throws Exception {
		Category logger = Category.getInstance(getClass());
		RunningActiondata senddata;
		byte[] reqdata;
		for (Reqinfo reqinfo : clientRequests) {
			if (stopRequested)
				break;
			if (getAuthstring().length() == 0)
				break;
			if (reqinfo.disabled)
				continue;
			if (reqinfo.headflag)
				continue;
			if (reqinfo.tailflag)
				continue;
			reqinfo.req.putContextvalue("todeletemsgid", takeDeleteMsgIds());
			senddata = new RunningActiondata(this, reqinfo,
					1);
			reqdata = senddata.getData();
			appendMsgId(reqinfo.req.getContextvalue("msgid"));

			// 开始发送数据.
			PresstestDatacenter datacenter = PresstestDatacenter.getInstance();
			datacenter.createSendTrantimeinfo(reqinfo.command);
			ServerResponse svrresp = null;

			long start = System.nanoTime();
			// Same retry rule as the head phase; when stop comes before an answer the request is
			// not scored and the next pass check ends the loop.
			while (!stopRequested) {
				svrresp = sendRequest(reqinfo.command, reqdata);
				if (svrresp == null) {
					Thread.sleep(3000);
					continue;
				}
				if (svrresp != null
						&& svrresp.commandAt(0) instanceof StringCommand
						&& svrresp.getCommand().equals("+OK:PROCESSING")) {
					logger.info(reqinfo.command + " is PROCESSING");
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
					}
					svrresp.free();
					svrresp = null;
					continue;
				} else
					break;
			}
			String reqcommand = reqinfo.command;
			int costtime = 0;
			long end = System.nanoTime();
			costtime = (int) ((end - start) / 1000000);
			if (svrresp != null) {
				onrecvResponse(senddata, svrresp, costtime, reqcommand,datacenter);
				svrresp.free();
			}
			svrresp = null;
			waitBetweenRounds();
		}
	}

	/**
	 * Sends the enabled tail-flagged requests once each with no retry; it runs after stop as well.
	 */
	void runTailRequests() throws Exception {
		Category logger = Category.getInstance(getClass());
		RunningActiondata senddata;
		for (Reqinfo reqinfo : clientRequests) {
			if (reqinfo.disabled)
				continue;
			if (!reqinfo.tailflag)
				continue;
			reqinfo.req.putContextvalue("todeletemsgid", takeDeleteMsgIds());
			senddata = new RunningActiondata(this, reqinfo,
					1);
			byte[] reqdata = senddata.getData();
			appendMsgId(reqinfo.req.getContextvalue("msgid"));

			// 开始发送数据.
			ServerResponse svrresp = null;
			PresstestDatacenter datacenter = PresstestDatacenter.getInstance();
			datacenter.createSendTrantimeinfo(reqinfo.command);
			long start = System.nanoTime();
			svrresp = sendRequest(reqinfo.command, reqdata);
			String reqcommand = reqinfo.command;
			int costtime = 0;
			long end = System.nanoTime();
			costtime = (int) ((end - start) / 1000000);
			// Logout is applied locally whether or not the server answered: status set, auth
			// string cleared and logged-on count decreased.
			if (reqinfo.command.equals("npclient:logout")) {
				setUserstatus(Vuser.STATUS_LOGOUTED);
				authString = "";
				datacenter.declogonusercount();
			}
			if (svrresp != null) {
				onrecvResponse(senddata, svrresp, costtime, reqcommand,datacenter);
				svrresp.free();
			}

		}
	}

	/**
	 * Posts data as a raw HTTP/1.0 request on a new socket for each of up to three attempts, with
	 * 300000 ms (5 minutes) connect and read timeouts. Only a 200 answer with an octet-stream
	 * content type is parsed, through InflatInputStreamWrapper, into a ServerResponse. Null data,
	 * an unexpected exception or three failed attempts give null.
	 */
	private ServerResponse sendRequest(String command, byte[] data) {
		Category logger = Category.getInstance(getClass());
		int connectTimeout = 300000;
		int readTimeout = 300000;
		PresstestDatacenter datacenter = PresstestDatacenter.getInstance();
		String host = scenario.svrhost;
		int port = scenario.getSvrport();
		String name = scenario.getSvrcontextname();
		String urlpath = "http://" + host + ":" + port + "/" + name
				+ "/clientrequest.do";
		// Read timeouts and refused connects are counted and retried; a non-200 or
		// non-octet-stream answer is logged and retried; other exceptions count as connect
		// timeouts and return null at once.
		for (int i = 0; i < 3; i++) {
			Socket socket = new Socket();
			try {
				if (data == null)
					return null;
				socket.connect(new InetSocketAddress(host, port),
						connectTimeout);
				socket.setSoTimeout(readTimeout);
				OutputStream sender = socket.getOutputStream();
				StringBuffer sb = new StringBuffer();
				int contentLength = 0;
				int respcode = -1;
				sb.append("POST ").append(urlpath).append(" HTTP/1.0\n");
				sb.append("Connection: close\n");
				sb.append("User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/535.2 (KHTML, like Gecko) Chrome/14.0.835.163 Safari/535.2\n");
				sb
						.append("Content-Type: octet-stream\n");
				sb.append("Content-Length: " + data.length + "\n");
				sb.append("\n");
				sender.write(sb.toString().getBytes());
				sender.write(data);
				sender.flush();
				datacenter.inchttpsendcount();

				InputStream receiver;
				int v;
				ByteArrayOutputStream membuffer = new ByteArrayOutputStream();
				byte[] line;
				receiver = socket.getInputStream();
				String responseEncoding = "GBK";
				String contentType = "";
				// Headers are read byte by byte, each line ending at LF; a blank line, LF alone or
				// CRLF, ends the header.
				while ((v = receiver.read()) >= 0) {
					membuffer.write(v);
					if (v == 10/* 换行符 */) {
						line = membuffer.toByteArray();
						membuffer = new ByteArrayOutputStream();
						if (line.length == 0 || (line.length == 1 && line[0] == 10)
								|| (line.length == 2 && line[0] == 13 && line[1] == 10))
							break;

						String head = new String(line);
						// The first line is the status line, whose second space-separated token is
						// the code, e.g. "HTTP/1.1 200 OK" gives 200; an unparsable line gives
						// 500.
						if (respcode < 0) {
							String h[] = head.split(" ");
							try {
								respcode = Integer.parseInt(h[1]);
							} catch (Exception e) {
								logger.error("error resp " + head);
								respcode = 500;
							}
						}

						// The charset is split off, e.g. "Content-Type: text/html; charset=UTF-8"
						// gives encoding "UTF-8" and type "text/html;"; without a charset the
						// encoding stays GBK.
						if (head.startsWith("Content-Type")) {
							head = head.trim();
							int pos;
							if ((pos = head.indexOf("charset=")) >= 0) {
								responseEncoding = head.substring(pos
										+ "charset=".length()).trim();
								head = head.substring(0, pos).trim();
							}
							contentType = head.substring("Content-Type: "
									.length());
						} else if (head.startsWith("Content-Length:")) {
							head = head.substring("Content-Length: ".length())
									.trim();
							contentLength = Integer.parseInt(head);
						}
					}
				}
				int len;
				byte[] buffer;
				int bodylen = 0;
				buffer = new byte[8192];
				if (respcode == 200) {
					if (contentType.indexOf("octet-stream") >= 0) {
						InputStreamWrapper inputStream = new InputStreamWrapper(
								receiver);
						ServerResponse resp = new ServerResponse();
						InflatInputStreamWrapper inflatinputStream = new InflatInputStreamWrapper(
								inputStream);
						resp.readData(inflatinputStream);
						inflatinputStream.close();
						inputStream.close();
						sender.close();
						if(i>0) {
							int three = 3;
						}
						return resp;
					}
				}
				// The error body is read up to Content-Length, decoded with the header charset,
				// logged and counted as a server failure.
				membuffer = new ByteArrayOutputStream();
				membuffer.write(("error resp code=" + respcode + "\n")
						.getBytes());
				while (bodylen < contentLength) {
					len = receiver.read(buffer);
					membuffer.write(buffer, 0, len);
					bodylen += len;
				}
				String errbody = new String(membuffer.toByteArray(),
						responseEncoding);
				datacenter.incsvrrespfailcount(errbody);
				logger.error(errbody);
			} catch (SocketTimeoutException e) {
				datacenter.inchttpreadtimeoutcount();
			} catch (ConnectException e) {
				datacenter.inchttpconnecttimeoutcount();
			} catch (Exception e) {
				logger.error("error", e);
				datacenter.inchttpconnecttimeoutcount();
				return null;
			} finally {
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
					}
				}
			}
		}
		logger.error("send socket too many errors");
		System.err.println("send socket too many errors");
		return null;
	}

	transient Random random = null;

	/**
	 * Sleeps a random whole number of seconds from the scenario's sleeptime1 to sleeptime2
	 * inclusive, e.g. 2 and 5 give r in 0..3 and a pause of 2 to 5 s. The generator is created on
	 * first use.
	 */
	void waitBetweenRounds() {
		int scenariosleep1 = scenario.getSleeptime1();
		int scenariosleep2 = scenario.getSleeptime2();
		if (random == null)
			random = new Random(System.currentTimeMillis());
		// nextInt needs a positive bound, so sleeptime2 must not be below sleeptime1.
		int r = random.nextInt(scenariosleep2 - scenariosleep1 + 1);
		Category logger = Category.getInstance(Vuser.class);
		// 等待 sleeptime1 到 sleeptime2 秒.
		try {
			Thread.sleep((scenariosleep1 + r) * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
