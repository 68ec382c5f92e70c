/*
 * Edits the name of a report data model. The constructor builds the page at once so the name field
 * exists before bind fills it, onconfirm writes the trimmed text back, and the tree label shows
 * the name once a model is bound.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Rptmenunode extends Menunodebase {

	public Rptmenunode(RptsetupIF setupif) {
		super(setupif);
		// Builds the panel now, so bind can set the name field without a null field.
		this.getSetuppane();
	}
	@Override
	public String toString() {
		if(rptDatamodel==null)
			return "报表数据提取：";
		else
			return "报表数据提取："+rptDatamodel.datamodelname;
	}
	DatabridgerptdatamodelWrap rptDatamodel=null;
	public void bind(DatabridgerptdatamodelWrap rptdatamodelwrap){
		rptDatamodel=rptdatamodelwrap;
		datamodelNameField.setText(rptdatamodelwrap.datamodelname);
	}
	private JPanel setupPane;
	private CPlainTextField datamodelNameField;
	@Override
	public JComponent getSetuppane() {
		// The page is built only once; later calls return the same panel.
		if(setupPane!=null)return setupPane;
		setupPane=new JPanel();
		setupPane.setLayout(new CFormlayout(2,2));
		JLabel l=new JLabel("报表数据名：");
		setupPane.add(l);
		datamodelNameField=new CPlainTextField();
		datamodelNameField.setPreferredSize(new Dimension(200,30));
		setupPane.add(datamodelNameField);
		return setupPane;
	}
	@Override
	public int onconfirm() {
		// With no model bound there is nothing to save, and the call still reports 0.
		if (this.rptDatamodel==null) return 0;
		rptDatamodel.datamodelname=this.datamodelNameField.getText().trim();
		return 0;
	}

}
