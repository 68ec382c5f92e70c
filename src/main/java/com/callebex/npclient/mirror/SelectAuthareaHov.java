/*
 * Lookup over np_autharea that lets the user search by area name or area id and pick an area row;
 * areaid is marked as the key column.
 */
package com.callebex.npclient.mirror;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;

import java.awt.HeadlessException;
import java.util.Vector;

import javax.swing.table.TableModel;

public class SelectAuthareaHov extends CHovBase   {    
	public SelectAuthareaHov()
		throws HeadlessException {
		super();
		setUsesearchmode(true);
	}
	
    /**
     * The table model's columns match the select in getDefaultsql: areaid as key, then areaname.
     */
    protected TableModel createTablemodel() {
		Vector hidcolumns = new Vector();
		DBColumnDisplayInfo idcol = null;
		idcol = new DBColumnDisplayInfo("areaid","number","区域ID",true);
			idcol.setIspk(true);
			hidcolumns.add(idcol);
		DBColumnDisplayInfo namecol = new DBColumnDisplayInfo("areaname","varchar","区域名称",false);
			hidcolumns.add(namecol);
			
        return new DBTableModel(hidcolumns);
    }
    public String getDefaultsql() {
        return "select areaid,areaname from np_autharea";
    }

	/**
	 * Offers search lines for name, then id, with id flagged as key as in the table model.
	 */
	public Querycond getQuerycond() {
		Querycond querycond = new Querycond();
		DBColumnDisplayInfo colinfo=  null;
		Querycondline line;
		colinfo = new DBColumnDisplayInfo("areaname","varchar","区域名称",false);
		line = new Querycondline(querycond,colinfo);
		querycond.add(line);
		colinfo = new DBColumnDisplayInfo("areaid","number","区域ID",true);
			colinfo.setIspk(true);
		line = new Querycondline(querycond,colinfo);
		querycond.add(line);
			
		return querycond;
	}


	public String[] getColumns() {
		return new String[]{
			"areaid",
			"areaname"
		};
	}
	public String getDesc() {
		return "选择区或";
	}
}
