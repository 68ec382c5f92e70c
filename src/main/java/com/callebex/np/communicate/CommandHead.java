/*
 * Two-string header that CommandFactory reads and writes in the same order, version then
 * commandtype; the fields are package-visible so readCommand can switch on commandtype.
 */
package com.callebex.np.communicate;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Head written before every command: the version, then the type name that
 * CommandFactory.readCommand dispatches on.
 */
public class CommandHead {
	String version = "";
	String commandtype = "";

	public CommandHead() {
	}

	public void read(InputStream in) throws Exception {
		version = CommandFactory.readString(in);
		commandtype = CommandFactory.readString(in);
	}

	public void write(OutputStream out) throws Exception {
		CommandFactory.writeString(version, out);
		CommandFactory.writeString(commandtype, out);
	}

	public boolean equals(CommandHead other) {
		if (other == null)
			return false;
		// String.valueOf turns a null field into "null", so two heads with null versions compare
		// equal.
		return String.valueOf(version).equals(String.valueOf(other.version))
				&& String.valueOf(commandtype).equals(String.valueOf(other.commandtype));
	}
}
