/*
 * Runs a client function by its opid and returns the model behind the frame it opens, keeping one
 * model per opid in a process-wide singleton. The first call for an opid opens the frame through
 * Clientframe and extracts the model according to the frame's class. Later calls return the cached
 * model without opening anything.
 */
package com.callebex.qf.common;

import com.callebex.np.gui.mde.MMdeFrame;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.gui.ste.CModelBase;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.gui.ste.MultisteFrame;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.npbi.client.design.ReportcanvasFrame;
import com.callebex.npclient.system.Clientframe;

import java.util.HashMap;

public class Qfoprunner {

    /**
     * The cache is keyed by opid. Nothing here removes entries, so a cached model is reused for
     * the whole life of the singleton.
     */
    HashMap<String,CModelBase> cachedModels = new HashMap<String, CModelBase>();
    private static Qfoprunner instance=null;
    private Qfoprunner(){        

    }

    public static Qfoprunner getInstance(){
        if(instance==null){
            instance = new Qfoprunner();
        }
        return instance;
    }


    /**
     * 运行某功能，并返回该功能对应的model,如果已经运行过，就重用已运行的model实例
     */
    public CModelBase runOp(String opid) throws Exception{
        CModelBase model=cachedModels.get(opid);
        if(model==null){
            CModelBase cmodel=null;
            COpframe opf=null;
            opf = Clientframe.getClientframe().runOp(opid, true);            
            if(opf==null){
                throw new Exception("运行功能"+opid+"失败，检查授权是否能运行。");
            }
            if(opf instanceof Steframe){
                Steframe stef = (Steframe)opf;
                model= stef.getCreatedStemodel();
            }else if((Object)opf instanceof MdeFrame){
                MdeFrame mdef = (MdeFrame)(Object)opf;
                model=mdef.getCreatedMdemodel();
            }else if((Object)opf instanceof MultisteFrame){
                MultisteFrame multif = (MultisteFrame)(Object)opf;
                model=multif.getCreatedStemodel();
            }else if((Object)opf instanceof MMdeFrame){
                MMdeFrame mmdef = (MMdeFrame)(Object)opf; 
                model= mmdef.getCreatedStemodel();
            }else if(opf instanceof ReportcanvasFrame){
                throw new Exception("被调用功能ID"+opid+"不是能处理的ste和mde类型");
            }
            // For a frame of none of the tested classes, model is still null here, and null is
            // what gets stored and returned. Because get then returns null, the next call opens
            // the function again.
            cachedModels.put(opid, model);            
        }
        return model;
    }
    
}
