/*
 * Callback contract for handing the GUI a received IMMessage with a File, and a DBTableModel of
 * who is online.
 */
package com.callebex.sns.gui;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sns.im.IMMessage;

import java.io.File;

public interface IMMessageRecvIF {
   public void recvMessage(final IMMessage imm, final File attachfile) ;
   public void updateWhoonline( final DBTableModel textsource); 
   
}
