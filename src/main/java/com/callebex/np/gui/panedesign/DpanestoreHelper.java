package com.callebex.np.gui.panedesign;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.apache.log4j.Category;

/**
 * Saves a DPanel as "&lt;name&gt;.form" (GBK, the charset the forms are read in): its size,
 * tab order and the Compinfo lines.
 */
public class DpanestoreHelper {
	static Category logger = Category.getInstance(DpanestoreHelper.class);

	public static void savePanel(DPanel dpanel) {
		if (dpanel == null)
			return;
		File f = new File(dpanel.getName() + ".form");
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), "GBK"))) {
			pw.println("<panelsize>" + dpanel.getPreferredSize().width + ":" + dpanel.getPreferredSize().height
					+ "</panelsize>");
			pw.println("<taborder>" + dpanel.getTaborder() + "</taborder>");
			for (Compinfo ci : dpanel.getCompinfos())
				ci.write(pw);
		} catch (Exception e) {
			logger.error("save " + f, e);
		}
	}
}
