/*
 * Callbacks for a DBTableModel retrieval: start, progress in parts, finish and error, each passed
 * the model being filled.
 */
package com.callebex.np.gui.control;

public interface DBTableModelEvent {
	public void retrieveStart(DBTableModel updatetable);

	public int retrievePart(DBTableModel updatetable,int resultcode,int aPartRefreshRowNum,int itemcount,int fetchrow);
	public int retrievePart(DBTableModel updatetable,String s);

	public void retrieveFinish(DBTableModel updatetable);

	public void retrieveError(DBTableModel updatetable,String s);

}
