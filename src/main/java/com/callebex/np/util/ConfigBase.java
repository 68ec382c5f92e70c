/*
 * A Properties object backed by one file. The constructor loads it when the file exists, get and
 * put work on the in-memory copy, and saveConfigfile writes every property back to the file. Read
 * and write failures are logged, never thrown.
 */
package com.callebex.np.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * A properties file: read when built, written back by saveConfigfile().
 */
public class ConfigBase {
	static Category logger = Category.getInstance(ConfigBase.class);

	protected File configfile;
	protected Properties props = new Properties();

	public ConfigBase(File configfile) {
		this.configfile = configfile;
		// When the file is missing or unreadable, props stays empty and every get returns null.
		if (configfile.exists()) {
			try (InputStream in = new FileInputStream(configfile)) {
				props.load(in);
			} catch (Exception e) {
				logger.error("read " + configfile, e);
			}
		}
	}

	/** The value of key, null when absent. */
	public String get(String key) {
		return props.getProperty(key);
	}

	public void put(String key, String value) {
		props.setProperty(key, value);
	}

	public void saveConfigfile() {
		// Parent directories are created first, so the first save to a new path can succeed.
		configfile.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(configfile)) {
			// store rewrites the whole file from props, so text in the old file that props does
			// not hold is lost.
			props.store(out, null);
		} catch (Exception e) {
			logger.error("write " + configfile, e);
		}
	}
}
