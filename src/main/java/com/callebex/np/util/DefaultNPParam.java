/*
 * Holds process-wide settings as public static fields that any class reads and writes directly.
 * The only list, servershutdowncalls, is a CopyOnWriteArrayList, so it can be added to while it is
 * being iterated. Some values are set before login (debug database, context) and others at login
 * (defaultappsvrurl), and they are read later. getServerip, for example, only yields a host once
 * defaultappsvrurl has been set.
 */
package com.callebex.np.util;

import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;

import com.callebex.sns.gui.IMMessageSendIF;

/**
 * Global run parameters of the client and the server. All members are public static; StartNp
 * creates an instance with the no-arg constructor and sets the fields by reflection.
 */
public class DefaultNPParam {
	/** 1 = the server runs in this JVM (SendHelper) */
	public static int debug = 0;
	/** 1 = developer mode */
	public static int develop = 0;

	/** database of the in-process server in debug mode, set by each screen's main */
	public static String debugdbip;
	/**
	 * Port, service id and account of the debug database, used together with debugdbip.
	 */
	public static int debugdbport = 1521;
	public static String debugdbsid;
	public static String debugdbusrname;
	public static String debugdbpasswd;

	/** web context name of the server */
	public static String prodcontext = "npserver";
	/** http://host:port/npserver/clientrequest.do, set at login */
	public static String defaultappsvrurl;
	/** real server address when a proxy stands in between; "" when none */
	public static String realsvripport = "";
	public static int serverudpport = 0;
	public static String npversion = "";

	/** true inside the server */
	public static boolean runonserver = false;
	/**
	 * Starts as the loader that loaded this class; being a public field, it can be reassigned.
	 */
	public static ClassLoader classloader = DefaultNPParam.class.getClassLoader();
	public static ClassLoader lanucherclassloader;
	/** run when the server stops */
	public static CopyOnWriteArrayList<Runnable> servershutdowncalls = new CopyOnWriteArrayList<Runnable>();

	public static boolean startwithsplash = false;
	public static boolean useopcodelogin = false;
	public static boolean usedynamicPassword = false;
	public static boolean useldaplogin = false;
	public static String loginwintitle;
	public static String mainwintitle;
	public static String rootname = "NP";
	public static String[] argv;

	public static IMMessageSendIF imsend;
	public static int databridgeresultshow = 0;
	public static boolean systemrunning = true;
	public static boolean online = false;
	public static long lastrecvsvrresptime = 0;

	/**
	 * An instance carries no state of its own, since every field is static.
	 */
	public DefaultNPParam() {
	}

	/**
	 * Host of the application server, taken from defaultappsvrurl; null when it is not set.
	 */
	public static String getServerip() {
		// new URL throws for a null or malformed string, and the catch turns that into null.
		try {
			return new URL(defaultappsvrurl).getHost();
		} catch (Exception e) {
			return null;
		}
	}
}
