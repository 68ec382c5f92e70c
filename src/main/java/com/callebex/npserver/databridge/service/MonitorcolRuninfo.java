/*
 * Saves the polling timestamp of one plan and databridge pair as a single JSON line in
 * WEB-INF/databridgeplan/运行参数/<plan>.<databridge>.dat. write creates the folder if needed and
 * overwrites the file, and create reads it back.
 */
package com.callebex.npserver.databridge.service;

import com.google.gson.Gson;
import com.callebex.npserver.server.sysproc.CurrentappHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.log4j.Category;

public class MonitorcolRuninfo {
	public String planname = "";
	public String databridgename = "";
	/**
	 * Empty until set. Holds the monitor column's last processed value as text, either a date
	 * string or a number.
	 */
	public String timestampvalue = "";

	public void write() {
		Gson gson = new Gson();
		String json = gson.toJson(this);

		File appdir = CurrentappHelper.guessAppdir();
		File dir = new File(appdir, "WEB-INF/databridgeplan/运行参数");
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// Example: plan p and databridge b give "p.b.dat".
		String filename = planname + "." + this.databridgename + ".dat";

		File file = new File(dir, filename);

		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(file));
			pw.println(json);
			pw.close();
		} catch (Exception e1) {
			Category logger = Category.getInstance(MonitorcolRuninfo.class);
			logger.error("error", e1);
		} finally {
			if (pw != null) {
				pw.close();
				pw = null;
			}
		}
	}

	/**
	 * Returns null when the folder or file is missing or the read fails. Callers treat null as a
	 * monitor that has never run.
	 */
	public static MonitorcolRuninfo create(String planname, String databridgename) {
		File appdir = CurrentappHelper.guessAppdir();
		File dir = new File(appdir, "WEB-INF/databridgeplan/运行参数");
		if (!dir.exists()) {
			return null;
		}

		String filename = planname + "." + databridgename + ".dat";

		File file = new File(dir, filename);
		if (!file.exists()) {
			return null;
		}

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String json = br.readLine();
			Gson gson = new Gson();
			return gson.fromJson(json, MonitorcolRuninfo.class);
		} catch (Exception e1) {
			Category logger = Category.getInstance(MonitorcolRuninfo.class);
			logger.error("error", e1);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}
}
