/*
 * Customer variant of the class setup frame. The constructor passes the inner-type dropdown key to
 * the superclass. It then sets the customer class type, class, detail, entity, auto-condition
 * table and sequence names and the entity op id, and calls init only after all of them are set.
 * createListmemberdbmodel supplies the columns for the list of member customers.
 */
package com.callebex.npclient.classx;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;

import java.util.Vector;

public class PubcustomclassFrame extends ClasssetupFrame {
    public PubcustomclassFrame() {
        super("PUB_CUSTOM_INNERTYPE");
        this.classtitle = "客户";
        this.classtypetablename = "pub_custom_classtype";
        this.classtablename = "pub_custom_class";
        this.classtableseqname = "pub_custom_class_seq";
        this.classdtltablename = "pub_custom_class_dtl";
        this.entitytablename = "pub_customer";
        this.entitytablepkcolname = "customid";
        this.condtablename = "pub_custom_class_autocond";
        this.condtableseqname = "pub_custom_class_autocond_seq";
        this.entityopid = "1004";
        init();
    }
    /**
     * The columns are a line number, op code (80 wide) and customer name (150 wide), followed by
     * the numeric customid, classid and classtypeid that link each member to its class.
     */
    protected DBTableModel createListmemberdbmodel() {
        Vector v = new Vector();
        v.add(new CLinenoDisplayinfo());
        DBColumnDisplayInfo dc=new DBColumnDisplayInfo("customopcode","varchar","操作码");
        dc.setTablecolumnwidth(80);
        v.add(dc);
        dc=new DBColumnDisplayInfo("customname","varchar","客户");
        dc.setTablecolumnwidth(150);
        v.add(dc);
        v.add(new DBColumnDisplayInfo("customid","number","客户ID"));
        v.add(new DBColumnDisplayInfo("classid","number","分类ID"));
        v.add(new DBColumnDisplayInfo("classtypeid","number","分类类型ID"));
        return new DBTableModel(v);
    }
    /**
     * Starts the frame on its own in debug and develop mode, with fixed database settings and a
     * current user id of 21.
     */
    public static void main(String[] args) {
        DefaultNPParam.debug = 1;
        DefaultNPParam.develop = 1;
        DefaultNPParam.debug=1;
DefaultNPParam.develop=1;
DefaultNPParam.debugdbip="192.168.1.125";
DefaultNPParam.debugdbsid="orcl";
DefaultNPParam.debugdbusrname="sampletest";
DefaultNPParam.debugdbpasswd="<db-password>";
DefaultNPParam.prodcontext="npserver";
ClientUserManager.getCurrentUser().setUserid("21");
        PubcustomclassFrame f = new PubcustomclassFrame();
        f.pack();
        f.setVisible(true);
    }
}
