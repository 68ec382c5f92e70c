/*
 * Declares per-file permission checks for a user, each keyed by fileid. FileauthImpl answers them
 * from per-file grant rows and falls back to the rights of the directory holding the file.
 */
package com.callebex.efiles.browser;

import com.callebex.np.auth.Userruninfo;

public interface FileauthIF {
	public boolean canModifyfile(Userruninfo userruninfo,String fileid);//文件维护，描述性信息
	public boolean canDelfile(Userruninfo userruninfo,String fileid);//删除文件
	public boolean canPreviewfile(Userruninfo userruninfo, String fileid); //预览文件
	public boolean canDownloadfile(Userruninfo userruninfo,String fileid); //下载
	public boolean canPrintfile(Userruninfo userruninfo,String fileid);	
}
