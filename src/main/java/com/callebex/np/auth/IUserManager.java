/*
 * Contract for saving, loading by id, deleting and listing user run info, plus clearing every
 * session.
 */
package com.callebex.np.auth;

import java.util.Vector;

public interface IUserManager {
	public void saveUser(Userruninfo user);
	public Userruninfo loadUser(String userId);
	public void delete(String userid);
	public Vector<Userruninfo> list();
	
	public void removeAllSession();

}
