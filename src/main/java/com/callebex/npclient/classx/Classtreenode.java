/*
 * Represents one class row as a Swing tree node. create copies the id, name, number and parent id
 * out of a DBTableModel row, and toDbmodel writes changed values back into a ClassDbmodel row.
 * isParentselected walks up the tree to see whether any ancestor class node is checked. toString
 * supplies the class name, which JTree shows as the node label. The leafflag and selected fields
 * are held only in memory, and create never reads leafflag.
 */
package com.callebex.npclient.classx;

import com.callebex.np.gui.control.DBTableModel;

import javax.swing.tree.DefaultMutableTreeNode;

public class Classtreenode extends ClasstreenodeBase{
    String classid;
    String classname;
    String parentclassid;
    boolean leafflag;
    String classno;
    boolean selected;
    
    public Classtreenode() {
    }
    
    public String toString(){
        return classname;
    }
    
    static public Classtreenode create(DBTableModel dm,int r){
        Classtreenode n = new Classtreenode();
        n.classid = dm.getItemValue(r,"classid");
        n.classname = dm.getItemValue(r,"classname");
        n.classno = dm.getItemValue(r,"classno");
        n.parentclassid = dm.getItemValue(r,"parentclassid");
        return n;
    }

    public String getClassid(){
        return classid;
    }

    public void setClassid(String classid){
        this.classid = classid;
    }

    public String getClassname(){
        return classname;
    }

    public void setClassname(String classname){
        this.classname = classname;
    }

    public String getParentclassid(){
        return parentclassid;
    }

    public void setParentclassid(String parentclassid){
        this.parentclassid = parentclassid;
    }

    
    /**
     * Each field is written only when it is non-null and differs from the stored value, so
     * setItemValue runs only for real changes and a null field never clears a column. leafflag is
     * always compared and written as "1" or "0"; for example, a true flag against a stored "0"
     * sets "1".
     */
    public void toDbmodel(ClassDbmodel dmclass,int row){
        if(classid!=null&&!classid.equals( dmclass.getItemValue(row,"classid")))
            dmclass.setItemValue(row,"classid",classid);
        if(classname!=null&&!classname.equals( dmclass.getItemValue(row,"classname")))
            dmclass.setItemValue(row,"classname",classname);
        if(parentclassid!=null&&!parentclassid.equals( dmclass.getItemValue(row,"parentclassid")))
            dmclass.setItemValue(row,"parentclassid",parentclassid);
        String leafstr=leafflag?"1":"0";
        if(!leafstr.equals( dmclass.getItemValue(row,"leafflag")))
            dmclass.setItemValue(row,"leafflag",leafflag?"1":"0");
        if(classno!=null&&!classno.equals( dmclass.getItemValue(row,"classno")))
            dmclass.setItemValue(row,"classno",classno);
    }

    public boolean isLeafflag(){
        return leafflag;
    }

    public void setLeafflag(boolean leafflag){
        this.leafflag = leafflag;
    }

    public String getClassno(){
        return classno;
    }

    public void setClassno(String classno){
        this.classno = classno;
    }

    public boolean isSelected(){
        return selected;
    }

    public void setSelected(boolean selected){
        this.selected = selected;
    }
    
    /**
     * Climbs getParent() from this node and returns true at the first selected ancestor. It
     * returns false at the root or at the first ancestor that is not a Classtreenode, such as a
     * Classtypetreenode. This node's own selected flag is not checked.
     */
    public boolean isParentselected(){
        DefaultMutableTreeNode n=this;
        while(true){
            n = (DefaultMutableTreeNode)n.getParent();
            if(n==null)
                break;
            if(!(n instanceof Classtreenode))
                break;
            Classtreenode cn=(Classtreenode)n;
            if(cn.isSelected())
                return true;
        }
        return false;
    }
}
