/*
 * Tree node for one trancode of a logic table. bind records the context and builds a
 * TrancodeSetuppane wired to a delete listener. onconfirm has the panel write its values back
 * through revBind and fires a node change only when that succeeds. A confirmed delete removes the
 * trancode from the logic table's list, informs the action listener and then detaches this node
 * from the tree model.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.npserver.databridge.setup.NodeactionListener;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;
import com.callebex.npserver.databridge.wrapper.TrancodeWrap;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.tree.DefaultTreeModel;

public class TrancodeNode extends Menutreenode{
	Databridgewrap databridge;
	Ltranwrap ltran;
	TrancodeWrap trancode;
	Logictablewrap logicTable;
	private TrancodeSetuppane setuppane;
	
	DefaultTreeModel treeModel;
	Menutreenode parentNode;
	
	public TrancodeNode(NodeactionListener actionlistener) {
		super(actionlistener);
	}
	
	public void bind(Databridgewrap databridge,Ltranwrap ltran,DefaultTreeModel treemodel,Menutreenode parentnode,TrancodeWrap trancodewrap,Logictablewrap logictablewrap) {
		this.databridge = databridge;
		this.ltran = ltran;
		this.trancode = trancodewrap;
		this.logicTable = logictablewrap;
		this.treeModel = treemodel;
		this.parentNode = parentnode;
		
		setuppane = new TrancodeSetuppane(databridge,ltran,logictablewrap,trancodewrap,this.new DeleteActionListener());
	}
	
	public JComponent getSetuppane() {
		// Rebinding builds a new panel from the current wrappers, so edits left unconfirmed in an
		// earlier panel are dropped.
		bind(databridge,ltran,treeModel,parentNode,trancode,logicTable);
		return setuppane;
	}
	
	public int onconfirm() {
		// Any nonzero revBind result becomes -1, and no change event is fired.
		if(this.setuppane.revBind() != 0)
			return -1;
		
		this.fireNodechanged();
		return 0;
	}
	
	public String toString() {
		if(trancode != null)
			return "对码:" + trancode.trancodename;
		else
			return "对码:";
	}
	
	class DeleteActionListener implements ActionListener{
		public void actionPerformed(ActionEvent e) {
			// Other action commands from the panel are ignored here.
			if(e.getActionCommand().equals("删除")) {
				if(!YesnoDialog.yesno("警告","确定要删除对码？"))
					return;
				
				// The data list is updated before the listener is told, and the tree node is
				// removed last; DefaultTreeModel throws IllegalArgumentException if this node has
				// no parent.
				logicTable.trancodes.remove(trancode);
				actionListener.deletedTrancode(TrancodeNode.this);
				
				TrancodeNode.this.treeModel.removeNodeFromParent(TrancodeNode.this);
			}
		}
	}
}
