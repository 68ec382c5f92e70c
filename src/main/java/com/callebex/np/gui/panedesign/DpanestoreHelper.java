/*
 * Stores a DPanel's layout in a text file named after the panel, one tagged item per line, and
 * reads it back into the panel's Compinfo list and tab order. savePanel writes the panel size, the
 * tab order and one Compinfo.write line per component. readPanel skips the size line, since DPanel
 * computes its size from the rectangles. saveTaborder builds a simple two-column layout from a
 * field list and saves it through savePanel.
 */
package com.callebex.np.gui.panedesign;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.apache.log4j.Category;

/**
 * Saves a DPanel as "&lt;name&gt;.form" (GBK, the charset the forms are read in): its size,
 * tab order and the Compinfo lines; reads them back.
 */
public class DpanestoreHelper {
	static Category logger = Category.getInstance(DpanestoreHelper.class);

	public static void savePanel(DPanel dpanel) {
		if (dpanel == null)
			return;
		File f = new File(dpanel.getName() + ".form");
		// The panel name may include a directory part, which is created before writing.
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), "GBK"))) {
			pw.println("<panelsize>" + dpanel.getPreferredSize().width + ":" + dpanel.getPreferredSize().height
					+ "</panelsize>");
			pw.println("<taborder>" + dpanel.getTaborder() + "</taborder>");
			for (Compinfo ci : dpanel.getCompinfos())
				ci.write(pw);
		} catch (Exception e) {
			// Write errors are only logged; the caller gets no sign of failure.
			logger.error("save " + f, e);
		}
	}

	/**
	 * Reads "&lt;name&gt;.form" back into dpanel (tab order and the Compinfo lines); false when there
	 * is no such file.
	 */
	public static boolean readPanel(DPanel dpanel) {
		File f = new File(dpanel.getName() + ".form");
		if (!f.exists())
			return false;
		// The list is emptied before reading, so a read that fails part way leaves only the lines
		// read so far.
		dpanel.compinfos.clear();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "GBK"))) {
			String line;
			while ((line = br.readLine()) != null) {
				if (line.startsWith("<taborder>")) {
					// Keeps the text between the tags, e.g. "<taborder>a,b</taborder>" gives
					// "a,b".
					dpanel.taborder = line.substring("<taborder>".length(), line.indexOf("</taborder>"));
				} else if (line.startsWith("<comp>")) {
					String[] ss = line.substring("<comp>".length(), line.indexOf("</comp>")).split(":");
					Compinfo ci = new Compinfo(ss[0], null, new Rectangle(Integer.parseInt(ss[1]), Integer.parseInt(ss[2]),
							Integer.parseInt(ss[3]), Integer.parseInt(ss[4])));
					// a title border line carries its title before the flags
					int p = ss.length - 4;
					// The four flags are the last fields. A plain line splits into 9 fields, so
					// p=5; a title border line splits into 10, so p=6.
					ci.hidden = "T".equals(ss[p]);
					ci.row = Integer.parseInt(ss[p + 1]);
					ci.col = Integer.parseInt(ss[p + 2]);
					ci.hiddenTitle = "T".equals(ss[p + 3]);
					dpanel.compinfos.add(ci);
				}
			}
			return true;
		} catch (Exception e) {
			logger.error("read " + f, e);
			return false;
		}
	}

	/**
	 * Saves the fields of a form in the order of taborder ("a,b,c"), one line a field (title
	 * "title_&lt;col&gt;" then the edit component), as the designed layout of the panel name.
	 */
	public static void saveTaborder(String name, String taborder) {
		DPanel dpanel = new DPanel(name);
		dpanel.taborder = taborder;
		// Each field takes one 28-pixel row. For "a,b": title_a at (0,0,100,24), a at
		// (104,0,200,24), title_b at (0,28) and b at (104,28), which gives a 304x52 panel.
		String[] cols = taborder.split(",");
		for (int i = 0; i < cols.length; i++) {
			dpanel.compinfos.add(new Compinfo("title_" + cols[i], null, new Rectangle(0, i * 28, 100, 24)));
			dpanel.compinfos.add(new Compinfo(cols[i], null, new Rectangle(104, i * 28, 200, 24)));
		}
		savePanel(dpanel);
	}
}
