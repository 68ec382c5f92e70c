/*
 * Builds a searchable local cache of classes from a table model and queries it by text.
 * createSearchdbmodel maps each class id to its row and walks parent links to give every row a
 * dash-joined path from the top level down. It binds each source row into a ClasssearchDbmodel
 * with that path and passes the result to Localdbcache under the given cache name. doSearch
 * queries that cache by name using the key and search column maps built there, so
 * createSearchdbmodel must run first.
 */
package com.callebex.npclient.classx;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.Localdbcache;

import java.util.HashMap;

public class Classsearcher {

    String cacheName="classsearch";
    private ClasssearchDbmodel searchDbmodel;
    private  HashMap<String,String> keyColumns;
    private  HashMap<String,String> searchColumns;


    public void createSearchdbmodel(String cachename,DBTableModel dm)
    {
        this.cacheName=cachename;
        // Maps class id to row index, so each parent lookup in appendPath is a map hit and not a
        // scan.
        HashMap<String,Integer> rowIndexMap=new HashMap<String, Integer>();
        for (int i=0;i<dm.getRowCount();i++)
        {
            rowIndexMap.put(dm.getItemValue(i,"classid"),i);
        }
        searchDbmodel=new ClasssearchDbmodel();
        for (int i=0;i<dm.getRowCount();i++){
            StringBuffer fullnamepath=new StringBuffer();
            appendPath(dm,i,rowIndexMap,fullnamepath);
            String fullnamepathstr=fullnamepath.toString();
            int row=searchDbmodel.getRowCount();searchDbmodel.appendRow();
            searchDbmodel.bindDbmodel(row,dm,i);
            searchDbmodel.setItemValue(row,"fullname",fullnamepathstr);
        }

        keyColumns=new HashMap<String,String>();
        keyColumns.put("classname","classname");
        keyColumns.put("classid","classid");

        searchColumns=new HashMap<String,String>();
        searchColumns.put("classname","classname");
        try {
            Localdbcache.buildCache(cachename, searchDbmodel, keyColumns, searchColumns);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Prepends names while climbing to parents. For rows A (id 1, top level), B (id 2, parent 1)
     * and C (id 3, parent 2), starting at C gives C, then B-C, then A-B-C. It stops when the
     * parent id is not a key of rowIndexMap.
     */
    private  void appendPath(  DBTableModel dm,int i,HashMap<String,Integer> rowIndexMap,StringBuffer path){
            String classname=dm.getItemValue(i,"classname");
            if (path.length()==0)
                path.append(classname);
            else
                path.insert(0,classname+"-");
        Integer thereparentRow=rowIndexMap.get(dm.getItemValue(i,"parentclassid"));
        if (thereparentRow==null) return;//顶级
        appendPath(dm,thereparentRow,rowIndexMap,path);


    }

    public void doSearch(String searchtext,DBTableModel dmresult) {


        Localdbcache.doSearch(this.cacheName,
                dmresult, searchtext,
                keyColumns,
                searchColumns, 100, null);

    }
}
