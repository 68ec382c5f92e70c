/*
 * Describes the goods table to CSteModel: the table name, and the save command string that
 * Pub_goods_dbprocess's class comment names.
 */
package com.callebex.np.demo.ste;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.ste.CSteModel;

import java.awt.HeadlessException;

/**
 * 演示用的商品单表(pub_goods: goodsid, opcode, goodsname ...)，规则设置对话框的演示程序用它取数据表
 */
public class Pub_goods_ste extends CSteModel {
	public Pub_goods_ste(CFrame frame) throws HeadlessException {
		super(frame, "商品");
	}

	public String getTablename() {
		return "pub_goods";
	}

	public String getSaveCommandString() {
		// Must stay equal to the command handled by Pub_goods_dbprocess, or saves will not reach
		// it.
		return "pub_goods.保存";
	}
}
