/*
 * Shows and edits a data bridge's name and the maximum number of logic-table rows it may query.
 * The form is built once in the constructor, bind fills it from a Databridgewrap, and onconfirm
 * writes the fields back and notifies listeners that the node changed.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.npserver.databridge.setup.NodeactionListener;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultTreeModel;

/**
 * <p>项目: 数据桥</p>
 * <p>功能: 显示数据桥的名称以及配置</p>
 */

public class DatabridgenameNode extends Menutreenode {

	Databridgewrap databridge = null;
	private CPlainTextField nameField;
	CNumberTextField maxRowsField;
	private JPanel setupPanel;

	public DatabridgenameNode(NodeactionListener nodelistener){
		super(nodelistener);
		buildPanel();
	}

	/**
	 * Returns empty until bind supplies a data bridge.
	 */
	public String toString() {
		if(databridge == null) return "";
		return "数据桥名:" + databridge.databridgename;
	}




	/**
	 * onconfirm dereferences databridge, so bind must run before it.
	 */
	public void bind(DefaultTreeModel treemodel,Databridgewrap databridgewrap) {
		this.databridge = databridgewrap;
		nameField.setText(databridgewrap.databridgename);
		maxRowsField.setText(databridgewrap.getMaxqueryrowcount() + "");
	}

	/**
	 * getSetuppane
	 *
	 * @return JComponent
	 */
	public JComponent getSetuppane() {
		return setupPanel;
	}

	void buildPanel(){
		setupPanel = new JPanel();
		setupPanel.setLayout(new CFormlayout(2,2));

		JLabel label = new JLabel("数据桥名：");
		setupPanel.add(label);

		nameField = new CPlainTextField();
		nameField.setPreferredSize(new Dimension(200,30));
		setupPanel.add(nameField,new CFormlineBreak());

		JLabel label1 = new JLabel("逻辑表最大记录数(受内存限制)");
		setupPanel.add(label1);

		maxRowsField = new CNumberTextField(0);
		maxRowsField.setPreferredSize(new Dimension(200,30));
		setupPanel.add(maxRowsField,new CFormlineBreak());
	}

	/**
	 * Non-numeric or empty input falls back to 1000, for example "" gives 1000. The change event
	 * fires only after both fields are stored, so listeners see the new name that toString shows.
	 */
	public int onconfirm() {
		databridge.databridgename = nameField.getText();
		try{
			databridge.setMaxqueryrowcount(Integer.parseInt(maxRowsField.getText()));
		}catch(Exception e){
			databridge.setMaxqueryrowcount(1000);			
		}
		fireNodechanged();
		return 0;
	}
}
