/*
 * Decides, for the documents of one screen, what the quick approval flows allow. Commands that a
 * flow disables stay off until the document's instance has passed, and a document whose instance
 * waits or has passed cannot be edited or deleted. Every check maps a row of docmodel to its
 * primary key with getDocid, then asks QfEngineer, through hasDocinstance, for that document's
 * instance of each flow in allqfs. create builds the control from the op's flows, downloaded
 * twice: once for the flows in use and once in design mode. addMenu, submit and startAutoflows
 * package a row with createInstance, hand it to the engine, and report back through docmodel's
 * messages.
 */
package com.callebex.qf.common;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CModelBase;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.qf.setup.QfsetupFrm;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.apache.log4j.Category;

/**
 * The quick approval flows of a screen's op (CSteModel.qfeditctl): the commands disabled until a
 * document's approval passed, the popup items 流程设置 / 送审, and the start of the autostart flows
 * after a save. model is the op's model (ste or mde), docmodel its table of documents (the ste or
 * the master).
 */
public class Qfeditcontrol implements QfeditcontrolIF {
	static Category logger = Category.getInstance(Qfeditcontrol.class);
	CModelBase model;
	CSteModel docmodel;
	Vector<Qf> qfs;
	Vector<Qf> allqfs;

	/**
	 * qfs: the flows a document of the user starts; allqfs: every flow of the op, the ones a
	 * document may be in.
	 */
	public Qfeditcontrol(CModelBase model, CSteModel docmodel, Vector<Qf> qfs, Vector<Qf> allqfs) {
		this.model = model;
		this.docmodel = docmodel;
		this.qfs = qfs;
		this.allqfs = allqfs;
		// Gives a flow without its own table name the documents' table. For an mde, every flow
		// also gets the detail table, replacing whatever it held.
		for (Qf qf : qfs) {
			if (qf.getDbtablename() == null || qf.getDbtablename().length() == 0)
				qf.setDbtablename(docmodel.getTablename());
			if (model instanceof CMdeModel)
				qf.setDbdtltablename(((CMdeModel) model).getDetailModel().getTablename());
		}
	}

	/**
	 * The control of the flows in use of the model's op; null for a model without op or when the
	 * flows cannot be read.
	 */
	public static Qfeditcontrol create(CModelBase model, CSteModel docmodel) {
		// A detail model never gets its own control; only the master side's control answers for
		// the documents.
		if (docmodel instanceof CDetailModel)
			return null;
		if (docmodel instanceof CMasterModel)
			model = ((CMasterModel) docmodel).getMdemodel();
		if (model.getOpid() == null || model.getOpid().length() == 0)
			return null;
		try {
			// Any download failure is logged and gives null, so the screen runs as if the op had
			// no flows.
			return new Qfeditcontrol(model, docmodel, QfEngineer.downloadOpqfs(model.getOpid()).getQfs(),
					QfEngineer.downloadOpqfsDesignmode(model.getOpid()).getQfs());
		} catch (Exception e) {
			logger.error("download qf error", e);
			return null;
		}
	}

	/**
	 * false when a flow disables the command and the document of row has not passed approval.
	 */
	public boolean isCommandenable(int row, String command) {
		// The first flow that lists the command decides. For example, when a flow disables
		// "delete", that command is enabled only for a row whose instance has qfusestatus 2.
		for (Qf qf : qfs) {
			for (Qfdisablecommand cmd : qf.getDisablecommands()) {
				if (command.equals(cmd.getCommand()))
					return isPassed(row);
			}
		}
		return true;
	}

	boolean isPassed(int row) {
		return hasInstance(row, "2");
	}

	/**
	 * true when an instance of the op's flows for the document of row has one of qfusestatuses.
	 */
	boolean hasInstance(int row, String... qfusestatuses) {
		return hasDocinstance(getDocid(row), qfusestatuses);
	}

	/**
	 * true when an instance of the op's flows for the document docid has one of qfusestatuses.
	 */
	boolean hasDocinstance(String docid, String... qfusestatuses) {
		// A row with no key (out of range or no primary-key column) is never in a flow, and no
		// query is made for it.
		if (docid.length() == 0)
			return false;
		try {
			for (Qf qf : allqfs) {
				// One query per flow, and only row 0 of each answer is looked at. The first flow
				// whose instance has a wanted status gives true.
				DBTableModel dm = QfEngineer.queryQfinstance(model.getOpid(), qf.getPid(), docid);
				if (dm.getRowCount() > 0 && Arrays.asList(qfusestatuses).contains(dm.getItemValue(0, "qfusestatus")))
					return true;
			}
		} catch (Exception e) {
			// A failed query is logged and counts as no instance, so the row stays editable.
			logger.error("query qf instance error", e);
		}
		return false;
	}

	/**
	 * true while an instance of the op's flows for the document of row waits (qfusestatus 1) or has
	 * passed (2); a document never sent, returned (5) or refused (3) is not in approval.
	 */
	boolean isInapproval(int row) {
		return hasInstance(row, "1", "2");
	}

	/**
	 * false for every column (colname may be null: the document as a whole) of a document in
	 * approval.
	 */
	public boolean isColumneditable(int row, String colname) {
		return !isInapproval(row);
	}

	/**
	 * false when the document of the master row is in approval.
	 */
	public boolean canEditdetail(int rowoflevelnode) {
		return !isInapproval(rowoflevelnode);
	}

	/**
	 * false when the document of row is in approval: it and its attachments stay.
	 */
	public boolean canDelete(int rowoflevelnode) {
		return canDeletedoc(getDocid(rowoflevelnode));
	}

	/**
	 * canDelete for the document docid, shown by the screen or not (the attachment window's pkid).
	 */
	public boolean canDeletedoc(String docid) {
		return !hasDocinstance(docid, "1", "2");
	}

	String getDocid(int row) {
		DBTableModel dm = docmodel.getDBtableModel();
		// Out-of-range rows, a table without a primary-key column, and a null key all give "".
		if (row < 0 || row >= dm.getRowCount() || dm.getPkcolname() == null)
			return "";
		String docid = dm.getItemValue(row, dm.getPkcolname());
		return docid == null ? "" : docid;
	}

	/**
	 * 流程设置 (the designer for the op, tried on the rows shown) and, when the op has flows, 送审
	 * of the current document.
	 */
	public void addMenu(JPopupMenu menu) {
		menu.addSeparator();
		JMenuItem mi = new JMenuItem("快速审批流程设置");
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openSetup();
			}
		});
		menu.add(mi);
		// Without flows in use, only the setup item is added.
		if (qfs.size() == 0)
			return;
		mi = new JMenuItem("快速审批送审");
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				submit(docmodel.getRow());
			}
		});
		menu.add(mi);
	}

	void openSetup() {
		Qfinstance inst = new Qfinstance();
		inst.setOpid(model.getOpid());
		inst.setOpdm(docmodel.getDBtableModel());
		if (model instanceof CMdeModel)
			inst.setOpdtldm(((CMdeModel) model).getDetailModel().getDBtableModel());
		inst.setOptablename(docmodel.getTablename());
		QfsetupFrm frm = new QfsetupFrm();
		frm.setQfinstance(inst);
		frm.pack();
		frm.setVisible(true);
	}

	/**
	 * Sends the document of row into approval again (after a return, or a flow that is not
	 * started automatically).
	 */
	void submit(int row) {
		String docid = getDocid(row);
		if (docid.length() == 0)
			return;
		try {
			// A document that is waiting or has passed is refused with "不能重复送审", which is shown
			// through errorMessage.
			if (hasDocinstance(docid, "1", "2"))
				throw new Exception("不能重复送审");
			String currentpid = "";
			// Finds the flow the document already has an instance of, for example a returned one,
			// so the engine can start again from it. The value stays "" for a document that was
			// never sent.
			for (Qf qf : allqfs) {
				if (QfEngineer.queryQfinstance(model.getOpid(), qf.getPid(), docid).getRowCount() > 0) {
					currentpid = qf.getPid();
					break;
				}
			}
			QfactionResult r = QfEngineerManager.getInstance().createQfEngineer().qfStartagain(qfs,
					createInstance(row), 1, currentpid);
			docmodel.infoMessage("送审", r.getQfmemo());
		} catch (Exception e) {
			logger.error("qf submit error", e);
			docmodel.errorMessage("送审失败", e.getMessage());
		}
	}

	/**
	 * Starts the autostart flows for the saved rows (dbstatus 0) of rows.
	 */
	public void startAutoflows(DBTableModel rows) {
		DBTableModel dm = docmodel.getDBtableModel();
		for (int i = 0; i < rows.getRowCount(); i++) {
			// Only rows with dbstatus 0 are started; any other status is skipped.
			if (rows.getdbStatus(i) != 0)
				continue;
			// Finds the saved record's position among the documents' rows. A record that is no
			// longer shown is skipped.
			int row = dm.getDataVector().indexOf(rows.getRecordThunk(i));
			if (row < 0)
				continue;
			try {
				QfEngineerManager.getInstance().createQfEngineer().qfStart(qfs, createInstance(row), 2);
			} catch (Exception e) {
				logger.error("qf start error", e);
				docmodel.errorMessage("启动审批流程失败", e.getMessage());
			}
		}
	}

	/**
	 * The document of row: a one-row model of it (the engine reads row 0) and, for an mde, the
	 * detail rows shown.
	 */
	Qfinstance createInstance(int row) {
		DBTableModel dm = docmodel.getDBtableModel();
		// The copy keeps the display columns and the single record of row. Row 0 of the copy is
		// therefore the document.
		DBTableModel onerow = new DBTableModel(dm.getDisplaycolumninfos());
		onerow.addRecord(dm.getRecordThunk(row));
		Qfinstance inst = new Qfinstance();
		inst.setOpid(model.getOpid());
		inst.setOpmodelbase(model);
		inst.setDocid(getDocid(row));
		inst.setOpdm(onerow);
		if (model instanceof CMdeModel)
			inst.setOpdtldm(((CMdeModel) model).getDetaildbmodel(row));
		inst.setOptablename(docmodel.getTablename());
		return inst;
	}
}
