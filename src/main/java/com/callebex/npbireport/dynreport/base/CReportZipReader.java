/*
 * Turns a zx file into a Dynreportconfig by reading a Zxconfig through ZxzipWriter and copying it
 * field by field. Call readOp first, because getConfig returns null until then.
 */
package com.callebex.npbireport.dynreport.base;

import com.callebex.npx.ste.Zxconfig;
import com.callebex.npx.ste.ZxzipWriter;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Reads a dynamic report's zx file (the zip ZxzipWriter writes: zxconfig.json and the column list).
 */
public class CReportZipReader {
	/** The report's settings: the zx settings of the file. */
	public static class Dynreportconfig extends Zxconfig {
	}

	private Dynreportconfig config;

	public void readOp(File zxfile) throws Exception {
		Zxconfig zx = ZxzipWriter.readZxconfig(zxfile);
		config = new Dynreportconfig();
		// getFields also returns inherited public fields, and the copy is shallow, so list values
		// are shared with the object that was read.
		for (Field f : Zxconfig.class.getFields()) {
			f.set(config, f.get(zx));
		}
	}

	public Dynreportconfig getConfig() {
		return config;
	}
}
