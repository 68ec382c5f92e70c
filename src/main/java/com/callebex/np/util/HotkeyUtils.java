/*
 * Builds the hotkey names offered for selection and maps a chosen name back to its KeyEvent code;
 * both use the same forms, such as "A", "7" and "F10".
 */
package com.callebex.np.util;

import java.awt.event.KeyEvent;
import java.util.ArrayList;

/**
 * Hotkey names offered in combo boxes: "无" (none), A-Z, 0-9, F1-F12.
 */
public class HotkeyUtils {

	public static String[] getKeynames() {
		ArrayList<String> names = new ArrayList<String>();
		names.add("无");
		for (char c = 'A'; c <= 'Z'; c++)
			names.add(String.valueOf(c));
		for (char c = '0'; c <= '9'; c++)
			names.add(String.valueOf(c));
		for (int i = 1; i <= 12; i++)
			names.add("F" + i);
		return names.toArray(new String[0]);
	}

	/** The KeyEvent VK_ code of a key name; -1 for "无" or an unknown name. */
	public static int getKeycode(String keyname) {
		// Trimming and upper-casing let "f5" and " a" match; null gives -1.
		String k = keyname == null ? "" : keyname.trim().toUpperCase();
		if (k.length() == 1 && (Character.isDigit(k.charAt(0)) || (k.charAt(0) >= 'A' && k.charAt(0) <= 'Z')))
			return k.charAt(0); // VK_0..VK_9 and VK_A..VK_Z equal the characters
		if (k.matches("F([1-9]|1[0-2])"))
			return KeyEvent.VK_F1 + Integer.parseInt(k.substring(1)) - 1;
		return -1;
	}
}
