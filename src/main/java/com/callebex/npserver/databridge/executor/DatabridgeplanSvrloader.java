/*
 * Loads a single bridge model out of a plan zip without running it. The name-based loadDatabridge
 * resolves the zip under WEB-INF/databridgeplan, reads the plan JSON through loadPlan, and checks
 * that the name is an entry node. It then hands off to the overload, which maps the name to a file
 * inside the zip, extracts it into a temp file, parses it and deletes the temp file.
 */
package com.callebex.npserver.databridge.executor;

import com.google.gson.Gson;
import com.callebex.np.util.ZipHelper;
import com.callebex.npserver.databridge.wrapper.DatabridgeexecNode;
import com.callebex.npserver.databridge.wrapper.Databridgenamefile;
import com.callebex.npserver.databridge.wrapper.DatabridgeplanWrapper;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.server.sysproc.CurrentappHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * 流程应用的装载器，只装载但是不执行，也不管理控制权限等等
 *
 */
public class DatabridgeplanSvrloader {
    /**
     * Only names listed as entry nodes in databridgeexecs are accepted here. A bridge listed only
     * in databridgenames is rejected by this method, though the planwrap overload can still load
     * it.
     */
    public static Databridgewrap loadDatabridge(String planfilename,String databridegname) throws Exception {
        File webappDir = CurrentappHelper.guessAppdir();
        File planPath = new File(webappDir, "WEB-INF/databridgeplan");
        File planfile = new File(planPath, planfilename+".zip");
        if (!planfile.exists())
            throw new Exception("找不到文件"+planfilename+".zip");

        DatabridgeplanWrapper planwrap = loadPlan(planfile);
        if (planwrap ==null )
            throw new Exception("-ERROR:读取失败"+planfilename+".zip");
        DatabridgeexecNode node = null;
        for(DatabridgeexecNode ntemp:planwrap.databridgeexecs){
            if (ntemp.databridgename.equals(databridegname)){
                node = ntemp;break;
            }
        }
        if (node==null)
            throw new Exception("没有定义入口数据桥:"+databridegname);
        return loadDatabridge(planwrap,node.databridgename);
    }

    /**
     * Reads only the first line of databridgeplan.txt as the plan JSON. The stream and the zip are
     * closed in finally even when parsing fails.
     */
    public static DatabridgeplanWrapper loadPlan(File planfile) throws Exception {
        ZipFile zipfile = new ZipFile(planfile);
        ZipEntry ze = zipfile.getEntry("databridgeplan.txt");
        InputStream istream = null;
        try{
            istream = zipfile.getInputStream(ze);
            BufferedReader reader = new BufferedReader(new InputStreamReader(istream));
            String sline = reader.readLine();
            Gson gson = new Gson();
            return gson.fromJson(sline, DatabridgeplanWrapper.class);
        }finally{
            if (istream!=null)
                istream.close();
            if (zipfile!=null)
                zipfile.close();
        }
    }

    /**
     * The zip is located from planwrap.planname rather than from a caller-given file name, so that
     * field must equal the zip's base name. The first databridgenames entry whose name matches
     * supplies the file name inside the zip.
     */
    public static Databridgewrap loadDatabridge(DatabridgeplanWrapper planwrap,String databridegname)throws Exception{
        File webappDir = CurrentappHelper.guessAppdir();
        File planPath = new File(webappDir, "WEB-INF/databridgeplan");
        File planfile = new File(planPath, planwrap.planname+".zip");
        String strbridgefile = null;
        for(Databridgenamefile ntemp : planwrap.databridgenames){
            if (ntemp.databridegname.equals(databridegname)){
                strbridgefile = ntemp.filename;break;
            }
        }
        if (strbridgefile==null)
            throw new Exception("没有定义数据桥:"+databridegname);
        // The extracted temp file lives only while Databridgewrap.create parses it and is deleted
        // in finally on both success and failure.
        File databridgefile = File.createTempFile("databridge", ".model");
        ZipHelper.extractFile(planfile,strbridgefile, databridgefile);
        try {
            return Databridgewrap.create(databridgefile);
        }finally{
            databridgefile.delete();
        }
    }
}
