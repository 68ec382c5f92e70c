/*
 * Sends the selected rows of a table, and optionally those of a detail table, to the server in one
 * request, then writes the server's per-row results back into the source rows. doSend copies each
 * table's selected records into a new model through copySelectedRows, which also records where
 * each copied row came from. The request holds a parameter block with the JSON of the SendrowInfo,
 * then one data block per copied model. bindResults later uses those mappings to write each
 * returned row over its source row. A Sumdbmodel wrapper is unwrapped to its inner DBTableModel
 * both when reading and when writing back.
 */
package com.callebex.np.rule.define;

import com.google.gson.Gson;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.util.SendHelper;

import java.util.HashMap;

import org.apache.log4j.Category;

public class SendrowHelper {
	CTable table;
	CTable detailTable;
	Category logger = Category.getInstance(SendrowHelper.class);

	/**
	 * Serialized with Gson into the "gstring" parameter of every request.
	 */
	SendrowInfo info = null;

	public SendrowHelper(SendrowInfo info,CTable table,CTable detailTable) {
		this.table = table;
		this.detailTable = detailTable;
		this.logger = logger;
		this.info = info;
	}

	/**
	 * @throws Exception
	 */
	public void doSend() throws Exception {
		// Only the master table's selection is checked; a detail table with nothing selected still
		// adds a data block with zero rows.
		int[] selected = table.getSelectedRows();
		if (selected == null || selected.length == 0) {
			throw new Exception("必须选中记录再处理");
		}
		// Each map goes from a row index in the copied model to a row index in the source model;
		// selecting rows {3, 7} gives {0→3, 1→7}.
		HashMap<Integer,Integer> rowmapping = new HashMap<Integer,Integer>();
		HashMap<Integer,Integer> rowmapping2 = new HashMap<Integer,Integer>();
		DBTableModel dbs = copySelectedRows(table,rowmapping);
		
		DBTableModel dbs2 = null;
		if(detailTable != null){
			dbs2 = copySelectedRows(detailTable,rowmapping2);
		}

		ClientRequest request = new ClientRequest(info.getServercommand());

		//发送一个命令执行的描述
		ParamCommand param = new ParamCommand();
		request.addCommand(param);
		param.addParam("gstring", new Gson().toJson(this.info));

		//添加要保存的数据
		DataCommand dcmd = new DataCommand();
		dcmd.setDbmodel(dbs);
		request.addCommand(dcmd);
		if(dbs2 != null){
			//添加要保存的数据
			DataCommand dcmd2 = new DataCommand();
			dcmd2.setDbmodel(dbs2);
			request.addCommand(dcmd2);
		}
		// A reply whose command text does not start with "+OK" is thrown as an exception with that
		// text as its message.
		ServerResponse resp = SendHelper.sendRequest(request);
		logger.info("发送完成....");
		if (!resp.getCommand().startsWith("+OK")) {
			throw new Exception(resp.getCommand());
		}
		// Reply layout as read here: command 1 is a parameter block, command 2 holds the master
		// results, and command 3, present only when there are more than three commands, holds the
		// detail results.
		ParamCommand pcmd = (ParamCommand) resp.commandAt(1);

		DataCommand dcmd1 = (DataCommand) resp.commandAt(2);
		DBTableModel resultdb = dcmd1.getDbmodel();

		//回填状态
		bindResults(table,resultdb,rowmapping);
		//强制刷表
		table.repaint();
		
		if(resp.getCommandcount() > 3){
			DataCommand dcmd2 = (DataCommand) resp.commandAt(3);
			DBTableModel resultdb2 = dcmd2.getDbmodel();
			bindResults(detailTable,resultdb2,rowmapping2);
			//强制刷表
			detailTable.repaint();
		}
		return;
	}

	/**
	 * For each result row, finds the source row through the mapping and copies the server's values
	 * onto it. The result model must have no more rows than were sent: an unmapped index gives
	 * null, and unboxing it throws NullPointerException.
	 */
	void bindResults(CTable table,DBTableModel results,HashMap<Integer,Integer> mapping){
		DBTableModel selectaredb = (DBTableModel) table.getModel();
		if (selectaredb instanceof Sumdbmodel) {
			selectaredb = ((Sumdbmodel) selectaredb).getDbmodel();
		}		
		//回填结果数据
		for (int rowno = 0; rowno < results.getRowCount(); rowno++) {
			int saveresult = results.getRecordThunk(rowno).getSaveresult();
			String savemessage = results.getRecordThunk(rowno).getSavemessage();
			int realrowno = mapping.get(rowno).intValue();
			// The row's status is read before bindDbmodel and restored after it, so the server's
			// copy does not replace it; the save result and message are then attached to the row.
			int oldstatus = selectaredb.getRecordThunk(realrowno).getDbstatus();
			selectaredb.bindDbmodel(realrowno, results, rowno);
			selectaredb.getRecordThunk(realrowno).setDbstatus(oldstatus);
			selectaredb.getRecordThunk(realrowno)
					.setSaveresult(saveresult, savemessage);
		}
	}

	DBTableModel copySelectedRows(CTable table,HashMap<Integer,Integer> mapping){
		int[] selected = table.getSelectedRows();
		DBTableModel selectaredb = (DBTableModel) table.getModel();
		if (selectaredb instanceof Sumdbmodel) {
			selectaredb = ((Sumdbmodel) selectaredb).getDbmodel();
		}
		// copyStruct gives a model with the same structure and, as the loop relies on, rows
		// appended from zero.
		DBTableModel dbs = selectaredb.copyStruct();

		//挑出选中的记录,生成索引mapping
		for (int i = 0; i < selected.length; i++) {
			// The row count before the append is the index the new row gets, so it is used as the
			// mapping key.
			int rowcount_new = dbs.getRowCount();
			dbs.appendRecord(selectaredb.getRecordThunk(selected[i]));
			mapping.put(rowcount_new, selected[i]);
		}
		return dbs;
	}
}
