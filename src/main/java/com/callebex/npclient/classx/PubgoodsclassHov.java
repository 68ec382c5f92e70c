/*
 * Goods class chooser dialog built on Classhov. The constructor sets the goods table names and a
 * class type filter, then calls init.
 */
package com.callebex.npclient.classx;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.util.DefaultNPParam;

import java.awt.Frame;

public class PubgoodsclassHov extends Classhov{
    public PubgoodsclassHov() {
        this(null,"货品");
    }
    public PubgoodsclassHov(Frame owner, String title)
    {
        super(owner,title);
        this.classtitle="货品";
        this.classtypetablename="pub_goods_classtype";
        this.classtablename="pub_goods_class";
        this.classdtltablename="pub_goods_class_dtl";
        this.entitytablepkcolname="goodsid";
    // Keeps only class types that have no pub_role_goods_classtype row for the current user's role
    // id, which is concatenated into the SQL text. The filter is set before init.
    this.setClasstypewheres("not exists (select 1 from pub_role_goods_classtype r where roleid = "+ClientUserManager.getCurrentUser().getRoleid()+" and r.classtypeid=pub_goods_classtype.classtypeid)");
        init();
    }
    public static void main(String[] args) {
        DefaultNPParam.debug = 1;
        DefaultNPParam.develop = 1;
        DefaultNPParam.debugdbsid="orcl";
DefaultNPParam.debugdbip="203.0.113.11";
        DefaultNPParam.debugdbusrname="sample_erp";
        DefaultNPParam.debugdbpasswd="<db-password>";
DefaultNPParam.prodcontext="npserver";
        Userruninfo u = ClientUserManager.getCurrentUser();
        u.setUserid("1");
        u.setRoleid("1");
        u.setEntryid("1");
        // The standalone run replaces the role filter with classtypeid=4 and opens the dialog in
        // leaf-only, multi-select mode.
        PubgoodsclassHov d=new PubgoodsclassHov(null,"");
        d.setClasstypewheres("classtypeid=4");
        d.setLeafonly(true);
        d.setMultiselect(true);
        d.pack();
        d.setVisible(true);
    }
}
