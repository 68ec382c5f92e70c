/*
 * Modal dialog asking for a query name and whether it is the default condition; the caller reads
 * getQueryName and isDefault afterwards. OK is refused with a message while the name is empty.
 */
package com.callebex.np.gui.control;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class QuerySaveDlg extends CDialogOkcancel
{
	private static final long serialVersionUID = 1L;

	private JTextField queryField;
	private CCheckBox defaultCheckBox;
	private boolean defaultValue;
	
	public QuerySaveDlg(Dialog owner, String title, String name, boolean isdefault) {
		super(owner, title, true);
		dialogInit();
		// Must be set before createPanel runs below, since the check box takes its starting value
		// from this field.
		defaultValue = isdefault;
		getContentPane().add(createPanel(name),BorderLayout.CENTER);
		getContentPane().add(super.createOkcancelPane(),BorderLayout.SOUTH);
		localCenter();
	}
	
	private JPanel createPanel(String name) {
		JPanel panel = new JPanel();
		JLabel jl = new JLabel("查询名称:");
		jl.setName("jl");
		jl.setPreferredSize(new Dimension(60, 27));
		queryField = new JTextField(name);
		queryField.setName("jf");
		queryField.setPreferredSize(new Dimension(150, 27));
		defaultCheckBox = new CCheckBox("是否默认条件");
		defaultCheckBox.setName("isdefault");
		defaultCheckBox.setValue(defaultValue);
		panel.add(jl);
		panel.add(queryField);
		panel.add(defaultCheckBox);
		return panel;
	}
	
	protected void onOk() {
		// Only a non-empty name reaches the base onOk; otherwise the message is shown and
		// super.onOk is not called.
		if (queryField.getText() == null || queryField.getText().length() <= 0) {
			CMessageDialog.infoMessage(this, "提示", "查询名称必须填写");
		}
		else {
			super.onOk();
		}
	}
	
	public String getQueryName() {
		return queryField == null ? "" : queryField.getText();
	}
	
	public boolean isDefault() {
		return defaultCheckBox == null ? false : defaultCheckBox.isSelected();
	}
}
