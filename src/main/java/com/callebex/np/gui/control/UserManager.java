/*
 * Lets GUI code get the current user by handing the call to ClientUserManager.
 */
package com.callebex.np.gui.control;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;

/*
 * Gui层的用户管理
 * 
 * */
public class UserManager {
	public static Userruninfo getCurrentUser(){
		return ClientUserManager.getCurrentUser();
	}
	
}
