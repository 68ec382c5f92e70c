/*
 * Builds a where clause by borrowing another function's query conditions. getQuerywheres opens
 * that function by op id and takes its main model's query condition, then pre-fills it from the
 * last automatically saved conditions. It shows a CQueryDialog and, on confirm, saves the new
 * conditions and returns their where text. Saved conditions live in a per-user, per-op properties
 * file under the class directory, read as one JSON line. getQuerywheres sets entityOpid before the
 * path helper uses it.
 */
package com.callebex.npclient.classx;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.filedb.CurrentdirHelper;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CQueryDialog;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.MultisteFrame;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.QuerycondInfo;
import com.callebex.np.gui.ste.Querycondline;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.npclient.system.OpRunHepler;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;

import org.apache.log4j.Category;

public class RunquerydlgHelper {
    public RunquerydlgHelper() {
    }
    Category logger = Category.getInstance(RunquerydlgHelper.class);
    
    String entityOpid="";
    private final String autoSaveKey ="系统自动保存";
    public String getQuerywheres(String opid){
        this.entityOpid=opid;
        COpframe opframe = new OpRunHepler().runOp(opid, true, false);
        CSteModel m;
        // For master-detail frames the master model supplies the conditions; any other frame type
        // shows an error and returns null.
        if(opframe instanceof Steframe)
            m=((Steframe)opframe).getCreatedStemodel();
        else if((Object)opframe instanceof MdeFrame)
            m=((MdeFrame)(Object)opframe).getCreatedMdemodel().getMasterModel();
        else if((Object)opframe instanceof MultisteFrame)
            m=((MultisteFrame)(Object)opframe).getCreatedStemodel();
        else{
            CMessageDialog.errorMessage((Frame) null, "错误", "不支持功能类型:" + opid);
            return null;
        }
        Querycond q=m.getCreatedquerycond();
        // restore the conditions saved automatically last time, if any
        File cachefile=new File(getQueryFilePath(autoSaveKey));
        QuerycondInfo qi=null;
        // Only an existing, non-empty cache file is read. The saved info is applied before
        // initControl and again after it.
        if(cachefile.exists()&&cachefile.length()>0){
            qi=readQuerycondInfo(cachefile);
            if(qi!=null)
                applyQuerycondInfo(qi,q);
        }
        
        CQueryDialog cqd = new CQueryDialog((Frame) null, "分类条件", null);
        cqd.setModelbase(m);
        cqd.initControl(q);
        if(qi!=null)
            applyQuerycondInfo(qi,q);
        cqd.pack();
        cqd.setVisible(true);
        // Cancelling returns null and leaves the saved file untouched.
        if (!cqd.isConfirm())
            return null;
        Querycond tmp=cqd.getQuerycond();
        saveQuerycond(tmp,autoSaveKey);
        return tmp.getWheres();
    }
    /**
     * For example, user 21 and op 1004 give classdir/query/21/1004/<key>.properties.
     */
    private String getQueryFilePath(String qtypehovkey){
        String shostname = CurrentdirHelper.getClassdir().getAbsolutePath()+"/query/"+ClientUserManager.getCurrentUser().getUserid()+"/"+entityOpid
                         +"/"+qtypehovkey;
        return(shostname+".properties");
    }
    
    /**
     * Only the first line is parsed. A missing or empty line yields null, and any exception is
     * logged and yields null, so a bad cache file just means no pre-fill.
     */
    private QuerycondInfo readQuerycondInfo(File f){
        QuerycondInfo retvalue=null;
        BufferedReader br=null;
        try{
            br=new BufferedReader(new FileReader(f));
            String json= br.readLine();
            if(json!=null&&json.length()>0)
                retvalue=QuerycondInfo.createFrom(json);
            return retvalue;
        }catch(Exception e){
            logger.error("error", e);
            return null;
        }finally{
            if(br!=null)
                try {br.close();}catch (IOException ex) {}
        }
    }
    /**
     * Each condition line in q is bound from the saved info, then q's subqueries are replaced by
     * the saved ones.
     */
    void applyQuerycondInfo(QuerycondInfo qi,Querycond q){
        for(Iterator i=q.iterator();i.hasNext();){
            Querycondline ql=(Querycondline)i.next();
            qi.bindQuerycondline(ql);
        }
        q.setSubquerys(qi.getSubquerys());
    }

    
    /**
     * Writes the conditions under the given key, which goes into the file name, so each key keeps
     * its own file.
     */
    void saveQuerycond(Querycond q,String qtypehovkey){
        QuerycondInfo qi=new QuerycondInfo(q,qtypehovkey);
        qi.writeGson(new File(getQueryFilePath(qtypehovkey)));
    }
}
