/*
 * Caches the report directory tree for this process and opens reports found in it. getRootdir
 * fetches the tree from the server as JSON once and keeps it until reset clears it. runReport
 * finds a report by id in that tree, replaces any open window for it with a new run frame, and
 * gives the frame a cache file under conf/.
 */
package com.callebex.npserver.rptcenter;

import com.callebex.npserver.rptcenter.pivottable.PivottablemodelWrap;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.system.OpRunHepler;
import com.callebex.npserver.rptcenter.setup.RptcentRunFrame;
import com.callebex.npserver.rptcenter.wrap.RptcentWrap;
import com.callebex.npserver.rptcenter.wrap.RptcentdirWrap;

import java.io.File;

import org.apache.log4j.Category;

/**
 * 清单管理器（单例，每个进程都有一个）
 *
 */
public class RptcentMgr {
	private static RptcentMgr instance = null;
	Category logger = Category.getInstance(RptcentMgr.class);
	/**
	 * 获得本进程的的实例
	 * @return
	 */
	public synchronized static RptcentMgr getInstance(){
		if (instance == null){
			instance = new RptcentMgr();
		}
		return instance;
	}
	
	private RptcentdirWrap rootDir;//缓存的根目录清单
	
	private RptcentMgr(){		
	}

	/**
	 * 取得缓存的根目录，如果缓存未初始化，则从服务器上取得
	 * @return
	 * @throws Exception 
	 */
	public synchronized RptcentdirWrap getRootdir() throws Exception{
		if (rootDir != null){
			return rootDir;
		}
		ClientRequest cr = new ClientRequest("rptcent:下载报表清单");
		ServerResponse res = SendHelper.sendRequest(cr);
		// Any reply not starting with +OK becomes an exception whose message is the reply command;
		// rootDir stays null, so the next call tries again.
		if(!res.getCommand().startsWith("+OK")){
			throw new Exception(res.getCommand());
		}
		// The second command of the response carries the tree as a JSON string.
		StringCommand sc = (StringCommand)res.commandAt(1);
		rootDir = PivottablemodelWrap.gson().fromJson(sc.getString(), RptcentdirWrap.class);
		return rootDir;		
	}
	
	
	/**
	 * 运行报表
	 * @param reportid 报表ID
	 */
	public void runReport(String reportid){
		
		ReportLocation rl;
		RptcentdirWrap rd;
		RptcentWrap r;
		try {
			rl = findReport(this.getRootdir(),reportid);
			// An unknown id, like a failed download, just returns without opening anything.
			if (rl == null){
				return;
			}
			rd = rl.dir;
			r = rl.report;
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
		String operatorid = r.id+":query";
		String operatortitle = r.rptname+":报表";
		OpRunHepler oh = new OpRunHepler();
		// Closing first means a report already open under the same id is replaced, not duplicated.
		oh.closeOp(operatorid);
		RptcentRunFrame f = new RptcentRunFrame();
		oh.runInternalOp(operatorid, operatortitle, f);
		// For a directory path a/b and report Sales the file is conf/a/b/Sales.rptcent; its
		// folders are created if absent.
		File cacheFile = new File("conf/"+rd.getPath(), r.rptname+".rptcent");
		if (!cacheFile.getParentFile().exists()){
			cacheFile.getParentFile().mkdirs();
		}

		f.doRunRpt(rd, r, cacheFile);
	}

	/**
	 * 在rd开始的子树里面查找id为reportid的报表，如果找到则返回报表及其所在目录，否则返回null
	 * @param rd
	 * @param reportid
	 * @return
	 */
	private ReportLocation findReport(RptcentdirWrap rd,String reportid){
		// A directory's own reports are checked before its subdirectories, so the first match in
		// this depth-first order wins.
		for (RptcentWrap r:rd.reports){
			if (r.id.equals(reportid)){
				ReportLocation ret = new ReportLocation();
				ret.dir = rd;
				ret.report = r;
				return ret;
			}
		}
		for (RptcentdirWrap srd:rd.subdirs){
			ReportLocation r = findReport(srd,reportid);
			if (r != null) return r;
		}
		return null;
	}
	
	class ReportLocation{
		RptcentdirWrap dir;
		RptcentWrap report;
	}
	
	/**
	 * 重置报表，使得下次访问报表时能够刷新到最新的版本。
	 */
	public synchronized void reset(){
		this.rootDir = null;
	}
	
}
