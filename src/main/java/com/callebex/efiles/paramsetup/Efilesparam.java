/*
 * Shared constants for the electronic-archive modules: parameter names with their default root
 * folder, origin codes, cache names, permission action names and order names.
 */
package com.callebex.efiles.paramsetup;

public class Efilesparam {
	//电子档案系统的参数的名称
	public static final String PARAMNAME_ROOTDIR="根目录";
	/**
	 * Paramsetup_ste appends a row for each name listed here that is missing from the table.
	 */
	public static final String[] paramnames=new String[]{
		PARAMNAME_ROOTDIR
	};
	public static final String DEFAULT_ROOTDIR="c:\\电子档案根目录";
	//通过哪一个开始
	public static final int COMEFROM_OP=1;
	/**
	 * Paramsetup_dbprocess stores this code in the comefrom column of the base directory record it
	 * creates.
	 */
	public static final int COMEFROM_INDEPENDENT=2;
	
	//文件缓存的名称
	public static final String dircachename="电子档案目录缓存";
	public static final String filecachename="电子档案文件缓存";
	public static final String dirauthcachename="电子档案目录授权缓存";
	public static final String fileauthcachename="电子档案文件授权缓存";
	//电子档案授权的动作名称
	public static final String action_createdir="建目录";
	public static final String action_deldir="删除目录";
	public static final String action_movedir="移动目录";
	public static final String action_uploadfile="上传文件";
	public static final String action_delfile="删除文件";
	public static final String action_modifyfile="修改文件";
	public static final String action_downloadfile="下载文件";
	public static final String action_previewfile="预览文件";
	public static final String action_printfile="打印文件";
	public static final String action_openfile="打开文件";
	
	public static final String order_newdir="新建目录";
	public static final String order_uploadfile="文件更新";
	
}
