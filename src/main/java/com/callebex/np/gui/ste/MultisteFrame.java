/*
 * Builds a split window with a master table on top and detail tables in tabs below, and keeps the
 * details in step with the master row. The first pack() creates the master model, the registered
 * details and the layout, and does so only once. MasterListener then reloads the details when the
 * row changes or data is retrieved, saves them after a master save with no errors, and stops them
 * on close. A row-change guard asks before leaving a master row while any detail has unsaved rows,
 * and memrow prevents reloading the details for the same row twice.
 */
package com.callebex.np.gui.ste;

import com.callebex.np.gui.control.CStetoolbar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Op window of a master ste above a tab of detail stes. Each detail shows the rows whose detail
 * column equals the master column of the current master row (addDetailste in createStes()).
 */
public abstract class MultisteFrame extends COpframe {
	protected CSteModel stemodel;
	/**
	 * Kept in tab order, because initControl adds one tab per entry in this order, so a tab index
	 * is also an index into this vector.
	 */
	protected Vector<Detailsteinfo> dtlsteinfos = new Vector<Detailsteinfo>();
	protected JTabbedPane tabbedpane;
	/**
	 * Master row whose details are shown, -1 for none.
	 */
	protected int memrow = -1;
	/**
	 * Makes pack build the models and the layout only on its first call.
	 */
	private boolean inited = false;

	public static class Detailsteinfo {
		CSteModel ste;
		String mastercolname;
		String detailcolname;

		public Detailsteinfo(CSteModel ste, String mastercolname, String detailcolname) {
			this.ste = ste;
			this.mastercolname = mastercolname;
			this.detailcolname = detailcolname;
		}

		public CSteModel getSte() {
			return ste;
		}

		public String getMastercolname() {
			return mastercolname;
		}

		public String getDetailcolname() {
			return detailcolname;
		}
	}

	public MultisteFrame() throws HeadlessException {
		super();
	}

	public MultisteFrame(String title) throws HeadlessException {
		super(title);
	}

	/**
	 * Creates the master model (called once).
	 */
	protected abstract CSteModel getStemodel();

	/**
	 * Creates the details through addDetailste.
	 */
	protected abstract void createStes();

	/**
	 * Adds a detail: its rows have detailcolname = mastercolname of the master row.
	 */
	protected void addDetailste(CSteModel ste, String mastercolname, String detailcolname) {
		ste.setUsequerythread(false);
		dtlsteinfos.add(new Detailsteinfo(ste, mastercolname, detailcolname));
	}

	/**
	 * A new model of the screen, without building the window (e.g. to read its save command).
	 */
	public CSteModel createStemodel() {
		// Calls getStemodel again, so the result is a separate model from the one pack stored in
		// stemodel.
		return getStemodel();
	}

	public CSteModel getCreatedStemodel() {
		return stemodel;
	}

	public CSteModel[] getDtlstes() {
		CSteModel[] stes = new CSteModel[dtlsteinfos.size()];
		for (int i = 0; i < stes.length; i++)
			stes[i] = dtlsteinfos.get(i).getSte();
		return stes;
	}

	public void pack() {
		// The order matters: createStes and initControl both read stemodel, and initControl needs
		// dtlsteinfos filled before it can build the tabs.
		if (!inited) {
			inited = true;
			stemodel = getStemodel();
			createStes();
			initControl();
		}
		super.pack();
	}

	protected void initControl() {
		Container contentPane = getContentPane();
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		removeUpdownhotkey(split);
		JPanel rootpanel = stemodel.getRootpanel();
		// The toolbar is lifted out of the master panel before that panel goes into the split, so
		// the toolbar spans the whole frame.
		CStetoolbar tb = buildToolbar(rootpanel);
		if (tb != null)
			contentPane.add(tb, BorderLayout.NORTH);
		contentPane.add(split, BorderLayout.CENTER);
		split.setTopComponent(rootpanel);
		// MasterListener drives detail retrieval and saving; without it the details would never
		// follow the master.
		stemodel.addActionListener(new MasterListener());
		stemodel.addSterowchangeListener(new CSterowchangeListener() {
			public int onBeforeChangeSelection(int newrow, int newcol, boolean toggle, boolean extend) {
				return steBeforeChangeSelection(newrow, newcol, toggle, extend);
			}
		});
		tabbedpane = new JTabbedPane();
		tabbedpane.addChangeListener(new TabChangeListener());
		removeUpdownhotkey(tabbedpane);
		split.setBottomComponent(tabbedpane);
		// The divider sits at getVerticalsize(), which is half the screen height unless a subclass
		// overrides it.
		split.setDividerLocation(getVerticalsize());
		List skin = stemodel.loadDefaultSkin();
		updateLeftTableSkin(skin);
		for (Detailsteinfo d : dtlsteinfos) {
			// Makes the master model the hotkey listener of each detail, which is why setHotkey
			// needs nothing for the details.
			d.getSte().setHotkeylistener(stemodel);
			tabbedpane.add(d.getSte().getRootpanel(), d.getSte().getTitle());
			hiddenCloseButton(d.getSte());
		}
		setHotkey();
		Dimension screen = getToolkit().getScreenSize();
		// The frame fills the screen width and the screen height less 25 pixels, anchored at the
		// top-left corner.
		setPreferredSize(new Dimension((int) screen.getWidth(), (int) screen.getHeight() - 25));
		setLocation(0, 0);
		stemodel.onstartRun();
	}

	/**
	 * Takes the toolbar out of the model panel, to put it at the top of the frame.
	 */
	protected CStetoolbar buildToolbar(JPanel rootpanel) {
		for (Component c : rootpanel.getComponents()) {
			if (c instanceof CStetoolbar) {
				rootpanel.remove(c);
				return (CStetoolbar) c;
			}
		}
		return null;
	}

	/**
	 * Lets the up/down keys reach the tables instead of the split or tabbed pane.
	 */
	protected void removeUpdownhotkey(JComponent c) {
		String[] keys = { "UP", "DOWN", "ctrl UP", "ctrl DOWN", "KP_UP", "KP_DOWN" };
		for (int cond : new int[] { JComponent.WHEN_FOCUSED, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT }) {
			InputMap im = c.getInputMap(cond);
			for (String k : keys)
				im.put(KeyStroke.getKeyStroke(k), "none");
		}
	}

	/**
	 * Before the master row changes: 0 allows it; a detail with unsaved rows asks first.
	 */
	protected int steBeforeChangeSelection(int newrow, int newcol, boolean toggle, boolean extend) {
		for (Detailsteinfo d : dtlsteinfos) {
			// Returns at the first detail with modified rows, so only one dialog appears;
			// answering yes gives 0 and lets the row change, and answering no gives -1 and keeps
			// the current row.
			if (d.getSte().getDBtableModel().getModifiedData().getRowCount() > 0) {
				int r = JOptionPane.showConfirmDialog(this, d.getSte().getTitle() + "已修改未保存，确定换行吗？", "警告",
						JOptionPane.YES_NO_OPTION);
				return r == JOptionPane.YES_OPTION ? 0 : -1;
			}
		}
		return 0;
	}

	/**
	 * Height of the master part.
	 */
	protected int getVerticalsize() {
		return (int) (getToolkit().getScreenSize().getHeight() / 2);
	}

	protected void updateLeftTableSkin(List skin) {
		stemodel.setSkin(skin);
	}

	/**
	 * Hides the close button ("退出功能") of a detail's toolbar.
	 */
	protected void hiddenCloseButton(CSteModel ste) {
		hideCommand(ste.getRootpanel(), "退出功能");
	}

	private void hideCommand(Container c, String command) {
		for (Component comp : c.getComponents()) {
			// Recurses only into CStetoolbar children, so buttons inside any other nested
			// container keep their visibility.
			if (comp instanceof AbstractButton && command.equals(((AbstractButton) comp).getActionCommand()))
				comp.setVisible(false);
			else if (comp instanceof CStetoolbar)
				hideCommand((Container) comp, command);
		}
	}

	/**
	 * Hotkeys of the frame; the details' hotkeys already go to the master model.
	 */
	protected void setHotkey() {
	}

	/**
	 * Shows in the detail the rows of the current master row.
	 */
	protected void retrieveDetail(Detailsteinfo d) {
		int row = stemodel.getRow();
		// When there is no current row, or the master row's db status is 1, the detail is emptied
		// through reset instead of being queried.
		if (row < 0 || stemodel.getDBtableModel().getdbStatus(row) == 1) {
			d.getSte().reset();
			return;
		}
		String v = stemodel.getItemValue(row, d.getMastercolname());
		// Builds a filter such as custid='O''Brien' for the value O'Brien: single quotes are
		// doubled, and a null master value becomes an empty string.
		d.getSte().doRetrieve(d.getDetailcolname() + "='" + (v == null ? "" : v.replace("'", "''")) + "'");
	}

	protected void retrieveDetails() {
		int row = stemodel.getRow();
		// Skips reloading when the master row index has not changed; on_retrievestart sets memrow
		// to -1, so the same index still reloads after a fresh retrieval.
		if (row == memrow)
			return;
		memrow = row;
		for (Detailsteinfo d : dtlsteinfos)
			retrieveDetail(d);
	}

	/**
	 * Saves the master; the details are saved after it (on_saved), or directly when the master
	 * has no changes.
	 */
	protected void saveAll() {
		// commitEdit comes first, so that a cell still being edited counts among the modified
		// rows.
		stemodel.commitEdit();
		if (stemodel.getDBtableModel().getModifiedData().getRowCount() > 0) {
			// Details are not saved here; MasterListener.on_saved saves them once the master save
			// reports errorct 0, so a failed master save leaves the details unsaved.
			stemodel.savetoserver();
			return;
		}
		saveDetails();
	}

	void saveDetails() {
		for (Detailsteinfo d : dtlsteinfos) {
			d.getSte().commitEdit();
			// Only details holding modified rows are saved.
			if (d.getSte().getDBtableModel().getModifiedData().getRowCount() > 0)
				d.getSte().doSave();
		}
	}

	class MasterListener extends CSteModelListenerAdaptor {
		public void on_tablerowchanged(int newrow, int newcol, int oldrow, int oldcol) {
			retrieveDetails();
		}

		public void on_retrievestart() {
			memrow = -1;
		}

		public void on_retrieved() {
			retrieveDetails();
		}

		public void on_saved(int errorct) {
			// A master save with any error skips the details, leaving their changes pending.
			if (errorct == 0)
				saveDetails();
		}

		public void on_close() {
			// Stops every detail model when the master closes.
			for (Detailsteinfo d : dtlsteinfos)
				d.getSte().onstopRun();
		}
	}

	protected class TabChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			int i = tabbedpane.getSelectedIndex();
			// The bounds check keeps a tab with no matching entry from indexing past the end of
			// dtlsteinfos.
			if (i >= 0 && i < dtlsteinfos.size())
				dtlsteinfos.get(i).getSte().tableChanged();
		}
	}

	public boolean canClosewindow() {
		// The window can close when pack has not yet created the master model, or when the
		// master's on_beforeclose returns 0.
		return stemodel == null || stemodel.on_beforeclose() == 0;
	}

	public void freeMemory() {
		// The details are closed before the master, and then the base frame frees its own
		// resources.
		for (Detailsteinfo d : dtlsteinfos)
			d.getSte().close();
		if (stemodel != null)
			stemodel.close();
		super.freeMemory();
	}
}
