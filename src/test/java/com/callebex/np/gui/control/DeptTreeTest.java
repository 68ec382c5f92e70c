package com.callebex.np.gui.control;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;

import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;

import com.callebex.np.client.RemoteConnector;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.system.LoginDialogForSplash;

/** F12 on a "col,T" condition: the department tree grows from the root row 0. */
class DeptTreeTest {

	@Test
	void treeStartsAtTheRootRow() throws Exception {
		DefaultNPParam.debug = 1;
		ServerResponse resp = SendHelper.sendRequest(LoginDialogForSplash.createLoginRequest("0", "admin"));
		RemoteConnector.setAuthstring(((ParamCommand) resp.commandAt(1)).getValue("authstring"));
		DeptTree d = new DeptTree((Dialog) null, "部门");
		d.pack();
		TreeModel m = d.tree.getModel();
		Object root = m.getRoot();
		assertTrue(m.getChildCount(root) >= 1);
		assertEquals("总部", ((DeptTree.DeptTreeNode) m.getChild(root, 0)).getRecord().get(1));
		d.dispose();
	}
}
