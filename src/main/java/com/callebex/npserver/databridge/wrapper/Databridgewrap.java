/*
 * Holds one bridge definition: the source data source and logical table, the transfers (Ltranwrap)
 * that write rows to target tables, and the attached services. It is stored as a single JSON line.
 * create parses it, and afterInit then binds the source data source from the global cache and
 * replaces each transfer with direction 1 by an Ltranbackwardwrap copy before running each
 * transfer's own afterInit. toGson and writeFile serialize it back. Lookups by transfer, logical
 * table or service name return the first exact match, or null.
 */
package com.callebex.npserver.databridge.wrapper;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

public class Databridgewrap{
  /**
   * 数据桥名，同一方案下的名字唯一
   */
  public String databridgename;
  /**源数据源名*/
  public String srcdsname;
  /**源逻辑表*/
  public Logictablewrap srclogictable;
  /**每次查询的最大行数*/
  public int maxqueryrowcount=1000;
  /**将数据grid写入的条目定义*/
  public Vector<Ltranwrap> ltrans=new Vector<Ltranwrap>();
   /**清理和特殊提交等服务 */
  public Vector<DatabridgeServiceWrap> services=new Vector<DatabridgeServiceWrap>();

   /**源数据源*/
  public Datasourcewrap srcds;

  /**
   * 以JSON格式转换成字符串
   * @return GSON格式
   */
  public String toGson(){
      Gson gson=new Gson();

      //关联表的schema与目标逻辑表保持一致
      for (Ltranwrap lt:ltrans) {
          // Only relation type 1 with both tables present is changed. The relate table's schema is
          // overwritten from the target's schema wrapper, so serializing also modifies the object.
          if (lt.relatetype==1 && lt.relatetable!=null && lt.targetlogictable!=null) {
              lt.relatetable.schema=lt.targetlogictable.schemawrap.schema;
          }
      }

      return gson.toJson(this);
  }

    /**
     * 删除转向
     * @param tlb Ltranwrap
     */
    public void deleteLtran(Ltranwrap tlb){
        // Compares by identity, so only this exact instance is removed. The index steps back after
        // a removal so the next element is not skipped.
        for(int i=0;i<ltrans.size();i++){
            Ltranwrap ltb=ltrans.get(i);
            if (ltb==tlb) {
                ltrans.remove(i--);
            }
        }
    }

    /**
     * 删除转向
     * @param tlb Ltranbackwardwrap
     */
  public void deleteLtranbackward(Ltranbackwardwrap tlb){
     // Works the same way as deleteLtran. Backward transfers are stored in ltrans as its subclass,
     // so identity matching finds them too.
     for(int i=0;i<ltrans.size();i++){
         Ltranwrap ltb=ltrans.get(i);
         if (ltb==tlb) {
             ltrans.remove(i--);
         }
     }
  }

    /**
     * 以JSON格式转成包装类
     * @param file File
     * @return Databridgewrap
     * @throws Exception
     */
    public static Databridgewrap create(File file)  throws Exception{
        BufferedReader reader=null;

        try {
            reader = new BufferedReader(new FileReader(file));
            String gson = reader.readLine();
            // A missing or zero-length first line yields null instead of a parse.
            if (gson == null || gson.length()==0)
                return null;

            Gson gs = new Gson();
            Databridgewrap dbwrap = gs.fromJson(gson,Databridgewrap.class);
            // afterInit must follow parsing because Gson builds plain objects. It binds srcds and
            // converts backward transfers.
            dbwrap.afterInit();

            return dbwrap;

         } finally {
             if (reader!=null) {
                 try{reader.close();}catch(IOException ex){}
             }
        }
    }

    /**
     * 以JSON格式转成包装类
     * @param gson String
     * @return Databridgewrap
     * @throws Exception
     */
    public static Databridgewrap create(String gson)  throws Exception{
        if (gson == null || gson.length()==0)
            return null;

        Gson gs = new Gson();
        Databridgewrap dbwrap = gs.fromJson(gson,Databridgewrap.class);
        dbwrap.afterInit();

        return dbwrap;
    }

    /**
     * 设定用数据源
     */
    public void afterInit() {
        //设定用数据源
        Datasourcewrap useds=GlobaldatasourcesWrap.query().getDatasource(this.srcdsname);
        // If the name is not in the global list, srcds keeps whatever value was deserialized from
        // the JSON.
        if (useds!=null)
            this.srcds=useds;

        //对于反向表，进行转向，生成一个backward对象
        Gson gson=new Gson();
        for (int i=0;i<ltrans.size();i++) {
            Ltranwrap ls = ltrans.get(i);
            if (ls.direction == 1) {
                // Gson created this entry as a plain Ltranwrap. Round-tripping it through JSON
                // copies its fields into the subclass, and the copy replaces the original at the
                // same index so the order is kept.
                Ltranbackwardwrap tmp=gson.fromJson(gson.toJson(ls),Ltranbackwardwrap.class);
                ltrans.remove(i);
                ltrans.insertElementAt(tmp, i);
            }
        }

        // Runs after the conversion so each backward copy gets its own afterInit.
        for (Ltranwrap tmp : ltrans) {
            tmp.afterInit();
        }
    }

  public void writeFile(File outfile)throws Exception{
    PrintWriter writer=null;
    try{
     writer=new PrintWriter(new FileWriter(outfile));
     Gson gson=new Gson();
     // Written as one line so that create can read it back with a single readLine.
     String gsonstr=gson.toJson(this);
     writer.println(gsonstr);
    }finally{
      if (writer!=null) {
        writer.flush();
        writer.close();
      }
    }
  }


  public Ltranwrap getLtran(String ltranname){
    for (Ltranwrap lw : ltrans){
        if (lw.ltranname.equals(ltranname))
            return lw;
    }
    return null;
  }

  /**
   * 从逻辑表名取逻辑表包装对象，包括源表
   * @param ltname String
   * @return Logictablewrap
   */
  public Logictablewrap getLogictable(String ltname){
      // The source table is checked before the transfer targets, so with duplicate names the
      // source wins.
      if (this.srclogictable.logictablename.equals(ltname))
          return srclogictable;

      for (Ltranwrap lt:ltrans) {
          if (lt.targetlogictable.logictablename.equals(ltname))
              return lt.targetlogictable;
      }

      return null;
  }

    public int getMaxqueryrowcount() {
        return maxqueryrowcount;
    }

    public void setMaxqueryrowcount(int maxqueryrowcount) {
        this.maxqueryrowcount = maxqueryrowcount;
    }

    public Databridgewrap() {
        // Only srcdsname is set here. srclogictable and srcds stay null until they are assigned or
        // deserialized.
        srcdsname="";
    }

    /**
     * Exact, case-sensitive match on the service name. Returns null when absent.
     */
    public DatabridgeServiceWrap getSerivce(String servicename) {
        for (DatabridgeServiceWrap dw : this.services) {
            if (dw.servicename.equals(servicename))
                return dw;
        }
        return null;
    }


}
