/*
 * Carries transaction query filters in public fields and stores them as one line of JSON via Gson;
 * saveFile writes it and create reads it back.
 */
package com.callebex.npclient.dbcpmonitor;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

import org.apache.log4j.Category;

public class TranqueryParam {
	public String tranid;
	public String sessionid;
	public String employeeid;
	public String tranname;

	public String classname;
	public int commitflag;
	public int closeflag;
	public int cursorcloseflag;

	/**
	 * Null by default; Gson skips null fields when serializing.
	 */
	public String greatethantime = null;

	public String toGson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	/**
	 * Returns 0 on success, or -1 after logging any exception.
	 */
	public int saveFile(File savefile) {
		try {
			PrintWriter pw = new PrintWriter(new FileWriter(savefile));
			pw.println(this.toGson());
			pw.close();
		} catch (Exception ex) {
			Category logger = Category.getInstance(TranqueryParam.class);
			logger.error("error", ex);
			return -1;
		}
		return 0;
	}

	public static TranqueryParam create(File file) throws Exception {

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			// Reading one line suffices because default Gson output has no line breaks.
			String line = br.readLine();
			Gson gson = new Gson();
			return gson.fromJson(line, TranqueryParam.class);
		} finally {
			if (br != null) {
				br.close();
			}
		}

	}

}
