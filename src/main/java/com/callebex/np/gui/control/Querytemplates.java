/*
 * Holds all query templates for one employee and operation and stores them as one JSON document in
 * a file under classes/query/<employeeid>/<opid>/, relative to the working directory. save and
 * load build the same path and use Gson, so they round-trip; both log errors instead of throwing.
 */
package com.callebex.np.gui.control;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * 多个查询模板的集合
 */
public class Querytemplates {
	
	protected Vector<Querytemplate> querytemps = new Vector<Querytemplate>();//查询模板的缓冲
	
	public Vector<Querytemplate> getQuerytemps() {
		return querytemps;
	}

	public void setQuerytemps(Vector<Querytemplate> querytemps) {
		this.querytemps = querytemps;
	}

	/**
	 * 保存查询模板时
	 */
	public void save(String opid,String employeeid) {
		Category logger=Category.getInstance(this.getClass());
		File file = new File(
				"classes/query/"+employeeid+"/"+opid+"/查询模板.txt"					
		);
		// Creates the employee and operation folders on first save, which PrintWriter does not do.
		file.getParentFile().mkdirs();
		PrintWriter writer;
		try {
			writer = new PrintWriter(file);
			Gson gson = new Gson();
			String json = gson.toJson(this);
			writer.println(json);
			writer.close();
		} catch (Exception e) {
			logger.error("Error", e);
		}
	}
	/**
	 * 打开查询模板时
	 */
	public static Querytemplates load(String opid,String employeeid) {
		Category logger=Category.getInstance(Querytemplates.class);
		StringBuffer sb = new StringBuffer();
		Querytemplates querytemplates=null;
		File file = new File(
				"classes/query/"+employeeid+"/"+opid+"/查询模板.txt"					
		);
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			String line;
			while ((line = in.readLine()) != null) {
				// The added line breaks are only whitespace to Gson and do not change the parsed
				// result.
				sb.append(line).append("\r\n");
			}
			in.close();
			Gson gson = new Gson();
			querytemplates = gson.fromJson(sb.toString(), Querytemplates.class);
		}catch (Exception e) {
			logger.error("Error", e);
			// A missing or unreadable file yields an empty collection instead of an exception.
			querytemplates=new Querytemplates();
		}
		return querytemplates;
	}
	
	
	
}
