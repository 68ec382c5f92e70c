/*
 * Listener told which operation code and panel key became active.
 */
package com.callebex.npclient.system;

public interface IOppageActiveListener {	
	public void opPageactive(String opcod,String oppanelKey);
}
