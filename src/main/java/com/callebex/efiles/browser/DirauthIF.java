/*
 * Permission checks for an electronic-files directory: each method takes the user's run info and a
 * directory id and says whether that one action is allowed.
 */
package com.callebex.efiles.browser;

import com.callebex.np.auth.Userruninfo;

public interface DirauthIF {

	//创建子目录
	public boolean canCreatedir(Userruninfo userinfo,String dirid);
	//删除
	public boolean canDeldir(Userruninfo userinfo,String dirid);
	//浏览文件
	public boolean canListfiles(Userruninfo userinfo,String dirid);
	//上传文件
	public boolean canCreatefile(Userruninfo userinfo,String dirid);
	//修改文件
	public boolean canModifyfile(Userruninfo userinfo,String dirid);
	//预览文件
	public boolean canPrivewfile(Userruninfo userinfo,String dirid);
	//下载文件
	public boolean canDownloadfile(Userruninfo userinfo,String dirid);
	//打印文件
	public boolean canPrintfile(Userruninfo userinfo,String dirid);
	//编辑授权
	public boolean canModifyauth(Userruninfo userinfo,String dirid);
}
