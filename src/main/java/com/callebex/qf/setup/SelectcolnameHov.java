/*
 * Column picker dialog built on LocalsearchdmDlg. create turns the display columns of a given
 * model into a list of name and title, one row per column, searchable on both, and passes it to
 * the dialog. createDbmodel supplies the matching empty model with 100-wide columns.
 */
package com.callebex.qf.setup;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.LocalsearchdmDlg;

import java.awt.Frame;
import java.util.HashMap;
import java.util.Vector;

/**
 * 选择数据列
 */
public class SelectcolnameHov extends LocalsearchdmDlg {
	public SelectcolnameHov(Frame frm, String title,
			String keycolname, DBTableModel fulldatadm,
			String keycoltitle, HashMap<String, String> searchablecols,
			HashMap<String, String> chinesecols) {
		super(frm, title, keycolname, fulldatadm, keycoltitle, searchablecols, chinesecols);
	}
	/**
	 * Only the column definitions of orgdm are read, never its data rows, so a model with columns
	 * but no rows still yields a full list.
	 */
	public static SelectcolnameHov create(Frame frm, String title,DBTableModel orgdm) {
        String keycolname = "colname" ;
        String keycoltitle = "列名";
        
        HashMap<String, String> searchablecols = new HashMap<String, String>();
        searchablecols.put("colname",	"colname");
        searchablecols.put("title",	"title");

        HashMap<String, String> chinesecols = new HashMap<String, String>();
        chinesecols.put("title",	"title");
        
        Vector<DBColumnDisplayInfo> dispcols = new Vector<DBColumnDisplayInfo>();
        DBColumnDisplayInfo col = new DBColumnDisplayInfo("colname","varchar","列名");
        dispcols.add(col);
        col = new DBColumnDisplayInfo("title","varchar","列中文名");
        dispcols.add(col);
        
        DBTableModel fulldm = new DBTableModel(dispcols);
        
        for(DBColumnDisplayInfo oldcol : orgdm.getDisplaycolumninfos()) {
        	// The index is taken before appendRow, so it addresses the new row; e.g. with 2 rows
        	// present the new one is row 2.
        	int row = fulldm.getRowCount();
        	fulldm.appendRow();
        	fulldm.setItemValue(row, "colname", oldcol.getColname());
        	fulldm.setItemValue(row, "title", oldcol.getTitle());
        }
        
        SelectcolnameHov selecthov = new SelectcolnameHov(frm, title, keycolname,
				fulldm, keycoltitle,
				searchablecols,chinesecols);
        return selecthov ;
	}
	/**
	 * Assigns the inherited dbmodel field as well as returning it.
	 */
	protected DBTableModel createDbmodel() {
        Vector<DBColumnDisplayInfo> dispcols = new Vector<DBColumnDisplayInfo>();

        DBColumnDisplayInfo col = new DBColumnDisplayInfo("colname","varchar","列名");
        col.setTablecolumnwidth(100);
        dispcols.add(col);
        col = new DBColumnDisplayInfo("title","varchar","列中文名");
        col.setTablecolumnwidth(100);
        dispcols.add(col);
        
        dbmodel = new DBTableModel(dispcols);
        return dbmodel ;
    }
}
