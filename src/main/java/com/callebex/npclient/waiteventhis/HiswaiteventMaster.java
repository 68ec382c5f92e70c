/*
 * Summarises sampled wait events from dba_hist_active_sess_history over a time window the user
 * types into two fields on a second toolbar. createSecondtoolbar builds those fields and fills in
 * a default window, and buildSelectSql later reads their text. The toolbar must therefore exist
 * before any query is built. Each result row is one event and sql_id pair with its sample count
 * and its first and last sample times.
 */
package com.callebex.npclient.waiteventhis;

import com.callebex.np.gui.control.CDatetimeTextField;
import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;

import java.awt.Dimension;
import java.awt.HeadlessException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class HiswaiteventMaster extends CMasterModel {
	
	
	public HiswaiteventMaster(){
		
	}
	public HiswaiteventMaster(CFrame frame, String name, CMdeModel parent) throws HeadlessException {
		super(frame, name, parent);
		
	}

	public String getTablename() {
		return "v$session";
	}

	public String getSaveCommandString() {
		return "";
	}
	/**
	 * wheres is ignored. Each field's text is placed inside to_date with the mask yyyy-mm-dd
	 * hh24:mi:ss, so it must follow that layout, as the defaults from createSecondtoolbar do.
	 */
	public String buildSelectSql(String wheres) {
		StringBuffer sqlb=new StringBuffer();
		
		// quotes are doubled so the typed times stay inside the SQL literals
		sqlb.append("select event,count(*) ct ,to_char(min(t.sample_time),'yyyy-mm-dd hh24:mi:ss') sample_time_min,"
				+"\nto_char(max(t.sample_time),'yyyy-mm-dd hh24:mi:ss') sample_time_max,"
				+"\nsql_id"
				+"\nfrom dba_hist_active_sess_history t"
				+"\nwhere t.sample_time between to_date('"+String.valueOf(startTimeField.getText()).replace("'", "''")+"','yyyy-mm-dd hh24:mi:ss') and to_date('"+String.valueOf(endTimeField.getText()).replace("'", "''")+"','yyyy-mm-dd hh24:mi:ss')"
				+"\nand t.event_id<>6"
				+"  group by event,sql_id"
				);
		
		return sqlb.toString();
	}

	public void doQuery(){
		doQuery("");
	}
	/**
	 * Null until createSecondtoolbar runs, yet buildSelectSql dereferences both fields.
	 */
	private CDatetimeTextField startTimeField;
	private CDatetimeTextField   endTimeField;
	protected JPanel createSecondtoolbar(){
		JPanel panel=new JPanel();
		panel.setLayout(new CFormlayout(2,2));
		JLabel tmplabel=new JLabel("分析开始时间");
		
		panel.add(tmplabel);
		startTimeField=new CDatetimeTextField();
		startTimeField.setPreferredSize(new Dimension(120
				,27
				));
		panel.add(startTimeField);
		
		tmplabel=new JLabel("结束时间");
		
		panel.add(tmplabel);
		endTimeField=new CDatetimeTextField();
		endTimeField.setPreferredSize(new Dimension(120
				,27
				));
		
		panel.add(endTimeField);
		
		// The Java pattern yyyy-MM-dd HH:mm:ss gives the same layout as the Oracle mask in
		// buildSelectSql. The default window ends now and starts one day earlier at the same clock
		// time. Calendar.add moves that day back across month and year boundaries.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar cal=Calendar.getInstance();
		endTimeField.setText(sdf.format(cal.getTime()));
		cal.add(Calendar.DAY_OF_YEAR,-1);
		startTimeField.setText(sdf.format(cal.getTime()));
		return panel;
	}
}
