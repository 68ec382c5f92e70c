/*
 * Specializes the class-assignment dialog for goods records. The constructor sets the inherited
 * table and column names. It then limits the listed class types to those not linked to the current
 * user's role, and only after that builds and loads the dialog. main opens the dialog on its own
 * with debug settings and a fixed user, role and entity.
 */
package com.callebex.npclient.classx;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.util.DefaultNPParam;

import java.awt.Frame;

public class AssignGoodsclassDlg extends AssignclassDlg{
    public AssignGoodsclassDlg(Frame owner, String title,String goodsid) {
        super(owner,title,goodsid);
        classtitle="货品";
        classtypetablename="pub_goods_classtype";
        classtablename="pub_goods_class";
        classdtltablename="pub_goods_class_dtl";
        entitytablename="pub_goods";
        entitytablepkcolname="goodsid";
        // This condition is placed inside the WHERE clause that bind builds, where a is the alias
        // of the class-type table, so it must be set before bind runs.
        setClasstypewheres("not exists (select 1 from pub_role_goods_classtype r where roleid = "
        +ClientUserManager.getCurrentUser().getRoleid()+" and r.classtypeid=a.classtypeid)");
        // init and bind are called here, not in the superclass constructor, because bind's queries
        // use the table names set just above.
        init();
        bind();
    }
    public static void main(String[] args) {
        DefaultNPParam.debug = 1;
        DefaultNPParam.develop = 1;
        DefaultNPParam.debugdbsid = "orcl";
        DefaultNPParam.debugdbip = "203.0.113.10";
        DefaultNPParam.debugdbusrname="db_user";
        DefaultNPParam.debugdbpasswd="db_password";
        DefaultNPParam.prodcontext="npserver";
        Userruninfo uinfo = ClientUserManager.getCurrentUser();
        uinfo.setUserid("1");
        uinfo.setRoleid("1");
        uinfo.setEntryid("1");
        AssignGoodsclassDlg classdlg=new AssignGoodsclassDlg(null,"设置分类","1021");
        classdlg.pack();
        classdlg.setVisible(true);
    }
}
