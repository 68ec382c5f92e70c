/*
 * Lays out the query parameters of a report data model on a draggable design pane kept in design
 * mode. Each getSetuppane call places the parameters of the bound model on the pane, while
 * onconfirm and onSaved pass straight through to it.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.rptcenter.setup.DragableDesignPane;

import javax.swing.JComponent;

public class RptparamlayoutNode extends Menunodebase {

	public RptparamlayoutNode(RptsetupIF setupif) {
		super(setupif);
		designPane=new DragableDesignPane();
		designPane.setDesignmodel(true);
	}
	public void bind(DatabridgerptdatamodelWrap rptdatamodelwrap){
		rptDatamodel=rptdatamodelwrap;
		
	}
	DatabridgerptdatamodelWrap rptDatamodel;	
	DragableDesignPane designPane=null;
	@Override
	public String toString() {
		return "查询条件布局";
	}
	@Override
	public JComponent getSetuppane() {
		// Runs on every call, and needs bind first, because rptDatamodel is null until then.
		rptDatamodel.paramsplaceonDesignform(designPane);
		return designPane;
	}
	@Override
	public int onconfirm() {
		return designPane.onconfirm();
	}

	@Override
	public void onSaved() {
		designPane.onSaved();
	}

}
