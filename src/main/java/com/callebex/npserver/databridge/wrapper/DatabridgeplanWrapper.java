/*
 * Represents a bridge plan: its name, a list mapping each bridge name to a file, and an execution
 * tree of DatabridgeexecNode entries that reference bridges by name. toGson first removes list
 * entries that no node in the tree uses and then serializes the object, so it changes the plan.
 * create reads the plan JSON from the first line of a databridgeplan.txt entry inside a zip
 * archive. downloadDatabridge instead syncs the plan from the server and reads the unpacked copy.
 * getDatabridge and getDatabridgefile resolve a bridge name to its file under
 * Constant.planrootdir/planname.
 */
package com.callebex.npserver.databridge.wrapper;

import com.google.gson.Gson;
import com.callebex.npserver.databridge.Constant;
import com.callebex.npserver.databridge.DatabridgeuploadFrame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class DatabridgeplanWrapper{
  /**方案名*/
  public String planname ;
  /**
   * 数据桥方案名:文件名
   */
  public Vector<Databridgenamefile> databridgenames;
  /**已经从服务器上同步*/
  public boolean downloaded=false;
  /**已经被修改上传到服务器，但尚未同步到服务器上*/
  public boolean modified=false;

  /**
   * Roots of the execution tree. isDatabridgeUsed searches these and their nested transfers to
   * decide which databridgenames entries survive pruning.
   */
  public Vector<DatabridgeexecNode> databridgeexecs;

  public DatabridgeplanWrapper() {
    planname = "";
    databridgenames = new Vector<Databridgenamefile>();
    downloaded=false;
    modified=false;
    databridgeexecs = new Vector<DatabridgeexecNode> ();
  }

    /**
     * 清除没用到的数据桥后以JSON格式转换成字符串
     * @return String
     */
  public String toGson(){
      //清除没用到的节点
      pruneUnusedDatabridges();
      Gson gson=new Gson();
      return gson.toJson(this);
  }

  /**
   * 清除没用到的节点
   */
  private void pruneUnusedDatabridges(){
      // The index steps back after a removal so the element that shifts into slot i is still
      // checked. For example, with [A,B,C] and A unused, removing A leaves [B,C] and i goes back
      // to 0 to test B.
      for(int i=0;i<databridgenames.size();i++){
          Databridgenamefile df=databridgenames.get(i);
          if (! isDatabridgeUsed(df.databridegname)) {
              databridgenames.remove(i--);
          }
      }
  }


  /**
   * 判断数据桥是否被执行引用到
   * @param databridgename String
   * @return boolean
   */
  boolean isDatabridgeUsed(String databridgename){
      // Delegates to each node's isUse, which matches the node's own name and then its nested
      // transfers. The first match returns true.
      for (DatabridgeexecNode dn : databridgeexecs) {
          if (dn.isUse(databridgename))
              return true;
      }

      return false;
  }

  /**
   * Returns null when no entry has that name. Otherwise Databridgewrap.create parses the file and
   * runs afterInit, and it can still return null for a file whose first line is empty.
   */
  public Databridgewrap getDatabridge(String databridgename) throws Exception{
      for (Databridgenamefile df : this.databridgenames){
          if(df.databridegname.equals(databridgename)){
             File dir=new File(Constant.planrootdir,planname);
             return Databridgewrap.create(new File(dir,df.filename));
          }

      }
      return null;

  }


  /**
   * Builds the same path that getDatabridge reads, without opening it, so the file need not exist.
   */
  public File getDatabridgefile(String databridgename) throws Exception{
    for (Databridgenamefile df : this.databridgenames) {
      if (df.databridegname.equals(databridgename)) {
          File dir = new File(Constant.planrootdir, planname);

          return new File(dir, df.filename);
      }
    }
    return null;
  }

    /**
     * 以JSON格式解析成包装对象
     * @param file File
     * @return DatabridgeplanWrapper
     * @throws Exception
     */
    public static DatabridgeplanWrapper create(File file)  throws Exception{
       // The archive is opened before the try block, so a failure here is thrown directly. Once it
       // is open, both the stream and the archive are closed in finally.
       ZipFile zipFile = new ZipFile(file);
       ZipEntry entry = zipFile.getEntry("databridgeplan.txt");

       InputStream is = null;

       try {
            is = zipFile.getInputStream(entry);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            // Only one line is read, so the whole plan must be a single-line JSON document; Gson's
            // default compact output is one line.
            String gson = reader.readLine();

            Gson gs = new Gson();
            return gs.fromJson(gson,DatabridgeplanWrapper.class);
       } finally {
            if (is != null)
                is.close();
            if (zipFile != null)
                zipFile.close();
        }
    }


    @Override
    public String toString() {
        return "数据桥方案:"+planname;
    }

    /**
     * 处理数据桥改名
     * @param fromname String
     * @param toname String
     */
  public void bridgeRename(String fromname,String toname){
      // Every top-level node and its nested transfers are renamed.
      for (DatabridgeexecNode nd:this.databridgeexecs) {
          if (nd.databridgename.equals(fromname)) {
              nd.databridgename=toname;
          }

          // nd.bridgeRename repeats the name check on the node itself and then descends into its
          // transfers.
          nd.bridgeRename(fromname,toname);
      }
  }
  /**
   * 从服务器上重新同步（下载）并加载指定的数据桥
   * @param planname String
   * @param databridgename String
   * @return Databridgewrap
   * @throws Exception
   */
  public static Databridgewrap downloadDatabridge(String planname,String databridgename)  throws Exception{
   // downloadPlan reports failure by returning false, which becomes an exception naming the plan.
   boolean result=DatabridgeuploadFrame.downloadPlan(planname);
   if (! result)
       throw new Exception("下载失败:"+planname);

   File rootdir = new File(DatabridgeuploadFrame.rootdir,planname);
   // Reads the already unpacked description from DatabridgeuploadFrame.rootdir, not the zip under
   // Constant.planrootdir.
   File plandescfile = new File(rootdir,"databridgeplan.txt");
    InputStream is=null;

    try {
         //不能使用工厂方法create,因为没有解压缩
         is = new FileInputStream(plandescfile);
         BufferedReader reader = new BufferedReader(new InputStreamReader(is));
         String gson = reader.readLine();

         Gson gs = new Gson();
         DatabridgeplanWrapper plan = gs.fromJson(gson,DatabridgeplanWrapper.class);

         String filename=null;
         // Linear search by exact bridge name. It returns null when the downloaded plan has no
         // such bridge.
         for(Databridgenamefile df:plan.databridgenames){
             if (df.databridegname.equals(databridgename)) {
                 filename=df.filename;
                 return Databridgewrap.create(new File(rootdir,filename));
             }
         }

         return null;

    }finally{
         if (is != null) {
            // A failure to close is swallowed so it cannot replace the returned value or an
            // exception thrown earlier.
            try{ is.close();}catch(IOException ex){}
         }
     }
 }


}
