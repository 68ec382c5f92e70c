/*
 * Downloads one file from several peers: the file length is split into target fragments of missing
 * bytes, ranges are requested from peers that announced the file, and each received chunk is
 * written at its offset in the output file. doRun drives the download, and receiveData, called as
 * packets arrive, removes covered ranges and wakes doRun through targetfrags. Bytes still owed by
 * each peer are tracked in peerstats so resendStalePeers can keep every peer asked for up to a
 * fixed window. Callers must call setPeers with a non-empty list and then openFile before doRun,
 * because receiveData drops data while outraf is null.
 */
package com.callebex.p2p.task;

import com.callebex.np.util.FixsizeArraylist;
import com.callebex.p2p.command.Havefilecmd;
import com.callebex.p2p.command.Requestfilecmd;
import com.callebex.p2p.command.Sendfilecmd;
import com.callebex.p2p.gui.P2pDownloadNotifyIF;
import com.callebex.p2p.udp.Sender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Category;

/**
 * 文件合成
 * 根据whohasfilecmd回复的文件片断，向对方请求，接收，最后合并到一个文件。
 *
 */
	
public class Filemerger{
	
	 Category log = Category.getInstance(Filemerger.class);
	
	 String fileuri;
	 File outfile;
	 int filelength;
	 String filemd5;
	 /**
	  * Milliseconds used three ways: the doRun wait period, the no-data stall window, and the peer
	  * inactivity threshold in resendStalePeers.
	  */
	 int waittimeouts=500;
	 /**
	  * Size of each initial target fragment (8192 bytes); only the last fragment can be shorter.
	  */
	 int fragsize=1024*8;

	int idlePasstime=0;
	
	/**
	 * Byte ranges still missing, built in ascending startpos order; a split inserts its pieces at
	 * the removed fragment's index. It is also the monitor for wait/notify between doRun and
	 * receiveData, and an empty list means the file is complete.
	 */
	CopyOnWriteArrayList<Fragment> targetfrags=new CopyOnWriteArrayList<Fragment>();
	 /**
	  * Held while fragments are split and while requests are built, so a fragment is not cut and
	  * requested at the same moment.
	  */
	 ReentrantLock lock=new ReentrantLock();
	 RandomAccessFile outraf=null;
	 /**
	  * Havefilecmd replies from peers, supplied through setPeers; doRun sends its first request to
	  * element 0.
	  */
	 CopyOnWriteArrayList<Havefilecmd> peers=null;
	 long lastprogresstime=0;
	 /**
	  * Time of the last received data or of the last stall handling; doRun compares it against
	  * waittimeouts.
	  */
	 long lasttimeout=0;
	long starttime;
	int idelpasstime=0;
	P2pDownloadNotifyIF notifyer=null;
	FlowControl	flowcontrol=new FlowControl();
	FixsizeArraylist<String> recentreqpeers=new FixsizeArraylist<String>(100); 

	/**
	 * 
	 * @param fileuri		文件URI
	 * @param outfile		生成的文件
	 * @param filelength	文件大小
	 * @param filemd5		文件md5,暂不使用
	 * @param notifyer	进度显示
	 */
	public Filemerger(String fileuri,File outfile,int filelength
			,String filemd5,P2pDownloadNotifyIF notifyer)
	{
		this.fileuri=fileuri;
		this.outfile=outfile;
		this.filelength=filelength;
		this.filemd5=filemd5;
		this.notifyer=notifyer;
		starttime=System.currentTimeMillis();
		// Splits the length into fragsize pieces, e.g. 20000 bytes gives [0,8192], [8192,8192],
		// [16384,3616]; a length of zero or less leaves the list empty, so doRun returns 0 at
		// once.
		int passed=0;
		int tlen=filelength;
		while(tlen>0)
		{
			int len=Math.min(tlen,fragsize);
			Fragment f=new Fragment();
			f.startpos=passed;
			f.len=len;
			this.targetfrags.add(f);
			passed+=len;
			tlen-=len;
		}
	}
	public void openFile() throws Exception
	{
		FileOutputStream fw = null;
		try
		{
			// Creating a FileOutputStream makes the file or truncates it to zero, so each download
			// starts empty; the stream only serves that purpose and is closed at once.
			fw = new FileOutputStream(outfile);
		}
		finally
		{
			if (null != fw)
			{
				fw.close();
			}
		}
		try{
			// A random-access handle lets fragments be written at any offset in any order.
			this.outraf=new RandomAccessFile(outfile,"rw");
		}catch(Exception e)
		{
			log.error("error",e);
			throw e;
		}
		
		
	}
	public void closeFile() 
	{
		try{
			if(outraf!=null)
			{
				outraf.close();
				// Nulling the handle makes later receiveData calls skip writing instead of using a
				// closed file.
				outraf=null;
			}else
			{
				int i=3;
			}
		}  catch(Exception e)
		{
			log.error("error",e);
		}
	}
	
	public void reset()
	{
		flowcontrol.reset();
	}
	/**
	 * Returns 0 when all fragments arrive, -1 after two stall checks in a row with no new bytes or
	 * on an exception, and otherwise the number of fragments left when the wait is interrupted.
	 */
	public int doRun()
	{
		lasttimeout=System.currentTimeMillis();
		lastprogresstime=0;
		timerurgenpos=0;
		
		//找到空闲的peer，清空
		for(Havefilecmd p:peers)
		{
			setPeerReqSize(p.getFromip(), p.getFromport(), 0);
		}
		// Seeds the download by asking only the first peer for up to fragsize bytes from offset 0;
		// further requests come from resendStalePeers.
		this.requestFragments(peers.get(0),timerurgenpos, this.filelength, fragsize);
		
		
		// Snapshot of peer stats for the 3-second reset; entries added to peerstats later are not
		// in it.
		Vector<PeerStat> ps=new Vector<PeerStat>();
		ps.addAll(peerstats.values());
		long deamonTime=System.currentTimeMillis();
		int lastrecvcount=-1;
		try{
			while (this.targetfrags.size() >0) {
				try{
					synchronized(this.targetfrags)
					{
						// Sleeps at most waittimeouts ms; receiveData's notifyAll wakes it early
						// after each merged chunk.
						this.targetfrags.wait(waittimeouts);
					}
				}catch(InterruptedException ex)
				{
					break;
				}
				if(this.targetfrags.size()==0)
				{
					return 0;
				}

				// No data for waittimeouts ms. The first stall records receivedcount; if the next
				// stall finds the same count, nothing arrived between them and the run fails. E.g.
				// with 500 ms and no data at all, the stall near 500 ms records 0 and the one
				// about 500 ms later returns -1.
				if(System.currentTimeMillis()-lasttimeout>=waittimeouts)
				{
					log.debug("超时太长，清reqcount=0,urgepos="+timerurgenpos);
					
					if(lastrecvcount<0)
					{
						lastrecvcount=receivedcount;
					}else if(lastrecvcount==receivedcount)
					{
						log.error("超时多次失败-1");
						return -1;
					}
					lastrecvcount=receivedcount;
					lasttimeout=System.currentTimeMillis();
					for(int i=0;i<targetfrags.size();i++)
					{
						Fragment f=targetfrags.get(i);
						// Clearing reqcount lets requestFragments ask for these fragments again.
						f.resetReqcount();
					}
					this.resendStalePeers();
				}else
				{
					// While data keeps flowing, every 3 seconds all snapshot peers are treated as
					// owing nothing, which widens the next top-up.
					if(System.currentTimeMillis()-deamonTime>=3000)
					{
						deamonTime=System.currentTimeMillis();
						for(PeerStat p:ps)
						{
							p.setReqSize(0);
						}
						log.debug("定时清reqsize=0");
					}
				}
			}
			
			// Reached after an interrupt break, or with 0 if the list emptied right at the loop
			// test.
			return this.targetfrags.size();
		}catch(Exception e)
		{
			log.error("Error",e);
			return -1;
		}finally
		{
			lock.lock();
			try{
				log.debug("网络实收"+receivedcount+"字节");
			}finally
			{
				lock.unlock();
			}
		}
	}
	/**
	 * Finds the one fragment containing the chunk's start offset, removes it and puts back the
	 * part before and the part after the chunk. E.g. fragment [8192,8192] with a chunk at 9216 of
	 * length 1024 becomes [8192,1024] and [10240,6144]. A chunk whose start lies in no fragment,
	 * such as a duplicate, is not written.
	 */
	private void receiveFragment(Sendfilecmd cmd)throws Exception
	{
		if(cmd.getFiledata().length!=1024)
		{
			
		}
		boolean foundtarget=false;
		lock.lock();
		try{
		for(int i=0;i<targetfrags.size();)
		{
			Fragment t=targetfrags.get(i);
			if(t.startpos<cmd.getFilestartpos())
			{
				t.cutdatetimems=System.currentTimeMillis();
			}
			if(cmd.getFilestartpos()<t.startpos||
					cmd.getFilestartpos()>=t.startpos+t.len)
			{
				i++;
				continue;
			}
			foundtarget=true; 
			//收到目标段，切割
			targetfrags.remove(i);
			
			Fragment f2=new Fragment();
			f2.startpos=t.startpos;
			f2.len=cmd.getFilestartpos()-t.startpos;
			if(f2.len>0)
			{
				// Each inserted piece advances i so the pieces stay in order at the old position.
				targetfrags.add(i, f2);
				i++;
			}
			Fragment f3=new Fragment();
			f3.startpos=cmd.getFilestartpos()+cmd.getFilelength();
			f3.len=t.startpos+t.len-f3.startpos;
			if(f3.len>0)
			{
				targetfrags.add(i, f3);
				i++;
			}
			break;
		}//end for
		
		if(foundtarget)
		{
			//写到文件
			Fragment newfrag=new Fragment();
			newfrag.startpos=cmd.getFilestartpos();
			newfrag.len=cmd.getFilelength();
			newfrag.data=cmd.getFiledata();
			try{
				this.writeFragment(newfrag);
			}catch(Exception e)
			{
				//写入失败，放回目标段以便重新请求
				Fragment back=new Fragment();
				back.startpos=newfrag.startpos;
				back.len=newfrag.len;
				targetfrags.add(back);
				throw e;
			}
			// Progress is reported at most once per 500 ms with total length, bytes written and
			// elapsed milliseconds.
			if(System.currentTimeMillis()-this.lastprogresstime>=500)
			{
				if(this.notifyer!=null)
				{
					notifyer.notify(filelength, this.writefilecount, System.currentTimeMillis()-this.starttime);
				}
				this.lastprogresstime=System.currentTimeMillis();
			}
		}
		}finally
		{
			lock.unlock();
		}
	}
	int writefilecount=0;
	/**
	 * Writes f.len bytes of f.data at f.startpos; does nothing when the file is not open, so
	 * writefilecount counts only bytes actually written.
	 */
	private void writeFragment(Fragment f)throws Exception
	{
		if(this.outraf==null)
		{
			return ;
		}
		outraf.seek(f.startpos);
		outraf.write(f.data,0 ,f.len);
		this.writefilecount+=f.len;
	}
	
	/**
	 * Synchronized, so chunks are handled one at a time. Counters and peer credit are updated
	 * before the open-file check, so doRun sees progress even when the chunk is not written.
	 */
	public synchronized void receiveData(Sendfilecmd cmd)
	{
		receivedcount+=cmd.getFilelength();
		lasttimeout=System.currentTimeMillis();
		idlePasstime=0;
		this.onPeerDataReceived(cmd.getFromip(), cmd.getFromport(), cmd.getFilelength());
		// Tops up peers before merging; fragments already requested are skipped there, so the
		// chunk's own range is not asked for again.
		this.resendStalePeers();
		
		if(outraf==null)return;
		try {
			this.receiveFragment(cmd);
			synchronized(this.targetfrags)
			{
				this.targetfrags.notifyAll();
			}
		}catch(Exception e)
		{
			log.error("error",e);
		}
	}
	public CopyOnWriteArrayList<Fragment> getTargetfrags() {
		return targetfrags;
	}
	/**
	 * Walks targetfrags from startpos, skipping fragments at or past the filelength bound or
	 * already requested, and packs their ranges into one Requestfilecmd until it covers at least
	 * bytes. Each packed fragment's reqcount is raised so other peers skip it. E.g. bytes 8192
	 * with whole 8192-byte fragments packs one fragment.
	 */
	private void requestFragments(Havefilecmd p,int startpos,int filelength,int bytes)
	{
		lock.lock();
		int reqcount=0;
		Requestfilecmd reqcmd=null;
		try{
			for(Fragment f:this.getTargetfrags())
			{
				if(peers.size()==0)//实现放弃所有空闲peer后，退出当前循环
				{
					break;
				}
				if(f.startpos<startpos)
				{
					continue;
				}
				if(f.startpos>=filelength)
				{
					continue;
				}
				if(f.getReqcount()>=1)
				{
					continue;
				}
				try{
					if(reqcmd==null)
					{
						reqcmd=new Requestfilecmd(p.getFiletmpid()
								,f.startpos,f.len);
						f.incReqcount();
					}else
					{
						reqcmd.appendRequest(f.startpos, f.len);
						f.incReqcount();
					}
					if(reqcmd.getFilelength()+reqcmd.getTotalappendsize()>=bytes)
					{
						break;
					}
				}catch(Exception e)
				{
					log.error("error",e);
				}
			}
		}finally
		{
			lock.unlock();
		}
		if(reqcmd!=null)
		{
			reqcmd.finishAppend();
			Sender.getInstance().send(reqcmd, p.getFromip(),p.getFromport() );
			int requestbytes=reqcmd.getFilelength()+reqcmd.getTotalappendsize();
			// Records the sent bytes as owed by this peer; onPeerDataReceived subtracts them as
			// data arrives.
			this.addPeerReqSize(p.getFromip(), p.getFromport(), requestbytes);

			//定时重发的时候从这继续
			timerurgenpos=reqcmd.getEndpos();
			// The next top-up continues after this request, wrapping to 0 near the end: with
			// filelength 20000, an end of 19500 is at least 18976, so it becomes 0.
			if(timerurgenpos>=this.filelength-1024)
			{
				timerurgenpos=0;
			}
		}else
		{
			//定时重发的时候从这继续
			timerurgenpos=0;
		}
		
	}
	class FlowControl
	{
		private int bufferlimit=40*1024*1024;
		private int laststartpos=-1;
		private int lastendpos=-1;
		public FlowControl()
		{
		}
		
		
		public synchronized void reset()
		{
			laststartpos=0;
			lastendpos=0;
		}
	
	}
	public int getWritefilecount() {
		return writefilecount;
	}
	
	/**
	 * Per-peer record keyed by ip:port: bytes requested but not yet received, and when data last
	 * came from it.
	 */
	class PeerStat{
		private String ip;
		private int port;
		public PeerStat(String ip,int port)
		{
			this.ip=ip;
			this.port=port;
		}
		/**
		 * Can go negative when data arrives after the value was reset to 0, which gives that peer
		 * more than the normal window.
		 */
		private int reqSize;		//请求大小
		public synchronized void setReqSize(int filelength)
		{
			this.reqSize=filelength;
		}
		public synchronized void addReqSize(int delta)
		{
			this.reqSize+=delta;
		}
		public synchronized int getReqSize()
		{
			return reqSize;
		}
		public void updateLastActive()
		{
			this.lastActiveTime=System.currentTimeMillis();
		}
		public long getLastActiveTime() {
			return lastActiveTime;
		}
		/**
		 * Stays 0 until the first data arrives from the peer.
		 */
		private long lastActiveTime;//末次活动时间
	}
	/**
	 * Total bytes received in this run; doRun compares it across stall checks.
	 */
	int receivedcount=0;
	Map<String,PeerStat> peerstats=Collections.synchronizedMap(new HashMap<String,PeerStat>());
	
	/**
	 * Creates the peer's entry if absent, then overwrites the bytes owed; the add and received
	 * methods below use the same get-or-create step.
	 */
	void setPeerReqSize(String fromip,int fromport,int filelength)
	{
		String fromid=fromip+":"+fromport;
		PeerStat s=peerstats.get(fromid);
		if(s==null)
		{
			s=new PeerStat(fromip,fromport);
			peerstats.put(fromid,s);
		}
		s.setReqSize(filelength);
	}
	void addPeerReqSize(String fromip,int fromport,int delta)
	{
		String fromid=fromip+":"+fromport;
		PeerStat s=peerstats.get(fromid);
		if(s==null)
		{
			s=new PeerStat(fromip,fromport);
			peerstats.put(fromid,s);
		}
		s.addReqSize(delta);
	}
	void onPeerDataReceived(String fromip,int fromport,int delta)
	{
		String fromid=fromip+":"+fromport;
		PeerStat s=peerstats.get(fromid);
		if(s==null)
		{
			s=new PeerStat(fromip,fromport);
			peerstats.put(fromid,s);
		}
		s.addReqSize(-delta);
		s.updateLastActive();
	}
	
	public CopyOnWriteArrayList<Havefilecmd> getPeers() {
		return peers;
	}
	public void setPeers(CopyOnWriteArrayList<Havefilecmd> peers) {
		this.peers = peers;
	}


	/**
	 * 找注册的peer
	 * @param ip
	 * @param toport
	 * @return
	 */
	Havefilecmd findPeer(String ip,int toport)
	{
		for(Havefilecmd p:this.peers)
		{
			if(p.getFromip().equals(ip)&&p.getFromport()==toport)
			{
				return p;
			}
		}
		return null;
	}

	/**
	 * Offset where the next top-up request starts scanning.
	 */
	private int timerurgenpos=0;
	/**
	 * Window per peer is 8192*3*8 = 196608 bytes. A peer silent for waittimeouts is treated as
	 * owing nothing; each peer is then asked for the window minus what it owes. E.g. owing 65536
	 * leaves 131072, up to sixteen 8192-byte fragments.
	 */
	private void resendStalePeers()
	{

		final int MAXPEERRECVSIZE=fragsize*3*8;
		Vector<PeerStat> ps=new Vector<PeerStat>();
		ps.addAll(peerstats.values());

		for(PeerStat s:ps)
		{	
			// Peers that never sent data have a zero time and are never reset here.
			if(s.getLastActiveTime()>0&&System.currentTimeMillis()-s.getLastActiveTime()>=waittimeouts)
			{
				log.debug("reset peer req "+s.ip);
				s.setReqSize(0);
				s.updateLastActive();
			}
			int remainspace=MAXPEERRECVSIZE-s.getReqSize();

			if(remainspace>0)
			{
				this.requestFragments(findPeer(s.ip,s.port)
						,this.timerurgenpos, this.filelength, remainspace);
			}
		}
	}
}
