/*
 * Detail grid of the historical wait-event screen. For the condition it is given, it loads
 * statement text and execution statistics from v$sql and swaps them into the grid. Errors are
 * logged, not thrown.
 */
package com.callebex.npclient.waiteventhis;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;

import java.awt.HeadlessException;

import org.apache.log4j.Category;

public class HiswaiteventDetail extends CDetailModel{
	public HiswaiteventDetail(){
		
	}

	public HiswaiteventDetail(CFrame frame, String name, CMdeModel parent) throws HeadlessException {
		super(frame, name, parent);
		
	}
	@Override
	public String getTablename(){
		
		return "v$sql";
	}

	/**
	 * wheres goes in verbatim after where, so it has to be a full, non-empty predicate.
	 */
	protected void doRetrieve(String wheres, DBTableModel dm) {
		Category log = Category.getInstance(getClass());
		String sql = "select t.SQL_FULLTEXT,t.SQL_ID,t.SHARABLE_MEM,t.PERSISTENT_MEM,t.RUNTIME_MEM,t.FETCHES,t.BUFFER_GETS,t.CONCURRENCY_WAIT_TIME,t.USER_IO_WAIT_TIME,"
				+ "\nt.OPTIMIZER_MODE,t.OPTIMIZER_COST,t.CPU_TIME,t.ELAPSED_TIME,t.LOCKED_TOTAL,t.PINNED_TOTAL"
				+ " from v$sql t where "
				+ wheres;

		RemotesqlHelper helper = new RemotesqlHelper();
		try {
			DBTableModel tmpdm = helper.doSelect(sql, 0, 1000);
			log.info("tmpdm.rowcount=" + tmpdm.getRowCount());
			if(tmpdm.getRowCount()>0){
			
			}
			// Clearing waits until doSelect has succeeded, so a failed query keeps the grid's old
			// rows. An exception from bindMemds is raised only after the grid was cleared.
			dm.clearAll();
			dm.bindMemds(tmpdm);
			
		} catch (Exception e) {
			log.error("Error",e);
		}
		
		
	}

	
	
}
