/*
 * Grid model for the push settings log, read from the view np_push_action_v. Its nested enum pairs
 * each maintenance action's label with its numeric id: stop, start and FUSHING.
 */
package com.callebex.npserver.pushplat.client;

import com.callebex.np.gui.control.CFrame;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.HeadlessException;

public class Pushactionlog_ste
    extends CSteModelAp
{
    /**
     * 维护界面的操作id
     */
    public static enum PUSHLOGACTIONID{
        STOP("停用",0),
        START("启用",1),
        FUSHING("熔断",2);

        /**
         * Holds the numeric id set by the constructor, for example 1 for START.
         */
        private int actionId =0;
        private String displayName = null;
        private PUSHLOGACTIONID(String name,int id)
        {
            actionId = id;
            displayName = name;
        }
        public int getId(){
            return actionId;
        }
    }
    /**
     * The frame is null when Pushactionlog_dbprocess builds this model.
     */
    public Pushactionlog_ste(CFrame frame) throws HeadlessException
    {
        super(frame,"推送设置日志");

    }
    @Override
    public String getTablename()
    {
        // Must match the view name in Pushactionlog_dbprocess, because both read the same log.
        return "np_push_action_v";
    }

    @Override
    public String getSaveCommandString()
    {
        return "com.callebex.npserver.pushplat.client.Pushactionlog_ste.xxx";
    }

}
