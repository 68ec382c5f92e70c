/*
 * Declares stdcall native entry points, bound through JNA, that pass video capture device names as
 * byte arrays.
 */
package com.callebex.npclient.video;

import com.sun.jna.win32.StdCallLibrary;

public interface AnychatDll extends StdCallLibrary {
	public int BRAC_EnumVideoCapture(byte[] mVideogbk,byte[] mVideoutf8);
	public int BRAC_SelectVideoCapture(byte[] videoname);
	public int BRAC_GetCurVideoCapture(byte[] videoname, int nCapturelen);
}
