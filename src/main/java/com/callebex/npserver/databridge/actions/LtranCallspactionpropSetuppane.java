/*
 * Builds the property form for a stored-procedure call action and edits the procedure name and its
 * parameters through a CallspparamsDlg. Unlike the service and bridge forms, it takes no
 * Databridgewrap and leaves the procedure-name field editable, so the name can be typed in or set
 * by the dialog. The parameter button resolves the logic table named in the form from the source
 * table or through ltranbackward. It opens the dialog with the field's current text and
 * actionbase.callparams, and on OK writes the trimmed name and updateSets into actionbase.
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

public class LtranCallspactionpropSetuppane extends LtranActionpropSetuppane {

	public LtranCallspactionpropSetuppane(Logictablewrap srclogictable,
			Ltranwrap ltranbackward, LTranActionBase actionbase) {
		super();
		// A failure is only printed; init() still runs.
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
		// 存储过程名
		proppane.add(new JLabel("存储过程名:"));
		textcallspname = new CPlainTextField();
		textcallspname.setPreferredSize(new Dimension(400, 30));
		// No line break, so the parameter button sits on the same row.
		proppane.add(textcallspname);
		// Left editable; a typed name reaches actionbase.callspname through the action's
		// onconfirm, which trims it.
		textcallspname.setText(actionbase.callspname);
		//设置参数
		AbstractAction setupcallsps=new AbstractAction("调用参数") {
			@Override
			public void actionPerformed(ActionEvent e) {
				 setupCallspparams();
			}
			
		};
		proppane.add(new JButton(setupcallsps), new CFormlineBreak());
		
		return proppane;
	}
	
	protected void setupCallspparams(){
		// Only empty text is blocked; whitespace passes and then fails the lookup.
		if (textLogictablename.getText().length() == 0) {
			CMessageDialog.errorMessage((Frame) null, "警告", "先设置逻辑表再设置要插入的表");
			return ;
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
			if (logictable == null) {
				CMessageDialog.errorMessage((Frame) null, "错误", "找不到逻辑表:"
						+ textLogictablename.getText());
				return;
			}
		}
		CallspparamsDlg dlg = new CallspparamsDlg("设置调用参数",
				ltranbackward.targetds, logictable, 
				textcallspname.getText(), actionbase.callparams);
		dlg.pack();
		dlg.setVisible(true);
		// On cancel neither the field nor actionbase is touched.
		if (!dlg.isOk())
			return;
		this.textcallspname.setText(dlg.nameField.getText().trim());
		actionbase.callspname=dlg.nameField.getText().trim();
		// The old parameter list is replaced, not merged.
		this.actionbase.callparams=dlg.updateSets;

		
	}

}
