/*
 * Table screen that loads the server's list of timed-out client records and lets the user clear
 * either the selected rows or all of them. onstartRun runs doQuery once at start. The two toolbar
 * buttons reach on_actionPerformed, which sends the matching clear request; each clear then calls
 * doQuery so the table shows the server's state afterwards. Every request treats a reply that does
 * not begin with "+OK" as an error and shows that reply text in a dialog.
 */
package com.callebex.npclient.netmoni;

import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.SendHelper;

import java.awt.HeadlessException;

public class Netmoniste extends CSteModel{
	 public Netmoniste() {
	}

	public Netmoniste(CFrame frm, String title) throws HeadlessException {
		super(frm, title);
	}

	public String getTablename() {
		return "";
	}

	public String getSaveCommandString() {
		return "";
	}

	public void doQuery() {
		ClientRequest request = new ClientRequest("npserver.查询网络超时客户端");
		
		// The query sends one empty ParamCommand, so the server gets no filter values.
		request.addCommand(new ParamCommand());
		
		try{
			setWaitCursor();
			ServerResponse response = SendHelper.sendRequest(request);
			
			// Any reply not starting with "+OK" becomes an exception, so the catch block shows the
			// server's reply text as the error.
			if(!response.getCommand().startsWith("+OK"))
				throw new Exception(response.getCommand());
			
			// The result rows come from the command at index 2 of the reply; a different command
			// type there makes the cast throw, and the catch below reports it.
			DBTableModel dbmodel = ((DataCommand) response.commandAt(2))
					.getDbmodel();
			// Clearing before binding replaces the old rows rather than adding the new ones after
			// them.
			this.dbmodel.clearAll();
			this.dbmodel.bindMemds(dbmodel);
			for (int x = 0; x < this.dbmodel.getRowCount(); x++) {
				this.dbmodel.setdbStatus(x, 0);
			}
			
			// Rows are sorted by hhmm descending, then by employeeid ascending within the same
			// hhmm.
			this.dbmodel.sort("hhmm:desc:employeeid:asc");
			this.sumdbmodel.fireDatachanged();
			tableChanged();
			// The first row is selected only when the query returned at least one row.
			if(this.dbmodel.getRowCount()>0){
				this.setRow(0);
			}
		}catch(Exception e){
			e.printStackTrace();
			errorMessage("error",e.getMessage());
		}finally{
			// Runs on success and on failure, so the wait cursor never stays on.
			setDefaultCursor();
		}
	}
	
	public void onstartRun(){
		doQuery();
	}
	
	/**
	 * The strings compared here are the command names given to the buttons in createToolbar; every
	 * command still goes on to the base class afterwards.
	 */
	protected int on_actionPerformed(String commandname){
		if("清除选中".equals(commandname))
			clearSelected();
		else if("清除全部".equals(commandname))
			clearAll();
		return super.on_actionPerformed(commandname);
	}

	private void clearAll() {
		ClientRequest request = new ClientRequest("npserver.清除全部网络超时客户端");
		
		try{
			ServerResponse response = SendHelper.sendRequest(request);
			
			if(!response.getCommand().startsWith("+OK"))
				throw new Exception(response.getCommand());
			
			doQuery();
		}catch(Exception e){
			e.printStackTrace();
			errorMessage("error",e.getMessage());
		}
	}

	private void clearSelected() {
		ClientRequest request = new ClientRequest("npserver.清除网络超时客户端");
		// The request model has the same columns but no rows, and it gets the selected rows' own
		// objects, not copies.
		DBTableModel model = dbmodel.copyStruct();
		// With no selection the method returns before anything is sent.
		int[] selected = table.getSelectedRows();
		if(selected==null||selected.length==0)
			return;
		
		for(int sel:selected){
			model.getDataVector().add(dbmodel.getDataVector().get(sel));
		}
		DataCommand corder = new DataCommand();
		request.addCommand(corder);
		corder.setDbmodel(model);
		
		try{
			ServerResponse response = SendHelper.sendRequest(request);
			
			if(!response.getCommand().startsWith("+OK"))
				throw new Exception(response.getCommand());
			
			// Reloads so the cleared rows disappear from the table.
			doQuery();
		}catch(Exception e){
			e.printStackTrace();
			errorMessage("error",e.getMessage());
		}
	}

	/**
	 * Each button uses the same string as its label and its command name, which on_actionPerformed
	 * matches.
	 */
	protected CStetoolbar createToolbar() {
		CStetoolbar tb = super.createToolbar();
		tb.addCommandbutton("清除选中", "清除选中");
		tb.addCommandbutton("清除全部", "清除全部");
		return tb;
	}
 }
