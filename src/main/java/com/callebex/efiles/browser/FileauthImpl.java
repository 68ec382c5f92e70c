/*
 * Decides file permissions in two steps. checkCachedAuth gives a definite answer from the cached
 * file row and grant rows, or null. On null, each check looks up the file's dirid and asks the
 * shared DirauthIF about that directory. Any exception becomes false.
 */
package com.callebex.efiles.browser;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.DBTableModel;

import org.apache.log4j.Category;

public class FileauthImpl implements FileauthIF {
	Category logger = Category.getInstance(FileauthImpl.class);
	DirauthIF dirauth = null;
	
	/**
	 * Both caches are looked up by fileid. Filecachedm holds the file row and Fileauthcachedm
	 * holds its grant rows.
	 */
	Fileauthcachedm fileAuthCache = null;
	Filecachedm fileCache = null;
	
	public FileauthImpl(DirauthIF dirauth){
		this.dirauth = dirauth;
		fileAuthCache = new Fileauthcachedm();
		fileCache = new Filecachedm();
	}
	
	public boolean canDelfile(Userruninfo userruninfo, String fileid) {
		Boolean cached = checkCachedAuth(userruninfo,fileid,"delfile");
		if(cached!=null)
			return cached;
		try{
			String dirid = getDiridByFileid(fileid);
			// Deleting a file is decided by the right to delete its directory.
			return dirauth.canDeldir(userruninfo, dirid);
		}catch(Exception ee){
			logger.error("Error",ee);
			return false;
		}
	}

	public boolean canModifyfile(Userruninfo userruninfo, String fileid) {
		Boolean cached = checkCachedAuth(userruninfo,fileid,"modifyfile");
		if(cached!=null)
			return cached;
		try{
			String dirid = getDiridByFileid(fileid);
			return dirauth.canModifyfile(userruninfo, dirid);
		}catch(Exception ee){
			logger.error("Error",ee);
			return false;
		}
	}

	public boolean canPreviewfile(Userruninfo userruninfo, String fileid) {
		Boolean cached = checkCachedAuth(userruninfo,fileid,"previewfile");
		if(cached!=null)
			return cached;
		try{
			String dirid = getDiridByFileid(fileid);
			// canPrivewfile is the DirauthIF method name as it stands.
			return dirauth.canPrivewfile(userruninfo, dirid);
		}catch(Exception ee){
			logger.error("Error",ee);
			return false;
		}
	}

	public boolean canDownloadfile(Userruninfo userruninfo, String fileid) {
		Boolean cached = checkCachedAuth(userruninfo,fileid,"downloadfile");
		if(cached!=null)
			return cached;
		try{
			String dirid = getDiridByFileid(fileid);
			return dirauth.canDownloadfile(userruninfo, dirid);
		}catch(Exception ee){
			logger.error("Error",ee);
			return false;
		}
	}
	
	public boolean canPrintfile(Userruninfo userruninfo, String fileid) {
		Boolean cached = checkCachedAuth(userruninfo,fileid,"printfile");
		if(cached!=null)
			return cached;
		try{
			String dirid = getDiridByFileid(fileid);
			return dirauth.canPrintfile(userruninfo, dirid);
		}catch(Exception ee){
			logger.error("Error",ee);
			return false;
		}
	}
	
	/**
	 * Returns TRUE for user id "0" or the file's creator, and FALSE when no file row exists. It
	 * returns TRUE when a role row (authtype "1") or employee row (authtype "2") for this user has
	 * columnName set to "1". Otherwise it returns null. Grant rows never produce FALSE: a matching
	 * row with "0" gives null, and the directory decides.
	 */
	private Boolean checkCachedAuth(Userruninfo userruninfo, String fileid,String columnName){
		if(userruninfo.getUserid().equals("0"))
			return true;
		DBTableModel fileTable = fileCache.getDbmodel(fileid);
		if(fileTable.getRowCount()==0)
			return false; //未找到对应的文件信息
		// The column name "Creemployeeid" is used with this capitalisation.
		if(fileTable.getItemValue(0, "Creemployeeid").equals(userruninfo.getUserid()))
			return true; //是创建者
		
		DBTableModel fileAuthTable = fileAuthCache.getDbmodel(fileid);
		if(fileAuthTable.getRowCount()==0)
			return null;
		
		for(int i=0;i<fileAuthTable.getRowCount();i++){
			String authtype = fileAuthTable.getItemValue(i, "authtype");
			String employeeid = fileAuthTable.getItemValue(i, "employeeid");
			String roleid = fileAuthTable.getItemValue(i, "roleid");
			if(authtype.equals("1") && userruninfo.getRoleid().equals(roleid)){
				if(fileAuthTable.getItemValue(i, columnName).equals("1"))
					return true;
			}
			
			if(authtype.equals("2") && userruninfo.getUserid().equals(employeeid)){
				if(fileAuthTable.getItemValue(i, columnName).equals("1"))
					return true;
			}
		}
		return null;
	}
	
	/**
	 * Reads dirid from the first cached file row. It throws when the row is missing, and callers
	 * turn that into false.
	 */
	String getDiridByFileid(String fileid) throws Exception{
		DBTableModel fileTable = fileCache.getDbmodel(fileid);
		if(fileTable.getRowCount()==0)
			throw new Exception("找不到文件fileid="+fileid);
		return fileTable.getItemValue(0, "dirid");
	}

}
