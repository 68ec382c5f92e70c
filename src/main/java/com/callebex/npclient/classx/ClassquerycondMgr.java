/*
 * Keeps one shared registry that maps a query column to the class condition it triggers. It uses
 * the registry to insert class condition lines into a query condition and to open the class picker
 * for such a line. getInstance creates the instance on first use, which registers the goods entry;
 * registry can add more. createClasscond then inserts the lines, and showClasshov runs the picker
 * named in a line's info and returns its SQL condition.
 */
package com.callebex.npclient.classx;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;
import com.callebex.np.util.DefaultNPParam;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Category;

public class ClassquerycondMgr {
    Category logger= Category.getInstance(ClassquerycondMgr.class);
    private static ClassquerycondMgr instance ;
    private ClassquerycondMgr(){
        initDefaults();
    }
    /**
     * Synchronized, so that concurrent first calls create only one instance.
     */
    public static synchronized ClassquerycondMgr getInstance(){
        if (instance==null){
            instance= new ClassquerycondMgr();
        }
        return instance;
    }
    /**
     * Keys are lower-cased trigger column names, so lookups must lower-case too; registering a
     * name again replaces the earlier entry.
     */
    private HashMap<String,Classquerycondlineinfo> infos= new HashMap<String,Classquerycondlineinfo>();
    void initDefaults(){
        // a query on goods (column goodsid) gets the 货品分类 line
        Classquerycondlineinfo qlinfo=new Classquerycondlineinfo();
        qlinfo.triggercolname="goodsid";
        qlinfo.entitytablepkcolname="goodsid";
        qlinfo.hovclassname="com.callebex.npclient.classx.PubgoodsclassHov";
        qlinfo.querytitle="货品分类";
        registry(qlinfo);
    }
    public void registry(Classquerycondlineinfo ql){

        infos.put(ql.triggercolname.toLowerCase(),ql);

    }

    /**
     * The first pass records the key columns that already have a class line, so none is added
     * twice. The second pass inserts a class line after each visible, non-deleted trigger line.
     * Example: [goodsid, qty] becomes [goodsid, 货品分类 line, qty], and i++ makes the loop skip the
     * new line.
     */
    public void createClasscond(Querycond pquerycond) {
        //获得所有分类列
        HashMap pkcolcatch=new HashMap();
        for (Iterator iterator = pquerycond.iterator(); iterator.hasNext();) {
            Querycondline qcline = (Querycondline)iterator.next();
            if(!qcline.isClasscondline())
                continue;
            pkcolcatch.put(qcline.getColname(),qcline.getColname());
        }
        //在触发列后插入分类条件列
        for (int i=0;i<pquerycond.size();i++){
            Querycondline qcline = pquerycond.get(i);
            if(qcline.getMdflag().equals("d"))
                continue;
            if(!qcline.isShow())
                continue;
            String colname=qcline.getColname().toLowerCase();
            Classquerycondlineinfo ql = infos.get(colname);
            if(ql==null)
                continue;
            String entitytablepkcolname=ql.entitytablepkcolname;
            if(pkcolcatch.get(entitytablepkcolname)!=null)
                continue;
            //添加
            DBColumnDisplayInfo dci=new DBColumnDisplayInfo(entitytablepkcolname,"varchar",ql.querytitle);
            Querycondline newqcline = new Querycondline(pquerycond,dci,qcline.getMdflag());
            newqcline.setClasscondline(true);
            newqcline.setClassqlinfo(ql);
            pquerycond.insertElementAt(newqcline,i+1);
            i++;
        }
    }

    public String showClasshov(Classquerycondlineinfo qlinfo) {
        //创建这个类
        try {
          // Loads the picker through DefaultNPParam.classloader and creates it with its
          // no-argument constructor; the class must be a Classhov. On cancel or on any error
          // (which is logged) the method returns null.
          Classhov hov=(Classhov)Class.forName(qlinfo.hovclassname,true, DefaultNPParam.classloader).newInstance();
          hov.pack();
          hov.setVisible(true);
          if(!hov.isOk())
            return null;
          return hov.getWheres();
        } catch (Exception e) {
            logger.error("error",e);
        }
        return null;
    }
}
