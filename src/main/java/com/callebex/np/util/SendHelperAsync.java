/*
 * Runs a request on a daemon thread while the caller waits, either behind a progress window or
 * silently, and returns the response the sender object stored. The overloads only fill in
 * defaults: a 10000 ms check period and the plain sender rather than the large one. main is a
 * manual test that attaches a queried table to a request, sends it through the large path and
 * prints the row count returned.
 */
package com.callebex.np.util;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CDefaultProgress;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npclient.system.Clientframe;

import org.apache.log4j.Category;
import org.jfree.util.Log;

/**
 * 充当异步通信的方法的辅助类
 * 
 */
public class SendHelperAsync{
	
	static Category logger = Category.getInstance(SendHelperAsync.class);
	/**
	 * 异步发送请求,发送期间显示进度窗口,默认间隔10000毫秒
	 *
	 * @param req
	 * @param commanddesc,命令的描述,用于屏幕显示
	 * @return
	 * @throws Exception
	 */
	public static ServerResponse sendRequestAsync(ClientRequest req,String commanddesc) throws Exception {
		return sendRequestAsync( req,commanddesc,10000,false);	
	}
	public static ServerResponse sendRequestAsynclarge(ClientRequest req,String commanddesc) throws Exception {
		return sendRequestAsync( req,commanddesc,10000,true);	
	}
	public static ServerResponse sendRequestAsynclarge(ClientRequest req,String commanddesc,int checkPeriodMS) throws Exception {
		return sendRequestAsync( req,commanddesc,checkPeriodMS,true);	
	}
	public static ServerResponse sendRequestAsync(ClientRequest req,String commanddesc,long checkPeriodMS) throws Exception {
		return sendRequestAsync( req,commanddesc,checkPeriodMS,false);
	}
	/**
	 * Both branches differ only in the sender class, picked by requestbyzipflag. The response
	 * field is read once prog.show() returns, so the modal window is what keeps this method
	 * waiting for the sender thread.
	 */
	public static ServerResponse sendRequestAsync(ClientRequest req,String commanddesc,long checkPeriodMS,boolean requestbyzipflag) throws Exception {
		CDefaultProgress prog = new CDefaultProgress(Clientframe.getClientframe());
		prog.startMessage("开始发送:"+commanddesc+"\r\n");
		if(requestbyzipflag){
			AsyncSenderLarge sender = new AsyncSenderLarge(req,checkPeriodMS,prog);
			Thread t = new Thread(sender);
			t.setDaemon(true);
			t.start();
			prog.show();// 将此页面变成 模式窗体
			return sender.response;
		}else{
			AsyncSender sender = new AsyncSender(req,checkPeriodMS,prog);
			Thread t = new Thread(sender);
			t.setDaemon(true);
			t.start();
			prog.show();// 将此页面变成 模式窗体
			return sender.response;	
		}

	}
	/**
	 * Silent variant with no window: progress messages go to the log together with the command
	 * name, and waitFinish blocks the caller until the sender is done.
	 */
	public static ServerResponse sendRequestAsyncSlient(ClientRequest req,String commanddesc,long checkPeriodMS) throws Exception {
		AsyncSenderslient sender = new AsyncSenderslient(req,checkPeriodMS,new IAsyncmsg(){
			public void appendMessage(String text){
				Log.info("命令"+req.getCommand()+"运行:"+text);
			}
		});
		Thread t = new Thread(sender);
		t.setDaemon(true);
		t.start();
 
		sender.waitFinish();
		return sender.response;
	
	}
	public static void main(String args[]){
		DefaultNPParam.debug=1;
		DefaultNPParam.develop = 1;		
		DefaultNPParam.debugdbsid ="orcl";
		DefaultNPParam.debugdbip = "203.0.113.10";
		DefaultNPParam.debugdbusrname = "dbuser";
		DefaultNPParam.debugdbpasswd = "<password>";		
		DefaultNPParam.prodcontext="npserver";	
		ClientRequest req=new ClientRequest("npserver:asyncsleep");
		ParamCommand pc=new ParamCommand();
		pc.addParam("sleeptime",String.valueOf(4000));
		req.addCommand(pc);
		try{
			RemotesqlHelper rh=new RemotesqlHelper();
			// The selected table is attached as a DataCommand and sent with a 1000 ms check
			// period; the result table is expected back as command 1 of the response.
			DBTableModel t=rh.doSelect("select * from bms_st_io_doc", 0, 6000);
			DataCommand pc1=new DataCommand();
			req.addCommand(pc1);
			pc1.setDbmodel(t);
			ServerResponse resp=SendHelperAsync.sendRequestAsynclarge(req,"test",1000);
			System.out.println(resp.getCommand());
			pc1=(DataCommand)resp.commandAt(1);
			DBTableModel t1=pc1.getDbmodel();
			System.out.println("结果行="+t1.getRowCount());
			}catch(Exception th){
			th.printStackTrace();
		}
	}
}
