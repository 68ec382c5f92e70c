/*
 * Wraps one java.util.Properties object backed by a single file. The constructor is the only load,
 * get and put work on memory, and saveConfigfile rewrites the whole file. Values changed on disk
 * after construction are not seen and are overwritten by the next save.
 */
package com.callebex.np.env;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * 配置文件(properties格式)的读写, 如conf/mainform.properties.
 * The file is read once when the object is created; put() changes only memory until
 * saveConfigfile() writes it back. Errors are logged and not thrown.
 */
public class Configer {
	Category logger = Category.getInstance(Configer.class);
	File configfile;
	Properties props = new Properties();

	public Configer(File configfile) {
		this.configfile = configfile;
		// A missing file leaves the properties empty. The file is first created by saveConfigfile.
		if (!configfile.exists()) return;
		try (InputStream in = new FileInputStream(configfile)) {
			props.load(in);
		} catch (Exception e) {
			logger.error("读配置文件失败 " + configfile.getAbsolutePath(), e);
		}
	}

	/**
	 * @return the value, or null when the key is absent
	 */
	public String get(String key) {
		return props.getProperty(key);
	}

	/**
	 * A null value removes the key.
	 */
	public void put(String key, String value) {
		// Properties is a Hashtable and throws on a null value, so null is turned into a removal.
		if (value == null) props.remove(key);
		else props.setProperty(key, value);
	}

	/**
	 * Writes all values to the file, creating its folder when missing.
	 */
	public void saveConfigfile() {
		File dir = configfile.getAbsoluteFile().getParentFile();
		// The result of mkdirs is not checked. If the folder cannot be made, the failure is
		// reported when the FileOutputStream below fails to open.
		if (dir != null) dir.mkdirs();
		try (OutputStream out = new FileOutputStream(configfile)) {
			props.store(out, null);
		} catch (Exception e) {
			logger.error("写配置文件失败 " + configfile.getAbsolutePath(), e);
		}
	}
}
