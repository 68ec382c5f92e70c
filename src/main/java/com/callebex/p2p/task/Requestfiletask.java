/*
 * Fetches a file named by a FileURI from peers and the server over UDP. To find sources, one
 * thread asks the server for the file's md5, length and temp id while another multicasts a who-has
 * query. Replies arriving in recvData are collected in havefiles, deduplicated by address and
 * filtered to those whose md5 matches the server's. If the output file already exists with the
 * server's md5, success is reported to the server. File data is passed to filemerger only when it
 * comes from a known source with the matching temp id.
 */
package com.callebex.p2p.task;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.MD5Helper;
import com.callebex.np.util.SendHelper;
import com.callebex.p2p.command.Commandbase;
import com.callebex.p2p.command.Havefilecmd;
import com.callebex.p2p.command.ReceivefileSuccess;
import com.callebex.p2p.command.Sendfilecmd;
import com.callebex.p2p.command.Whohasfilecmd;
import com.callebex.p2p.gui.P2pDownloadNotifyIF;
import com.callebex.p2p.udp.Recvpacket;
import com.callebex.p2p.udp.Sender;
import com.callebex.p2p.udp.UdpdatarecvIF;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Category;

/**
 * 请求文件的任务
 * 
 *
 */
public class Requestfiletask extends Taskbase implements UdpdatarecvIF {
	Category logger = Category.getInstance(Requestfiletask.class);
	protected FileURI fileuri;
	protected String serverip;//服务器ip
	protected int serverudpport=-1;//服务器udp端口
	/**
	 * The server's record for the file and the md5 reference that peer replies are checked
	 * against; it is null until the server query succeeds.
	 */
	protected Havefilecmd serverhavefilecmd=null;
	/**
	 * Candidate sources. The list also serves as the monitor for adding, filtering and the search
	 * wait, so those steps don't interleave.
	 */
	protected CopyOnWriteArrayList<Havefilecmd> havefiles = new CopyOnWriteArrayList<Havefilecmd>();
	protected File outfile;
	protected Filemerger filemerger = null;
	protected P2pDownloadNotifyIF notifyer = null;

	public Requestfiletask() {

	}

	public Requestfiletask(FileURI fileuri, File outfile) {
		this.fileuri = fileuri;
		this.outfile = outfile;
		Sender.getInstance().addRecvlistener(this);
		serverip = DefaultNPParam.getServerip();
	}

	@Override
	public int doTask() {
		t1 = System.currentTimeMillis();
		int ret = -1;
		int verifymd5time = 0;
		// The result comes only from the search and the local md5 check: 0 when the existing file
		// matches, the search error when no source was found, and -1 otherwise.
		int r = searchFile();
		String localmd5="不存在";
		//是否已经存在这个文件了,额外的验证一下
		if(outfile.exists()){
			localmd5=MD5Helper.MD5(outfile);
			if(serverhavefilecmd!=null&&localmd5.equals(serverhavefilecmd.getFilemd5())){//已经存在文件了,并且是完整的
				logger.debug("md5一致不用下载:"+outfile.getAbsolutePath());
				this.sendSuccess(0);
				return 0;
			}
		}
		if(serverhavefilecmd!=null){
			logger.debug("服务器md5="+serverhavefilecmd.getFilemd5()+",本地文件md5="+localmd5);
		}
		if (r != 0) {
			return r;
		}
		return ret;
	}
	
	protected void sendSuccess(int errcode){
		// Needs serverhavefilecmd to be set. It sends the server's temp id with the given code to
		// the server's UDP address.
		ReceivefileSuccess cmd=new ReceivefileSuccess(this.serverhavefilecmd.getFiletmpid(),errcode);
		Sender.getInstance().send(cmd, serverip, serverudpport);
	}

	/**
	 * 查询有没有源
	 */
	private void searchPeers() {
		logger.info("发广播找数据:fileuri="+this.fileuri);
		// Cleared first so that server info from an earlier search cannot end the wait below.
		this.serverhavefilecmd=null;
		// Each thread counts down when it finishes, so await returns only after both the server
		// query and the who-has wait are over.
		CountDownLatch latch=new CountDownLatch(2);
		new ServerQueryThread(latch).start();
		new WhohasSearchThread(latch).start();
		try {
			latch.await();
		} catch (InterruptedException e) {
		}
	}
	
	class WhohasSearchThread extends Thread{
		CountDownLatch latch;
		public WhohasSearchThread(CountDownLatch latch){
			this.latch=latch;
			this.setDaemon(true);
		}
		public void run(){
			Userruninfo userinfo = ClientUserManager.getCurrentUser();
			Whohasfilecmd whohascmd=new Whohasfilecmd(fileuri.toString(),userinfo.getUserid(),userinfo.getRoleid());
			// Fills in the server address if it is missing. Port 4002 is used when none is set,
			// and a positive DefaultNPParam.serverudpport overrides either.
			if(serverip==null||serverip.length()==0){
				serverip=DefaultNPParam.getServerip();
			}
			if(serverudpport<0){
				serverudpport=4002;
			}
			if(DefaultNPParam.serverudpport>0){
				serverudpport=DefaultNPParam.serverudpport;
			}
			for(int i=0;i<3;i++){
				Sender.getInstance().sendMulticast(whohascmd);
			}
			long maxwaittime=200;
			long t1=System.currentTimeMillis();
			synchronized(havefiles){
				// Waits about 200 ms at most, in 100 ms slices. Nothing is filtered until the
				// server's record exists, and the loop ends early once a matching source remains.
				while(System.currentTimeMillis()-t1<maxwaittime){
					try {
						havefiles.wait(100);
					} catch (InterruptedException e) {
						break;
					}
					if(serverhavefilecmd==null)//还没服务器的，等一下
						continue;
					removeMismatchedHavefiles();
					if(havefiles.size()>0)//存在了
						break;
				}
			}
			latch.countDown();
		}
	}
	
	class ServerQueryThread extends Thread{
		CountDownLatch latch;
		public ServerQueryThread(CountDownLatch latch){
			this.latch=latch;
			this.setDaemon(true);
		}
		public void run(){
			try {
				queryServerFileinfo();
			} catch (Exception e) {
				logger.error("error", e);
			}
			// Counted down even after a failure, so searchPeers is not left waiting on a thread
			// that has stopped.
			latch.countDown();
		}
	}

	@Override
	public int recvData(int command, Recvpacket p) {
		// Once closed, the task ignores every packet.
		if (closed)
			return -1;
		if (command == Commandbase.CMD_HAVEFILE) {
			ByteArrayInputStream bais = new ByteArrayInputStream(p.getData(), 4, p.getDatalen());
			try {
				Havefilecmd havefilecmd = Havefilecmd.create(bais);
				// The packet's real sender overrides any address in the payload, and later
				// sendfile packets are matched against it.
				havefilecmd.setFromip(p.getFromaddress());
				havefilecmd.setFromport(p.getFromport());
				if (!havefilecmd.getFileuri().equals(fileuri.toString()))
					return -1;
				logger.debug("=========>recv havefile,file=" + havefilecmd.getFileuri() + ",from=" + havefilecmd.getFromip() 
					+ ":"+ havefilecmd.getFromport() +",filetmpid="+ havefilecmd.getFiletmpid()
					+ "md5=" + havefilecmd.getFilemd5()+",filelen="+havefilecmd.getFilelength());
				addHavefile(havefilecmd);
				removeMismatchedHavefiles();
				logger.debug("havefiles.size=" + havefiles.size());
			} catch (Exception e) {
				logger.error("error", e);
			}
			// Returns 0 even when parsing threw, because the command type was recognized.
			return 0;
		}
		if (command == Commandbase.CMD_SENDFILE) {
			if (filemerger == null)
				return -1;
			ByteArrayInputStream bais = new ByteArrayInputStream(p.getData(), 4, p.getDatalen());
			Sendfilecmd cmd = null;
			try {
				cmd = Sendfilecmd.create(bais);
				cmd.setFromip(p.getFromaddress());
				cmd.setFromport(p.getFromport());
			} catch (Exception e) {
				logger.error("Error", e);
				return -1;
			}
			// Data is accepted only from a listed source whose IP, port and temp id all match, so
			// packets from dropped or mismatched sources are refused with -1.
			for (int i = 0; i < havefiles.size(); i++) {
				Havefilecmd c = havefiles.get(i);
				if (c.getFromip().equals(p.getFromaddress()) && c.getFromport() == p.getFromport()
						&& c.getFiletmpid() == cmd.getFiletmpid()) {
					filemerger.receiveData(cmd);
					return 0;
				}
			}
			return -1;
		}
		return -1;
	}

	public CopyOnWriteArrayList<Fragment> getTargetfrag() {
		// Needs filemerger to be set, unlike getTotalrecv, which returns 0 before then.
		return filemerger.getTargetfrags();
	}

	public CopyOnWriteArrayList<Havefilecmd> getHavefiles() {
		return havefiles;
	}

	public int getTotalrecv() {
		if (filemerger == null)
			return 0;
		return filemerger.getWritefilecount();
	}

	@Override
	public void close() {
		super.close();
		Sender.getInstance().removeRecvlistener(this);
	}

	public P2pDownloadNotifyIF getNotify() {
		return notifyer;
	}

	public void setNotify(P2pDownloadNotifyIF notify) {
		this.notifyer = notify;
	}

	long t1;

	public long getT1() {
		return t1;
	}

	public void setT1(long t1) {
		this.t1 = t1;
	}
	
	//服务器获取md5和文件长度
	void queryServerFileinfo() throws Exception {
		ClientRequest req=new ClientRequest("npserver.unifile.查询文件");
		ParamCommand cmd1 = new ParamCommand();
		req.addCommand(cmd1);
		cmd1.addParam("fileuri",fileuri.toString());
		ServerResponse res=SendHelper.sendRequest(req);
		// Any response not beginning with +OK is raised as an exception carrying that response
		// text.
		if(!res.getCommand().startsWith("+OK"))
			throw new Exception(res.getCommand());
		// Values come from the second command of the response. A missing or non-numeric length or
		// temp id throws NumberFormatException.
		ParamCommand cmd2 = (ParamCommand) res.commandAt(1);
		String filemd5 = cmd2.getValue("md5");
		int len = Integer.parseInt(cmd2.getValue("length"));
		int filetmpid = Integer.parseInt(cmd2.getValue("filetmpid"));
		serverhavefilecmd = new Havefilecmd(fileuri.toString(), filetmpid, len, filemd5);
	}
	
	void removeMismatchedHavefiles(){
		synchronized(havefiles){
			// This is a no-op until the server's md5 is known, so early replies are kept and
			// filtered later.
			if(serverhavefilecmd==null)
				return;
			for(int i=0;i<havefiles.size();i++){
				Havefilecmd hf = havefiles.get(i);
				if (!hf.getFilemd5().equals(this.serverhavefilecmd.getFilemd5())) {
					logger.debug("清除不符合md5:" + hf.getFromip() + ":"
							+ hf.getFromport() + "," + hf.getFilemd5());
					// The i-- keeps the index on the element that shifted into place. For [A bad,
					// B bad], removing A makes i -1, the loop raises it to 0, and B is still
					// checked.
					havefiles.remove(i--);
				}
			}
		}
	}
	void addHavefile(Havefilecmd cmd){
		synchronized(havefiles){
			for(int i=0;i<havefiles.size();i++){
				Havefilecmd hf = havefiles.get(i);
				// Deduplicates by address and port: the first record from an endpoint is kept and
				// later ones are dropped.
				if(hf.equalsIpport(cmd)){
					return;
				}
			}
			havefiles.add(cmd);
		}
	}
	
	/**
	 * Returns -1 when the server query produced no record or when no peer's md5 matches it.
	 */
	protected int searchFile(){
		searchPeers();
		if (serverhavefilecmd == null) {
			logger.error("serverhavefilecmd==null,return -1");
			return -1;
		}
		logger.debug("serverhavefilecmd,md5=" + serverhavefilecmd.getFilemd5() + ",len=" + serverhavefilecmd.getFilelength());
		logger.debug("before clear md5,havefiles.size()=" + havefiles.size());
		removeMismatchedHavefiles();
		logger.debug("after clear md5,havefiles.size()=" + havefiles.size());
		if (havefiles.size() == 0)
			return -1;
		return 0;
	}
	private boolean checkmd5afterdownload=true;
	//下载后验证md5是不是一致
	public boolean isCheckmd5afterdownload() {
		return checkmd5afterdownload;
	}
	//下载后验证md5是不是一致，默认true
	public void setCheckmd5afterdownload(boolean checkmd5afterdownload) {
		this.checkmd5afterdownload = checkmd5afterdownload;
	}
}
