package com.callebex.p2p.task;

public class FileURI {
	public final static String prefix="fileuri://";
	public final static String cominca="fileuri://com/callebex";
	
	public final static String npserverlib="fileuri://com/callebex/npserver/lib";
	public final static String recordfile="fileuri://com/callebex/npserver/recordfile";
	public final static String efiles="fileuri://com/callebex/npserver/efiles";
	public final static String opefiles="fileuri://com/callebex/npserver/opefiles";
	public final static String nsns="fileuri://com/callebex/npserver/nsns";
	public final static String opefilesdirname="功能电子档案";
	public final static String moduleinstall="fileuri://com/callebex/npserver/moduleinstall";
	public final static String databridgeplanzip="fileuri://com/callebex/npserver/databridgeplan";
	public final static String webinfo="fileuri://com/callebex/npserver/webinfo";
	public final static String publichtml="fileuri://com/callebex/npserver/publichtml";
	public final static String logfile="fileuri://com/callebex/npserver/logs";
	
	/**
	 * Empty until a factory or parse sets it; the private constructor keeps creation inside this
	 * class.
	 */
	String uri = "";

	private FileURI() {

	}
	public String getFilename(){
		int pp=uri.lastIndexOf("/");
		return(uri.substring(pp+1));
	}
	/**
	 * Returns the segment before the file name. For recordfile/g1/x.txt, pp points at the slash
	 * before x.txt and pp1 at the slash before g1, giving g1. For any address other than a record
	 * file it returns null.
	 */
	public String getFilegroupid(){
		if(!this.isRecordfile())
			return(null);
		int pp=uri.lastIndexOf("/");
		int pp1=uri.lastIndexOf("/",pp-1);
		return(uri.substring(pp1+1,pp));
	}
	/**
	 * These tests check the prefix only, so any text that continues the prefix string, even
	 * without a slash, still matches.
	 */
	public boolean isNpserverlibjar(){
		return this.uri.startsWith(npserverlib);
	}
	public boolean isWebinfo(){
		return this.uri.startsWith(webinfo);
	}
	public boolean isPublichtml(){
		return this.uri.startsWith(publichtml);
	}
	public boolean isLogfile(){
		return this.uri.startsWith(logfile);
	}
	
	public boolean isRecordfile(){
		return this.uri.startsWith(recordfile);
	}
	public boolean isNpservermoduleinstall(){
		return this.uri.startsWith(moduleinstall);
	}
	public boolean isNpdatabridgeplanzip(){
		return this.uri.startsWith(databridgeplanzip);
	}
	
	public String toString(){
		return (uri);
	}

	public static FileURI createNplibjar(String jarfilename) {
		FileURI furi=new FileURI();
		// Spells out the npserverlib prefix followed by a slash.
		furi.uri="fileuri://com/callebex/npserver/lib/"+jarfilename;
		return(furi);
	}
	public static FileURI createWebinfo(String rootpath) {
		FileURI furi=new FileURI();
		furi.uri=webinfo+"/"+rootpath;
		return(furi);
	}
	public static FileURI createPublichtml(String jarfilename) {
		FileURI furi=new FileURI();
		furi.uri=publichtml+"/"+jarfilename;
		return(furi);
	}
	public static FileURI createLogfile(String logfilename) {
		FileURI furi=new FileURI();
		furi.uri=logfile+"/"+logfilename;
		return(furi);
	}
	public static FileURI createRecordfile(String filegroup,String filename) {
		FileURI furi=new FileURI();
		furi.uri=recordfile+"/"+filegroup+"/"+filename;
		return(furi);
	}
	public static FileURI createEfileroot() {
		FileURI furi=new FileURI();
		furi.uri=efiles;
		return(furi);
	}
	public static FileURI createEfiledir(String rootdir) {
		FileURI furi=new FileURI();
		// Avoids a double slash: both a/b and /a/b become efiles/a/b.
		furi.uri=efiles;
		if(rootdir.startsWith("/"))
			furi.uri=furi.uri+rootdir;
		else{
			furi.uri=furi.uri+"/"+rootdir;
		}
		return(furi);
	}
	public static FileURI createNsnsfile(String msgid) {
		FileURI furi=new FileURI();
		furi.uri=nsns+"/message_"+msgid+".zip";
		return(furi);
	}
	public static FileURI createEfilesfile(String rootdir,String filename) {
		FileURI furi=new FileURI();
		// rootdir is taken as the whole leading part of the address and is not placed under
		// efiles.
		furi.uri=rootdir+"/"+filename;
		return(furi);
	}
	public static FileURI createOpefiles(
			String opid,
			String steclassname,
			String pkid,
			String classname,
			String filename
			) {
		FileURI furi=new FileURI();
		// Appends the five values in a fixed order with no escaping, so a slash inside any value
		// adds extra segments.
		StringBuffer b=new StringBuffer(opefiles);
		b.append("/").append(opid);
		b.append("/").append(steclassname);
		b.append("/").append(pkid);
		b.append("/").append(classname);
		b.append("/").append(filename);
		furi.uri=b.toString();
		return(furi);
	}
	/**
	 * The order of checks matters: the common prefix is checked first, then any .. segment is
	 * rejected, then each known category is tried. Anything else under the prefix throws.
	 */
	public static FileURI parse(String strfileuri) throws Exception{
		if(strfileuri.startsWith(cominca)==false){
			throw(new Exception("必须以"+cominca+"开头.fileuri="+strfileuri));
		}
		if(hasParentSegment(strfileuri)){
			throw(new Exception("不支持"+strfileuri));
		}
		if(strfileuri.startsWith(npserverlib)==true){
			if(strfileuri.length()<npserverlib.length()){
				throw(new Exception("以"+npserverlib+"开头后面需要jar文件名"));
			}
			FileURI furi=new FileURI();
			furi.uri=strfileuri;
			return(furi);
		}
		if(strfileuri.startsWith(recordfile)){
			if(strfileuri.length()<recordfile.length()){
				throw(new Exception("以"+recordfile+"开头后面需要groupid和文件名"));
			}
			// Requires a slash at or after the end of the prefix. recordfile/x.txt passes, while
			// recordfile with nothing after it fails.
			int p1=strfileuri.indexOf("/",recordfile.length());
			if(p1<0){
				throw(new Exception("以"+recordfile+"开头后面需要groupid和文件名"));
			}
			FileURI furi=new FileURI();
			furi.uri=strfileuri;
			return(furi);
		}
		// efiles, opefiles and nsns addresses are accepted on their prefix alone, whatever follows
		// it.
		if(strfileuri.startsWith(efiles)){
			int p1=strfileuri.indexOf("/",efiles.length());
			if(p1<0){
			}
			FileURI furi=new FileURI();
			furi.uri=strfileuri;
			return(furi);
		}
		if(strfileuri.startsWith(opefiles)){
			int p1=strfileuri.indexOf("/",opefiles.length());
			if(p1<0){
			}
			FileURI furi=new FileURI();
			furi.uri=strfileuri;
			return(furi);
		}
		if(strfileuri.startsWith(nsns)){
			int p1=strfileuri.indexOf("/",efiles.length());
			if(p1<0){
			}
			FileURI furi=new FileURI();
			furi.uri=strfileuri;
			return(furi);
		}
		if(strfileuri.startsWith(moduleinstall)){
			FileURI furi=new FileURI();
			furi.uri=strfileuri;
			return(furi);
		}
		if(strfileuri.startsWith(databridgeplanzip)){
			FileURI furi=new FileURI();
			furi.uri=strfileuri;
			return(furi);
		}
		if(strfileuri.startsWith(webinfo)){
			FileURI furi=new FileURI();
			furi.uri=strfileuri;
			return(furi);
		}
		if(strfileuri.startsWith(publichtml)){
			FileURI furi=new FileURI();
			furi.uri=strfileuri;
			return(furi);
		}
		if(strfileuri.startsWith(logfile)){
			FileURI furi=new FileURI();
			furi.uri=strfileuri;
			return(furi);
		}
		throw(new Exception("不支持"+strfileuri));
	}
	/**
	 * Splits on both / and \ and trims each piece. For example, efiles/a/../b and efiles/a/ .. /b
	 * are both rejected, while a..b is allowed.
	 */
	private static boolean hasParentSegment(String strfileuri) {
		String[] parts = strfileuri.split("[/\\\\]");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].trim().equals(".."))
				return (true);
		}
		return (false);
	}
	/**
	 * Builds the address by appending a slash and the file name to the category prefix, as the
	 * other single-segment factories do.
	 */
	public static FileURI createModuleinstall(String installfilename) {
		FileURI furi=new FileURI();
		furi.uri=moduleinstall+"/"+installfilename;
		return(furi);
	}
	public static FileURI createDatabridgeplanzip(String filename) {
		FileURI furi=new FileURI();
		furi.uri=databridgeplanzip+"/"+filename;
		return(furi);
	}
	

}
