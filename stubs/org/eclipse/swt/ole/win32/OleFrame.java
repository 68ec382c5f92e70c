// Stand-in for SWT's Windows-only OLE support (org.eclipse.swt.ole.win32), which the Linux SWT jar
// lacks: the frame that would hold an OLE control. Here it is a plain empty Composite.
package org.eclipse.swt.ole.win32;

import org.eclipse.swt.widgets.Composite;

public final class OleFrame extends Composite {
	public OleFrame(Composite parent, int style) {
		super(parent, style);
	}
}
