/*
 * Prints one line per received server directory with the IPv4 address found in the directory's
 * name, a location for that address and selected license lines from the server's files. Locations
 * are cached in conf/iplocal.properties and fetched from a web lookup page only when missing. The
 * license text comes from the first matching server file under the directory's npserver folder.
 */
package com.callebex.npclient.system;

import com.callebex.np.env.Configer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Parseservermoni {
	public void parseDir(File recvdir){
		File iplocalFile=new File("conf/iplocal.properties");
		Configer configer=new Configer(iplocalFile);
		
		File[] files = recvdir.listFiles();
		for (int i=0;files!=null && i<files.length;i++){
			File afile = files[i];
			if (!afile.isDirectory()) continue;
			// Only the first dotted four-number group in the directory name is used; the pattern
			// does not check that each part is at most 255.
			Pattern aa=Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
			String filename=afile.getName();
			Matcher matcher = aa.matcher(filename);
			if (matcher.find()){
				String ipname=filename.substring(matcher.start(), matcher.end());
				//查本地服务器的配置
				String value=configer.get(ipname);
				// A cache miss triggers a network lookup, and the config file is saved after each
				// new address, so progress survives an interrupted run.
				if (value==null || value.length()==0){
					value=lookupIpLocation(ipname);
					configer.put(ipname,value);
					configer.saveConfigfile();
				}
				String license=readServerInfo(afile);
				System.out.println(ipname+","+value+","+license);
			}
		}
	}
	/**
	 * 从www.ip138.com查找ip对应的归宿地
	 * @param ipname
	 * @return
	 */
	private String lookupIpLocation(String ipname){
		String urlname="http://www.ip138.com/ips1388.asp?ip="+ipname+"&action=2";
		try{
			URL url=new URL(urlname);
			HttpURLConnection httpconn=(HttpURLConnection)url.openConnection();
			httpconn.addRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/535.2 (KHTML, like Gecko) Chrome/14.0.835.163 Safari/535.2");
			httpconn.addRequestProperty("Accept","*/*");
			httpconn.addRequestProperty("Cache-Control","close");
			httpconn.addRequestProperty("Pragma","no-cache");
			InputStream resin=httpconn.getInputStream();
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			byte[] buff=new byte[8192];
			int cnt=0;
			while ((cnt=resin.read(buff))>0){
				baos.write(buff,0,cnt);
			}
			resin.close();
			httpconn.disconnect();
			// The whole response is buffered and decoded as GBK; the location is the text after
			// the "本站主数据：" marker that follows the first occurrence of the address, up to the next
			// closing li tag.
			String result=new String(baos.toByteArray(),"GBK");
			int start=result.indexOf(ipname);
			// "不详" (unknown) is returned when either marker is missing, while any exception prints
			// its stack trace and yields null.
			if (start<0) return "不详";
			start=result.indexOf("本站主数据：",start);
			if (start<0) return "不详";
			start=start+"本站主数据：".length();
			int end=result.indexOf("</li>",start);
			return result.substring(start,end);
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	public static void main(String[] args) {
		Parseservermoni aa=new  Parseservermoni();
		aa.parseDir(new File("recvlicense"));
	}
	private String readServerInfo(File recvdir){
		StringBuffer retstr=new StringBuffer();
		File npserverdir=new File(recvdir,"npserver");
		if (!npserverdir.exists()){
			// "无" (none) marks a directory with no npserver folder; an npserver folder without a
			// matching file gives an empty string.
			return "无";
		}
		File[] serveritems=npserverdir.listFiles();
		
		for (int i=0;serveritems!=null && i<serveritems.length;i++){
			File afile=serveritems[i];
			// Files whose names start with NPSERVER or npserver take priority; only when none
			// exists is the first file starting with npbusi, in any case, read.
			if (!afile.isDirectory() && (afile.getName().startsWith("NPSERVER") || afile.getName().startsWith("npserver"))){ //老的服务器
				readlicense(afile,retstr);
				return retstr.toString();
			}
		}
		for (int i=0;serveritems!=null && i<serveritems.length;i++){
			File afile=serveritems[i];
			if (!afile.isDirectory() && (afile.getName().toLowerCase().startsWith("npbusi"))){
				readlicense(afile,retstr);
				return retstr.toString();
			}
		}
		return retstr.toString();
	}
	private void readlicense(File afile,StringBuffer retstr){
		BufferedReader bfr=null;
		try{
			bfr=new BufferedReader(new FileReader(afile));
			String aline=null;
			// Keeps lines that begin with the authorized user, license end date or client user
			// count labels, each followed by a space, in file order.
			String[] items=new String[]{"授权用户","授权结束日期","授权客户端用户数"};
			while ((aline=bfr.readLine())!=null){
				for (int k=0;k<items.length;k++){
					if (aline.startsWith(items[k])){
						retstr.append(aline).append(" ");
						break;
					}
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
		finally{
			if (bfr!=null) try {
				bfr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
