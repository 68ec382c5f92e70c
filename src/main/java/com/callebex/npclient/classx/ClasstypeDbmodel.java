/*
 * Table model for class type rows; its column set is built once by buildColumns and handed to the
 * DBTableModel constructor.
 */
package com.callebex.npclient.classx;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Vector;

public class ClasstypeDbmodel extends  DBTableModel{
    public ClasstypeDbmodel(String innertypeddlkey) {
        super(buildColumns(innertypeddlkey));
    }
    /**
     * classtypeid is the primary key. innertype is a combobox filled from the system dropdown
     * named by innertypeddlkey, while usestatus is a combobox with the fixed values "1" and "0".
     */
    static Vector<DBColumnDisplayInfo> buildColumns(String innertypeddlkey){
        Vector<DBColumnDisplayInfo> v=new Vector();
        DBColumnDisplayInfo ci;
        ci = new DBColumnDisplayInfo("classtype","varchar","分类类型");
        ci.setTablecolumnwidth(120);
        v.add(ci);
        
        ci = new DBColumnDisplayInfo("innertype","varchar","内部类型");
        ci.setEditcomptype("combobox");
        ci.setSystemddl(innertypeddlkey);
        v.add(ci);
        
        ci = new DBColumnDisplayInfo("classtypeid","number","分类类型ID");
        ci.setIspk(true);
        v.add(ci);
        
        ci = new DBColumnDisplayInfo("usestatus","number","使用状态");
        ci.setEditcomptype("combobox");
        ci.addComboxBoxItem("1","正常");
        ci.addComboxBoxItem("0","停用");
        v.add(ci);
        
        ci = new DBColumnDisplayInfo("inputmanid","number","录入人ID");
        v.add(ci);
        
        // inputmanname is display-only: it is flagged as neither a database column nor updateable,
        // so it can only carry a value filled in elsewhere.
        ci = new DBColumnDisplayInfo("inputmanname","varchar","录入人");
        ci.setDbcolumn(false);
        ci.setUpdateable(false);
        v.add(ci);
        
        ci = new DBColumnDisplayInfo("credate","date","录入日期");
        v.add(ci);
        
        return v;
    }
}
