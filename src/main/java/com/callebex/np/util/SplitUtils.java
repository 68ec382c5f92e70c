/*
 * Splits long strings three ways: into fixed-length character chunks, into an INSERT statement
 * with one quoted column per chunk, or into lines broken by GBK byte width.
 */
package com.callebex.np.util;

import java.util.ArrayList;

public class SplitUtils {
	/**
	 * Cuts str into maxlen-character pieces from the front; e.g. "abcdefg" with 3 gives abc, def,
	 * g, and an empty string gives an empty array.
	 */
	public static String[] splitMax(String str,int maxlen){
		ArrayList<String> ret=new ArrayList<String>();
		String tmp=str;
		while(tmp.length()>maxlen){
			ret.add(tmp.substring(0, maxlen));
			tmp=tmp.substring(maxlen);
		}
		if(tmp.length()>0)
			ret.add(tmp);
		String[] rts=new String[ret.size()];
		ret.toArray(rts);
		return rts;
	}
	public static String buildInsertsql(String lstr){
		// Each 2000-character piece becomes one column fieldname0, fieldname1 and so on; e.g. a
		// 4500-character string yields three columns holding 2000, 2000 and 500 characters. The
		// table name stays the placeholder 表名.
		String[] tmpstrs=splitMax(lstr,2000);
		StringBuffer fieldnames=new StringBuffer();
		StringBuffer fieldvs=new StringBuffer();
		for(int i=0;i<tmpstrs.length;i++){
			if(fieldnames.length()>0){
				fieldnames.append(",");
				fieldvs.append(",\n");
			}
			fieldnames.append("fieldname"+i);
			fieldvs.append("'").append(tmpstrs[i]).append("'");
		}
		return 	"insert into 表名("+fieldnames.toString()
				+")values("+fieldvs.toString()
				+")";			
	}
	
	/**
	 * 在一行超过GBK字节数量时，自动插入一个换行
	 * @param lstr
	 * @param maxbytes
	 * @return
	 */
	public static String insertReturn(String lstr,int maxbytes) {
		// Each char is measured alone in GBK, so a Chinese character counts 2 bytes and ASCII 1.
		// When a char would push the line past maxbytes, CRLF goes before it and the new line
		// starts at that char's width; e.g. maxbytes 4 and 中文a gives 中文, CRLF, a. On an encoding
		// error the text built so far is returned.
		StringBuffer buf = new StringBuffer();
		StringBuffer sb = new StringBuffer();//单个字符缓冲区
		int curlen = 0;// 当前行已经写入的长度
		try {
			for (int i = 0; i < lstr.length(); i++) {
				char c = lstr.charAt(i);
				sb.append(c);
				int oneto = sb.toString().getBytes("GBK").length;
				if (curlen + oneto > maxbytes) {
					buf.append("\r\n");
					buf.append(c);
					curlen = oneto;
				} else {
					buf.append(c);
					curlen += oneto;
				}
				// 每次写入后都需要清除
				sb.delete(0, sb.length());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buf.toString();
	}
	public static void main(String args[]){
		// Builds 中文0中文1 up to 中文499 and wraps it at 40 bytes per line.
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<500;i++){
			sb.append("中文").append(i);
		}
		String exceptinfo=insertReturn(sb.toString(),40);
		System.out.println(exceptinfo);
	}
}
