/*
 * Tree node for choosing the bridge's source data source from the global list of named data
 * sources. bind must run before getSetuppane, because the panel reads both the bridge and the
 * global list that bind loads. Each getSetuppane call builds a combo box preselected with the
 * bridge's stored name. onconfirm writes the chosen name back, copies the matching global
 * definition into the bridge's source wrapper and notifies the listener.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.npserver.databridge.setup.NodeactionListener;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.GlobaldatasourcesWrap;

import java.awt.Dimension;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

//源数据源节点
public class SrcDatasourceNode extends Menutreenode{
	
	protected JPanel setuppane;
	protected CPlainTextField textDsname;
	/**
	 * After bind this is the same object as databridge.srcds, and onconfirm fills that object in
	 * place rather than replacing it.
	 */
	protected Datasourcewrap dswrap=null;;
	protected CPlainTextField textConnectpoolname;
	protected JRadioButton rblocal;
	protected JRadioButton rbRemoteflag;
	protected CPlainTextField textUrl;
	protected JComboBox cbdatasources;
	
	protected Databridgewrap databridge;
	protected GlobaldatasourcesWrap globalds;
	
	public SrcDatasourceNode() {}
		
	public SrcDatasourceNode(NodeactionListener actionlistener) {
		super(actionlistener);
	}

	public String toString(){
		if(dswrap != null)
			return "源数据源:" + dswrap.dsname;
		else
			return "源数据源：未设置";
	}
	/**
	 * A new panel and combo box are built on every call, so onconfirm reads the most recently
	 * built combo box and needs at least one prior call.
	 */
	public JComponent getSetuppane() {
		createSetuppane();
		return setuppane;
	}
	
	public void bind(Databridgewrap databridge) {
		this.databridge = databridge;
		this.dswrap = databridge.srcds;
		globalds = GlobaldatasourcesWrap.query();
	}
	
	public int onconfirm() {
		this.databridge.srcdsname = (String)cbdatasources.getSelectedItem();
		// Copying into the existing wrapper keeps every holder of that reference, including
		// dswrap, in step.
		databridge.srcds.copyFrom(globalds.getDatasource(databridge.srcdsname));
		this.actionListener.nodeChanged(this);
		return 0;
	}
	
	protected void createSetuppane() {				
		setuppane = new JPanel();
		
		setuppane.setLayout(new CFormlayout(2,2));
		JLabel label = new JLabel("数据源名");
		setuppane.add(label);
		// Names come from the list queried in bind, not from a fresh query.
		cbdatasources = new JComboBox(globalds.listDatasourcenames());
		setuppane.add(cbdatasources);
		cbdatasources.setPreferredSize(new Dimension(200,30));
		// If the stored name is not among the items, the non-editable combo box ignores the call
		// and keeps its first item selected.
		cbdatasources.setSelectedItem(databridge.srcdsname);

	}
}
