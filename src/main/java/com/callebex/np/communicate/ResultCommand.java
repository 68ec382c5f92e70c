/*
 * Carries the server's answer to a save: an overall result code, a message and one RecordTrunk per
 * line. The lines are serialised with RecordTrunk's own layout, one after another, after their
 * count. Writing and reading keep the same field order.
 */
package com.callebex.np.communicate;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Answer to a save: result (0 ok, 1 failure, 2 partly failed), a message, and one RecordTrunk per
 * row sent, in order, each with its saveresult/savemessage and saved values.
 */
public class ResultCommand extends CommandBase {
	protected int result = 0;
	protected String message = "";
	protected Vector<RecordTrunk> lineresults = new Vector<RecordTrunk>();

	public ResultCommand() {
		commandhead.commandtype = "result";
	}

	public ResultCommand(CommandHead commandhead) {
		super(commandhead);
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void addLineresult(RecordTrunk rt) {
		lineresults.add(rt);
	}

	public Vector<RecordTrunk> getLineresults() {
		return lineresults;
	}

	public RecordTrunk getLineresult(int i) {
		// Vector.elementAt throws for an index outside 0 to getLineresultCount() - 1.
		return lineresults.elementAt(i);
	}

	public int getLineresultCount() {
		return lineresults.size();
	}

	protected void writeData(OutputStream out) throws Exception {
		// The layout is: result as a short, the message, the line count as a short, and then each
		// RecordTrunk.
		CommandFactory.writeShort(result, out);
		CommandFactory.writeString(message, out);
		CommandFactory.writeShort(lineresults.size(), out);
		for (RecordTrunk rt : lineresults) {
			rt.writeData(out);
		}
	}

	protected void readData(InputStream in) throws Exception {
		result = CommandFactory.readShort(in);
		message = CommandFactory.readString(in);
		int count = CommandFactory.readShort(in);
		// Cleared before filling, so a reused command holds only the lines just read.
		lineresults.clear();
		for (int i = 0; i < count; i++) {
			lineresults.add(RecordTrunk.readData(in));
		}
	}

	public void free() {
	}
}
