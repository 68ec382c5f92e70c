/*
 * Edits one approval node of a process: a form for the node's own fields sits above a table of its
 * three actions, under a button bar. The constructor copies the node into the form model and its
 * actions into actionModel. doConfirm copies both back into the same Qfnode and its action
 * objects, then reports to the QfsetupIF listener, which also handles adding nodes, deleting and
 * authorization setup. The entry condition and description fields open an expression editor
 * through invokeMultimdehov.
 */
package com.callebex.qf.setup;

import com.callebex.ide.designpanel.DesignablePanel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.HovListener;
import com.callebex.np.gui.control.HovcondIF;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.qf.common.Qf;
import com.callebex.qf.common.Qfnode;
import com.callebex.qf.common.QfnodeAction;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public class QfnodesetupPane extends SetuppaneBase implements HovcondIF {
	Qf qf;
	Qfnode qfnode;
	NodePanel nodePanel;
	QfsetupIF listener;

	public QfnodesetupPane(Qf aqf,Qfnode anode,QfsetupIF alistener) {
		qf = aqf;
		qfnode = anode;
		listener = alistener ;
		setLayout(new BorderLayout());
		add(createButtonBar(),BorderLayout.NORTH);
		JSplitPane splitpane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		add(splitpane,BorderLayout.CENTER);
		nodePanel = new NodePanel();
		DBTableModel nodedbmodel = Qfnode.createDbmodel();
		
		// Both expression columns get this pane as condition provider and an empty listener;
		// NodePanel forwards invokeMultimdehov here, where these two columns open the expression
		// editor.
		nodedbmodel.getDBColumnDisplayInfo("entrycond").setHovcondif(this);
		nodedbmodel.getDBColumnDisplayInfo("entrycond").setHovlistener(new NullHovListener());
		nodedbmodel.getDBColumnDisplayInfo("entrydesc").setHovcondif(this);
		nodedbmodel.getDBColumnDisplayInfo("entrydesc").setHovlistener(new NullHovListener());
		
		nodePanel.createFromDbmodelNew(nodedbmodel);
		splitpane.setLeftComponent(nodePanel);
		
		// The form works on row 0 only: the node's single-row model is bound there, synced, then
		// pushed to the visible fields.
		nodePanel.getDbmodel().bindDbmodel(0,qfnode.toDbmodel(),0);
		nodePanel.getDbmodel().synvalue2dbvalue(0);
		nodePanel.dbmodel2form();
		
		actionModel = QfnodeAction.createDbmodel();
		// Rows go in as pass, refuse, restart, but doConfirm matches them back by the actionname
		// value, not by position.
		actionModel.appendRecord(qfnode.getPassaction().toDbmodel().getRecordThunk(0));
		actionModel.appendRecord(qfnode.getRefuseaction().toDbmodel().getRecordThunk(0));
		actionModel.appendRecord(qfnode.getRestartaction().toDbmodel().getRecordThunk(0));
		authTable = new CEditableTable(
				new Sumdbmodel(actionModel));
		// copyActionValues reads none of these four id columns.
		authTable.removeColumn("actionid");
		authTable.removeColumn("nodeid");
		authTable.removeColumn("pid");
		authTable.removeColumn("opid");
		
		JScrollPane authScrollPane = new JScrollPane(authTable);
		splitpane.setRightComponent(authScrollPane);
		splitpane.setDividerLocation(400);
	}
	class NodePanel extends DesignablePanel {
		public NodePanel() {
			super("qfnodepane");	
		}
		public void invokeMultimdehov(String colname) {
			QfnodesetupPane.this.invokeMultimdehov(colname);
		}
	}
	/**
	 * Each button only hands off: confirm to doConfirm, adding a node and authorization to the
	 * listener, deletion to confirmDelete. The strut sets the delete button apart.
	 */
	Box createButtonBar() {
		Box buttonbar = new Box(BoxLayout.X_AXIS);
		buttonbar.add(new JButton(new AbstractAction("确认修改") {
			public void actionPerformed(ActionEvent e) {
				doConfirm();
			}
		}));
		buttonbar.add(new JButton(new AbstractAction("增加审批结点") {
			public void actionPerformed(ActionEvent e) {
				listener.newNode(qf);
			}
		}));
		buttonbar.add(new JButton(new AbstractAction("设置授权") {
			public void actionPerformed(ActionEvent e) {
				listener.setupAuth(qf,qfnode);
			}
		}));
		buttonbar.add(Box.createHorizontalStrut(60));
		buttonbar.add(new JButton(new AbstractAction("删除结点") {
			public void actionPerformed(ActionEvent e) {
				confirmDelete();
			}
		}));
		return buttonbar;
	}
	private DBTableModel actionModel;
	private CEditableTable authTable;
	/**
	 * Returns false and leaves qfnode untouched when levelid is not an integer; otherwise copies
	 * the form and action rows into qfnode and reports whether the level changed.
	 */
	@Override
	public boolean doConfirm() {
		super.doConfirm();
		
		// stopEdit comes first so a value still in an open editor is included when form2dbmodel
		// copies the form into the model.
		nodePanel.stopEdit();
		nodePanel.form2dbmodel();
		DBTableModel formModel = nodePanel.getDbmodel();
		
		boolean levelchanged = false;
		
		try {
			// parseInt throws on null, empty or non-numeric text such as "3a", and the catch shows
			// the message; a parsed value equal to the current level, e.g. 3 and 3, leaves
			// levelchanged false.
			int levelid = Integer.parseInt(formModel.getItemValue(0, "levelid"));
			if(levelid != qfnode.getLevelid()) {
				qfnode.setLevelid(levelid);
				levelchanged = true;
			}
		} catch(Exception ex) {
			CMessageDialog.errorMessage((Frame)null, "提示", "必须输入数字类型1-10的级别");
			return false;
		}
		qfnode.setEntrycond(formModel.getItemValue(0, "entrycond"));
		qfnode.setEntrydesc(formModel.getItemValue(0, "entrydesc"));
		qfnode.setUseflag(formModel.getItemValue(0, "useflag"));
		
		qfnode.setDbstatus(formModel.getdbStatus(0));
		
		// A row whose actionname matches none of the three names is skipped.
		authTable.stopEdit();
		for(int i = 0; i < actionModel.getRowCount(); i++) {
			String actionname = actionModel.getItemValue(i, "actionname");
			if(actionname.equals("审批通过")) {
				copyActionValues(qfnode.getPassaction(),actionModel,i);
			} else if(actionname.equals("审批拒绝")) {
				copyActionValues(qfnode.getRefuseaction(),actionModel,i);
			} else if(actionname.equals("审批驳回")) {
				copyActionValues(qfnode.getRestartaction(),actionModel,i);
			}
		}
		listener.nodeUpdated(qf,qfnode,levelchanged);
		return true;
	}
	/**
	 * Copies only the use flag, the two hotkey fields and the db status of one row; despite the
	 * parameter name it serves all three actions.
	 */
	private void copyActionValues(QfnodeAction passaction,
			DBTableModel actionModel, int row) {
		passaction.setActionuseflag(actionModel.getItemValue(row, "actionuseflag"));
		passaction.setHotkey(actionModel.getItemValue(row, "hotkey"));
		passaction.setHotkeycontrol(actionModel.getItemValue(row, "hotkeycontrol"));
		passaction.setDbstatus(actionModel.getdbStatus(row));
	}
	/**
	 * Answering no leaves everything untouched; on yes the form row's status is set before the
	 * listener is asked to delete the node.
	 */
	void confirmDelete() {
		StringBuffer message = new StringBuffer();
		message.append("结点删除后不能恢复，确定要删除\"").append(qfnode.toString()).append("\"吗?");
		if(!YesnoDialog.yesno("删除警告", message.toString()))
			return ;
		nodePanel.getDbmodel().setdbStatus(0, 3); //标记为删除状态
		listener.deleteNode(qf,qfnode);
	}
	public boolean canInvokehov(String colname) {
		return true;
	}
	public String getHovOtherWheres(String colname) {
		return null;
	}
	/**
	 * Both branches work alike: flush the form into the model, open the editor on the current text
	 * with the listener's data-item model, and write the result back only on OK. Other column
	 * names are ignored.
	 */
	public void invokeMultimdehov(String colname) {
		if(colname.equals("entrycond")) {
			nodePanel.stopEdit();
			nodePanel.form2dbmodel();
			String expr = nodePanel.getDbmodel().getItemValue(0, "entrycond");
			EditexprDlg exprdlg = new EditexprDlg((Frame)null,listener.getDataitemdefdm(),expr);
			exprdlg.pack();
			exprdlg.setVisible(true);
			if(exprdlg.isOk()) {
				nodePanel.getDbmodel().setItemValue(0, "entrycond", exprdlg.getExpr());
				nodePanel.dbmodel2form();
			}
		} else if(colname.equals("entrydesc")) {
			nodePanel.stopEdit();
			nodePanel.form2dbmodel();
			String expr = nodePanel.getDbmodel().getItemValue(0, "entrydesc");
			EditexprDlg exprdlg = new EditexprDlg((Frame)null,listener.getDataitemdefdm(),expr);
			exprdlg.pack();
			exprdlg.setVisible(true);
			if(exprdlg.isOk()) {
				nodePanel.getDbmodel().setItemValue(0, "entrydesc", exprdlg.getExpr());
				nodePanel.dbmodel2form();
			}
		}
	}
	/**
	 * Installed on the expression columns so their focus and lookup callbacks do nothing here.
	 */
	class NullHovListener implements HovListener {
		public void gainFocus(DBColumnDisplayInfo arg0) {
			
		}
		public void lostFocus(DBColumnDisplayInfo arg0) {
			
		}
		public void on_hov(DBColumnDisplayInfo arg0, DBTableModel arg1) {
			
		}
		
	}
}
