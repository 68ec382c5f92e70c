/*
 * Carries one DBTableModel as the body of a "data" command, and hands the model's own writeData
 * and readData the stream in both directions. The no-argument constructor marks the head as
 * "data", while the other constructor keeps the head it is given. A model must be set before
 * writing, and free() only drops this reference.
 */
package com.callebex.np.communicate;

import com.callebex.np.gui.control.DBTableModel;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Carries a DBTableModel; the body is DBTableModel.writeData. The "version2" layout that
 * ServerResponse writes for old clients has the same head and body: no client of another layout
 * exists.
 */
public class DataCommand extends CommandBase {
	protected DBTableModel dbmodel = null;

	public DataCommand() {
		commandhead.commandtype = "data";
	}

	public DataCommand(CommandHead commandhead) {
		super(commandhead);
	}

	public void setDbmodel(DBTableModel dbmodel) {
		this.dbmodel = dbmodel;
	}

	public DBTableModel getDbmodel() {
		return dbmodel;
	}

	protected void writeData(OutputStream out) throws Exception {
		dbmodel.writeData(out);
	}

	protected void readData(InputStream in) throws Exception {
		// Each read makes a new model, so a model taken earlier with getDbmodel keeps its rows.
		dbmodel = new DBTableModel();
		dbmodel.readData(in);
	}

	public void writeOldDataV2(OutputStream out) throws Exception {
		write(out);
	}

	public void readDataOldv2(InputStream in) throws Exception {
		readData(in);
	}

	/**
	 * Drops the model; it may still be used by whoever took it with getDbmodel.
	 */
	public void free() {
		dbmodel = null;
	}
}
