/*
 * Round-trips a ClientRequest and a ServerResponse through their byte form. writeData goes into a
 * byte array, and readData fills a fresh object built with the no-argument constructor. Each field
 * is then compared: the command, auth string, context values, a parameter command, a table with
 * row status, a large binary and per-line save results.
 */
package com.callebex.np.communicate;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

/** A request and a response travel as bytes and come back equal (client <-> server). */
class WireTest {

	/**
	 * Builds a one-row table whose row status is set to 1, so the test can see the status survive
	 * the trip alongside the values.
	 */
	static DBTableModel goods() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("goodsid", "number", "货品ID", true));
		cols.add(new DBColumnDisplayInfo("goodsname", "varchar", "品名"));
		DBTableModel dm = new DBTableModel(cols);
		dm.appendRow();
		dm.setItemValue(0, "goodsid", "1");
		dm.setItemValue(0, "goodsname", "糖浆");
		dm.setdbStatus(0, 1);
		return dm;
	}

	@Test
	void requestKeepsCommandsContextAndLargeData() throws Exception {
		ClientRequest req = new ClientRequest("npclient:login");
		ParamCommand pcmd = new ParamCommand();
		pcmd.addParam("userid", "0");
		// The same parameter name is given twice.
		pcmd.addParam("userid", "again");
		req.addCommand(pcmd);
		DataCommand dcmd = new DataCommand();
		dcmd.setDbmodel(goods());
		req.addCommand(dcmd);
		// The array is 100 KB with only its last byte non-zero, so a short or misaligned read
		// fails on the length or on that byte.
		byte[] big = new byte[102400];
		big[102399] = 7;
		req.addCommand(new BinfileCommand(big));
		req.setAuthstring("auth1");
		req.putContextvalue("jobid", "j1");

		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		req.writeData(bo);
		ClientRequest back = new ClientRequest();
		back.readData(new ByteArrayInputStream(bo.toByteArray()));

		assertEquals("npclient:login", back.getCommand());
		assertEquals("auth1", back.getAuthstring());
		assertEquals("j1", back.getContextvalue("jobid"));
		// The test never puts msgid; whatever value the request holds for it must arrive
		// unchanged.
		assertEquals(req.getContextvalue("msgid"), back.getContextvalue("msgid"));
		// Three commands were added but four come back, so index 0 holds a command the request
		// already had. The added ones sit at 1 to 3 in the order they were added.
		assertEquals(4, back.getCommandcount());
		ParamCommand p = (ParamCommand) back.commandAt(1);
		// a name given again takes the new value
		assertEquals(1, p.getNvpairs().size());
		assertEquals("again", p.getValue("userid"));
		DBTableModel dm = ((DataCommand) back.commandAt(2)).getDbmodel();
		assertEquals("糖浆", dm.getItemValue(0, "goodsname"));
		assertEquals(1, dm.getdbStatus(0));
		byte[] bigback = ((BinfileCommand) back.commandAt(3)).getBindata();
		assertEquals(102400, bigback.length);
		assertEquals(7, bigback[102399]);
	}

	@Test
	void responseKeepsContextAndSaveResults() throws Exception {
		ServerResponse resp = new ServerResponse();
		resp.setReqversion("version3");
		ResultCommand rc = new ResultCommand();
		RecordTrunk line = new RecordTrunk(2);
		// Gives the line a result code and message, which the response must carry back.
		line.setSaveresult(1, "主键重复");
		rc.addLineresult(line);
		resp.addCommand(rc);
		// The response carries its own context values, as the request does.
		resp.putContextvalue("serverperiod", "12");

		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		resp.writeData(bo);
		ServerResponse back = new ServerResponse();
		back.readData(new ByteArrayInputStream(bo.toByteArray()));

		assertEquals("12", back.getContextvalue("serverperiod"));
		assertEquals(1, back.getCommandcount());
		RecordTrunk l = ((ResultCommand) back.commandAt(0)).getLineresults().get(0);
		assertEquals(1, l.getSaveresult());
		assertEquals("主键重复", l.getSavemessage());
	}
}
