/*
 * Saves a DesignablePanel by letting the panel write itself through a GBK-encoded PrintWriter on
 * the target file. Any failure is logged and then rethrown unchecked.
 */
package com.callebex.ide.designpanel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.apache.log4j.Category;

/**
 * Writes the layout of a DesignablePanel to its .form file, in GBK as DesignpanelLayout reads it.
 */
public class FormpanestoreHelper {
	static Category logger = Category.getInstance(FormpanestoreHelper.class);

	public static void savePanel(File target, DesignablePanel dpanel) {
		try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(target), "GBK"))) {
			dpanel.write(pw);
			// PrintWriter swallows IOExceptions, so checkError, which also flushes, is the only
			// way to notice a failed write. It is turned into an exception here.
			if (pw.checkError()) {
				throw new IOException("write failed: " + target);
			}
		} catch (Exception e) {
			// Every failure, including a missing directory or an unsupported encoding, is logged
			// and then rethrown as a RuntimeException. Callers never see a silent failure.
			logger.error("save " + target, e);
			throw new RuntimeException("save " + target, e);
		}
	}
}
