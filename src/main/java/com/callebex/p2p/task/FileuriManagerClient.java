package com.callebex.p2p.task;

import java.io.File;
import java.net.URL;

import org.apache.log4j.Category;

/**
 * 这是一个全局单例对象，记录用户各种文件的存放位置,
 * 帮助转换fileuri到file
 *
 */
public class FileuriManagerClient {

	private static FileuriManagerClient instance;

	
	private File archiveDir;
	private File funcArchiveDir;
	private File enterpriseCommunityDir;
	private File dataBridgePlanDir;
	public static FileuriManagerClient getInstance() {

		if (instance == null) {
			instance = new FileuriManagerClient();
		}

		return instance;
	}
	Category log = Category.getInstance(FileuriManagerClient.class);
	{
		archiveDir=new File(new File(".").getAbsoluteFile(),"下载的文件/电子档案");
		funcArchiveDir=new File(new File(".").getAbsoluteFile(),"下载的文件/功能电子档案");
		enterpriseCommunityDir=new File(new File(".").getAbsoluteFile(),"下载的文件/企业社区");
		dataBridgePlanDir=new File(new File(".").getAbsoluteFile(),"conf/数据桥方案");
	}		
	/**
	 * 推测程序主目录：优先取系统属性nphome，否则根据本类所在位置推算
	 * @return
	 */
	public static File guessAppdir() {
		String home = System.getProperty("nphome");
		// A non-empty nphome system property takes priority over the class location.
		if (home != null && home.length() > 0) {
			return new File(home).getAbsoluteFile();
		}
		URL u = FileuriManagerClient.class
				.getResource("FileuriManagerClient.class");
		if (u == null) {
			return new File(".");
		}
		String uri = u.toString();
		// The path is cut before /WEB-INF/ and scheme prefixes are removed, e.g.
		// jar:file:/opt/app/WEB-INF/lib/x.jar!/... becomes /opt/app.
		int p = uri.indexOf("/WEB-INF/");
		if (p >= 0) {
			uri = uri.substring(0, p);
		} else {
			p = uri.indexOf("build/classes/com/callebex/npserver");
			if (p >= 0) {
				uri = uri.substring(0, p);
			} else {
				// Any other class location falls back to the current directory.
				return new File(".");
			}
		}
		if (uri.startsWith("jar:")) {
			uri = uri.substring(4);
		}
		if (uri.startsWith("file:")) {
			uri = uri.substring(5);
		}
		if (uri.startsWith("zip:")) {
			uri = uri.substring(4);
		}
		return new File(uri);
	}
	public static File getServerLibrarydir()
	{
		return new File(guessAppdir(),"WEB-INF/lib");
		
	}
	public static File getClinetLibrarydir()
	{
		return new File(guessAppdir(),"lib");
	}
	public File fileuri2file(FileURI fileuri)throws Exception
	{
		if(fileuri.isNpserverlibjar())
		{
			File npserverjarfile=null;
			
			File dir=getClinetLibrarydir();
			File f=new File(dir.getAbsoluteFile(),fileuri.getFilename());
			return checkInside(dir,f);
		}else if(fileuri.isRecordfile())
		{
			String groupid=fileuri.getFilegroupid();
			String filename=fileuri.getFilename();

			// Record files go to groupid/filename under the download folder, which is created if
			// missing.
			File dir=new File(new File(".").getAbsoluteFile(),"下载的文件");
			if(!dir.exists())
			{
				dir.mkdirs();
			}
			File real=new File(dir.getAbsoluteFile(),groupid+"/"+filename);
			log.debug("file uri="+fileuri+",f="+real.getAbsolutePath());
			return checkInside(dir,real);
		}else if(fileuri.toString().startsWith(
				"fileuri://com/callebex/npserver/efiles"))
		{
			String p=fileuri.toString().substring("fileuri://com/callebex/npserver/efiles".length());
			// The text after the prefix has one leading slash removed before it is joined to the
			// base directory.
			if(p.startsWith("/"))
			{
				p=p.substring(1);
			}
			File f=new File(this.archiveDir.getAbsoluteFile(),p);
			return checkInside(this.archiveDir,f);
		}else if(fileuri.toString().startsWith(
		"fileuri://com/callebex/npserver/nsns"))
		{
			String p=fileuri.toString().substring("fileuri://com/callebex/npserver/nsns".length());
			if(p.startsWith("/"))
			{
				p=p.substring(1);
			}
			File f=new File(this.enterpriseCommunityDir.getAbsoluteFile(),p);
			return checkInside(this.enterpriseCommunityDir,f);
		}else if(fileuri.toString().startsWith(
		"fileuri://com/callebex/npserver/opefiles"))
		{
			String p=fileuri.toString().substring("fileuri://com/callebex/npserver/opefiles".length());
			// Expects /opid/pkid/filename after the prefix, e.g. /12/34/a.pdf gives opeid 12, pkid
			// 34, filename a.pdf; a missing slash throws.
			int st=0;
			if(p.charAt(0)=='/')st=1;
			
			int p1=p.indexOf("/",st);
			if(p1<0)
			{
				throw new Exception("FileURI错误，应是"+
				"fileuri://com/callebex/npserver/opefiles/opid/pkid/filename");
			}
			String opeid=p.substring(st,p1);
			
			st=p1+1;
			int p2=p.indexOf("/",st);
			if(p2<0)
			{
				throw new Exception("FileURI错误，应是"+
				"fileuri://com/callebex/npserver/opefiles/opid/pkid/filename");
			}
			String pkid=p.substring(st,p2);
			String filename=p.substring(p2+1);
			
			File f=new File(
				this.funcArchiveDir.getAbsoluteFile(),opeid+"/"+pkid+"/"+filename);
			return checkInside(this.funcArchiveDir,f);
		}else if(fileuri.toString().startsWith(
		"fileuri://com/callebex/npserver/databridgeplan"))
		{
			String p=fileuri.toString().substring("fileuri://com/callebex/npserver/databridgeplan".length());
			File f=new File(this.dataBridgePlanDir.getAbsoluteFile(),p);
			return checkInside(this.dataBridgePlanDir,f);
			
		}else
		{
			throw new Exception("不明fileuri:"+fileuri);
		}
	}

	/**
	 * Compares canonical paths, which resolve .. segments, and accepts f only if it equals the
	 * base or starts with the base plus a separator. The separator keeps /data/abc from passing
	 * for base /data/ab. The file is returned as given, not in canonical form.
	 */
	private static File checkInside(File base,File f)throws Exception
	{
		String b=base.getAbsoluteFile().getCanonicalPath();
		String p=f.getCanonicalPath();
		String prefix=b.endsWith(File.separator)?b:b+File.separator;
		if(!p.equals(b)&&!p.startsWith(prefix))
		{
			throw new Exception("FileURI错误，路径超出目录:"+f);
		}
		return f;
	}

}
