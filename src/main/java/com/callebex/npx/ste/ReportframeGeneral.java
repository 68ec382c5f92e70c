package com.callebex.npx.ste;

import java.io.File;

/**
 * 通用报表功能(np_op.classname=reportgeneral)：按专项文件的列定义查询视图的数据
 */
public class ReportframeGeneral extends SteframeGeneral {
	public ReportframeGeneral(File zxfile) throws Exception {
		super(zxfile);
	}
}
