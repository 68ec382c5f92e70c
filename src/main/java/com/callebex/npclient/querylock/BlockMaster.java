/*
 * The master pane of the lock view builds no SQL of its own. Every query entry point, including
 * the filtered variant and the synchronized requery, hands off to the owning CMdeModel's doQuery,
 * which fills this pane's table.
 */
package com.callebex.npclient.querylock;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;

import java.awt.HeadlessException;

public class BlockMaster extends CMasterModel {

    public BlockMaster(CFrame parentframe, String title,CMdeModel mdemodel) throws HeadlessException {
        super(parentframe,title,mdemodel);
    }
    
    public void doQuery() {
        mdemodel.doQuery();
    }
    
    public String getTablename() {
        return "xx";
    }
    
    public String getSaveCommandString() {
        return "xx";
    }
    
    public synchronized void doRequery() {
        mdemodel.doQuery();
    }
    
    /**
     * The where clause is not used here, because the composite model reloads both panes from one
     * server request.
     */
    @Override
    public void doQuery(String wheres) {
        mdemodel.doQuery();
    }
}
