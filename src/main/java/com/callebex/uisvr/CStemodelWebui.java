/*
 * Adapts the inherited form model for web requests, doing queries, row appends, required-column
 * checks and saves through return codes, message buffers and exceptions. doqueryCond copies
 * incoming condition values into the querycond lines, builds the where text and passes it to
 * doQuerySlient. doQuerySlient merges extra wheres and the order-by, then loads every row in one
 * call through LargeselectHelper. checkrowSlient adds messages to each row's record save message.
 * savetoserverUI sends the modified model and holds the data lock while the request is in flight.
 */
package com.callebex.uisvr;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.CommandBase;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.DBTableModelEvent;
import com.callebex.np.gui.ste.Querycondline;
import com.callebex.np.util.LargeselectHelper;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.HeadlessException;
import java.util.Enumeration;
import java.util.HashMap;

import org.apache.log4j.Category;

public class CStemodelWebui extends CSteModelAp {
	Category logger = Category.getInstance(getClass());
	public CStemodelWebui() {

	}

	public CStemodelWebui(CFrame c, String title) throws HeadlessException {
		super(c, title);
	}

	

	/**
	 * Kept as a field because the lambda in checkrowSlient cannot assign a local variable; it is
	 * reset at the start of every check.
	 */
	private int checkFailed = 0;

	/**
	 * Returns 1 if any not-null column of the row is empty, otherwise 0. The save message is
	 * reread for each column, so messages pile onto any earlier text; with empty required columns
	 * titled A and B it gains "\"A\"必须输入。" and then "\"B\"必须输入。".
	 */
	public int checkrowSlient(int onerow) {
		checkFailed = 0;
		formcolumndisplayinfos.forEach(e -> {
			String saverr = dbmodel.getRecordThunk(onerow).getSavemessage();
			if (e.getRowcheck().getChecktype().equals(DBColumnDisplayInfo.ROWCHECK_NOTNULL)) {
				String v = dbmodel.getItemValue(onerow, e.getColname());
				int nulldate=0;//处理是否是空日期
				// For date columns, a value beginning with "0000-00-00" counts as empty, just like
				// null or "".
				if("date".equals(e.getColtype())) {
					if(v!=null) {
						if(v.startsWith("0000-00-00")){
							nulldate=1;
						}
					}
					
				}
				if (v == null || v.length() == 0||nulldate!=0) {
					checkFailed = 1;
					saverr += "\"" + e.getTitle() + "\"必须输入。";
					String s = e.getRowcheck().getInfomessage();
					if (s.length() > 0) {
						saverr += s;
					}
				}
				// Written back for every not-null column, even when it passed, so the record
				// always holds the text built so far.
				dbmodel.getRecordThunk(onerow).setSavemessage(saverr);
			}
		});

		return checkFailed;
	}

	/**
	 * Joins the caller's where with getOtherWheres(): "a=1" plus "b=2" gives "a=1 and b=2", and an
	 * empty where becomes just "b=2". Returns -1 when the select helper returns null and 0
	 * otherwise.
	 */
	public int doQuerySlient(String where, StringBuffer errmsg) {
		String otherw = getOtherWheres();
		if (otherw.length() > 0) {
			if (where.length() > 0) {
				where = where + " and ";
			}
			where = where + otherw;
		}

		String querysql = buildSelectSql(where);
		String orderby = getSqlOrderby();
		if (orderby.length() > 0) {
			querysql = querysql + " " + orderby;
		}
		logger.info("执行查询：" + querysql);
		lastselectsql = querysql;
		querystarttime = System.currentTimeMillis();
		form.clearAll();
		currow = -1;
		setStatusmessage("开始进行查询..... ");
		on_retrievestart();

		// The query-thread flag is cleared and a do-nothing listener replaces any earlier one, so
		// retrieve callbacks have no effect during this load.
		getDBtableModel().setUsequerythread(false);
		dbmodel.setRetrievelistener(new DBTableModelEvent() {
			@Override
			public void retrieveStart(DBTableModel dbmodel) {
			}

			@Override
			public int retrievePart(DBTableModel dbmodel, String msg) {
				return 0;
			}

			@Override
			public int retrievePart(DBTableModel dbmodel, int offset, int oft, int rowcount, int startpos) {

				return 0;
			}

			@Override
			public void retrieveFinish(DBTableModel dbmodel) {
			}

			@Override
			public void retrieveError(DBTableModel dbmodel, String err) {
			}
		});


		LargeselectHelper mHelper = new LargeselectHelper();
		dbmodel.clearAll();
		mHelper.setBinddbmodel(dbmodel);
		// Asks for rows 0 up to Integer.MAX_VALUE, which loads the whole result into the bound
		// dbmodel cleared just above.
		DBTableModel m = mHelper.doSelectSlient(querysql, 0, Integer.MAX_VALUE, errmsg);
		// Runs whether or not the select succeeded, so the view is refreshed even after a failed
		// query.
		tableChanged();
		if (m == null) {
			return -1;
		} else {
			return 0;
		}

	}

	public void doNewSlient() {
		getDBtableModel().appendRow();
		tableChanged();
	}

	/**
	 * Throws without sending if lockData() fails. A StringCommand as the first reply means a
	 * server error, whose text is thrown. Otherwise line results are stored first, and the first
	 * record with a non-zero save result throws its message. Upload markers are reset only when
	 * all records succeed, and on_aftersave runs only then, after the lock is released in finally.
	 */
	public void savetoserverUI(DBTableModel modifieddbmodel) throws Exception {

		StringCommand strcmd = new StringCommand(getSaveCommandString());
		DataCommand datacmd = new DataCommand();
		datacmd.setDbmodel(modifieddbmodel);
		ClientRequest myreq = new ClientRequest();
		myreq.addCommand(strcmd);
		myreq.addCommand(datacmd);
		if (!lockData())
			throw new Exception("正在保存,请稍候");
		try {

			ServerResponse myresp = SendHelper.sendRequest(myreq);
			CommandBase cmdresp = myresp.commandAt(0);
			if (cmdresp instanceof StringCommand) {
				throw new Exception(((StringCommand) cmdresp).getString());
			}

			// 处理保存结果
			ResultCommand retrescmd = (ResultCommand) myresp.commandAt(0);
			setLineresults(retrescmd.getLineresults());
			Enumeration enu = retrescmd.getLineresults().elements();
			while (enu.hasMoreElements()) {
				RecordTrunk record = (RecordTrunk) enu.nextElement();
				int lastresult = record.getSaveresult();
				if (lastresult != 0) {
					throw new Exception(record.getSavemessage()); // 有任何一条出错,就出错
				}
			}
			dbmodel.resetWantuploadfiles();
		} finally {
			unloakData();
		}

		on_aftersave();
	}

	/**
	 * Keys with no matching querycond line are ignored. Matched lines get the operator, both
	 * values and a ticked use box, which is how they are included in getWheres(). The return value
	 * of getQuerycond() is not used; the loop reads the querycond field.
	 */
	public int doqueryCond(HashMap<String, QuerycondlineWebUI> paramsmap, StringBuffer sbret) {
		getQuerycond();
		paramsmap.keySet().forEach(e->{
			Querycondline  uiquerycon=querycond.getQuerycondline(e);
			QuerycondlineWebUI webui=paramsmap.get(e);
			if(uiquerycon!=null) {
				uiquerycon.setOpvalue(webui.getQueryopvalue());
				String v=webui.getValue();
				String v2=webui.getValue1();
				uiquerycon.setValue(v);
				uiquerycon.setValue1(v2);
				uiquerycon.getCbUse().setSelected(true);
			}
		});
		String where=querycond.getWheres();
		logger.info("查询条件:"+where);
		return doQuerySlient(where,sbret);
	}

}
