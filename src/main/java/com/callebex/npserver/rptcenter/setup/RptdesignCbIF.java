package com.callebex.npserver.rptcenter.setup;

import com.callebex.npserver.rptcenter.wrap.RptcentWrap;
import com.callebex.npserver.rptcenter.wrap.RptcentdirWrap;

import java.io.File;

/**
 * Called after a report definition is saved, with its directory, report and file.
 */
public interface RptdesignCbIF {
	
	/** 保存回调
	 * @param dirWrap
	 * @param rptcentWrap
	 * @param file
	 */
	public void onSaved(RptcentdirWrap dirWrap,RptcentWrap rptcentWrap,File file);
}
