/*
 * Turns an op id into a packed COpframe and caches it, so later calls for the same id return the
 * same instance. runOp checks the cache first, then the user's ops through NpopManager, then reads
 * the class, product and module names from np_op with a remote select. Three marker class names
 * build a frame from the op's downloaded zip directory. Any other name is loaded by reflection
 * through DefaultNPParam.classloader, after the module jar is prepared outside develop mode.
 * Failures return null and normally append a reason to the caller's sberr.
 */
package com.callebex.uisvr;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.runop.Opnode;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.gui.ste.Zxzipdownloader;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npclient.download.DownloadManager;
import com.callebex.npclient.system.NpopManager;
import com.callebex.npx.mde.MdeframeGeneral;
import com.callebex.npx.ste.ReportframeGeneral;
import com.callebex.npx.ste.SteframeGeneral;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Category;

/**
 * UISVR内部的各个Oprunner，都是用延迟初始化加cache的方式运行复杂度比较高的opframe.
 */
public class WebuiOprunner {
	private static WebuiOprunner instance;
	
	public synchronized static WebuiOprunner getInstance()
	{
		if (WebuiOprunner.instance!=null)
		{
			return WebuiOprunner.instance;
		}
		synchronized(WebuiOprunner.class)
		{
			if (WebuiOprunner.instance!=null)
			{
				return WebuiOprunner.instance;
			}
			instance=new WebuiOprunner();
		}
		
		return instance;
	}
	/**
	 * Keyed by opid. A frame is only added after pack succeeds, so a failed build leaves no entry
	 * and is attempted again on the next call.
	 */
	ConcurrentHashMap<String,COpframe> opframeCache=new ConcurrentHashMap<String,COpframe>();
	private WebuiOprunner()
	{
		
	}
	Category logger=Category.getInstance(this.getClass());
	
	public COpframe runOp(String opid,StringBuffer sberr)
	{
		//已运行过的功能直接从cache返回
		COpframe opframe2=this.opframeCache.get(opid);
		if (opframe2!=null)
		{
			return opframe2;
		}
		if (NpopManager.getInst().getOpnode(opid)==null)
		{
			sberr.append("无权运行功能,opid="+opid);
			return null;
		}
		String sql="select opid,opname,classname,prodname,modulename from np_op where opid="+opid;
		RemotesqlHelper helper=new RemotesqlHelper();
		Opnode opnode;
		try {
			DBTableModel dbmodel=helper.doSelect(sql, 0, 1);
			if (dbmodel.getRowCount()==0)
			{
				logger.error("找不到opid="+opid+"的登记");
				// A missing registration returns null without writing to sberr, so the caller gets
				// an empty message.
				return null;
			}
			
			String opname=dbmodel.getItemValue(0, "opname");
			String opclassname=dbmodel.getItemValue(0, "classname");
			String opprodname=dbmodel.getItemValue(0, "prodname");
			String opmodulename=dbmodel.getItemValue(0, "modulename");
			opnode=new Opnode(opid, opname);
			opnode.setClassname(opclassname);
			opnode.setProdname(opprodname);
			opnode.setModulename(opmodulename);
		
		} catch (Exception e) {
			logger.error("error", e);
			sberr.append(e.getMessage());
			return null;
		}
		
		Zxzipdownloader zipdownloader;
		String classname=opnode.getClassname();
		// These three names are not Java classes; they select a generic frame built from the op's
		// downloaded zip directory.
		if (classname.equals("stegeneral")
				||classname.equals("mdegeneral")
				||classname.equals("reportgeneral"))
		{
			zipdownloader=new Zxzipdownloader();
			try {
				File zipdir=DownloadManager.getInst().getZxfile(opid);
				if (classname.equals("stegeneral"))
				{
					SteframeGeneral frm=new SteframeGeneral(zipdir);
					frm.pack();
					this.cacheOpframe(opid, frm);
					return frm;
				}
				else if (classname.equals("mdegeneral"))
				{
					MdeframeGeneral frm=new MdeframeGeneral(zipdir);
					frm.pack();
					this.cacheOpframe(opid, frm);
					return frm;
				}
				else if (classname.equals("reportgeneral"))
				{
					ReportframeGeneral frm=new ReportframeGeneral(zipdir);
					frm.pack();
					this.cacheOpframe(opid, frm);
					return frm;
				}
			} catch (Exception e1) {
				logger.error("ERROR", e1);
				sberr.append(e1.getMessage());
				return null;

			}

		}
		
		try {
			try {
				COpframe frm=null;
	
				String prodname,modulename;
					// In develop mode (develop not 0), the jar step is skipped and the class must
					// already be loadable.
					if (DefaultNPParam.develop==0)
					{
						prodname=opnode.getProdname();
						modulename=opnode.getModulename();
						DownloadManager dmanager=DownloadManager.getInst();
						try {
							dmanager.prepareModulejar(prodname, modulename);	
						} catch(Exception ee) {
							logger.error("e", ee) ;
							sberr.append(ee.getMessage());
							return null;
	
						}
					}

				Class<?> c;
				classname=opnode.getClassname();
				c=Class.forName(classname, true, DefaultNPParam.classloader);
				frm=(COpframe) c.newInstance();
				// External users may only open frames that report themselves external. The check
				// runs after instantiation but before pack, so a refused frame is never cached.
				if (ClientUserManager.getCurrentUser().isExternal())
				{
					if (!frm.isExternal()) {
						sberr.append("外部人员无权使用");
						return null;
					}
				}
				frm.setOpid(opnode.getOpid());
				frm.pack();
				this.cacheOpframe(opid, frm);
				logger.debug("Return new frame="+frm);
				return frm;
			} catch (ClassNotFoundException ex) {
				logger.error("ERROR",ex);
				// A missing class is reported as a module that may be uninstalled or unauthorised.
				sberr.append("找不到类："+ex.getMessage()+"。可能是模块未安装或未授权");
				return null;
			} catch (Exception e) {//Instantiation Errors
				logger.error("ERROR", e);
				sberr.append("加载功能失败"+e.getMessage());
				return null;
			}
		} finally
		{
		}
	}











	/**
	 * put replaces any earlier entry, so if two callers build the same opid at once, the last
	 * frame stored wins.
	 */
	void cacheOpframe(String opid,COpframe opframe)
	{
		logger.debug("startRun ,opid="+opid+",frm="+opframe);

		this.opframeCache.put(opid, opframe);
	}

}
