/*
 * Defines the query action of a transaction. createSetuppane builds an LtranActionpropSetuppane
 * for the source logic table, and onconfirm copies that pane's fields and checkbox back into the
 * inherited action fields. Per the class comment, success means a record was found and failure
 * means none.
 */
package com.callebex.npserver.databridge.actions;

import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import javax.swing.JComponent;

/**
 * 
 * 查询返回成功,表示有记录,失败表示无记录
 *
 */
public class LtranSelectaction extends LTranActionBase {

	private transient LtranActionpropSetuppane setupPane;

	public LtranSelectaction() {
	    super("查询","查询返回成功表示有记录，失败表示无记录");
	}

	public JComponent createSetuppane(Databridgewrap databridgewrap, Logictablewrap srclogictable,Ltranwrap ltranbackward) {
		setupPane = new LtranActionpropSetuppane(srclogictable,ltranbackward,this,false,true);
		return setupPane;
	}

	/**
	 * Reads setupPane, so createSetuppane must have run first. The action name and where clause
	 * are trimmed, and the other texts are taken as typed.
	 */
	public void onconfirm() {
		actionname=setupPane.textActionname.getText().trim();
		sourcetarget = setupPane.textSourcetarget.getText();
		logictablename = setupPane.textLogictablename.getText();
		dbtablename = setupPane.textDbtablename.getText();
		wheres = setupPane.textWheres.getText().trim();
		checkexistsubrecords=  setupPane.cbCheckexistsubrecords.isSelected();
	}
}
