/*
 * Callback contract ScanDialog uses: image to show, rescan, and release.
 */
package com.callebex.np.gui.oxc;

import java.io.File;

public interface Scanable
{
	public File getImage();
	public void scanAgain();
	public void dispose();
}
