/*
 * Callback that AfterLoginFaced invokes with the logged-in user's run info.
 */
package com.callebex.npclient.system;

import com.callebex.np.auth.Userruninfo;

public interface AfterLoginIF {
	 
    public void afterlogin(Userruninfo user);
}
