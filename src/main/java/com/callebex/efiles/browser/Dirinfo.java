/*
 * Represents one directory node in a file tree that is loaded lazily from the database.
 * retrieveRoot builds the node for directory "0" and creates one DirauthImpl and one FileauthImpl,
 * which every descendant then shares. Each retrieveSubs call queries the node's child directories
 * and visible files and rebuilds subdirs and files. It sets childfetched, which callers can check
 * before fetching again. Field values come from result rows through
 * Object2Dbmodel.dbmodel2ObjectField.
 */
package com.callebex.efiles.browser;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.Object2Dbmodel;

import java.awt.Frame;
import java.util.Vector;

public class Dirinfo {

	protected String dirid;
	protected String dirname;
	protected String diruri;
	protected int comefrom;
	protected String opid;
	protected String creemployeeid;
	protected String creemployeename;
	protected String credate;
	protected String parentdirid;
	protected int limitsize;
	/**
	 * Both lists are owned by this node and are cleared at the start of every retrieveSubs, so a
	 * repeat call replaces their contents instead of appending.
	 */
	protected Vector<Dirinfo> subdirs = new Vector<Dirinfo>();
	protected Vector<Fileinfo> files = new Vector<Fileinfo>();
	
	/**
	 * The same checkers are passed to every child built in retrieveSubs. A node built with the
	 * (dirid, dirauth) constructor has a null fileauth, and so do all of its children.
	 */
	DirauthIF dirauth = null;
	FileauthIF fileauth = null;
	
	/**
	 * Set true only after both queries and both loops finish. It stays false if an exception is
	 * shown in the dialog.
	 */
	boolean childfetched = false;
	
	public Dirinfo(DirauthIF dirauth,FileauthIF fileauth){
		this.dirauth = dirauth;
		this.fileauth = fileauth;
	}

	public Dirinfo(String dirid,DirauthIF dirauth){
		this.dirid = dirid;
		this.dirauth = dirauth;
	}
	
	

	public String getDirid() {
		return dirid;
	}

	public void setDirid(String dirid) {
		this.dirid = dirid;
	}

	public String getDirname() {
		return dirname;
	}

	public void setDirname(String dirname) {
		this.dirname = dirname;
	}

	public String getDiruri() {
		return diruri;
	}

	public void setDiruri(String diruri) {
		this.diruri = diruri;
	}

	public int getComefrom() {
		return comefrom;
	}

	public void setComefrom(int comefrom) {
		this.comefrom = comefrom;
	}

	public String getOpid() {
		return opid;
	}

	public void setOpid(String opid) {
		this.opid = opid;
	}

	public String getCreemployeeid() {
		return creemployeeid;
	}

	public void setCreemployeeid(String creemployeeid) {
		this.creemployeeid = creemployeeid;
	}

	public String getCredate() {
		return credate;
	}

	public void setCredate(String credate) {
		this.credate = credate;
	}

	
	
	public String getParentdirid() {
		return parentdirid;
	}

	public void setParentdirid(String parentdirid) {
		this.parentdirid = parentdirid;
	}

	public int getLimitsize() {
		return limitsize;
	}

	public void setLimitsize(int limitsize) {
		this.limitsize = limitsize;
	}

	public Vector<Dirinfo> getSubdirs() {
		return subdirs;
	}

	public Vector<Fileinfo> getFiles() {
		return files;
	}

	/**
	 * The node's dirid must be set, because it is put into the SQL as an unquoted number. Children
	 * are filtered through dirauth.canListfiles for the current user, and files are filtered
	 * through canAccessFile.
	 */
	public void retrieveSubs(){
		subdirs.clear();
		files.clear();
		
		// The dirid<>dirid clause stops a directory row that names itself as its parent from
		// showing up as its own child. Only rows with comefrom=2 are listed.
		String sql = "select * from np_efiles_dir_v where parentdirid="+dirid+" and dirid<>"+dirid+" and comefrom=2";
		RemotesqlHelper helper = new RemotesqlHelper();		
		try{
			Userruninfo userruninfo = ClientUserManager.getCurrentUser();
			// Fetches from offset 0 with a cap of 1,000,000 rows, which in practice means every
			// matching row.
			DBTableModel dbmodel = helper.doSelect(sql, 0, 1000000);
			for(int i=0;i<dbmodel.getRowCount();i++){
				Dirinfo dirinfo = new Dirinfo(dirauth,fileauth);
				Object2Dbmodel.dbmodel2ObjectField(dbmodel, i, dirinfo);
				if(dirauth.canListfiles(userruninfo,dirinfo.dirid))
					subdirs.add(dirinfo);
			}
			
			//获得此目录下可见的文件列表
			//先检查在此目录下所有文件的授权信息
			DBTableModel fileAuth = helper.doSelect("select * from np_efiles_file_auth where fileid in(select fileid from np_efiles_file where dirid="+dirid+")",0,1000000);
			// Only files with usestatus=1 are listed. The grant rows for all files in the
			// directory were read once above and are matched to each file in memory. This avoids
			// one query per file.
			DBTableModel fileTmp = helper.doSelect("select * from np_efiles_file_v  where dirid="+dirid+" and usestatus=1",0,1000000);
			for(int i=0;i<fileTmp.getRowCount();i++){
				if(canAccessFile(fileAuth, fileTmp.getItemValue(i, "fileid"))){
					Fileinfo fi = new Fileinfo();
					Object2Dbmodel.dbmodel2ObjectField(fileTmp, i, fi);
					files.add(fi);
				}					
			}
			childfetched = true;
		}catch(Exception ee){
			// A failure part-way can leave subdirs and files partly filled while childfetched
			// stays false.
			CMessageDialog.errorMessage((Frame) null, "错误", ee.getMessage());
		}
	}
	
	/**
	 * Returns true unless a grant row for this file applies to the user and sets neither
	 * downloadfile nor previewfile to "1". For example, a role row with 0/0 for the user's role
	 * returns false, while a file with no grant rows returns true.
	 */
	private boolean canAccessFile(DBTableModel fileAuth,String fileid){
		Userruninfo userninfo = ClientUserManager.getCurrentUser();
		for(int i=0;i<fileAuth.getRowCount();i++){
			if(!fileid.equals(fileAuth.getItemValue(i, "fileid")))
				continue;
			String authtype = fileAuth.getItemValue(i, "authtype");
			String roleid = fileAuth.getItemValue(i, "roleid");
			String userid = fileAuth.getItemValue(i, "employeeid");
			boolean granted = false;
			if(authtype.equals("1")){
				granted = roleid.equals(userninfo.getRoleid());
			}else if(authtype.equals("2")){
				granted = userid.equals(userninfo.getUserid());
			}else{
				// An authtype other than "1" or "2" applies to every user.
				granted = true;
			}if(granted){
				//判断授权信息
				boolean downloadfile = fileAuth.getItemValue(i, "downloadfile").equals("1");
				boolean previewfile = fileAuth.getItemValue(i, "previewfile").equals("1");
				// A permitting row does not end the scan. A later applying row with both flags "0"
				// still denies.
				if(downloadfile||previewfile)
					continue;
				else
					return false;
			}
				
		}		
		return true;
	}
	
	/**
	 * Returns null when the current user cannot list directory "0", when no row has dirid=0, or
	 * when the query fails.
	 */
	public static Dirinfo retrieveRoot(){
		DirauthImpl dirauth = new DirauthImpl();
		FileauthImpl fileauth = new FileauthImpl(dirauth);
		
		if(!dirauth.canListfiles(ClientUserManager.getCurrentUser(), "0"))
			return null;
		
		String sql = "select * from np_efiles_dir where dirid=0";
		RemotesqlHelper helper = new RemotesqlHelper();		
		
		//生成树根
		try{
			DBTableModel dbmodel = helper.doSelect(sql, 0, 1);
			if(dbmodel.getRowCount()==0)
				return null;
			Dirinfo root;
			root = new Dirinfo(dirauth,fileauth);
			Object2Dbmodel.dbmodel2ObjectField(dbmodel, 0, root);
			return root;
		}catch(Exception ee){
			CMessageDialog.errorMessage((Frame) null, "错误", ee.getMessage());
			return null;
		}
	}
	
	/**
	 * Returns dirname, which is null until a row has been copied in.
	 */
	public String toString(){
		return dirname;
	}

	public void addSubdir(Dirinfo subdirinfo) {
		subdirs.add(subdirinfo);
	}

	public boolean isChildfetched() {
		return childfetched;
	}

	public void setChildfetched(boolean childfetched) {
		this.childfetched = childfetched;
	}

	public String getCreemployeename() {
		return creemployeename;
	}

	public void setCreemployeename(String creemployeename) {
		this.creemployeename = creemployeename;
	}
	
	
}
