/*
 * Modal print-setup dialog. The constructor lists every printer service and lays out rows for
 * printer, paper, pages and copies. onOk parses and checks all fields, copies them into plain
 * fields and reaches super.onOk only when every check passes. The getters for paper size, pages
 * and copies return those parsed values, so they are only meaningful after a successful OK; the
 * printer name, page mode, page numbers and copy mode are read live from the controls.
 */
package com.callebex.np.print.printer;

import com.callebex.np.gui.control.CDialogOkcancel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * 打印设置: printer, paper size in mm, pages (a range, or chosen page numbers "1,3,5") and copies
 * (n copies, or copy numbers from/to). Callers read the choice after the modal dialog closes with
 * getOk() true.
 */
public class PrintsetupDialog extends CDialogOkcancel {
	/** page mode: start to end page; otherwise the page numbers of getPagenums() */
	public static final int PAGENOMODE_RANGE = 0;
	/**
	 * The last entry has no size in PAPERSIZES, so choosing it leaves the width and height fields
	 * for the user to type.
	 */
	static final String[] PAPERS = { "A4", "A3", "A5", "B5", "自定义" };
	/**
	 * Width and height in mm, in the same order as PAPERS: index 0 is A4, 210 by 297.
	 */
	static final double[][] PAPERSIZES = { { 210, 297 }, { 297, 420 }, { 148, 210 }, { 176, 250 } };

	int pagecount;
	JComboBox printerCombo = new JComboBox();
	JComboBox paperCombo = new JComboBox(PAPERS);
	JTextField widthField = new JTextField("210", 5), heightField = new JTextField("297", 5);
	JRadioButton rangeRadio = new JRadioButton("页号范围", true), numsRadio = new JRadioButton("选择页号");
	JTextField startField = new JTextField("1", 4), endField = new JTextField(4), numsField = new JTextField(15);
	JRadioButton copiesRadio = new JRadioButton("份数", true), copyrangeRadio = new JRadioButton("联次从");
	JTextField copiesField = new JTextField("1", 4), copies1Field = new JTextField("1", 4), copies2Field = new JTextField("1", 4);

	/**
	 * Filled only by onOk; before a successful OK they keep their default of 0.
	 */
	double paperwidth, paperheight;
	int startpage, endpage, copies, copies1, copies2;

	public PrintsetupDialog(Frame owner, PrinterJob pj, String title, int pagecount) {
		super(owner, title, true);
		this.pagecount = pagecount;
		// With a job given, its current service is preselected by name; if no listed service has
		// that name, the combo keeps its first entry.
		PrintService def = pj == null ? null : pj.getPrintService();
		for (PrintService ps : PrintServiceLookup.lookupPrintServices(null, null))
			printerCombo.addItem(ps.getName());
		if (def != null)
			printerCombo.setSelectedItem(def.getName());
		endField.setText(String.valueOf(pagecount));
		paperCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// For a named paper the sizes are written as whole numbers, e.g. A5 gives "148"
				// and "210"; the custom entry falls outside PAPERSIZES and changes nothing.
				int i = paperCombo.getSelectedIndex();
				if (i >= 0 && i < PAPERSIZES.length) {
					widthField.setText(String.valueOf((int) PAPERSIZES[i][0]));
					heightField.setText(String.valueOf((int) PAPERSIZES[i][1]));
				}
			}
		});
		group(rangeRadio, numsRadio);
		group(copiesRadio, copyrangeRadio);

		JPanel p = new JPanel(new GridLayout(0, 1));
		p.add(line(new JLabel("打印机"), printerCombo));
		p.add(line(new JLabel("纸张"), paperCombo, new JLabel("宽(mm)"), widthField, new JLabel("高(mm)"), heightField));
		p.add(line(new JLabel("共" + pagecount + "页"), rangeRadio, startField, new JLabel("到"), endField));
		p.add(line(numsRadio, numsField, new JButton(new AbstractAction("选择") {
			public void actionPerformed(ActionEvent e) {
				BatchselectnoDlg dlg = new BatchselectnoDlg(PrintsetupDialog.this, PrintsetupDialog.this.pagecount);
				dlg.pack();
				dlg.setVisible(true);
				// Accepting the selection overwrites the page-number field and switches the page
				// mode to numbers.
				if (dlg.getOk()) {
					numsField.setText(dlg.getSelectpages());
					numsRadio.setSelected(true);
				}
			}
		})));
		p.add(line(copiesRadio, copiesField, copyrangeRadio, copies1Field, new JLabel("到"), copies2Field));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(p, BorderLayout.CENTER);
		getContentPane().add(createOkcancelPane(), BorderLayout.SOUTH);
	}

	static void group(JRadioButton a, JRadioButton b) {
		ButtonGroup g = new ButtonGroup();
		g.add(a);
		g.add(b);
	}

	static JPanel line(JComponent... comps) {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		for (JComponent c : comps)
			p.add(c);
		return p;
	}

	protected void postPack() {
		localCenter();
	}

	/**
	 * Any NumberFormatException, including one from an empty field, shows the "enter a number"
	 * message. Any other check failure shows its own text. In both cases the method returns early
	 * and the dialog stays open.
	 */
	protected void onOk() {
		try {
			paperwidth = Double.parseDouble(widthField.getText().trim());
			paperheight = Double.parseDouble(heightField.getText().trim());
			if (paperwidth <= 0 || paperheight <= 0)
				throw new Exception("纸张宽高要大于0");
			if (rangeRadio.isSelected()) {
				startpage = Integer.parseInt(startField.getText().trim());
				endpage = Integer.parseInt(endField.getText().trim());
				if (startpage < 1 || endpage < startpage || endpage > pagecount)
					throw new Exception("页号范围要在1到" + pagecount + "之间");
			} else {
				if (getPagenums().length() == 0)
					throw new Exception("请选择页号");
				// Start and end begin at the opposite extremes so min and max collapse onto the
				// chosen numbers; e.g. "3,1,5" with 10 pages gives start 1 and end 5. An empty
				// item such as in "1,,3" fails parseInt.
				startpage = pagecount;
				endpage = 0;
				for (String s : getPagenums().split(",")) {
					int n = Integer.parseInt(s.trim());
					if (n < 1 || n > pagecount)
						throw new Exception("页号要在1到" + pagecount + "之间");
					startpage = Math.min(startpage, n);
					endpage = Math.max(endpage, n);
				}
			}
			// All three copy fields are parsed whatever the copy mode, so each must hold an
			// integer even if its mode is not selected.
			copies = Integer.parseInt(copiesField.getText().trim());
			copies1 = Integer.parseInt(copies1Field.getText().trim());
			copies2 = Integer.parseInt(copies2Field.getText().trim());
			// The ternary binds looser than ||: in count mode, copies must be at least 1; in range
			// mode, the range must start at 1 or higher and must not run backwards.
			if (copiesRadio.isSelected() ? copies < 1 : copies1 < 1 || copies2 < copies1)
				throw new Exception("份数或联次不对");
		} catch (NumberFormatException e) {
			errorMessage("错误", "请输入数字:" + e.getMessage());
			return;
		} catch (Exception e) {
			errorMessage("错误", e.getMessage());
			return;
		}
		super.onOk();
	}

	public String getPrintername() {
		Object o = printerCombo.getSelectedItem();
		return o == null ? "" : o.toString();
	}

	/** mm */
	public double getPaperwidth() {
		return paperwidth;
	}

	/** mm */
	public double getPaperheight() {
		return paperheight;
	}

	public int getPagenomode() {
		// 1 stands for the page-number mode, which has no named constant.
		return rangeRadio.isSelected() ? PAGENOMODE_RANGE : 1;
	}

	public int getStartpage() {
		return startpage;
	}

	/** the last page to print (in page-number mode the largest chosen number) */
	public int getEndpage() {
		return endpage;
	}

	/** chosen page numbers, e.g. "1,3,5" */
	public String getPagenums() {
		return numsField.getText().trim();
	}

	/** 0: getCopies() copies; else copy numbers getCopies1() to getCopies2() */
	public int getCopymode() {
		return copiesRadio.isSelected() ? 0 : 1;
	}

	public int getCopies() {
		return copies;
	}

	public int getCopies1() {
		return copies1;
	}

	public int getCopies2() {
		return copies2;
	}
}
