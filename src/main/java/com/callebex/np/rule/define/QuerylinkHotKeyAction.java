/*
 * Swing action for a query-link hot key: when fired, it passes its stored QuerylinkInfo to the
 * caller's processQuerylinkHotKey, but only when the caller is a CSteModel; with any other caller
 * it does nothing.
 */
package com.callebex.np.rule.define;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.QuerylinkInfo;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * 查询链接热键动作
 *
 */
 
class QuerylinkHotKeyAction extends AbstractAction{
	private Object caller;
	private QuerylinkInfo queryLinkInfo;

	public QuerylinkHotKeyAction(QuerylinkInfo queryLinkInfo,Object caller){		
		this.queryLinkInfo = queryLinkInfo;
		this.caller=caller;
	}
	public void actionPerformed(ActionEvent e) {
		if(caller instanceof CSteModel){
			((CSteModel)caller).processQuerylinkHotKey(queryLinkInfo);		
		}
	}
	
	
}
