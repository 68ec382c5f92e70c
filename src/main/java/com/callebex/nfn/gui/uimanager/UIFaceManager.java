/*
 * Installs the JIDE default look and feel along with its extension, then turns off the dashed
 * focus indicator on trees.
 */
package com.callebex.nfn.gui.uimanager;

import com.jidesoft.plaf.LookAndFeelFactory;

import javax.swing.UIManager;

public class UIFaceManager {
	
	public static void installFace(){
		System.setProperty("java.awt.im.style","");
		LookAndFeelFactory.installDefaultLookAndFeelAndExtension();

	    // 关闭树的虚线焦点框
	    UIManager.getDefaults().put("Tree.drawDashedFocusIndicator", false);
	}
	
}
