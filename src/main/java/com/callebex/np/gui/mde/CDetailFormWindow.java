/*
 * Gives a detail form window its own toolbar, taken from MdeControlFactory's detail toolbar
 * builder, and its key bindings. setHotkey binds Ctrl+W to the "隐藏" action and Escape to "cancel"
 * on the given container, both active while any descendant has focus. It then lets
 * MdeControlFactory add further hotkeys to the content pane. Query hotkeys are used when the
 * form's model is a CQueryStemodel, and normal ones otherwise.
 */
package com.callebex.np.gui.mde;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CSteFormWindow;
import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.ste.CQueryStemodel;
import com.callebex.np.gui.ste.Steform;

import java.awt.Container;
import java.awt.HeadlessException;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class CDetailFormWindow extends CSteFormWindow {

	public CDetailFormWindow(CFrame owner,Steform steform,ActionListener actionlistener,String procparam) throws HeadlessException{
		super(owner,steform,actionlistener,procparam);
	}

	@Override
	protected CStetoolbar createToolbar() {
		return MdeControlFactory.createMdedtltoolbar(actionlistener);
	}
	
	@Override
	protected void setHotkey(Container cp) {
		// The cast assumes the container passed in is a JComponent; any other container throws
		// ClassCastException.
		JComponent c=(JComponent)cp;
		 //隐藏窗口
		 KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_W,
		                                        KeyEvent.CTRL_MASK, false);
		    String aname="隐藏";
		    // The input map links the keystroke to an action name and the action map links that
		    // name to the action, so both entries must use the same string.
		    c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, aname);
		    c.getActionMap().put(aname, new SteformAction(aname));
		 //退出窗口
		 KeyStroke ks2 = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,
		                                          0,
		                                          false);
		    String aname2 = "cancel";
		    c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks2, aname2);
		    c.getActionMap().put(aname2, new SteformAction(aname2));  
		// The choice depends on the model's runtime type; a CQueryStemodel subclass also takes the
		// query branch.
		if(steform.getStemodel() instanceof CQueryStemodel){
			MdeControlFactory.setQueryHotkey((JComponent)this.getContentPane(),this);
		}else{
			MdeControlFactory.setHotkey((JComponent)this.getContentPane(),this);
		}
	}
	
	
}
