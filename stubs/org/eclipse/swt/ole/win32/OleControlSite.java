// Stand-in for SWT's Windows-only OLE support (org.eclipse.swt.ole.win32), which the Linux SWT jar
// lacks: the site of an ActiveX control. There is no OLE on this platform, so no control can be
// created: the constructor throws SWTException(ERROR_NOT_IMPLEMENTED), which callers take as
// "control not installed".
package org.eclipse.swt.ole.win32;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Composite;

public class OleControlSite {
	public OleControlSite(Composite parent, int style, String progId) {
		throw new SWTException(SWT.ERROR_NOT_IMPLEMENTED);
	}

	public void addEventListener(int eventID, OleListener listener) {
	}

	public void removeEventListener(int eventID, OleListener listener) {
	}
}
