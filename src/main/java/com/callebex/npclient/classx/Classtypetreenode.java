/*
 * Tree node for a class type, backed by a DBTableModel row set through bind. Both the node label
 * and the edit panel read that row.
 */
package com.callebex.npclient.classx;

import com.callebex.np.gui.control.DBTableModel;

import javax.swing.JPanel;

public class Classtypetreenode extends ClasstreenodeBase {
    DBTableModel dbmodel;
    int row=-1;
    String classtypeid;
    String classtype;

    public Classtypetreenode() {
    }
    
    public String toString(){
        return "分类类型:"+getClasstype();
    }
    
    /**
     * row starts at -1, so a node that was never bound returns an empty type instead of touching a
     * null model.
     */
    public String getClasstype(){
        if(row<0)
            return "";
        return dbmodel.getItemValue(row,"classtype");
    }
    
    public void bind(DBTableModel orgdm,int orgrow){
        dbmodel = orgdm;
        row = orgrow;
    }
    ClasstypeSetuppane setuppane;

    /**
     * One ClasstypeSetuppane is created lazily and rebound to this node's current row on every
     * call, so it always shows the latest binding.
     */
    @Override
    public JPanel getSetuppane(){
        if(setuppane==null)
            setuppane=new ClasstypeSetuppane();
        setuppane.bind(dbmodel, row);
        return setuppane;
    }

    public String getClasstypeid(){
        return classtypeid;
    }

    public void setClasstypeid(String classtypeid){
        this.classtypeid = classtypeid;
    }

    public void setClasstype(String classtype){
        this.classtype = classtype;
    }
    
}
