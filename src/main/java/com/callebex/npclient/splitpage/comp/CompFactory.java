/*
 * Static factory that creates components by name, recognising only TabpaneComp.COMPNAME, and maps
 * names to save locations. The locations sit under the relative freepage directory, so they
 * resolve against the process's working directory.
 */
package com.callebex.npclient.splitpage.comp;

import java.io.File;

import org.apache.log4j.Category;

/**
 * 自由页面元件工厂：按元件名创建元件，给出元件保存文件的位置。
 * 文件放在工作目录的freepage下（和CompmethodFactory的methods.txt同处）。
 */
public class CompFactory {
	static Category logger = Category.getInstance(CompFactory.class);
	static File basedir = new File("freepage");

	/**
	 * 创建元件，不认识的元件名返回null
	 */
	public static ISppaneComponent createComp(String compname) {
		if (TabpaneComp.COMPNAME.equals(compname)) {
			return TabpaneComp.createComp();
		}
		// An unknown name is logged and returns null, so callers must check the result.
		logger.error("没有元件\"" + compname + "\"");
		return null;
	}

	/**
	 * 元件自己的保存文件: freepage/元件名+扩展名
	 */
	public static File getCompsavefile(String compname, String extname) {
		return new File(basedir, compname + extname);
	}

	/**
	 * 元件公共配置的目录: freepage/config
	 */
	public static File getCompsavedir(String compname) {
		// Every component name yields the same freepage/config directory.
		return new File(basedir, "config");
	}
}
