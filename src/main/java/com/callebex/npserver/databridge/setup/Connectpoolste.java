/*
 * Admin screen for the list of extra database connection pools, kept on the server rather than in
 * a local table. doQuery fetches the list and fillRow turns each JSON record into a table row,
 * decrypting the password; doSave rebuilds the whole list from the rows, encrypting passwords, and
 * sends it back in one request. Both use the same layout: a count parameter followed by one JSON
 * string per pool, in row order. getRootpanel runs doQuery, so the table is refreshed each time
 * the panel is requested.
 */
package com.callebex.npserver.databridge.setup;

import com.google.gson.Gson;
import com.jidesoft.utils.Base64;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CPassword;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.databridge.datasource.DbconnectpoolWrap;
import com.callebex.npserver.databridge.wrapper.GlobaldatasourcesWrap;

import java.awt.HeadlessException;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Category;

public class Connectpoolste extends CSteModel {
Category logger = Category.getInstance(Connectpoolste.class);
	public Connectpoolste(CFrame f,String firstcolname) throws HeadlessException {
		super(f,firstcolname);
	
	}

	public String getTablename(){
		return "";
	}
	public String getSaveCommandString(){
		return "";
	}
	/**
	 * The row count taken before appendRow is the new row's index: with 3 rows, the default pool
	 * fills row 3, which is then selected and shown in the form.
	 */
	public void doNew(){
		int row = dbmodel.getRowCount();
		dbmodel.appendRow();
		fillRow(DbconnectpoolWrap.createDefault(), dbmodel, row);
		tableChanged();
		table.changeSelection(row, 0, false, false);
		showForm();
	}
	
	/**
	 * Caches its CPassword editor in editorcomp, so every call after the first returns the same
	 * component.
	 */
	class PasswordColumnInfo extends DBColumnDisplayInfo{
		public PasswordColumnInfo(String colname,String datatype,String label){
			super(colname,datatype,label);
		}
		public JComponent getEditComponent(){
			if(editorcomp!=null)
				return editorcomp;
			editorcomp = new CPassword();
			editorcomp.setName(getColname());
			return editorcomp;
		}
	}
	
	/**
	 * Swaps the generated passwordx entry for a PasswordColumnInfo at the same index, so the form
	 * keeps its column order; only the first match is replaced.
	 */
	protected void loadDBColumnInfos(){
		super.loadDBColumnInfos();
		for(int i=0;i<formcolumndisplayinfos.size();i++){
			if(formcolumndisplayinfos.get(i).getColname().equals("passwordx")){
				formcolumndisplayinfos.remove(i);
				PasswordColumnInfo p = new PasswordColumnInfo("passwordx","varchar","密码");
				formcolumndisplayinfos.insertElementAt(p, i);
				break;
			}
		}
	}
	
	/**
	 * Reverses encrypt: Base64 text to bytes, then DES decryption with the same key; any failure
	 * is printed and yields null.
	 */
	public static String decrypt(String s){
		byte keyData[] = new byte[8];
    	keyData[0]=(byte)0x00;keyData[1]=(byte)0x00;keyData[2]=(byte)0x00;keyData[3]=(byte)0x00;
    	keyData[4]=(byte)0x00;keyData[5]=(byte)0x00;keyData[6]=(byte)0x00;keyData[7]=(byte)0x00;

		javax.crypto.spec.SecretKeySpec key = new javax.crypto.spec.SecretKeySpec(keyData,"DES");
        
        
		byte data[] = Base64.decode(s);; 

		javax.crypto.Cipher cipher;
		try {
			cipher = javax.crypto.Cipher.getInstance("DES");
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key);
			byte out[] = cipher.doFinal(data);
			return new String(out);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}      
	}

	/**
	 * Validates all rows before anything is sent: a row named after the reserved main connection,
	 * or a repeated name, stops the save with -1. For names "a", "b", "a", the third row hits the
	 * entry stored for the first.
	 */
	public int doSave(){
		commitEdit();
		HashMap connnames = new HashMap();
		for (int i=0;i<dbmodel.getRowCount();i++){
			String name = dbmodel.getItemValue(i, "connectpoolname");
			if (name.equals("主连接")) {
				errorMessage("错误", "连接池名不能叫主连接，由npadmin定义主连接");
				return -1;
			}
			if (connnames.get(name)!=null){
				errorMessage("错误", "连接池不能重名"+name);
				return -1;
			}
			connnames.put(name, name);
		}
		//commit modify
		ClientRequest req = new ClientRequest("npserver:设置扩展连接池");
		ParamCommand pc = new ParamCommand();
		req.addCommand(pc);
		pc.addParam("count", dbmodel.getRowCount()+"");
		Gson g = new Gson();
		for(int i=0;i<dbmodel.getRowCount();i++){
			DbconnectpoolWrap w = new DbconnectpoolWrap();
			w.connectpoolname = dbmodel.getItemValue(i, "connectpoolname");
			w.url = dbmodel.getItemValue(i, "url");
			w.username = dbmodel.getItemValue(i, "username");
			// Passwords leave the client only in encrypted form; a null value makes encrypt fail
			// inside its try and return null.
			w.passwordx = encrypt(dbmodel.getItemValue(i, "passwordx"));
			w.maxactive = Integer.parseInt(dbmodel.getItemValue(i, "maxactive"));
			w.maxidle = Integer.parseInt(dbmodel.getItemValue(i, "maxidle"));
			w.maxwait = Integer.parseInt(dbmodel.getItemValue(i, "maxwait"));
			// The checkbox is stored as "1" or "0" in the table; anything other than "1" becomes
			// false.
			w.testonborrow = "1".equals(dbmodel.getItemValue(i, "testonborrow"));
			w.validationquery = dbmodel.getItemValue(i, "validationquery");
			StringCommand sc = new StringCommand(g.toJson(w));
			req.addCommand(sc);
		}
		try{
			ServerResponse resp = SendHelper.sendRequest(req);
			if(!resp.getCommand().startsWith("+OK"))
				throw new Exception(resp.getCommand());
			// Runs only after a "+OK" reply, so a rejected save leaves the current data sources
			// untouched.
			GlobaldatasourcesWrap.resetGlobalds();
			infoMessage("成功","保存成功");
			// Resets each row's status to 0, the value doQuery gives freshly loaded rows.
			for(int i=0;i<dbmodel.getRowCount();i++)
				dbmodel.setdbStatus(i, 0);
			tableChanged();
			return 0;
		}catch(Exception e){
			errorMessage("错误",e.getMessage());
			return -1;
		}
	}
	
	/**
	 * Turns the text into GBK bytes, encrypts them with DES and returns Base64, so the result can
	 * travel inside JSON.
	 */
	private static String  encrypt(String s){
		byte keyData[] = new byte[8];
    	keyData[0]=(byte)0x00;keyData[1]=(byte)0x00;keyData[2]=(byte)0x00;keyData[3]=(byte)0x00;
    	keyData[4]=(byte)0x00;keyData[5]=(byte)0x00;keyData[6]=(byte)0x00;keyData[7]=(byte)0x00;
    	javax.crypto.spec.SecretKeySpec key = new javax.crypto.spec.SecretKeySpec(keyData,"DES");
        
        try{
	        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES");
	        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key);
	        byte cipherData[] = cipher.doFinal(s.getBytes("GBK"));
	        return Base64.encodeBytes(cipherData);
        }catch(Exception e){
        	e.printStackTrace();
        	return null;
        }
	}
	
	public void doQuery(){
		ClientRequest req = new ClientRequest("npserver:扩展连接池列表");
		try{
			ServerResponse resp = SendHelper.sendRequest(req);
			if(!resp.getCommand().startsWith("+OK"))
				throw new Exception(resp.getCommand());
			// The reply mirrors doSave's request: command 1 holds the count and commands 2 onward
			// hold one JSON pool each, which is why seq starts at 2.
			int rowcount = Integer.parseInt(((ParamCommand)resp.commandAt(1)).getValue("count"));
			// Cleared only after a "+OK" reply, so a failed query keeps the rows already shown.
			dbmodel.clearAll();
			int seq = 2;
			Gson g = new Gson();
			for(int i=0;i<rowcount;i++){
				StringCommand sc = (StringCommand)resp.commandAt(seq++);
				DbconnectpoolWrap w = g.fromJson(sc.getString(), DbconnectpoolWrap.class);
				dbmodel.appendRow();
				fillRow(w, dbmodel, i);
				dbmodel.setdbStatus(i, 0);
			}
			tableChanged();
		}catch(Exception e){
			logger.error("Error",e);
			errorMessage("错误",e.getMessage());
		}
	}
	/**
	 * Writes every field as text, since the table stores strings; numbers go through +"" and the
	 * boolean becomes "1" or "0", the forms doSave parses back.
	 */
	private void fillRow(DbconnectpoolWrap w,DBTableModel t,int row){
		t.setItemValue(row, "connectpoolname", w.connectpoolname);
		t.setItemValue(row, "url", w.url);
		t.setItemValue(row, "username", w.username);
		t.setItemValue(row, "passwordx", decrypt(w.passwordx));
		t.setItemValue(row, "maxactive", w.maxactive+"");
		t.setItemValue(row, "maxidle", w.maxidle+"");
		t.setItemValue(row, "maxwait", w.maxwait+"");
		t.setItemValue(row, "testonborrow", w.testonborrow?"1":"0");
		t.setItemValue(row, "validationquery", w.validationquery);
	}
	public JPanel getRootpanel(){
		JPanel p = super.getRootpanel();
		doQuery();
		return p;
	}
	/**
	 * Does nothing when no valid row is selected or the user declines; otherwise removes the row
	 * locally only.
	 */
	public void doDel(){
		int r = table.getRow();
		if(r<0 || r>=dbmodel.getRowCount())
			return;
		String name = dbmodel.getItemValue(r, "connectpoolname");
		if(!YesnoDialog.yesno("确定删除", "确定删除"+name+"?"))
			return;
		dbmodel.removeRow(r);
		tableChanged();

	}
}
