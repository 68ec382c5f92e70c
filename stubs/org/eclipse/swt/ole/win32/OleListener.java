// Stand-in for SWT's Windows-only OLE support (org.eclipse.swt.ole.win32), which the Linux SWT jar
// lacks: a listener for OLE control events. The tree only passes listeners on and implements none;
// no event ever fires here.
package org.eclipse.swt.ole.win32;

public interface OleListener {
}
