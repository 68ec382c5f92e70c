/*
 * Opens one text entry of a jar as a UTF-8 reader and ties the zip file's lifetime to the reader,
 * so closing the reader releases both. A missing entry closes the zip at once and throws
 * FileNotFoundException.
 */
package com.callebex.npclient.system;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 读jar包中的一个文本文件.
 */
public class JarResourceReader {

	/**
	 * @param jar jar文件
	 * @param entryPath jar中的路径, 如com/callebex/config.txt
	 * @return UTF-8的reader; 关闭它同时关闭jar
	 * @throws IOException jar读不了或其中没有该文件
	 */
	public static BufferedReader openReader(File jar, String entryPath) throws IOException {
		final ZipFile zip = new ZipFile(jar);
		ZipEntry entry = zip.getEntry(entryPath);
		if (entry == null) {
			zip.close();
			throw new FileNotFoundException(jar.getPath() + "中没有" + entryPath);
		}
		return new BufferedReader(new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
			// The finally block closes the zip even if closing the entry stream throws.
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					zip.close();
				}
			}
		};
	}
}
