/*
 * Callbacks a setup pane uses to report edits to the owner of the process being set up: creating,
 * updating and deleting the process and its nodes, plus authorizations, data items and commands.
 * getDataitemdefdm supplies the model the node pane hands to the expression editor.
 */
package com.callebex.qf.setup;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.qf.common.Qf;
import com.callebex.qf.common.Qfdata;
import com.callebex.qf.common.Qfdisablecommand;
import com.callebex.qf.common.Qfnode;
import com.callebex.qf.common.QfnodeAuth;

public interface QfsetupIF {
	void newQf();
	
	void Qfupdated(Qf qf);
	void newNode(Qf qf);
	void nodeUpdated(Qf qf, Qfnode qfnode,boolean levelchanged);
	void setupAuth(Qf qf, Qfnode qfnode);
	void authUpdated(Qf qf,Qfnode qfnode);
	void deleteNode(Qf qf, Qfnode qfnode);
	void addAuth(Qfnode node,QfnodeAuth auth);
	void delAuth(Qfnode node,QfnodeAuth auth);
	void addData(Qf qf,Qfdata data);
	void dataUpdated(Qf qf);
	void addCommand(Qf qf, Qfdisablecommand command);
	void commandUpdated(Qf qf);
	
	DBTableModel getDataitemdefdm();
}
