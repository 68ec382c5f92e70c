/*
 * Sends stress-test requests to the server as hand-built HTTP POSTs over plain sockets, using a
 * pool named "sendhttp" created with a size argument of 100. addData wraps each RunningActiondata
 * in a SendWorker and queues it. The worker's run calls sendRequest, repeating the call while the
 * result is null or the server answers +OK:PROCESSING. It then classifies the ServerResponse by
 * the type of its first command and records success or failure on both the Vuser and the
 * PresstestDatacenter singleton. The shared volatile stopped flag, set by stopSend, is checked
 * before every send so queued and retrying workers give up, while close shuts the pool down.
 */
package com.callebex.npclient.presstest;

import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.InflatInputStreamWrapper;
import com.callebex.np.communicate.InputStreamWrapper;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.util.NprunnablePool;
import com.callebex.npclient.system.ClienthttpsprotolManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.log4j.Category;

/**
 * 简单的发送数据的类
 * 将压力测试的请求数据放入线程池，
 * 由线程将这部分数据发出去 
 */

public class RunningActiondatasender {
	Category logger = Category.getInstance(RunningActiondatasender.class);
	String svrhost;
	int svrport;
	String svrcontextname;
	/**
	 * Both timeouts are in milliseconds (60000 = 60 seconds) and apply to each individual attempt
	 * in sendRequest, not to a whole request.
	 */
	int connectTimeout = 60000;
	int readTimeout = 60000;

	private NprunnablePool sendPool;
	/**
	 * Volatile so that a stopSend call from another thread is seen by the pool threads without
	 * locking; nothing in this class resets it to false.
	 */
	transient volatile boolean stopped = false;

	public RunningActiondatasender(String svrhost, int svrport, String svrcontextname, int maxusercount) {
		super();
		this.svrhost = svrhost;
		this.svrport = svrport;
		this.svrcontextname = svrcontextname;
		// The pool is created here, so addData may be called as soon as the constructor returns.
		sendPool = new NprunnablePool("sendhttp", 100);
	} 

	public void addData(RunningActiondata data) {
		// Each call makes its own worker with no duplicate check, so adding the same data twice
		// sends it twice.
		SendWorker worker = new SendWorker(data);
		sendPool.execute(worker);		
	}

	/**
	 * 发送一条请求数据并处理服务器的回复
	 */
	class SendWorker implements Runnable {
		boolean finished = false;
		RunningActiondata actiondata = null;

		public String toString() {
			return "Sendsocketworker" + hashCode();
		}

		public SendWorker(RunningActiondata actiondata) {
			this.actiondata = actiondata;
		}

		public void run() {
			ServerResponse response = null;
			PresstestDatacenter pdcenter = PresstestDatacenter.getInstance();
			long tsend = 0;
			String reqcmdstr = actiondata.getReqcommand();
			int sendcount = 1;
			// Setting i back by one further down repeats the same pass, so a null reply is retried
			// every 300 ms with no upper limit until a reply arrives or stopped is set.
			for (int i = 0; i < sendcount && !stopped; i++) {
				tsend = System.nanoTime();
				if (stopped)
					return;
				// Data is sent only while the user is below the logging-out status, unless its
				// head/tail flag is 2 or more; such flagged data still goes out during logout.
				if (actiondata.getVuserinst().getUserstatus() < Vuser.STATUS_LOGOUTING || actiondata.getDataheadtailflag() >= 2) {//用户没注销或数据标记大于等于2时
					response = sendRequest(actiondata);//发送数据到服务器端返回所需的数据
					// Elapsed time is turned from nanoseconds into milliseconds, e.g. 250,000,000
					// ns becomes 250 ms. It is taken before any PROCESSING polling below, so
					// polling time is not part of the recorded transaction time.
					tsend = System.nanoTime() - tsend;
					tsend = tsend / 1000000;
					if (stopped) {
						int stopstatus = 3;
					}
					//发送完成
					if (response == null) {//发送失败，稍后重试
						try {
							Thread.sleep(300);
						} catch (Exception e) {
						}
						i--;
					} else {//如果有返回 那么进入其它判断
						int userstatus = actiondata.getVuserinst().getUserstatus();
						if (userstatus >= Vuser.STATUS_LOGOUTING)
							break;
						if (response != null
								&& "+OK:PROCESSING".equals(response.getCommand())) {//服务器仍在处理中
							// Polls by resending the same data every 300 ms while the reply starts
							// with +OK:PROCESSING. A null reply ends the polling and leaves
							// response null, so run returns without recording a result.
							do {
								try {
									Thread.sleep(300); //死等
								} catch (Exception e) {
								}
								response = sendRequest(actiondata);
							} while (response != null && response.getCommand().startsWith("+OK:PROCESSING"));
						}

						// For login, a user already at logged-on status stops the loop and keeps
						// the reply. A reply not starting with +OK is counted as a failure here
						// and nulled, so run returns before the classification below.
						if (reqcmdstr.equals("npclient:login")) {//请求的是登录
							if (userstatus >= Vuser.STATUS_LOGON)//用户状态大于等于2
								break;//退出
							if (response != null && !response.getCommand().startsWith("+OK")) {//如果服务器端的响应结果不对 则置为null
								pdcenter.incsvrrespfailcount(reqcmdstr + " 错误="
										+ response.getCommand());
								pdcenter.setTranFailure(reqcmdstr, (int) tsend);
								response = null;
							}
						} else if (response != null
								&& reqcmdstr.equals("np:大数据量查询")) {
							// A big query reply carries its job parameters in the command at index
							// 1. Until "finished" is "true", the pass is repeated after 300 ms, so
							// the job is polled until it completes.
							ParamCommand pc = (ParamCommand) response.commandAt(1);
							String jobid = pc.getValue("jobid");
							String jobfinished = pc.getValue("finished");
							if (jobfinished.equals("true"))
								break;
							try {
								Thread.sleep(300); //死等
							} catch (InterruptedException e) {
							}
							i--;
							response = null;
						}
					}
				}
			}
			if (response == null)
				return;
			Vuser vuser = actiondata.getVuserinst();
			//开始处理服务器端的返回数据
			if (response.getCommandcount() == 0) {
				vuser.addErrorcount(reqcmdstr);
				pdcenter.setTranFailure(reqcmdstr, (int) tsend);//设置事务失败
				pdcenter.incsvrrespfailcount(reqcmdstr
						+ ",server reponse中的命令为0个");
			} else if (response.commandAt(0) instanceof StringCommand) {//如果服务器返回的第一个命令为字符串命令
				StringCommand strcmd = (StringCommand) response.commandAt(0);
				// The status text comes from response.getCommand(); a null value is replaced by an
				// error text so it falls into the failure branch.
				String strcmdstr = response.getCommand();
				if (strcmdstr == null)
					strcmdstr = "-ERROR:返回命令为NULL";
				// 判断是否成功
				if (strcmdstr.startsWith("+OK")) {
					vuser.onReceiveresp(actiondata.getReqindex(), response);

					if (reqcmdstr.equals("npclient:login")) {

						try {
							// The login reply must hold a ParamCommand at index 1. If it is
							// missing or of another type, the exception is logged and a failure is
							// recorded.
							vuser.setAuthstring(((ParamCommand) response
									.commandAt(1)).getValue("authstring"));
						} catch (Exception ex) {
							logger.error("Error,svrresp=" + response.toString(), ex);
							pdcenter
									.incsvrrespfailcount(reqcmdstr
											+ "login返回命令数缺少。");
							vuser.addErrorcount(reqcmdstr);
							pdcenter.setTranFailure(reqcmdstr, (int) tsend);
						}// 分析返回值
					} else if (reqcmdstr.equals("npclient:logout")) {
						// A successful logout moves the user to the logged-out status and lowers
						// the count of logged-on users by one.
						vuser.setUserstatus(Vuser.STATUS_LOGOUTED);
						pdcenter.declogonusercount();
					}
					vuser.addSuccesscount(reqcmdstr);
					pdcenter.setTranSuccess(reqcmdstr, (int) tsend);
				} else if (reqcmdstr.indexOf("下载专项")>=0 || reqcmdstr.indexOf("downloadzxzip")>=0) {
					// For these download requests, a reply that does not start with +OK is still
					// counted as a success.
					vuser.addSuccesscount(reqcmdstr);
					pdcenter.setTranSuccess(reqcmdstr, (int) tsend);
				} else if (reqcmdstr.indexOf("qf:下载")>=0) {
					
					vuser.addSuccesscount(reqcmdstr);
					pdcenter.setTranSuccess(reqcmdstr, (int) tsend);
				} else {//如果返回的是错误，记录响应错误信息
					pdcenter.incsvrrespfailcount(reqcmdstr + strcmdstr
							+ ",请求=" + reqcmdstr);
					vuser.addErrorcount(reqcmdstr);
					pdcenter.setTranFailure(reqcmdstr, (int) tsend);
				}
			} else if (response.commandAt(0) instanceof ResultCommand) {
				// 如果返回结果为结果命令
				ResultCommand resultcmd = (ResultCommand) response.commandAt(0);
				// A result code of 0 means success; any other code records the command's message
				// as the failure text.
				if (resultcmd.getResult() == 0) {
					vuser.onReceiveresp(actiondata.getReqindex(), response);
					vuser.addSuccesscount(reqcmdstr);
					pdcenter.setTranSuccess(reqcmdstr, (int) tsend);
				} else {
					vuser.addErrorcount(reqcmdstr);
					pdcenter.incsvrrespfailcount(resultcmd.getMessage()
							+ ",请求=" + reqcmdstr);
					pdcenter.setTranFailure(reqcmdstr, (int) tsend);
				}
			} else if (response.commandAt(0) instanceof DataCommand) {
				// 如果返回结构为DataCommand
				vuser.onReceiveresp(actiondata.getReqindex(), response);
				vuser.addSuccesscount(reqcmdstr);
				pdcenter.setTranSuccess(reqcmdstr, (int) tsend);
			} else {
				vuser.addErrorcount(reqcmdstr);
				pdcenter.incsvrrespfailcount(reqcmdstr
						+ "server response 返回第0个命令是:"
						+ response.commandAt(0).getClass().getName());
				pdcenter.setTranFailure(reqcmdstr, (int) tsend);
			}
		}

		/**
		 * Makes up to three attempts, each on a fresh socket with Connection: close. It returns a
		 * parsed ServerResponse only for status 200 with type octet-stream. Read timeouts and
		 * refused connections use up an attempt and retry, as does a non-200 or non-octet reply.
		 * Any other exception returns null at once.
		 */
		private ServerResponse sendRequest(RunningActiondata actiondata) {
			if (stopped)
				return null;
			
			PresstestDatacenter pdcenter = PresstestDatacenter.getInstance();
			// Called once per sendRequest call, however many socket attempts follow.
			pdcenter.createSendTrantimeinfo(actiondata.getReqcommand());
			String httpprotostr = ClienthttpsprotolManager.getInstance().getHttpprotocal();
			
			for (int i = 0; i < 3; i++) { //错误最多三次
				Socket socket = new Socket();
				// The scheme from the protocol manager goes only into the absolute URL on the
				// request line. The connection itself is a plain Socket to svrhost and svrport.
				String url = httpprotostr+"://" +svrhost+":"+svrport+"/"+svrcontextname+"/clientrequest.do";
				try {//所发送的数据
					byte[] odata = actiondata.getData();
					// Null data returns null before any connection is made; the finally block
					// still closes the unused socket.
					if(odata==null) return null;//如果没有
											// 发送
					//开始连接,根据这个连接在判断是否是网络的问题
					socket.connect(new InetSocketAddress(svrhost, svrport),connectTimeout);
					socket.setSoTimeout(readTimeout);
					OutputStream os = socket.getOutputStream();
					StringBuffer header = new StringBuffer();
					// Header lines end with a bare LF, and the empty line appended after them ends
					// the header block.
					header.append("POST ").append(url).append(" HTTP/1.0\n");
					header.append("Connection: close\n");
					header.append("User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/535.2 (KHTML, like Gecko) Chrome/14.0.835.163 Safari/535.2\n");
					header.append("Content-Type: octet-stream\n");
					// The length is the byte count of the payload written right after the header.
					header.append("Content-Length: " + odata.length + "\n");
					header.append("\n");
					os.write(header.toString().getBytes());
					os.write(odata);
					os.flush();
					pdcenter.inchttpsendcount();
					ByteArrayOutputStream line1bytes = new ByteArrayOutputStream();					
					InputStream is = socket.getInputStream();
					String respstr;
					int b = 0;
					String encoding = "GBK";
					int conlen = 0;
					String restype = "";
					int resindex = -1;
					// 逐行读取响应头，直到空行
					while ((b = is.read()) >= 0) {
						line1bytes.write(b);
						if (b != '\n')
							continue;

						byte[] bytes = line1bytes.toByteArray();
						line1bytes = new ByteArrayOutputStream();
						if ((bytes.length == 0)
								|| ((bytes.length == 1) && (bytes[0] == 10))
								|| ((bytes.length == 2) && (bytes[0] == 13) && (bytes[1] == 10))){							
							break;
						}	
						respstr = new String(bytes);
						// Only the first line is parsed as the status line: "HTTP/1.1 200 OK"
						// splits to "200". If there is no second token or it is not numeric, the
						// status becomes 500.
						if (resindex < 0) {
							String[] hdrs = respstr.split(" ");
							try {
								resindex = Integer.parseInt(hdrs[1]);
							}
							catch(Exception ex) {
								logger.error( "error resp "+respstr);
								resindex = 500;
							}
						}
						// Header names are matched case-sensitively by exact prefix. For example,
						// "Content-Type: octet-stream" trims to restype "octet-stream", and the
						// encoding stays GBK when no charset is given.
						if (respstr.startsWith("Content-Type")) {
							String contypestr = respstr.trim();
	
							int idx = respstr.indexOf("charset=");
							if (idx >= 0) {
								encoding = respstr.substring(idx
										+ "charset=".length()).trim();
								contypestr = contypestr.substring(0, idx).trim();
							}
							restype = contypestr.substring("Content-Type: ".length());
						} else if (respstr.startsWith("Content-Length:"))
							conlen = Integer.parseInt(respstr.substring(
									"Content-Length: ".length()).trim());
					}
					byte[] buf = new byte[8192];
					int readcount = 0;
					// On an error status or wrong type, the body is read only up to
					// Content-Length, so nothing is read when that header is absent. The text is
					// logged and counted, and the loop goes on to the next attempt.
					if ((resindex != 200) || (!restype.equals("octet-stream"))) {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						bos.write(("error resp code=" + resindex + "\n").getBytes());
						while (readcount < conlen) {
							int sz = is.read(buf);
							bos.write(buf, 0, sz);
							readcount += sz;
						}
						respstr = new String(bos.toByteArray(), encoding);
						pdcenter.incsvrrespfailcount(respstr);
						logger.error(respstr);
					} else {
						// The body is passed through both wrappers before ServerResponse.readData
						// parses it; the streams are closed before returning.
						InputStreamWrapper reader = new InputStreamWrapper(is);
						ServerResponse sr = new ServerResponse();
						InflatInputStreamWrapper inf = new InflatInputStreamWrapper(
								reader);
						sr.readData(inf);
						inf.close();
						reader.close();
						os.close();
						if (i > 0) {
							int retried = 3;
						}
						return sr;
					}
				} catch(SocketTimeoutException t){
					pdcenter.inchttpreadtimeoutcount();
				} catch(ConnectException t){
					pdcenter.inchttpconnecttimeoutcount();
				} catch (Exception e) {
					logger.error("error", e);
					pdcenter.inchttpconnecttimeoutcount();
					return null;
				} finally {
					// Runs on every path, including the returns inside the try, so no socket stays
					// open between attempts.
					if (socket != null ){try {
						socket.close();
					} catch (IOException e) {
					}}
				}// end try
			}// end for
			// Reached only when all three attempts ended in a timeout, a refused connection or an
			// error reply.
			logger.error("send socket too many errors");
			System.err.println("send socket too many errors");
			return null;
		}
	}

	public void close() {
		// Only stops the pool; calling stopSend first makes workers that are still retrying leave
		// their loops.
		if(sendPool!=null) sendPool.shutDown();
	}

	public void stopSend() {
		stopped = true;
	}
}
