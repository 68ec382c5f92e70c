/*
 * A lookup that picks an entry from pub_entry_v rows whose usestatus is 1, listed by entryid. The
 * base class calls createTablemodel for the result columns, getDefaultsql for the query,
 * getQuerycond for the search fields in search mode, and getColumns for the returned column names.
 */
package com.callebex.qf.setup;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;

import java.awt.HeadlessException;
import java.util.Vector;

import javax.swing.table.TableModel;

public class Pub_entry_hov extends CHovBase {

    /**
     * Search mode is switched on, so the query conditions from getQuerycond are offered.
     */
    public Pub_entry_hov() throws HeadlessException
    {
        setUsesearchmode(true);
    }

    /**
     * Defines eight result columns with entryid as the key. The three company code, pinyin and
     * name columns have uppercase set.
     */
    protected TableModel createTablemodel()
    {
        Vector coldefs = new Vector();
        DBColumnDisplayInfo cinfo = null;
                        cinfo = new DBColumnDisplayInfo("entryid","number","独立单元ID",true);
                        cinfo.setIspk(true);
                        coldefs.add(cinfo);
                        cinfo = new DBColumnDisplayInfo("entryname","varchar","独立单元",false);

                        coldefs.add(cinfo);
                        cinfo = new DBColumnDisplayInfo("entrycompanyopcode","varchar","相关单位操作码",false);
                        cinfo.setUppercase(true);

                        coldefs.add(cinfo);
                        cinfo = new DBColumnDisplayInfo("entrycompanypinyin","varchar","相关单位拼音",false);
                        cinfo.setUppercase(true);

                        coldefs.add(cinfo);
                        cinfo = new DBColumnDisplayInfo("entrycompanyname","varchar","相关单位",false);
                        cinfo.setUppercase(true);

                        coldefs.add(cinfo);
                        cinfo = new DBColumnDisplayInfo("legalentryname","varchar","法人单元名称",true);

                        coldefs.add(cinfo);
                        cinfo = new DBColumnDisplayInfo("entrycompanyid","number","相关单位ID",true);

                        coldefs.add(cinfo);
                        cinfo = new DBColumnDisplayInfo("legalentryid","number","法人单元ID",true);

                        coldefs.add(cinfo);

        return new DBTableModel(coldefs);
    }

    public String getDefaultsql()
    {
        return "select * from pub_entry_v where usestatus =1 order by entryid";
    }

    /**
     * Only entryname and entryid can be searched; the other columns are just displayed.
     */
    public Querycond getQuerycond()
    {
        Querycond querycond = new Querycond();
        DBColumnDisplayInfo cinfo = null;
                cinfo = new DBColumnDisplayInfo("entryname","varchar","独立单元",false);

                querycond.add(new Querycondline(querycond,cinfo));
                cinfo = new DBColumnDisplayInfo("entryid","number","独立单元ID",true);

                querycond.add(new Querycondline(querycond,cinfo));
     return querycond;
    }

    /**
     * Lists the same eight names as the table model, with company name placed before pinyin here.
     */
    public String[] getColumns()
    {
        return new String[] {
                        "entryid",
						"entryname",
                        "entrycompanyopcode",
                        "entrycompanyname",
                        "entrycompanypinyin",
						"legalentryname",
						"entrycompanyid",
						"legalentryid"
        };
    }

    public String getDesc()
    {
        return "选择独立单元";
    }

    /**
     * Returns true so that the base class's automatic selection behaviour is turned on.
     */
    protected boolean autoSelect()
    {
        return true;
    }

}
