/*
 * Serves local files to peers over UDP. Unless running on the server, the single instance
 * registers with the shared Sender. It answers a file query with the matching Havefilecmd and
 * passes a file request to a pool task. That task reads each requested range and sends it back in
 * 1024-byte Sendfilecmd packets. Upload commands start a PullfileTask on the same pool.
 */
package com.callebex.p2p.task;

import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.NprunnablePool;
import com.callebex.p2p.command.Commandbase;
import com.callebex.p2p.command.Havefilecmd;
import com.callebex.p2p.command.Requestfilecmd;
import com.callebex.p2p.command.Sendfilecmd;
import com.callebex.p2p.command.Uploadfilecmd;
import com.callebex.p2p.command.Whohasfilecmd;
import com.callebex.p2p.udp.Recvpacket;
import com.callebex.p2p.udp.Sender;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import org.apache.log4j.Category;

/**
 * 文件服务：应答文件查询，按请求发送文件片段，处理上传命令。
 *
 */
public class FileserviceTask extends Taskbase{

	
	 Category log = Category.getInstance(FileserviceTask.class);
	 /**
	  * File sends and pulls run on this pool rather than on the thread that delivers packets.
	  */
	 NprunnablePool pool=new NprunnablePool("fileservice",50, 50);
	 
	 private static FileserviceTask instance;
		/**
		 * Synchronized lazy creation, so only one instance registers as a listener.
		 */
		public static synchronized FileserviceTask getInstance()
		{
			if(instance==null)
			{
				instance=new FileserviceTask();
			}
			return instance;
		}
	 
	private  FileserviceTask()
	{
		// Makes sure the FileService instance exists before any command is handled.
		FileService.getInstance();
		if(DefaultNPParam.runonserver==false)
		{
			Sender.getInstance().addRecvlistener(this); 
			log.info("file service started");
		}
	}


	@Override
	public int doTask() {
		return 0;
	}


	@Override
	public int recvData(int commandtype, Recvpacket recvedpacket) {
		// Once closed, every command is rejected with -1.
		if(closed)
		{
			return -1;
		}
		if(commandtype==Commandbase.CMD_BROADCAST_EXISTSFILE)
		{
			// The command body is parsed after skipping the first four bytes of the packet data.
			ByteArrayInputStream bis1=new ByteArrayInputStream(recvedpacket.getData(),4,recvedpacket.getDatalen());
			try {
				Whohasfilecmd p=Whohasfilecmd.create(bis1);
				String ip=recvedpacket.getFromaddress();
				int port=recvedpacket.getFromport();
				log.debug("查询文件"+p.getFileuri()+",from="+ip+":"+port);
				// Only files that are found get an answer; unknown files get no reply.
				Havefilecmd id=FileService.getInstance().searchFile(p.getFileuri());
				if(id!=null)
				{
					Sender.getInstance().send(id, ip, port);
					log.debug("send to "+ip+":"+port+",have file="+id.getFileuri()
							+",tmpfileid="+id.getFiletmpid());
					
				}
			} catch (Exception e) {
				log.error("Error",e);
			}
			return 0;
		}else if(commandtype==Commandbase.CMD_REQUESTFILE)
		{
			ByteArrayInputStream bis1=new ByteArrayInputStream(recvedpacket.getData(),4,recvedpacket.getDatalen());
			try {
				Requestfilecmd p=Requestfilecmd.create(bis1);
				// The sender's address is stored in the command so SendFileTask replies to it.
				p.setFromip(recvedpacket.getFromaddress());
				p.setFromport(recvedpacket.getFromport());
				// A request for an unknown temporary id is dropped without a reply.
				Havefilecmd id=FileService.getInstance().searchFilebyid(p.getFiletmpid());
				if(id!=null)
				{
					SendFileTask t=new SendFileTask(p, id);
					this.pool.execute(t);
				}
			} catch (Exception e) {
				log.error("error",e);
			}
			
			return 0;
		}else if(commandtype==Commandbase.CMD_UPLOADFILE){
			ByteArrayInputStream bis1=new ByteArrayInputStream(recvedpacket.getData(),4,recvedpacket.getDatalen());
			try {
				Uploadfilecmd p=Uploadfilecmd.create(bis1);
				p.setFromip(recvedpacket.getFromaddress());
				p.setFromport(recvedpacket.getFromport());
				PullfileTask t=new PullfileTask(p);
				pool.execute(t);
			} catch (Exception e) {
				log.error("Error",e);
			}
			return 0;
		}
		// Any other command type is not handled here.
		return -1;
	}
	/**
	 * Sends the main range of the request, then each appended range in order, from one read-only
	 * handle to the shared file.
	 */
	class SendFileTask implements Runnable
	{
		Requestfilecmd request=null;
		Havefilecmd have=null;
		public SendFileTask(Requestfilecmd request,Havefilecmd have)
		{
			this.request=request;
			this.have=have;
		}
		@Override
		public void run() {
			try{
				File f=new File(have.getRealfilepath());
				RandomAccessFile raf=null;
				FileChannel rfc=null;
				try{
					//to send the file
					raf=new RandomAccessFile(f,"r");
					int startpos=this.request.getFilestartpos();
					int senddatalen=this.request.getFilelength();
					
					int tmpid=this.have.getFiletmpid();
					
					String fromip=request.getFromip();
					int fromport=request.getFromport();
					sendFileRange(raf, tmpid, startpos, senddatalen, fromip, fromport);
					
					for(int i=0;i<request.getAppendreqcount();i++)
					{
						startpos=request.getAppendreqstartpos(i);
						senddatalen=request.getAppendreqfilelength(i);
						sendFileRange(raf, tmpid, startpos, senddatalen, fromip, fromport);
					}
					
				}catch(Exception e)
				{
					log.error("Error",e);
				}finally
				{
					if(rfc!=null)
					{
						try {
							rfc.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(raf!=null)
					{
						try {
							raf.close();
						} catch (IOException e) {
						}
					}
				}
			}catch(Exception e)
			{
				log.error("Error",e);
			}
		}
		
	}
	/**
	 * Reads up to 1024 bytes at a time from startpos and sends each piece with its own offset,
	 * stopping at end of file or on a failed send. E.g. startpos 8192 with length 2500 sends
	 * 8192/1024, 9216/1024 and 10240/452.
	 */
	void sendFileRange(RandomAccessFile raf,int tmpid,int startpos,int senddatalen
			,String fromip,int fromport)throws Exception
	{
		int chunksize=1024;
		byte[] sendbuf=new byte[chunksize];
		raf.seek(startpos);
		while(senddatalen>0)
		{
			int len=raf.read(sendbuf, 0, senddatalen<chunksize?senddatalen:chunksize);
			if(len<=0)
			{
				break;
			}
			Sendfilecmd cmd=new Sendfilecmd(tmpid,startpos,len,sendbuf);
			int r=Sender.getInstance().send(cmd, fromip,fromport);
			if(r!=0)
			{
				log.debug("send failed ,file startpos="+startpos+",len="+len);
				break;
			}
			senddatalen-=len;
			startpos+=len;
		}
	}
	public static void main(String[] args)
	{
		// Runs the service standalone and keeps the JVM alive with a sleep loop.
		FileserviceTask task=new FileserviceTask();
		task.doTask();
		while(true)
		{
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
	@Override
	public void shutDown() {
		if(pool!=null)
		{
			pool.shutDown();
		}
	}
}
