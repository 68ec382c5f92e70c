/*
 * Keeps an ordered list of string pairs for a "param" command and serialises them with
 * CommandFactory's short and string codecs. Writing and reading use the same order, name before
 * value.
 */
package com.callebex.np.communicate;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Named string parameters, in the order added; a name already present takes the new value. Written as
 * the pair count, then each name and value.
 */
public class ParamCommand extends CommandBase {
	protected Vector<NVPair> nvpairs = new Vector<NVPair>();

	public ParamCommand() {
		commandhead.commandtype = "param";
	}

	public ParamCommand(CommandHead commandhead) {
		super(commandhead);
	}

	public void addParam(String name, String value) {
		// This is a linear search. A pair with a null name is never matched, so each addParam with
		// a null name appends a new pair.
		for (NVPair nv : nvpairs) {
			if (nv.name != null && nv.name.equals(name)) {
				nv.value = value;
				return;
			}
		}
		nvpairs.add(new NVPair(name, value));
	}

	/**
	 * The value of the first pair with this name, or null.
	 */
	public String getValue(String name) {
		for (NVPair nv : nvpairs) {
			if (nv.name != null && nv.name.equals(name)) {
				return nv.value;
			}
		}
		return null;
	}

	public Vector<NVPair> getNvpairs() {
		return nvpairs;
	}

	protected void writeData(OutputStream out) throws Exception {
		// The reader takes its loop count from this short, so it must equal the number of pairs
		// written after it.
		CommandFactory.writeShort(nvpairs.size(), out);
		for (NVPair nv : nvpairs) {
			CommandFactory.writeString(nv.name, out);
			CommandFactory.writeString(nv.value, out);
		}
	}

	protected void readData(InputStream in) throws Exception {
		int count = CommandFactory.readShort(in);
		// Clearing first means reading into a reused command replaces its pairs instead of
		// appending to them.
		nvpairs.clear();
		for (int i = 0; i < count; i++) {
			// The name is read first so that the two strings keep the writeData order.
			String name = CommandFactory.readString(in);
			nvpairs.add(new NVPair(name, CommandFactory.readString(in)));
		}
	}

	public void free() {
	}

}
