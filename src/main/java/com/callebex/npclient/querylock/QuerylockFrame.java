/*
 * A top-level window for the lock view; MdeFrame asks getMdeModel for its model, which is a
 * QuerylockMde given the same title as the window.
 */
package com.callebex.npclient.querylock;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;

import java.awt.HeadlessException;

public class QuerylockFrame extends MdeFrame{

    public QuerylockFrame() throws HeadlessException {
        super("数据库锁库阻塞会话");
        
    }
    
    protected CMdeModel getMdeModel() {
        return new QuerylockMde(this,"数据库锁库阻塞会话");
    }
    
}
