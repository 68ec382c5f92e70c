/*
 * Shows a given result model in a read-only grid wrapped by Sumdbmodel for totals. The grid sits
 * in a 1024 by 700 scroll pane, with a button panel above whose close button disposes the frame.
 */
package com.callebex.npserver.databridge.setup;

import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ViewltranresultFrame extends CFrame{

	
	DBTableModel model;
	public ViewltranresultFrame(DBTableModel model) throws HeadlessException {
		this.model = model;
		this.buildTable();
		this.localCenter();
	}
	
	/**
	 * The grid fills the centre of the layout and the button panel sits at the north edge.
	 */
	void buildTable(){
		Container c = this.getContentPane();
		c.setLayout(new BorderLayout());

		CEditableTable grid = new CEditableTable(new Sumdbmodel(model));
		grid.setReadonly(true);
		JScrollPane sp = new JScrollPane(grid);
		sp.setPreferredSize(new Dimension(1024,700));
		c.add(sp,BorderLayout.CENTER);
		c.add(this.createButtonPanel(),BorderLayout.NORTH);
	}
	
	JPanel createButtonPanel(){
		JPanel bp = new JPanel();
		JButton close = new JButton(new AbstractAction("关闭"){
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		bp.add(close);
		return bp;
	}
}
