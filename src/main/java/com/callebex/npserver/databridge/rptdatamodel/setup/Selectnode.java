/*
 * Tree node for one report query. It keeps the data model and the query, shows them in its own
 * RptselectSetuppane, and forwards confirmation to that pane.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.databridge.rptdatamodel.wrap.RptselectWrap;

import javax.swing.JComponent;

public class Selectnode extends Menunodebase{
	DatabridgerptdatamodelWrap rptdatamodel ;
	RptselectWrap rptselect ;
	RptselectSetuppane setupPane = new RptselectSetuppane() ;
	
	public Selectnode(RptsetupIF setupif) {
		super(setupif);
	}

	public void bind( DatabridgerptdatamodelWrap rptdatamodelwrap, RptselectWrap rptselectwrap ){
		this.rptdatamodel = rptdatamodelwrap ;
		this.rptselect = rptselectwrap ;
		setupPane.bind(rptdatamodel, rptselect, this, setupif);
	}
	
	@Override
	public JComponent getSetuppane() {
		// Rebinds on every request so the pane reflects the current query before it is shown.
		setupPane.bind(rptdatamodel, rptselect, this, setupif);
		return setupPane ;
	}
	
	@Override
	public String toString() {
		// The tree label shows the query's name.
		return "查询:"+rptselect.selectname ;
	}
	
	@Override
	public int onconfirm() {
		return setupPane.onconfirm();
	}
}
