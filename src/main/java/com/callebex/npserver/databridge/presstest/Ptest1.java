/*
 * Runs one named databridge plan through DatabridgeplanExecutor ten times, each time as user "1"
 * with a fixed data date value and a goodsid filter. main first sets the DefaultNPParam debug
 * database settings. Each run commits its context only on success and always closes its
 * connections. After the runs, an endless sleep loop keeps the process alive.
 */
package com.callebex.npserver.databridge.presstest;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npserver.databridge.executor.DatabridgeRunContext;
import com.callebex.npserver.databridge.executor.DatabridgeplanExecutor;

import org.apache.log4j.Category;

/**
 * 测试单个方案
 */
public class Ptest1 {
    
    Category logger = Category.getInstance(Ptest1.class);

    public Ptest1() {
    }
    
    
    /**
     * 执行一次
     */
    public void test1(){
        String dpname = "测远程方案";    
        String datadate = "科论到创美货品";
        String whereexpr = "goodsid <= 1000";
        
        Userruninfo rusrinfo = new Userruninfo();
        rusrinfo.setUserid("1");
        DatabridgeRunContext rcontext = new DatabridgeRunContext();
        
        rcontext.setUserinfo(rusrinfo);
        DatabridgeplanExecutor dexecutor = new  DatabridgeplanExecutor();
        
        try{
             // Commit happens only after the plan returns normally; on an exception the error is
             // logged and the method returns without committing.
             dexecutor.doPlandatabridge(rcontext, dpname, datadate, whereexpr);
             rcontext.commit();
        }catch(Exception e){
            logger.error("Error",e);
            return ;
        }finally{
            // Runs on success and failure alike, so each run releases its connections before the
            // next one starts.
            rcontext.closeAllConnection();
        }
    }
    
    public static void main(String[] args){
        // The static debug settings are assigned before any run, because every execution reads
        // them from DefaultNPParam.
        DefaultNPParam.debug = 1;
        DefaultNPParam.develop = 1;
        DefaultNPParam.debugdbsid = "orcl";
        DefaultNPParam.debugdbip = "203.0.113.45";
        DefaultNPParam.debugdbusrname = "dbuser";
        DefaultNPParam.debugdbpasswd = "<db-password>";
        DefaultNPParam.prodcontext = "npserver";
       
        for(int i = 0;i<10;i++){
        // A fresh tester, and within test1 a fresh context and executor, for each of the ten runs,
        // so no state carries between them.
        Ptest1 pt1 = new Ptest1();
        pt1.test1();
        }
        System.gc();
        
        
        // Never exits; an interrupt is only printed and the loop goes on sleeping one second at a
        // time.
        while (true)
        {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            
        }
        
    }
}
