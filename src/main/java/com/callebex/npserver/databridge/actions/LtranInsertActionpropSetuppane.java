/*
 * Builds the property form for an insert action and adds a button and a read-only field for the
 * target insert table. The constructor stores its arguments and sets showupdatecols to false
 * before calling init(). The insert-table button resolves the logic table named in the form, from
 * the source table or through ltranbackward. It opens an InsertcolsDlg filled with the stored
 * insert table and columns, and on OK writes the table name and updateSets straight into
 * actionbase.
 */
package com.callebex.npserver.databridge.actions;

import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LtranInsertActionpropSetuppane extends LtranActionpropSetuppane {

	public LtranInsertActionpropSetuppane(Logictablewrap srclogictable,
			Ltranwrap ltranbackward, LTranActionBase actionbase) {
		super();
		try {
			logictablenamedataflavor = new DataFlavor(
					LtranActionpropSetuppane.LogictableTransferable.class,
					"logictablename");
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.srclogictable = srclogictable;
		this.ltranbackward = ltranbackward;
		this.actionbase = actionbase;
		// Set before init(), so anything init() reads already sees false.
		this.showupdatecols = false;
		init();
	}

	@Override
	protected JPanel createProppane() {
		JPanel proppane = new JPanel();
		proppane.setLayout(new CFormlayout(2, 2));
		// 动作名
		proppane.add(new JLabel("动作名"));
		textActionname = new CPlainTextField();
		textActionname.setPreferredSize(new Dimension(400, 30));
		proppane.add(textActionname, new CFormlineBreak());
		textActionname.setText(actionbase.actionname);
		// 逻辑表名
		proppane.add(new JLabel("逻辑表名"));
		textSourcetarget = new CPlainTextField();
		textSourcetarget.setPreferredSize(new Dimension(100, 30));
		proppane.add(textSourcetarget);
		textSourcetarget.setEditable(false);
		textSourcetarget.setText(actionbase.sourcetarget);
		textLogictablename = new CPlainTextField();
		textLogictablename.setPreferredSize(new Dimension(400, 30));
		proppane.add(textLogictablename, new CFormlineBreak());
		textLogictablename.setText(actionbase.logictablename);
		// 数据库表名
		proppane.add(new JLabel("数据库表名"));
		textDbtablename = new CPlainTextField();
		textDbtablename.setPreferredSize(new Dimension(400, 30));
		proppane.add(textDbtablename, new CFormlineBreak());
		textDbtablename.setText(actionbase.dbtablename);

		// 插入的表
		AbstractAction setuplastupdatedate = new AbstractAction("设置插入的表") {
			@Override
			public void actionPerformed(ActionEvent e) {
				setupInserttable();
			}

		};
		proppane.add(new JButton(setuplastupdatedate));

		textInserttable = new CPlainTextField();
		textInserttable.setPreferredSize(new Dimension(400, 30));
		// Read-only; it is filled from actionbase.inserttablename when the form is built.
		textInserttable.setEditable(false);
		proppane.add(textInserttable, new CFormlineBreak());
		textInserttable.setText(actionbase.inserttablename);
		return proppane;
	}

	protected void setupInserttable() {
		// Only an empty name is rejected; whitespace passes and then hits the not-found error.
		if (textLogictablename.getText().length() == 0) {
			CMessageDialog.errorMessage((Frame) null, "警告", "先设置逻辑表再设置要插入的表");
			return;
		}

		String tablename = textLogictablename.getText();
		Logictablewrap logictable = null;
		if (srclogictable.logictablename.equals(tablename)) {
			// 发现就是原逻辑表
			logictable = srclogictable;
		} else {
			// 从逻辑表关系中寻找
			logictable = ltranbackward.getLogictable(textLogictablename
					.getText());
		}
		// This check sits after both branches, so it covers the ltranbackward lookup as well as
		// the source-table case.
		if (logictable == null) {
			CMessageDialog.errorMessage((Frame) null, "错误", "找不到逻辑表:"
					+ textLogictablename.getText());
			return;
		}
		InsertcolsDlg dlg = new InsertcolsDlg("设置插入表",
				ltranbackward.targetds, logictable, actionbase.inserttablename,
				actionbase.insertcols );
		dlg.pack();
		dlg.setVisible(true);
		// On cancel actionbase keeps its previous table and columns.
		if (!dlg.isOk())
			return;
		// Stored as the dialog returns it, without trimming, unlike the names in the call forms.
		this.actionbase.inserttablename = dlg.tableNameField.getText();
		this.actionbase.insertcols = dlg.updateSets;

	}

}
