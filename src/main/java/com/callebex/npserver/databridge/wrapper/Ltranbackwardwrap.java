/*
 * Backward variant of Ltranwrap, marked by direction 1. Its check validates every backward logical
 * table and every backward action instead of the target logical table.
 */
package com.callebex.npserver.databridge.wrapper;

import com.callebex.npserver.databridge.actions.LTranActionBase;

public class Ltranbackwardwrap extends Ltranwrap {

    public Ltranbackwardwrap() {
        direction = 1;
    }

    @Override
    public void check(Databridgewrap databridge) throws Exception {
        //检查逻辑表
        for (Logictablewrap l:backwardlogictables){
            checkLogictable(l);
        }
        //检查动作
        for (LTranActionBase a:backwardactions){
            checkAction(databridge,a);
        }
    }
}
