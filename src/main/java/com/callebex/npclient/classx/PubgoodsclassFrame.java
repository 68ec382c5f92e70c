/*
 * Goods variant of the class setup frame. The constructor passes the goods inner-type dropdown key
 * to the superclass. It then sets the goods class type, class, detail, entity, auto-condition
 * table and sequence names and the entity op id, and calls init only after all of them are set.
 * createListmemberdbmodel defines the columns for the list of member goods.
 */
package com.callebex.npclient.classx;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;
import java.util.Vector;

public class PubgoodsclassFrame extends ClasssetupFrame {
    public PubgoodsclassFrame() throws HeadlessException{
        super("PUB_GOODS_INNERTYPE");
        this.classtitle = "货品";
        this.classtypetablename = "pub_goods_classtype";
        this.classtablename = "pub_goods_class";
        this.classtableseqname = "pub_goods_class_seq";
        this.classdtltablename = "pub_goods_class_dtl";
        this.entitytablename = "pub_goods";
        this.entitytablepkcolname = "goodsid";
        this.condtablename = "pub_goods_class_autocond";
        this.condtableseqname = "pub_goods_class_autocond_seq";
        this.entityopid = "1007";
        init();
    }
    /**
     * The columns are a line number, op code (80 wide), goods name (150 wide), spec and origin
     * (150 wide), then the numeric goodsid, classid and classtypeid keys.
     */
    protected DBTableModel createListmemberdbmodel() {
        Vector v = new Vector();
        v.add(new CLinenoDisplayinfo());
        DBColumnDisplayInfo dc = new DBColumnDisplayInfo("opcode", "varchar", "操作码");
        dc.setTablecolumnwidth(80);
        v.add(dc);
        dc = new DBColumnDisplayInfo("goodsname", "varchar", "品名");
        dc.setTablecolumnwidth(150);
        v.add(dc);
        v.add(new DBColumnDisplayInfo("goodstype", "varchar", "规格"));
        dc = new DBColumnDisplayInfo("prodarea", "varchar", "产地");
        dc.setTablecolumnwidth(150);
        v.add(dc);
        v.add(new DBColumnDisplayInfo("goodsid", "number", "货品ID"));
        v.add(new DBColumnDisplayInfo("classid", "number", "分类ID"));
        v.add(new DBColumnDisplayInfo("classtypeid", "number", "分类类型ID"));
        return new DBTableModel(v);
    }
    /**
     * Starts the frame on its own in debug and develop mode, with fixed database settings and a
     * current user id of 1.
     */
    public static void main(String[] args) {
        DefaultNPParam.debug = 1;
        DefaultNPParam.develop = 1;
        DefaultNPParam.debug=1;
DefaultNPParam.develop=1;
DefaultNPParam.debugdbip="203.0.113.10";
DefaultNPParam.debugdbsid="orcl";
DefaultNPParam.debugdbusrname="demotest";
DefaultNPParam.debugdbpasswd="<db-password>";
DefaultNPParam.prodcontext="npserver";
ClientUserManager.getCurrentUser().setUserid("1");
        PubgoodsclassFrame f = new PubgoodsclassFrame();
        f.pack();
        f.setVisible(true);
    }
}
