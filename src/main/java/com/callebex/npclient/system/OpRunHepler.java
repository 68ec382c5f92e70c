/*
 * Starts, reactivates, tracks and closes the client's function windows, each identified by an
 * opid, and shows them as tabs in the shared Clientframe. runOp resolves an opid to a node, either
 * from NpopManager, from the running list or from the np_op table. It then builds the frame for
 * that node's class name, and startRun registers the frame in the static runningOpnodes list and
 * adds its tab. Closing runs the other way: a window's close event or an explicit call goes
 * through closeTablImpl, which removes the tab, picks the tab to activate next and then drops the
 * node from the running list. Start and close events are reported to the server through sendOpLog,
 * which is usually called on a daemon thread.
 */
package com.callebex.npclient.system;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.client.RemoteConnector;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.runop.Opnode;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.gui.ste.Zxzipdownloader;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.npbi.client.design.BIReportFrame;
import com.callebex.npclient.download.DownloadManager;
import com.callebex.npclient.system.tabheadw.TRootpane;
import com.callebex.npserver.rptcenter.RptcentMgr;
import com.callebex.npx.mde.MdeframeGeneral;
import com.callebex.npx.ste.ReportframeGeneral;
import com.callebex.npx.ste.SteframeGeneral;
import com.callebex.uisvr.WebuiConfig;

import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.log4j.Category;

/**
 * <p>
 * Title:启动远程的功能管理<br>
 * 控制功能的启动、跳转、关闭等流程管理
 * </p>
 */

public class OpRunHepler {

	/**
	 * 客户端的框架指针
	 */
	private Clientframe clientFrame=Clientframe.getClientframe();

	/**
	 * 框架工具条上的每个功能按钮，即TabPage + 当前的窗口
	 */
	private Vector<Clientframe.Tabpage> tabPages=clientFrame.getTabpages();

	/**
	 * 当前正在运行的功能程序
	 */
	static Vector<Opnode> runningOpnodes=new Vector<Opnode>();

	/**
	 * Log4j category shared by the instance methods; the static sendOpLog fetches its own category
	 * because it has no instance.
	 */
	Category logger=Category.getInstance(OpRunHepler.class);

	/**
	 * Static opid of the most recently started or activated function, so it is shared by every
	 * OpRunHepler instance; runOp, startRun, runInternalOp and windowActivated write it.
	 */
	static String activeOpid="";
	
	//直接通过浏览器访问的模块
	static HashSet<String> directOpids=new HashSet<String>();
	static{
		// Only the two-argument runOp consults this set; the three-argument overload always builds
		// a frame.
		directOpids.add("200");
	}

	public OpRunHepler(){
	}

	/**
	 * Opids in directOpids are handed to the browser and return null, so callers get no frame for
	 * them.
	 */
	public COpframe runOp(String runopid,boolean runbackground){
		if (directOpids.contains(runopid)){
			openInBrowser(runopid);
			return null;
		}
		return runOp(runopid, runbackground, true);		
	}
	
	private void openInBrowser(String opid){
		try {
			int serverport=WebuiConfig.serverport;
			// Runs an external command that opens the local web UI page for the opid on the port
			// configured in WebuiConfig; a failure to launch is logged and not reported to the
			// user.
			Runtime.getRuntime().exec("explorer http://localhost:"+serverport+"/npwebui/"+opid+"/index.html");
		} catch (IOException e) {
			logger.error("Error",e);
		}
		
	}

	/**
	 * 内部运行功能
	 * @param runopid String
	 * @param opname String
	 * @param theframe COpframe
	 */
	public void runInternalOp(String runopid,String opname,COpframe theframe){
		//如果当前的程序正在运行,则不用重复运行;否则，则运行该程序
		Opnode opnode = this.getRunningopnode(runopid);
		// A new frame is registered only when the opid is not yet running; otherwise the passed
		// frame just receives the opid and the tab already open for that opid is activated
		// instead, so the new frame gets no tab.
		if (opnode==null) {
			opnode=new Opnode(runopid,opname);
			opnode.setRunningframe(theframe);

			theframe.setOpid(runopid);
			runningOpnodes.add(opnode);
			activeOpid=runopid;
			theframe.addWindowListener(
				new OpframeWindowListener(theframe.getClass().getName()));
			this.clientFrame.addTabpage(runopid,opname,theframe);
			// The new tab is appended at the end, so its index is size-1.
			this.clientFrame.onActiveIndex(tabPages.size()-1);
		}else{
			theframe.setOpid(runopid);
			activeOpid=runopid;
			this.clientFrame.activeOpid(runopid);
		}
	}

	/**
	 * 根据opid寻找需要运行的程序,并运行
	 * @param runopid String 当前被运行模块的opid
	 * @param runbackgroud boolean 当前程序需要在后台运行,而不显示给用户，或者不需要追踪该程序的运行情况
	 * @param checkauth 是否检查授权？
	 * @return 新创建的框架对象,或者显示的框架对象
	 */
	public COpframe runOp(String runopid,boolean runbackgroud,boolean checkauth){
		// The node comes from the function registry first and falls back to the running list, so
		// an opid can be found even when the registry does not know it.
		Opnode theopnode= NpopManager.getInst().getOpnode(runopid);
		if (theopnode==null){
			theopnode=this.getRunningopnode(runopid);
		}

		// Foreground runs first look for an open tab with the same opid (the scan starts at index
		// 1) and just reactivate it, so a second call for a shown function returns the existing
		// frame instead of building another.
		if (!runbackgroud){
			//如果当前的程序正在运行,则不用重复运行;否则，则运行该程序
			for (int i=1;i<tabPages.size();i++){
				Clientframe.Tabpage aframe=tabPages.elementAt(i);
				if (aframe.opid.equals(runopid)){
					//再次激活窗口
                    
					((TRootpane)clientFrame.getRootPane()).setActiveindex(i);
					clientFrame.onActiveIndex(i);
					return aframe.frame;
				}
			}
		}
		// With checkauth set, an opid unknown to both lookups is refused with a status message;
		// without it, the opid is looked up directly in the np_op table below.
		if (theopnode==null){
			if (checkauth){ //检查授权
				Clientframe.setStatus("无权运行功能,opid="+runopid);
				return null;
			}
		}
		

		if (theopnode==null){
			// Single quotes in the opid are doubled before being put into the literal, and
			// doSelect is asked for at most one row; for example opid a'b becomes 'a''b'.
			String sql="select opid,opname,classname,prodname,modulename from np_op where opid='"+runopid.replace("'","''")+"'";
			RemotesqlHelper helper=new RemotesqlHelper();
			DBTableModel opmodel;
			try {
				opmodel = helper.doSelect(sql,0,1);
				if (opmodel.getRowCount()==0){
					logger.error("找不到opid="+runopid+"的登记");
					return null;
				}
				String opname=opmodel.getItemValue(0,"opname");
				String classname=opmodel.getItemValue(0,"classname");
				String prodname=opmodel.getItemValue(0,"prodname");
				String modulename=opmodel.getItemValue(0,"modulename");
				
				theopnode = new Opnode(runopid,opname);
				theopnode.setClassname(classname);
				theopnode.setProdname(prodname);
				theopnode.setModulename(modulename);
			} catch (Exception e) {
				logger.error("error",e);
				return null;
			}
		}

		if (!runbackgroud){
			// The start log is sent on a background thread only for foreground runs, so building
			// the frame does not wait on the server.
			this.sendRuncloselog(runopid,true);
		}
		String classname=theopnode.getClassname();

		logger.debug("runopid="+runopid+",runbackgroud="+runbackgroud+",classname="+classname);
		try {
			if (!runbackgroud){
				this.clientFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
			activeOpid=runopid;
			// The three generic class names build their frame from a per-opid file fetched by
			// DownloadManager rather than from a Java class.
			if (classname.equals("stegeneral")||classname.equals("mdegeneral")
				||classname.equals("reportgeneral")){
				Zxzipdownloader oneDownloader = new Zxzipdownloader();
				try {
					File zxfile=DownloadManager.getInst().getZxfile(runopid);
					if (classname.equals("stegeneral")){
						SteframeGeneral  theframe=new SteframeGeneral(zxfile);
						theframe.pack();
						if (!runbackgroud){
							startRun(runopid,theframe);
						}
						return theframe;
					}else if (classname.equals("mdegeneral")){
						MdeframeGeneral theframe=new MdeframeGeneral(zxfile);
						theframe.pack();
						if (!runbackgroud){
							startRun(runopid,theframe);
						}
						return theframe;
					}else if (classname.equals("reportgeneral")){
						ReportframeGeneral theframe=new ReportframeGeneral(zxfile);
						theframe.pack();
						if (!runbackgroud){
							startRun(runopid,theframe);
						}
						return theframe;
					}
				} catch (Exception e) {
					logger.error("ERROR",e);
					clientFrame.errorMessage("错误",e.getMessage());
					return null;
				}
			}else if ("dynreport".equals(classname)){
				Zxzipdownloader oneDownloader = new Zxzipdownloader();
				try {
					File zxfile=DownloadManager.getInst().getZxfile(runopid);
					// A null file is caught here for dynreport; the generic branches above pass
					// the file to the frame constructor without this check.
					if (zxfile==null){
						CMessageDialog.errorMessage(Clientframe.getClientframe(), "错误", "找不到专项文件,opid="+runopid);
						return null;
					}
					//通过反射加载动态报表框架
					Class dyncls=Class.forName("com.callebex.npbireport.dynreport.CDynReportFrameGeneral",true,DefaultNPParam.classloader);
					// The dynamic report frame is found and built by reflection through
					// DefaultNPParam.classloader with a single File constructor argument, and any
					// failure is shown as an error dialog.
					Constructor con=dyncls.getDeclaredConstructor(new Class[]{File.class});
					COpframe theframe=(COpframe)con.newInstance(new Object[]{zxfile});					
					theframe.pack();
					if (!runbackgroud){
						startRun(runopid,theframe);
					}
					return theframe;
				} catch (Exception e) {
					logger.error("ERROR",e);
					clientFrame.errorMessage("错误",e.getMessage());
					return null;
				}				
			}else if ("bireport".equals(classname)){
				BIReportFrame theframe=new BIReportFrame();
				if (runbackgroud){
					// A background BI report frame is created with automatic querying turned off.
					theframe.setAutoquery(false);
				}
				theframe.pack();
				theframe.setOpid(runopid);
				if (!runbackgroud){
					startRun(runopid,theframe);
				}
				return theframe;
				
			}
			
			COpframe newframe=null;
			// When develop is 0, the module jar for the node's product and module is prepared
			// before the class is loaded; other values skip the download and rely on classes
			// already available.
			if (DefaultNPParam.develop==0){
				String prodname=theopnode.getProdname();
				String modulename=theopnode.getModulename();
				DownloadManager downer=DownloadManager.getInst();
				try {
					downer.prepareModulejar(prodname, modulename);
				} catch (Exception e) {
					logger.error("e",e);
					clientFrame.errorMessage("错误",e.getMessage());
					return null;
				}
			}
			// Any other class name is taken as a COpframe subclass with a no-argument constructor;
			// a missing class falls into the ClassNotFoundException handler below, which reports
			// that the module may be missing or unlicensed.
			newframe=(COpframe)Class.forName(classname,true,DefaultNPParam.classloader).newInstance();		
			// External users may only open frames that report themselves as external; the warning
			// is shown only for foreground runs, and null is returned either way.
			if (ClientUserManager.getCurrentUser().isExternal()){
				if (!newframe.isExternal()){ //是内部权限，而是外部人员
					if (!runbackgroud){
						clientFrame.warnMessage("外部人员无权使用本功能", "你是外部人员,无权使用内部的功能");
					}
					return null;
				}
			}
			newframe.setOpid(theopnode.getOpid());
			newframe.pack();
			if (!runbackgroud){
				startRun(runopid,newframe);
			}
			logger.debug("Return new frame="+newframe);
			return newframe;
		}catch (java.lang.ClassNotFoundException ex) {
			logger.error("ERROR",ex);
			clientFrame.errorMessage("加载功能失败","找不到类："+ex.getMessage()+"。可能是模块未安装或未授权");
			return null;
		}

		catch (Exception ex) {
			logger.error("ERROR",ex);
			clientFrame.errorMessage("加载功能失败",ex.getMessage());
			return null;
		}
		finally{
			// The wait cursor is set only for foreground runs, so the reset is guarded the same
			// way and also runs on every early return and exception.
			if (!runbackgroud){
				this.clientFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}
	
	public BIReportFrame runBIreport(String opid,boolean runbackground, boolean autoquery){
		// The node is used only to log its class name; the frame built below is always a
		// BIReportFrame whatever the registry says.
		Opnode theopnode= NpopManager.getInst().getOpnode(opid);
		if (theopnode==null){
			theopnode=this.getRunningopnode(opid);
		}
		if (!runbackground){
			//如果当前的程序正在运行,则不用重复运行;否则，则运行该程序
			for (int i=1;i<tabPages.size();i++){
				Clientframe.Tabpage aframe=tabPages.elementAt(i);
				if (aframe.opid.equals(opid)){
					//再次激活窗口					
					((TRootpane)clientFrame.getRootPane()).setActiveindex(i);
					clientFrame.onActiveIndex(i);
					return (BIReportFrame)aframe.frame;
				}
			}
		}
		// A missing node gives a null class name, so this method still opens a report for
		// unregistered opids.
		String classname=theopnode==null?null:theopnode.getClassname();

		logger.debug("runopid="+opid+",runbackgroud="+runbackground+",classname="+classname);
		try {
			if (!runbackground){
				this.clientFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
			BIReportFrame theframe=new BIReportFrame();
			theframe.setAutoquery(autoquery);
			theframe.pack();
			theframe.setOpid(opid);
			if (!runbackground){
				startRun(opid,theframe);
			}			
			return theframe;
		}catch (Exception ex) {
			logger.error("ERROR",ex);
			clientFrame.errorMessage("加载功能失败",ex.getMessage());
			return null;
		}
		finally{
			if (!runbackground){
				this.clientFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}		
		
		
	}

	public void startRun(String runopid, COpframe frm){
		logger.debug("startRun ,opid="+runopid+",frm="+frm);
		// Registers a built frame: records the active opid locally and in RemoteConnector,
		// attaches the window listener that undoes the registration on close, and appends and
		// activates its tab.
		activeOpid=runopid;
		// Without a registry node the opid doubles as the display name for the tab.
		Opnode opnode = NpopManager.getInst().getOpnode(runopid);
		if(opnode==null){
			opnode=new Opnode(runopid,runopid);
		}
		opnode.setRunningframe(frm);
		// The node is appended without checking for an existing entry, so callers that want one
		// tab per opid search the tabs first, as runOp does.
		runningOpnodes.add(opnode);
		RemoteConnector.setActiveopid(runopid);
		String pagename=frm.getClass().getName();
		frm.addWindowListener(new OpframeWindowListener(pagename));
		this.clientFrame.addTabpage(runopid,opnode.getOpname(),frm);
		this.clientFrame.onActiveIndex(tabPages.size()-1);

	}

	/**
	 * Opframe窗口事件监听器
	 */
	class OpframeWindowListener extends WindowAdapter{
		/**
		 * Kept for the listener but never read by its methods.
		 */
		String className=null;

		OpframeWindowListener(String theclassname){
			className=theclassname;
		}

		/**
		 * 当窗口被激活时，则设置当前的功能编号
		 * @param e WindowEvent
		 */
		public void windowActivated(WindowEvent e){
			String theopid="";
			Object theobj=e.getSource();
			// Activation only updates the active opid when the source window is a COpframe; other
			// windows leave it unchanged.
			if (theobj instanceof COpframe){
				COpframe frm=(COpframe)theobj;
				theopid=frm.getOpid();
				RemoteConnector.setActiveopid(theopid);
				activeOpid=theopid;
			}
		}

		/**
		 * 当窗口关闭时，则在runningopnode中,删除该项.
		 * @param e WindowEvent
		 */
		public void windowClosed(WindowEvent e){
			Object theObj=e.getSource();
			String closeopid=null;
			if (theObj instanceof COpframe) {
				closeopid=(((COpframe)theObj).getOpid());
			}
			super.windowClosed(e);

			// The tab is removed before the running frame references are cleared, so closeTablImpl
			// still sees the tab for this opid; it is called even when closeopid is null, which
			// only clears the cursor helper map.
			closeTablImpl(closeopid);
			if (closeopid!=null) {
				com.callebex.np.gui.runop.Opnode opop= NpopManager.getInst().getOpnode(closeopid);
				if (opop!=null){
					opop.setRunningframe(null);
				}
				Opnode runningnode = getRunningopnode(closeopid);
				if (runningnode!=null){
					runningnode.setRunningframe(null);
					runningOpnodes.removeElement(runningnode);
				}
			}
		}

	}

	/**
	 * pending的情况下,关闭的是哪一个TAB页面?
	 */
	private int memCloseIndex=-1;

	/**
	 * pending，当前要关闭的页面索引
	 */
	private int pendingCloseIndex=-1;

	/**
	 * 关闭功能的页签，并从运行列表中删除该功能节点
	 */
	public void CloseAndRemovenode(String runopid)
	{
		// Same teardown as the window listener's windowClosed, but started from code instead of a
		// window event.
		this.closeTablImpl(runopid);
		if (runopid!=null) {
			com.callebex.np.gui.runop.Opnode opop= NpopManager.getInst().getOpnode(runopid);
			if (opop!=null){
				opop.setRunningframe(null);
			}
			Opnode runningnode = getRunningopnode(runopid);
			if (runningnode!=null){
				runningnode.setRunningframe(null);
				runningOpnodes.removeElement(runningnode);
			}
		}
	}

	
	public void closeTablImpl(String runopid){
		// The cursor helper map is cleared before the null check, so even a null opid clears it.
		clientFrame.clearCursorhelpermap();
		if (runopid==null) return;
		logger.debug("closeTablImpl opid="+runopid);
		//关闭一个Tab页签
		boolean found=false;
		// Finds the first tab after index 0 whose opid matches; the matching index is kept in
		// memCloseIndex.
		for (int i=1;i<tabPages.size();i++){
			Clientframe.Tabpage aframe=tabPages.elementAt(i);
			if (aframe.opid.equals(runopid)){
				memCloseIndex=i;
				found=true;
				break;
			}
		}
		logger.debug("closeTablImpl opid="+runopid+",found="+found+",memcloseindex="+memCloseIndex);
		// When no tab matches, the pending index is used instead; every call that runs to the end
		// resets it to -1, so in that case the method normally returns at the next check.
		if (!found) memCloseIndex=pendingCloseIndex; //找不到窗口时，使用pending的页面索引
		if (memCloseIndex<0) return;

		// The tab to activate after closing defaults to the closed tab's own index, then is
		// adjusted below for the shift caused by the removal.
		if (this.pendingCloseIndex<0) this.pendingCloseIndex=this.memCloseIndex;
		// The frame is marked closed and asked to free its memory, and the tab drops its frame
		// reference, before the root pane removes the tab.
		Clientframe.Tabpage tabpage=tabPages.remove(memCloseIndex);
		if (tabpage!=null) {
			tabpage.frame.setClosed(true);
			tabpage.frame.freeMemory();
			tabpage.frame=null;
			tabpage.release();
		}
        TRootpane aRootpane=(TRootpane)clientFrame.getRootPane();
        aRootpane.closeTab(memCloseIndex);
        // Tabs after the removed one move down by one. For example, with 4 tabs, closing index 3
        // leaves 3 tabs, so pending 3 is clamped to 2; closing index 1 keeps pending at 1, which
        // now holds the tab that followed.
        if (pendingCloseIndex>memCloseIndex){
        	//被关闭的页面,在pendingCloseIndex的前面，所以索引下降一格
        	pendingCloseIndex--;
        }else if (pendingCloseIndex==memCloseIndex){
        	if (pendingCloseIndex>(tabPages.size()-1)){
        		pendingCloseIndex=tabPages.size()-1;
        	}
        }
        if (pendingCloseIndex>=0){
			aRootpane.setActiveindex(pendingCloseIndex);
			// The client frame's active index is cleared to -1 before onActiveIndex, so the same
			// index value is still treated as a change.
			this.clientFrame.setActiveindex(-1);
			clientFrame.onActiveIndex(pendingCloseIndex);
        }
		// Both indices are reset so the next close starts fresh.
		this.pendingCloseIndex=-1;
		memCloseIndex=-1;
	}

	/**
	 * 根据opid,返回该Opnode
	 * 如果opid不相等，则返回null
	 * @param opid String
	 * @return Opnode
	 */
	public Opnode getRunningopnode(String opid){
		// Linear scan that returns the first node whose opid equals the argument; a null or
		// unknown opid gives null.
		Enumeration elms=runningOpnodes.elements();
		while (elms.hasMoreElements()){
			Opnode anopnode=(Opnode)elms.nextElement();
			if (anopnode.getOpid().equals(opid)) {
				return anopnode;
			}
		}
		return null;
	}

	/**
	 * 是否仍然有功能是在运行的?如果有，则询问用户是否继续退出
	 * @return boolean
	 */
	public boolean canClose(){
		// Any running COpframe can veto shutdown through canClosewindow before the user is asked
		// anything.
		for (Opnode opnode : runningOpnodes) {
			CFrame runningframe = opnode.getRunningframe();
			if (runningframe!=null && runningframe instanceof COpframe){
				if (!((COpframe)runningframe).canClosewindow()){
					return false;
				}
			}
		}
		
		int runningcnt = runningOpnodes.size();
		if (runningcnt>0){
			String msg="还有" + String.valueOf(runningcnt) +"功能在运行,继续退出?";
			int ret = JOptionPane.showConfirmDialog(this.clientFrame,msg,"警告",JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			// OK_OPTION has the same value as YES_OPTION, so only Yes continues; No, Cancel or
			// closing the dialog returns false.
			if (ret == JOptionPane.OK_OPTION) {
			} else {
				return false;
			}
		}
		return true;
	}
	/**
	 * 向服务器发送所有运行中功能的关闭日志。
	 */
	public void sendCloseallLog() {
		// Unlike sendRuncloselog, this sends synchronously on the caller's thread, one request per
		// running node.
		for (Opnode nod : runningOpnodes) {
			sendOpLog(nod.getOpid(),false);
		}
	}
	
	 /**
	   * 对话框全局变量
	   */
	  boolean quickOpShown=false;
	  /**
	   * Built on first use and reused, so its owner window is fixed by whichever window was active
	   * at that first call.
	   */
	  private QuickopDlg quickOpDlg;
	  
	  /**
	     * 快速调用一个模块.
	     */
    public void quickOp() {
      // No quick launch is offered while the client needs a restart.
      if (clientFrame.needreboot()){
    	  return;
      }

 	 	if (quickOpDlg==null){

 	 		// The dialog is owned by the focused window only when that window is a CFrame;
 	 		// otherwise it gets no owner, and when no window is focused the client frame owns it.
 	 		Window win=KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
 	 		if (win==null){
 	 			quickOpDlg=new QuickopDlg(this.clientFrame);
 	 		}else{
 	 			if (win instanceof CFrame){
 	 	 			quickOpDlg=new QuickopDlg((CFrame)win);
 	 	 		}else{
 	 	 			quickOpDlg=new QuickopDlg((CFrame)null);
 	 	 		}
 	 		}

 	 		quickOpDlg.pack();
 	 	}
     quickOpDlg.setVisible(true);

     // The dialog is expected to block until closed; a cancelled dialog or a null opid ends the
     // call.
     if (!quickOpDlg.isOk()) return;
     String opid=quickOpDlg.getOpid();
     if (opid==null) return;
     
     String opname=quickOpDlg.getSelectedvalue("opname");
     String reportid=quickOpDlg.getSelectedvalue("reportid");
     String modulename = quickOpDlg.getSelectedvalue("modulename");
     // Rows with an opid start that function in the foreground; rows with an empty opid are opened
     // as a report-center report by reportid when the module name is the report center.
     if(opid.length()>0){
      this.runOp(opid, false);
    }else if (modulename.equals("报表分析中心")){
     	RptcentMgr.getInstance().runReport(reportid);
    }
 	 	return ;
    }
	public Vector<Opnode> getRunningop(){
		return runningOpnodes;
	}
	public static String getActiveopid() {
		return activeOpid;
	}	
	public static void sendRuncloselog(final String opid,final boolean startrun){
		Runnable aa = new Runnable(){
			public void run() {
				sendOpLog(opid,startrun);
			}
		};

    	// A daemon thread, so an unfinished log request does not keep the JVM running at exit.
    	Thread t = new Thread(aa);
    	t.setDaemon(true);
		t.start();
	}

	/**
	 * 向服务器的np.runlog对象发送运行功能日志。
	 * @param opid 功能号
	 * @param startrun 是否是运行。true标识开始运行这个功能 false标识关闭这个功能
	 */
	static void sendOpLog(String opid,boolean startrun){
		// The command name selects a start or close entry in the np.runoplog server object; the
		// opid is the only parameter.
		String cmd=startrun?"np.runoplog.运行功能":"np.runoplog.关闭功能";
		if (opid==null||opid.length()==0) return ;
		// Empty opids and opids that DecimalHelper.comparaDecimal finds equal to "0" are not
		// logged; send failures are only written to the log.
		if (DecimalHelper.comparaDecimal(opid, "0")==0){
			return ;
		}
		ParamCommand pc=new ParamCommand();
		pc.addParam("opid", opid);
		ClientRequest cr=new ClientRequest(cmd);
		cr.addCommand(pc);
		try {
			SendHelper.sendRequest(cr);
		}catch (Exception ex){
			Category.getInstance(OpRunHepler.class).error("error",ex);
		}
	}
	
	/**
	 * Closes the tab and removes the first matching node from the running list, but unlike
	 * CloseAndRemovenode it does not clear the node's running frame.
	 */
	public void closeOp(String opid){
		closeTablImpl(opid);
		for (int i=0;i<runningOpnodes.size();i++){
			Opnode aa = runningOpnodes.get(i);
			if(aa.getOpid().equals(opid)){
				runningOpnodes.remove(i);
				break;
			}
		}
	}
}
