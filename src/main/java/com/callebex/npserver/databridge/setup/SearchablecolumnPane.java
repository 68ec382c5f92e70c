/*
 * Search panel over an editable table. The constructor builds a Localdbcache under cacheName from
 * searchModel, a structural copy of the table's model bound to its in-memory data. doSearch
 * refills model from that cache and drops rows whose first column fails the optional valueFilter.
 * It then refreshes the table and restores a selection. doExport writes the table to a spreadsheet
 * file.
 */
package com.callebex.npserver.databridge.setup;

import com.callebex.np.gui.control.CButton;
import com.callebex.np.gui.control.CDialog;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CLabel;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.Excel2007FileFilter;
import com.callebex.np.util.Excel97FileFilter;
import com.callebex.np.util.ExcelHelper;
import com.callebex.np.util.Localdbcache;
import com.callebex.npclient.system.Clientframe;
import com.callebex.npserver.rptcenter.pivottable.model.PivotcolFilter;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.TableModelEvent;

import org.apache.log4j.Category;

public class SearchablecolumnPane extends JPanel {
	CPlainTextField searchField;
	CEditableTable table;
	DBTableModel model;
	DBTableModel searchModel;

	/**
	 * Both maps go unchanged to Localdbcache.buildCache and Localdbcache.doSearch, so the cache is
	 * built and queried with the same column settings.
	 */
	protected HashMap<String, String> searchablecols;
	protected HashMap<String, String> chinesecols;
	String cacheName;
	SearchablecolCallback callback = null;
	PivotcolFilter valueFilter = null;

	public SearchablecolumnPane(String cachename, CEditableTable table, DBTableModel dbmodel,
			HashMap<String, String> searchablecols, HashMap<String, String> chinesecols,
			SearchablecolCallback callback) {
		this.cacheName = cachename;
		this.table = table;
		model = dbmodel;
		this.searchablecols = searchablecols;
		this.chinesecols = chinesecols;
		this.callback = callback;
		setLayout(new BorderLayout());
		add(createSearchpane(), BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
		// The cache is built from searchModel, not model, so later searches can rewrite model's
		// rows. A build failure is only printed, and construction carries on.
		searchModel = dbmodel.copyStruct();
		searchModel.bindMemds(dbmodel);
		try {
			Localdbcache.buildCache(cachename, searchModel, searchablecols, chinesecols);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected JPanel createSearchpane() {
		JPanel searchpane = new JPanel();
		searchpane.setLayout(new BoxLayout(searchpane, BoxLayout.LINE_AXIS));
		searchpane.add(new JLabel("搜索"));
		searchField = new CPlainTextField();
		searchField.setPreferredSize(new Dimension(200, 30));
		searchpane.add(searchField);
		// Must come after searchField is created, because bindKeys registers its bindings on that
		// field.
		this.bindKeys();
		searchpane.add(new JButton(new AbstractAction("搜索F8") {
			@Override
			public void actionPerformed(ActionEvent e) {
				doSearch(searchField.getText());

			}
		}));
		searchpane.add(new JButton(new AbstractAction("导出") {
			@Override
			public void actionPerformed(ActionEvent e) {
				doExport();

			}
		}));

		return searchpane;

	}

	protected void doSearch(String psearchtext) {
		Localdbcache.doSearch(this.cacheName, model, psearchtext, searchablecols, chinesecols,
				1000, null);
		// Rows are only marked deleted inside the loop and are removed together by clearDeleted
		// afterwards, so row indices stay stable while the filter runs.
		if (valueFilter != null) {
			for (int r = 0; r < model.getRowCount(); r++) {
				String vs = model.getItemValue(r, 0);
				if (!valueFilter.filter(vs)) {
					model.getRecordThunk(r).setDbdeleted(1);

				}

			}
			model.clearDeleted();
		}
		// The row is read before tableChanged, because tableChanged moves the selection to row 0.
		// Example: with row 5 selected and 3 rows found, 5 exceeds the last index 2, so row 0 is
		// selected; with row 1 selected, row 1 is selected again.
		int oldrow = table.getRow();
		tableChanged();
		if (oldrow < 0 || model.getRowCount() - 1 < oldrow) {
			if (model.getRowCount() > 0) {
				table.changeSelection(0, 0, false, false);
			}
		} else {
			table.changeSelection(oldrow, 0, false, false);
		}

	}

	/**
	 * Fires a full-table change event for the table's own model, then selects row 0 if there is
	 * any row.
	 */
	protected void tableChanged() {

		table.tableChanged(new TableModelEvent(table.getModel()));
		if (model.getRowCount() > 0) {
			table.getSelectionModel().setSelectionInterval(0, 0);
		}

	}

	/**
	 * The bindings use WHEN_FOCUSED, so they act only while the search field has focus. The arrow
	 * keys move the table row, F8 searches and Enter does nothing.
	 */
	void bindKeys() {
		InputMap inputMap = searchField.getInputMap(WHEN_FOCUSED);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false), "down");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false), "up");

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "enter");

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, false), "search");
		ActionMap actionMap = this.searchField.getActionMap();
		actionMap.put("down", new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				table.nextRow();

			}
		});
		actionMap.put("up", new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				table.priorRow();

			}
		});

		actionMap.put("enter", new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {

			}
		});
		actionMap.put("search", new AbstractAction("search") {
			@Override
			public void actionPerformed(ActionEvent e) {
				doSearch(searchField.getText());

			}
		});
	}
	public CEditableTable getTable() {
		return table;
	}
	public PivotcolFilter getValuefilter() {
		return valueFilter;
	}
	/**
	 * Stores the filter for later searches and applies it at once to the current rows. A null
	 * filter is only accepted while the model has no rows.
	 */
	public void setValuefilter(PivotcolFilter valuefilter) {
		this.valueFilter = valuefilter;
		for (int r = 0; r < model.getRowCount(); r++) {
			String vs = model.getItemValue(r, 0);
			if (!valuefilter.filter(vs)) {
				model.getRecordThunk(r).setDbdeleted(1);

			}

		}
		model.clearDeleted();
	}
	// 导出表格为excel文件
	protected void doExport() {
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new Excel97FileFilter());
		// The second setFileFilter call leaves the Excel2007FileFilter current. The extension
		// chosen below follows whichever filter is current when the dialog is approved.
		fc.setFileFilter(new Excel2007FileFilter());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		fc.setSelectedFile(new File("导出功能列属性"));
		int modalselect = fc.showSaveDialog(null);
		if (modalselect != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File choosefile = fc.getSelectedFile();
		// The extension is appended to the chosen name; "report" saved with the Excel97FileFilter
		// becomes report.xls in the same folder.
		String targetfilename = choosefile.getName();
		File targetfile = null;
		if (fc.getFileFilter() instanceof Excel97FileFilter) {
			targetfile = new File(choosefile.getParentFile(), targetfilename + ".xls");
		} else {
			targetfile = new File(choosefile.getParentFile(), targetfilename + ".xlsx");
		}

		// Any export failure is logged and shown in a warning dialog with the exception message.
		// The success dialog appears only after writing completes.
		try {
			ExcelHelper.writeExcel(targetfile, "导出功能界面",table);

			ExportResultDialog dlg = new ExportResultDialog(targetfile);

			dlg.pack();
			dlg.setVisible(true);
		} catch (Exception e) {
			Category.getInstance(getClass()).error("error", e);
			CMessageDialog.warnMessage(Clientframe.getClientframe(), "错误", e.getMessage());
		}
	}
	/**
	 * Modal dialog that reports the exported file. Its actionPerformed handles both buttons by
	 * their action commands, close and opendir.
	 */
	class ExportResultDialog extends CDialog {
		File file = null;

		public ExportResultDialog(File targetfile) {
			super(Clientframe.getClientframe(), "导出成功", true);
			this.file = targetfile;
			Container container = this.getContentPane();
			container.setLayout(new BorderLayout());

			container.add(new CLabel("输出成功, 文件:" + targetfile.getAbsolutePath()),
					BorderLayout.CENTER);
			JPanel buttonpane = new JPanel();
			container.add(buttonpane, BorderLayout.SOUTH);

			CButton button = new CButton("关闭");
			button.setActionCommand("close");
			button.addActionListener(this);
			buttonpane.add(button);

			button = new CButton("打开目录");
			button.setActionCommand("opendir");
			button.addActionListener(this);
			buttonpane.add(button);
			this.localCenter();

		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getActionCommand().equals("close")) {
				this.dispose();
			} else if (e.getActionCommand().equals("opendir")) {
				// Opens the folder with the explorer command, quoting the path so that spaces
				// survive. If exec fails, the trace is printed and the dialog still closes.
				String opencmd = "explorer " + "\"" + file.getParentFile().getAbsolutePath() + "\"";
				try {
					Runtime.getRuntime().exec(opencmd);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				this.dispose();
			}

		}

	}
}
