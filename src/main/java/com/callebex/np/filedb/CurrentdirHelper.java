package com.callebex.np.filedb;

import java.io.File;

/**
 * 客户端的工作目录及其下的目录: lib (模块jar), classes (用户的查询条件, 数据分析方案, 专项开发等).
 * The folders are not created here; callers create what they write into.
 */
public class CurrentdirHelper {
	/**
	 * Read once when the class loads. A later change to the user.dir property does not affect
	 * these paths.
	 */
	static final File appdir = new File(System.getProperty("user.dir"));

	public static File getappDir() {
		return appdir;
	}

	public static File getLibdir() {
		// Returns a new File on each call. Nothing checks that the folder exists.
		return new File(appdir, "lib");
	}

	public static File getClassdir() {
		return new File(appdir, "classes");
	}
}
