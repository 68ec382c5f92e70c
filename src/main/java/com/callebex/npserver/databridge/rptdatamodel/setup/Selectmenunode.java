/*
 * Tree node that groups a report's query definitions. bind adds one child Selectnode per query in
 * the data model, through the tree's DefaultTreeModel. The node's panel offers a button that
 * creates an empty query and hands it, with its new node, to the RptsetupIF.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.databridge.rptdatamodel.wrap.RptselectWrap;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.tree.DefaultTreeModel;

public class Selectmenunode extends Menunodebase{
	
	DatabridgerptdatamodelWrap rptdatamodel ;
	JPanel setupPane = null ;
	
	public Selectmenunode(RptsetupIF setupif) {
		super(setupif);
		setupPane = buildButtonPanel();
	}

	/**
	 * Must run before the add button is used, because addNewSelect binds new nodes to the data
	 * model stored here.
	 */
	public void bind( DatabridgerptdatamodelWrap rptdatamodelwrap ){
		this.rptdatamodel = rptdatamodelwrap ;
		DefaultTreeModel treemodel = (DefaultTreeModel) setupif.getTree().getModel();
		
		for( RptselectWrap rptselect: rptdatamodelwrap.selects ){
			Selectnode selectnode = new Selectnode( setupif );
			selectnode.bind(rptdatamodelwrap, rptselect );
			// Inserting at getChildCount appends each child after the existing ones, and going
			// through the tree model keeps the displayed tree in step.
			treemodel.insertNodeInto( selectnode, this, this.getChildCount());
		}
	}
	
	@Override
	public String toString() {
		return "报表查询定义";
	}
	@Override
	public JComponent getSetuppane() {
		return setupPane;
	}
	
	/**
	 * Built once in the constructor and returned unchanged by getSetuppane.
	 */
	JPanel buildButtonPanel(){
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout( new FlowLayout(FlowLayout.LEADING ));
		JButton addbtn = new JButton( new AbstractAction( "新增查询" ){
			public void actionPerformed(ActionEvent e) {
				addNewSelect();
			}
		});
		buttonPane.add( addbtn );
		return buttonPane ;
	}

	void addNewSelect(){
		RptselectWrap rptselect = new RptselectWrap();
		Selectnode selectnode = new Selectnode( setupif );
		selectnode.bind(rptdatamodel, rptselect );
		
		setupif.newRptSelect( this, selectnode);
	}	

}
