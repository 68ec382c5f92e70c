// Stand-in for SWT's Windows-only OLE support (org.eclipse.swt.ole.win32), which the Linux SWT jar
// lacks: an argument or result of an OLE call, here a plain holder of an int, a String or nothing.
package org.eclipse.swt.ole.win32;

public final class Variant {
	private final Object value;

	public Variant() {
		value = null;
	}

	public Variant(int val) {
		value = Integer.valueOf(val);
	}

	public Variant(String string) {
		value = string;
	}

	public int getInt() {
		// A String or an empty value gives 0 here, where SWT tries to coerce it to int and throws
		// if that fails.
		return value instanceof Integer ? ((Integer) value).intValue() : 0;
	}

	public String getString() {
		return value == null ? null : value.toString();
	}

	public boolean getBoolean() {
		return getInt() != 0;
	}
}
