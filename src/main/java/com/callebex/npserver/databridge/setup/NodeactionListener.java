/*
 * Callback contract through which menu-tree editing reports changes. It covers creating ltran,
 * ltran-backward and trancode entries, deleting them, renaming logic tables and reordering ltrans.
 */
package com.callebex.npserver.databridge.setup;

import com.callebex.npserver.databridge.setup.menutreenodes.Ltranbackwardnode;
import com.callebex.npserver.databridge.setup.menutreenodes.Ltrannode;
import com.callebex.npserver.databridge.setup.menutreenodes.Menutreenode;
import com.callebex.npserver.databridge.setup.menutreenodes.TrancodeNode;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranbackwardwrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

public interface NodeactionListener {
	/**
	 * 当菜单节点有更改时通知
	 */
	public void nodeChanged(Menutreenode n);
	public void newLtrannode(Menutreenode p, Ltranwrap tran);
	public void newLtranbackwardnode(Menutreenode p, Ltranbackwardwrap tbp);
	/**
	 * Receives the full context of the new trancode in one call: the databridge, the ltran, the
	 * data source, the table's menu node and its logic table.
	 */
	public void newTrancode(Databridgewrap databridge, Ltranwrap ltran, Datasourcewrap ds,
			Menutreenode tablenode, Logictablewrap lt);
	public void deletedLtran(Ltrannode n);
	public void deletedLtranbackward(Ltranbackwardnode n);
	public void deletedTrancode(TrancodeNode n);
	public void logictablenameChanged(Logictablewrap lt, String oldname, String newname);
	/**
	 * The move notifications carry only the ltran wrapper, not its tree node.
	 */
	public void ltranMoveUp(Ltranwrap ltran);
	public void ltranMoveDown(Ltranwrap ltran);

}
