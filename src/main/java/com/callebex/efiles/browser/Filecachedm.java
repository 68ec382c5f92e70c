/*
 * Caches the single np_efiles_file row for a fileid, fetched with a limit of 1 row. FileauthImpl
 * reads its dirid and Creemployeeid from row 0.
 */
package com.callebex.efiles.browser;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.ForeignkeyCachedm;

public class Filecachedm extends ForeignkeyCachedm {
	public Filecachedm(){
         super("电子档案文件缓存");
 }
 

 protected DBTableModel queryDm(String fkid)  throws Exception{
         String vsql = "select * from np_efiles_file where fileid=" + fkid;
         return execSelect(vsql,0,1);
 }

}
