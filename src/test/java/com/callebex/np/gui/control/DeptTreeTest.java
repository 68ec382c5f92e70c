/*
 * Logs in, opens the department tree dialog with no owner, and checks that the tree has at least
 * one child under its root. The first child's record must hold 总部 in field 1.
 */
package com.callebex.np.gui.control;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.server.Testlogin;
import java.awt.Dialog;

import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;


/** F12 on a "col,T" condition: the department tree grows from the root row 0. */
class DeptTreeTest {

	@Test
	void treeStartsAtTheRootRow() throws Exception {
		Testlogin.login();
		DeptTree d = new DeptTree((Dialog) null, "部门");
		// pack realizes the dialog; the test reads the tree only after this.
		d.pack();
		TreeModel m = d.tree.getModel();
		Object root = m.getRoot();
		assertTrue(m.getChildCount(root) >= 1);
		assertEquals("总部", ((DeptTree.DeptTreeNode) m.getChild(root, 0)).getRecord().get(1));
		d.dispose();
	}
}
