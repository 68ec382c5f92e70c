// Stand-in for SWT's Windows-only OLE support (org.eclipse.swt.ole.win32), which the Linux SWT jar
// lacks: calls an OLE control's members by dispatch ID. No control exists here, so no name has
// an ID (-1, which callers check for) and invoke answers null, as SWT does when a call fails.
package org.eclipse.swt.ole.win32;

import java.util.Arrays;

public final class OleAutomation {
	public OleAutomation(OleControlSite site) {
	}

	public int[] getIDsOfNames(String[] names) {
		int[] ids = new int[names.length];
		Arrays.fill(ids, -1);
		return ids;
	}

	public Variant invoke(int dispIdMember) {
		return null;
	}

	public Variant invoke(int dispIdMember, Variant[] rgvarg) {
		return null;
	}

	public void dispose() {
	}
}
