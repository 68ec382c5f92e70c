/*
 * Writes and reads the zx zip. writeReportFile stores the config as JSON, leaving out
 * rptmodelcols, and stores the columns as tab-separated lines. readZxconfig reverses both steps
 * and rebuilds the column list. Both directions use the same gson(), so the column field never
 * appears in the JSON.
 */
package com.callebex.npx.ste;

import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.DBColumnDisplayInfo;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 专项文件(zip)：zxconfig.json为Zxconfig的各项(不含rptmodelcols)，
 * rptmodelcols.txt每行一列"列名\t类型\t标题"。通用功能(SteframeGeneral等)用readZxconfig读取。
 */
public class ZxzipWriter {
	static final String CONFIG_ENTRY = "zxconfig.json";
	static final String COLUMNS_ENTRY = "rptmodelcols.txt";

	static Gson gson() {
		return new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
			public boolean shouldSkipField(FieldAttributes f) {
				// Any field named rptmodelcols, in any class, is skipped, so columns travel only
				// through the text entry.
				return f.getName().equals("rptmodelcols");
			}

			public boolean shouldSkipClass(Class<?> c) {
				return false;
			}
		}).create();
	}

	/**
	 * 写专项报表功能的专项文件
	 */
	public void writeReportFile(Zxconfig zxconfig, File zxfile) throws Exception {
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zxfile));
		try {
			zout.putNextEntry(new ZipEntry(CONFIG_ENTRY));
			zout.write(gson().toJson(zxconfig).getBytes(StandardCharsets.UTF_8));
			zout.closeEntry();
			StringBuffer sb = new StringBuffer();
			for (DBColumnDisplayInfo col : zxconfig.rptmodelcols) {
				// The line-number column is not written, because readZxconfig adds its own back.
				if (col instanceof CLinenoDisplayinfo)
					continue;
				sb.append(col.getColname()).append('\t').append(col.getColtype()).append('\t')
						.append(col.getTitle()).append('\n');
			}
			zout.putNextEntry(new ZipEntry(COLUMNS_ENTRY));
			zout.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			zout.closeEntry();
		} finally {
			zout.close();
		}
	}

	/**
	 * 读专项文件；有列时rptmodelcols的第一列为行号列
	 */
	public static Zxconfig readZxconfig(File zxfile) throws Exception {
		// Fails with the absolute path when the file is missing, so the frame constructors stop
		// before building models.
		if (zxfile == null || !zxfile.exists())
			throw new Exception("找不到专项文件" + (zxfile == null ? "" : zxfile.getAbsolutePath()));
		ZipFile zip = new ZipFile(zxfile);
		try {
			ZipEntry entry = zip.getEntry(CONFIG_ENTRY);
			if (entry == null)
				throw new Exception("专项文件中没有" + CONFIG_ENTRY);
			Zxconfig zxconfig = gson().fromJson(
					new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8), Zxconfig.class);
			entry = zip.getEntry(COLUMNS_ENTRY);
			if (entry != null) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8));
				String line;
				while ((line = reader.readLine()) != null) {
					String[] f = line.split("\t", -1);
					// Lines with fewer than three tab-separated fields are skipped, including
					// blank lines. The limit of -1 keeps empty trailing fields, so a line with an
					// empty title still counts.
					if (f.length < 3)
						continue;
					// The line-number column is added only before the first valid column, so a
					// file with no valid lines yields an empty list.
					if (zxconfig.rptmodelcols.isEmpty())
						zxconfig.rptmodelcols.add(new CLinenoDisplayinfo());
					zxconfig.rptmodelcols.add(new DBColumnDisplayInfo(f[0], f[1], f[2]));
				}
			}
			return zxconfig;
		} finally {
			zip.close();
		}
	}
}
