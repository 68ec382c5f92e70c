/*
 * Tree node for the trancodes of one logic table; its label shows how many child nodes it has.
 * bind stores the data bridge, ltran, data source and logic table, and the panel's "新增对码" button
 * passes them, together with this node, to the listener's newTrancode.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.npserver.databridge.setup.NodeactionListener;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class TrancodemenuNode extends Menutreenode
{
	Logictablewrap logicTable;
	Datasourcewrap datasource;
	Databridgewrap databridge;
	Ltranwrap ltran;

	public TrancodemenuNode(NodeactionListener al)
	{
		super(al);
	}

	public void bind(Databridgewrap db,Ltranwrap l,Datasourcewrap d,Logictablewrap lt)
	{
		this.databridge = db;
		this.ltran = l;
		this.datasource = d;
		this.logicTable = lt;
	}
	public String toString()
	{
		// For example, a node with 3 children shows "对码:3个".
		return "对码:"+this.getChildCount()+"个";
	}

	public JComponent getSetuppane()
	{
		JPanel pan = new JPanel();
		pan.setLayout(new FlowLayout(FlowLayout.LEADING));
		pan.add(new JButton(new AbstractAction("新增对码"){
			public void actionPerformed(ActionEvent e)
			{
				// Whenever the data bridge has any ltrans, the first one replaces the ltran given
				// to bind.
				if(TrancodemenuNode.this.databridge != null)
					if(TrancodemenuNode.this.databridge.ltrans.size()>0)
						TrancodemenuNode.this.ltran = TrancodemenuNode.this.databridge.ltrans.get(0);
				actionListener.newTrancode(databridge,ltran,datasource,TrancodemenuNode.this,logicTable);
			}
			}));
		return pan;
	}
}
