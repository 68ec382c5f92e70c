/*
 * Edits the top-level settings of one process in a form under a two-button bar. The constructor
 * loads the Qf into the form's single row and attaches a column picker to the two column-name
 * fields. doConfirm copies every form value back into the same Qf and reports it through
 * Qfupdated. The optional Qfinstance supplies the columns for that picker.
 */
package com.callebex.qf.setup;

import com.callebex.ide.designpanel.DesignablePanel;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.HovcondIF;
import com.callebex.qf.common.Qf;
import com.callebex.qf.common.Qfinstance;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;

public class Qfsetuppane extends SetuppaneBase {
	Qf qf;
	QfPanel formPanel;
	QfsetupIF listener;
	/**
	 * May be null; then the column picker does nothing.
	 */
	Qfinstance qfinstance = null ;

	public Qfsetuppane(Qf aqf,Qfinstance qfinst,QfsetupIF alistener) {
		qf = aqf;
		listener = alistener ;
		qfinstance = qfinst ;
		setLayout(new BorderLayout());
		add(createButtonBar(),BorderLayout.NORTH);
		formPanel = new QfPanel();
		formPanel.createFromDbmodelNew(Qf.createDbmodel());
		add(formPanel,BorderLayout.CENTER);
		
		formPanel.getDbmodel().bindDbmodeldbvalue(0,qf.toDbmodel(),0);
		formPanel.dbmodel2form();
		formPanel.getDbmodel().getDBColumnDisplayInfo("deptidcolname").setHovcondif(new ColumnSelector("deptidcolname"));
		formPanel.getDbmodel().getDBColumnDisplayInfo("sndmsgcolname").setHovcondif(new ColumnSelector("sndmsgcolname"));
	}
	/**
	 * Lookup condition for one column-name field: canInvokehov runs the picker over the instance's
	 * columns itself, writes the first selected colname into columnName of row 0, and always
	 * returns false.
	 */
	class ColumnSelector implements HovcondIF {
		String columnName ;
		public ColumnSelector(String colname) {
			super();
			this.columnName = colname;
		}
		public String getHovOtherWheres(String colname) {
			return null ;
		}
		public void invokeMultimdehov(String arg0) {
		}
		public boolean canInvokehov(String colname) {
			if(qfinstance != null) {
				formPanel.stopEdit();
				SelectcolnameHov cdlg = SelectcolnameHov.create((Frame)null,"选列",qfinstance.getOpdm());
				cdlg.pack();
				cdlg.setVisible(true);
				if(cdlg.isOk()) {
					int rows[] = cdlg.getTable().getSelectedRows();
					// Confirming with no row selected leaves the field unchanged.
					if(rows == null || rows.length == 0) {
						return false ;
					}
					String colval = cdlg.getDbmodel().getItemValue(rows[0], "colname");
					
					formPanel.getDbmodel().setItemValue(0, columnName, colval);
					formPanel.dbmodel2form();
				}
			}
			return false;
		}
	}
	Box createButtonBar() {
		Box buttonbar = new Box(BoxLayout.X_AXIS);
		buttonbar.add(new JButton(new AbstractAction("确定修改") {
			public void actionPerformed(ActionEvent e) {
				doConfirm();
			}
		}));
		buttonbar.add(new JButton(new AbstractAction("增加审批结点") {
			public void actionPerformed(ActionEvent e) {
				listener.newNode(qf);
			}
		}));
		return buttonbar;
	}
	class QfPanel extends DesignablePanel {
		public QfPanel() {
			super("qfpane");	
		}
	}
	/**
	 * Nothing is validated here, so it always returns true. autostart becomes true only for the
	 * exact text "1"; null, empty or "0" give false.
	 */
	@Override
	public boolean doConfirm() {
		super.doConfirm();
		
		formPanel.form2dbmodel();
		DBTableModel formModel = formPanel.getDbmodel();
		qf.setPname(formModel.getItemValue(0, "pname"));
		qf.setFailtreate(formModel.getItemValue(0, "failtreate"));
		qf.setFailtreatetype(formModel.getItemValue(0, "failtreatetype"));
		qf.setSuccesstreate(formModel.getItemValue(0, "successtreate"));
		qf.setSuccesstreatetype(formModel.getItemValue(0, "successtreatetype"));
		qf.setUsestatus(formModel.getItemValue(0, "usestatus"));
		qf.setAutostart("1".equals(formModel.getItemValue(0, "autostart")));
		qf.setDbstatus(formModel.getdbStatus(0));
		qf.setSndmsgflag(formModel.getItemValue(0, "sndmsgflag"));
		qf.setSndmsgcolname(formModel.getItemValue(0, "sndmsgcolname"));
		qf.setDeptidcolname(formModel.getItemValue(0, "deptidcolname"));
		qf.setDbtablename(formModel.getItemValue(0, "dbtablename"));
		qf.setEntryid(formModel.getItemValue(0, "entryid"));
		qf.setRollbackapprovewheres(formModel.getItemValue(0, "rollbackapprovewheres"));
		listener.Qfupdated(qf);
		return true;
	}
}
