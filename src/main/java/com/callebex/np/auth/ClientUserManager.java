/*
 * Static holder the client shares for a date string and the current user run info. Setters can
 * replace either value, and getCurrentUser never returns null because it creates an empty user on
 * first use.
 */
package com.callebex.np.auth;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ClientUserManager{
	private static String serverDate="";
	public static void setServerDate(String sd){
		serverDate=sd;
	}
	public static String getServerDate(){
		return serverDate;
	}
	static{
		// Runs after the empty-string initializer on the field, so the date starts as the client's
		// current local day in yyyy-MM-dd form.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		serverDate=sdf.format(new Date());
	}
	private static Userruninfo currentUser = null;

	public static Userruninfo getCurrentUser() {
		if (currentUser == null) {
			currentUser =new Userruninfo();
		
		}
		return currentUser;
	}

	public static void setCurrentUser(Userruninfo user) {
		currentUser = user;
	}
}
