/*
 * Runs the modal query-condition dialog of a screen model. initControl takes a Querycond, keeps a
 * snapshot of it, applies the user's default saved query and lays out the lines in condpanel. The
 * buttons clear values, add subqueries, open the designer, and save or load named queries as files
 * under querydir(); loading or designing replaces querycond and is followed by buildCondpanel.
 * Every shown value field gets F12 bound to pickValue. Call setOpid and setSimplemode before
 * initControl, because initControl reads the default file and builds the buttons from them; after
 * the dialog closes, callers read isConfirm and getQuerycond.
 */
package com.callebex.np.gui.control;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CModelBase;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.filedb.CurrentdirHelper;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.QuerycondInfo;
import com.callebex.np.gui.ste.Querycondline;
import com.callebex.npclient.classx.ClassquerycondMgr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

/**
 * Query-condition dialog of a model: one line per shown condition (use, operator, value(s)) and
 * the user's subqueries. F12 in a value picks it (hov, date, list, department tree, set select,
 * class hov). After OK, getQuerycond().getWheres()/getDetailWheres() give the SQL.
 */
public class CQueryDialog extends CDialogOkcancel {
	protected COtherquerycontrol othercontrol;
	/**
	 * designQuerycond takes the master and detail models from this, and editSubquery passes it on.
	 */
	protected CModelBase modelbase;
	/**
	 * Used in the saved-query directory path; null is stored as empty.
	 */
	protected String opid = "";
	/**
	 * The current conditions, replaced by applySavedquery and designQuerycond; this is what
	 * getQuerycond returns.
	 */
	protected Querycond querycond;
	/**
	 * Copies of the lines as they were given to initControl; saved queries and the designer are
	 * arranged from this snapshot.
	 */
	protected Querycond prodquerycond;
	protected boolean simplemode = false;
	/**
	 * Set true only by onconfirm and reset each time the dialog is shown.
	 */
	protected boolean confirm = false;
	protected JPanel condpanel = new JPanel();

	public CQueryDialog(Frame owner, String title, COtherquerycontrol othercontrol) throws HeadlessException {
		super(owner, title, true);
		this.othercontrol = othercontrol;
	}

	public void setModelbase(CModelBase modelbase) {
		this.modelbase = modelbase;
	}

	public void setOpid(String opid) {
		this.opid = opid == null ? "" : opid;
	}

	/**
	 * Simple mode shows only the values, without use checkbox, operator and design buttons.
	 */
	public void setSimplemode(boolean simplemode) {
		this.simplemode = simplemode;
	}

	public void initControl(Querycond qc) {
		this.querycond = qc;
		// a class line (e.g. 货品分类) after its trigger column
		ClassquerycondMgr.getInstance().createClasscond(qc);
		// snapshot of the given lines, for 缺省 of the designer
		this.prodquerycond = new Querycond();
		for (Querycondline ql : qc)
			prodquerycond.add(ql.clone());
		// Clearing the content pane lets a second initControl rebuild the dialog instead of
		// stacking a second set of panes.
		getContentPane().removeAll();
		getContentPane().setLayout(new BorderLayout());
		JScrollPane sp = new JScrollPane(condpanel);
		sp.setPreferredSize(new Dimension(620, 400));
		getContentPane().add(sp, BorderLayout.CENTER);
		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(createButtonpanel(), BorderLayout.NORTH);
		bottom.add(createOkcancelPane(), BorderLayout.SOUTH);
		getContentPane().add(bottom, BorderLayout.SOUTH);
		// A missing or unreadable default file gives an empty name, so nothing is applied.
		// buildCondpanel runs last so it lays out whichever querycond is current by then.
		String defname = readDefaultname();
		if (defname.length() > 0)
			applySavedquery(defname);
		buildCondpanel();
	}

	// ---------------------------------------------------------------- saved queries

	/**
	 * Saved queries of a user's op: &lt;classdir&gt;/query/&lt;userid&gt;/&lt;opid&gt;/&lt;name&gt;.properties
	 * (QuerycondInfo JSON: the designed lines, their values and the subqueries); 缺省 names the
	 * default one.
	 */
	File querydir() {
		// Built fresh on each call, so a changed opid or user takes effect on the next read or
		// write.
		return new File(CurrentdirHelper.getClassdir(), "query/" + ClientUserManager.getCurrentUser().getUserid() + "/"
				+ opid);
	}

	String readDefaultname() {
		try {
			File f = new File(querydir(), "缺省");
			// Any failure yields an empty name, which every caller treats as no default; trim
			// drops surrounding whitespace such as a trailing newline.
			return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8").trim() : "";
		} catch (Exception e) {
			return "";
		}
	}

	void saveQuery() {
		// The save dialog opens with the current saved name, and its default box is ticked when 缺省
		// already holds that name.
		QuerySaveDlg dlg = new QuerySaveDlg(this, "保存查询", savedname, savedname.length() > 0 && savedname.equals(readDefaultname()));
		dlg.pack();
		dlg.setVisible(true);
		// Cancelling leaves both the files and savedname unchanged.
		if (!dlg.getOk())
			return;
		savedname = dlg.getQueryName();
		new QuerycondInfo(querycond, savedname).writeGson(new File(querydir(), savedname + ".properties"));
		try {
			// Ticking default writes the name into 缺省. Unticking deletes 缺省 only when it named
			// this query, so saving B unticked while 缺省 holds A keeps A as the default.
			File def = new File(querydir(), "缺省");
			if (dlg.isDefault())
				Files.write(def.toPath(), savedname.getBytes("UTF-8"));
			else if (savedname.equals(readDefaultname()))
				def.delete();
		} catch (Exception e) {
			errorMessage("保存查询", e.getMessage());
		}
	}

	/**
	 * Lays out and fills the conditions as the query name was saved.
	 */
	boolean applySavedquery(String name) {
		// Returns false and leaves querycond as it was when the file is missing or does not parse;
		// an exception is also shown to the user.
		try {
			File f = new File(querydir(), name + ".properties");
			if (!f.exists())
				return false;
			QuerycondInfo qi = QuerycondInfo.createFrom(new String(Files.readAllBytes(f.toPath()), "UTF-8").trim());
			if (qi == null)
				return false;
			// The layout is built from the snapshot rather than from the current querycond; each
			// line then gets its saved values, and the saved subqueries replace the current ones.
			Querycond qc = qi.sortProdQuerycond(prodquerycond);
			for (Querycondline ql : qc)
				qi.bindQuerycondline(ql);
			qc.setSubquerys(qi.getSubquerys());
			querycond = qc;
			// savedname changes only on success, so a later save proposes the name that was
			// actually loaded.
			savedname = name;
			return true;
		} catch (Exception e) {
			errorMessage("选择查询", e.getMessage());
			return false;
		}
	}

	/**
	 * Name of the query last loaded or saved; empty until one is.
	 */
	String savedname = "";

	void chooseQuery(JComponent invoker) {
		// Each .properties file becomes a menu item named without the suffix, so
		// monthly.properties shows as monthly; the 缺省 file has no suffix and is skipped.
		JPopupMenu menu = new JPopupMenu();
		File[] files = querydir().listFiles();
		// listFiles returns null when the directory does not exist yet, and the guard treats that
		// as no files.
		for (int i = 0; files != null && i < files.length; i++) {
			final String fn = files[i].getName();
			if (!fn.endsWith(".properties"))
				continue;
			menu.add(new JMenuItem(new AbstractAction(fn.substring(0, fn.length() - ".properties".length())) {
				public void actionPerformed(ActionEvent e) {
					// The panel is rebuilt and the dialog resized only when loading succeeded.
					if (applySavedquery((String) getValue(NAME))) {
						buildCondpanel();
						pack();
					}
				}
			}));
		}
		// A placeholder item with no action keeps the menu from opening empty.
		if (menu.getComponentCount() == 0)
			menu.add(new JMenuItem("没有保存的查询"));
		menu.show(invoker, 0, invoker.getHeight());
	}

	JPanel createButtonpanel() {
		// The buttons read querycond only when clicked, so they act on whichever conditions are
		// current at that moment.
		JPanel p = new JPanel();
		p.add(new JButton(new AbstractAction("清空条件") {
			public void actionPerformed(ActionEvent e) {
				// Empties both values and unticks every line, hidden ones included; operators and
				// subqueries are left as they are.
				for (Querycondline ql : querycond) {
					ql.setValue("");
					ql.setValue1("");
					ql.getCbUse().setSelected(false);
				}
			}
		}));
		// simplemode is read only here, so changing it after initControl neither adds nor removes
		// these buttons.
		if (!simplemode) {
			p.add(new JButton(new AbstractAction("自定义查询") {
				public void actionPerformed(ActionEvent e) {
					editSubquery(null);
				}
			}));
			p.add(new JButton(new AbstractAction("界面设计") {
				public void actionPerformed(ActionEvent e) {
					designQuerycond();
				}
			}));
			p.add(new JButton(new AbstractAction("保存查询") {
				public void actionPerformed(ActionEvent e) {
					saveQuery();
				}
			}));
			p.add(new JButton(new AbstractAction("选择查询") {
				public void actionPerformed(ActionEvent e) {
					chooseQuery((JComponent) e.getSource());
				}
			}));
		}
		return p;
	}

	void buildCondpanel() {
		// Rebuilt from scratch on every call with a fresh layout. Hidden lines are skipped, but
		// their values are kept.
		condpanel.removeAll();
		CFormlayout layout = new CFormlayout(2, 2);
		condpanel.setLayout(layout);
		for (final Querycondline ql : querycond) {
			if (!ql.isShow())
				continue;
			ql.placeComponent(condpanel, layout, simplemode);
			bindPickkey(ql, ql.getCondEditcomp(), false);
			bindPickkey(ql, ql.getCondEditcomp1(), true);
		}
		// Each subquery shows as a checkbox titled with its name, followed by a 修改 button that
		// ends the form row.
		for (final Subqueryinfo sub : querycond.getSubquerys()) {
			sub.getCbUse().setText(sub.getSubqueryname());
			condpanel.add(sub.getCbUse());
			condpanel.add(new JButton(new AbstractAction("修改") {
				public void actionPerformed(ActionEvent e) {
					editSubquery(sub);
				}
			}), new CFormlineBreak());
		}
		// Needed because components were swapped on a panel that may already be visible.
		condpanel.revalidate();
		condpanel.repaint();
	}

	void bindPickkey(final Querycondline ql, JComponent comp, final boolean second) {
		addEnterkeyTraver(comp);
		// Rebinding on each rebuild replaces the earlier pickvalue entry in the maps instead of
		// adding another.
		comp.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("F12"), "pickvalue");
		comp.getActionMap().put("pickvalue", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				pickValue(ql, second);
			}
		});
	}

	/**
	 * F12 in a value field.
	 */
	protected void pickValue(Querycondline ql, boolean second) {
		// Pickers are tried in a fixed order: the class hov for class lines, then the department
		// tree, then set select when a setquerydefid is present, and otherwise the field's own
		// hov, date dialog or combo popup.
		DBColumnDisplayInfo info = second ? ql.getDbcolumndisplayinfo1() : ql.getDbcolumndisplayinfo();
		String inlist = null;
		if (ql.isClasscondline()) {
			inlist = ClassquerycondMgr.getInstance().showClasshov(ql.getClassqlinfo());
		} else if (info.isDeptsearch()) {
			DeptTree dlg = new DeptTree(this, "选择部门");
			dlg.pack();
			dlg.setVisible(true);
			if (dlg.isOk())
				inlist = dlg.getResult();
		} else if (info.getSetquerydefid() != null && info.getSetquerydefid().length() > 0) {
			CSetSelect sel = new CSetSelect(this, info.getSetquerydefid());
			if (sel.isOk())
				inlist = sel.getResult();
		} else {
			JComponent comp = second ? ql.getCondEditcomp1() : ql.getCondEditcomp();
			if (info.isUsehov())
				info.showHovDialog();
			else if ("date".equalsIgnoreCase(info.getColtype()))
				info.showDatedialog();
			else if (comp instanceof JComboBox)
				((JComboBox) comp).showPopup();
			// For the field's own pickers the method returns here, without touching the line's
			// operator or use flag.
			return;
		}
		// A picked list always goes into the first value, switches the operator to OP_IN and ticks
		// the line. A null result, such as a department tree closed without OK, changes nothing.
		if (inlist != null) {
			ql.setValue(inlist);
			ql.setOpvalue(Querycondline.OP_IN);
			ql.getCbUse().setSelected(true);
		}
	}

	void editSubquery(Subqueryinfo sub) {
		// A null sub creates a new self-defined subquery. It joins querycond, ticked, only if the
		// user confirms; the delete flag removes whichever subquery was edited.
		boolean isnew = sub == null;
		if (isnew)
			sub = new Subqueryinfo("", Subqueryinfo.TYPE_SELFDEF, "m");
		// With no logged-in user the employee id is empty instead of causing a failure.
		String employeeid = ClientUserManager.getCurrentUser() == null ? "" : ClientUserManager.getCurrentUser().getUserid();
		InputsubqueryDlg dlg = new InputsubqueryDlg(this, "自定义查询", sub, querycond, opid, employeeid, modelbase);
		dlg.pack();
		dlg.setVisible(true);
		if (dlg.isDeleteflag()) {
			querycond.getSubquerys().remove(sub);
		} else if (dlg.isOk() && isnew) {
			sub.getCbUse().setSelected(true);
			querycond.getSubquerys().add(sub);
		}
		// Rebuilt in every case so that the checkbox titles follow the subquery names.
		buildCondpanel();
	}

	/**
	 * Opens the layout designer on the master (and detail) model of the dialog.
	 */
	void designQuerycond() {
		// A CMdeModel supplies both master and detail, a CSteModel only a master; any other model
		// gets a warning and no designer.
		CSteModel master = null, detail = null;
		if (modelbase instanceof CMdeModel) {
			master = ((CMdeModel) modelbase).getMasterModel();
			detail = ((CMdeModel) modelbase).getDetailModel();
		} else if (modelbase instanceof CSteModel) {
			master = (CSteModel) modelbase;
		}
		if (master == null) {
			warnMessage("提示", "没有可设计的模型");
			return;
		}
		// The designer gets both the live conditions and the snapshot; only OK replaces querycond.
		CQuerycondDesignDlg dlg = new CQuerycondDesignDlg(this, "查询条件设计", master, detail, querycond, prodquerycond);
		dlg.pack();
		dlg.setVisible(true);
		if (!dlg.isOk())
			return;
		querycond = dlg.getQuerycond();
		buildCondpanel();
		pack();
	}

	public Querycond getQuerycond() {
		return querycond;
	}

	public boolean isConfirm() {
		return confirm;
	}

	public void setVisible(boolean b) {
		if (b && querycond != null) {
			// Showing the dialog resets confirm, so closing it any way other than confirming
			// reports false.
			confirm = false;
			// the subqueries may have been replaced since initControl
			buildCondpanel();
		}
		super.setVisible(b);
	}

	/**
	 * OK: lines that must be queried need a value.
	 */
	protected void onOk() {
		// The first must-query line that is unticked or has an empty first value blocks OK with a
		// warning and keeps the dialog open; the second value is not checked.
		for (Querycondline ql : querycond) {
			if (ql.isQuerymust() && (!ql.getCbUse().isSelected() || ql.getValue().length() == 0)) {
				warnMessage("提示", "必须输入查询条件:" + ql.getTitle());
				return;
			}
		}
		onconfirm(true);
	}

	/**
	 * The user confirmed the conditions; stopflag closes the dialog.
	 */
	public void onconfirm(boolean stopflag) {
		// confirm is set before closing, so the caller resumes after the modal dialog with true.
		// onconfirm(false) records the confirmation while the dialog stays open.
		confirm = true;
		if (stopflag)
			super.onOk();
	}
}
