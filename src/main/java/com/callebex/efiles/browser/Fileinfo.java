/*
 * Plain holder for one file row. Dirinfo.retrieveSubs fills one from each visible np_efiles_file_v
 * row through Object2Dbmodel.dbmodel2ObjectField and adds it to the directory's files list. Only
 * the field values travel; no behaviour beyond toString is attached.
 */
package com.callebex.efiles.browser;

public class Fileinfo {

	protected String fileid;
	protected String dirid;
	protected String filename;
	protected String fileuri;
	protected String explain;
	/**
	 * Dirinfo filters directories on comefrom=2, but its file query does not filter on comefrom.
	 */
	protected int comefrom;
	protected String opid;
	protected String pkid;
	protected String creemployeeid;
	protected String creemployeename;
	protected String credate;
	protected String modifyemployeeid;
	protected String modifyemployeename;
	
	protected String modifydate;
	protected String filetype;
	/**
	 * Held as an int, so sizes are limited to Integer.MAX_VALUE bytes if the value is a byte
	 * count.
	 */
	protected int filesize;
	
	public String getFileid() {
		return fileid;
	}
	public void setFileid(String fileid) {
		this.fileid = fileid;
	}
	public String getDirid() {
		return dirid;
	}
	public void setDirid(String dirid) {
		this.dirid = dirid;
	}
	public String getFileuri() {
		return fileuri;
	}
	public void setFileuri(String fileuri) {
		this.fileuri = fileuri;
	}
	public String getExplain() {
		return explain;
	}
	public void setExplain(String explain) {
		this.explain = explain;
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
	public String getPkid() {
		return pkid;
	}
	public void setPkid(String pkid) {
		this.pkid = pkid;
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
	public String getModifyemployeeid() {
		return modifyemployeeid;
	}
	public void setModifyemployeeid(String modifyemployeeid) {
		this.modifyemployeeid = modifyemployeeid;
	}
	public String getModifydate() {
		return modifydate;
	}
	public void setModifydate(String modifydate) {
		this.modifydate = modifydate;
	}
	public String getFiletype() {
		return filetype;
	}
	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}
	
    /**
     * Returns filename, which is null until a row has been copied in.
     */
    public String toString(){
    	return this.filename;
    }
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public int getFilesize() {
		return filesize;
	}
	public void setFilesize(int filesize) {
		this.filesize = filesize;
	}
	public String getCreemployeename() {
		return creemployeename;
	}
	public void setCreemployeename(String creemployeename) {
		this.creemployeename = creemployeename;
	}
	public String getModifyemployeename() {
		return modifyemployeename;
	}
	public void setModifyemployeename(String modifyemployeename) {
		this.modifyemployeename = modifyemployeename;
	}
	
	
}
