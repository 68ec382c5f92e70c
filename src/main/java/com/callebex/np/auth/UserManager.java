/*
 * Keeps server sessions in a static IUserManager store shared by all callers. login stamps a user
 * with a new authstring and saves it, getUser loads it back and drops it once idle too long, and
 * logout or removeAllSession delete entries. The store and lifetime come from setUsermanager or,
 * when that was never called, from a file store built on first use.
 */
package com.callebex.np.auth;

import com.callebex.npserver.server.sysproc.CurrentappHelper;
import com.callebex.springboot.config.NpsessionConfig;

import java.security.SecureRandom;

import org.apache.log4j.Category;

/**
 * The server's session registry: sessions by authstring, kept in an IUserManager store (the
 * Spring service "com.callebex.userservice"; in the in-process server a file store under nphome).
 * A session expires when it was not used for expiration seconds.
 */
public class UserManager {
	static Category logger = Category.getInstance(UserManager.class);
	private static IUserManager store = null;
	private static int expiration = 3600;
	private static final SecureRandom random = new SecureRandom();

	/** Called by the server program with its session store and session lifetime in seconds. */
	public static synchronized void setUsermanager(IUserManager usermanager, int expirationseconds) {
		store = usermanager;
		expiration = expirationseconds;
	}

	/**
	 * On first use without setUsermanager, nphome is set before NpsessionConfig is created, and
	 * the lifetime from that config replaces the default 3600 seconds.
	 */
	static synchronized IUserManager getStore() {
		if (store == null) {
			if (System.getProperty("nphome") == null) {
				System.setProperty("nphome", CurrentappHelper.guessAppdir().getPath());
			}
			NpsessionConfig conf = new NpsessionConfig();
			expiration = conf.getExpiration();
			store = new UserManagerServiceFile(conf);
		}
		return store;
	}

	/** Opens a session for the user: gives it a new authstring and stores it. */
	public static String login(Userruninfo user) {
		// The authstring is the current millis, a dot and 32 hex digits from 16 random bytes, so
		// two logins in the same millisecond differ by their random part.
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuffer sb = new StringBuffer();
		sb.append(System.currentTimeMillis()).append('.');
		for (byte x : b) sb.append(String.format("%02x", x));
		user.setAuthstring(sb.toString());
		getStore().saveUser(user);
		return user.getAuthstring();
	}

	/** The session of authstring, or null when there is none or it expired. */
	public static Userruninfo getUser(String authstring) {
		if (authstring == null || authstring.length() == 0) return null;
		Userruninfo u = getStore().loadUser(authstring);
		if (u == null) return null;
		long idle = System.currentTimeMillis() - u.getLastaccesstime();
		// With the default 3600 seconds, a session idle for more than 3,600,000 ms is deleted from
		// the store and treated as absent.
		if (idle > expiration * 1000L) {
			logger.info("session timeout " + authstring);
			getStore().delete(authstring);
			return null;
		}
		// Saving only after a minute of idleness keeps an active session from being rewritten on
		// every request, while its access time still moves forward well before expiry.
		if (idle > 60000L) {
			// the store stamps the access time when saving
			getStore().saveUser(u);
		}
		return u;
	}

	/** Stores a changed session (e.g. a new role). */
	public static void saveUser(Userruninfo user) {
		getStore().saveUser(user);
	}

	public static void logout(String authstring) {
		if (authstring == null || authstring.length() == 0) return;
		getStore().delete(authstring);
	}

	/** Logs every user out (all servers with the Redis store). */
	public static void removeAllSession() {
		getStore().removeAllSession();
	}

	/** True while the session of authstring is alive: the server has not lost it (restart, expiry). */
	public static boolean notreboot(String authstring) {
		return getUser(authstring) != null;
	}
}
