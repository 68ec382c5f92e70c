/*
 * Defines the fixed columns of a table model for class search results: class name, full path name,
 * class id as key, class type id, class number and parent class id. The full path column has no
 * source column; Classsearcher fills it for each row.
 */
package com.callebex.npclient.classx;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Vector;

public class ClasssearchDbmodel extends DBTableModel{
    public ClasssearchDbmodel()
    {
        super(buildColumns());
    }
    static Vector<DBColumnDisplayInfo> buildColumns()
    {
        Vector<DBColumnDisplayInfo> vc=new Vector<DBColumnDisplayInfo>();
        DBColumnDisplayInfo ci=new DBColumnDisplayInfo("classname","varchar","分类");
        ci.setTablecolumnwidth(200);
        vc.add(ci);

        ci=new DBColumnDisplayInfo("fullname","varchar","全称");
        ci.setTablecolumnwidth(400);
        vc.add(ci);

        // Marked as primary key, so the class id identifies each search row.
        ci=new DBColumnDisplayInfo("classid","number","分类ID");ci.setIspk(true);
        vc.add(ci);

        ci=new DBColumnDisplayInfo("classtypeid","number","分类ID");
        vc.add(ci);

        ci=new DBColumnDisplayInfo("classno","varchar","分类编码");
        vc.add(ci);

        ci=new DBColumnDisplayInfo("Parentclassid","number","上级分类ID");
        vc.add(ci);

        return  vc;


    }
}
