/*
 * Caches the grant rows of one file, fetched by fileid with a cap of 10000 rows. FileauthImpl
 * reads them in checkCachedAuth.
 */
package com.callebex.efiles.browser;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.ForeignkeyCachedm;

import org.apache.log4j.Category;

public class Fileauthcachedm extends ForeignkeyCachedm {
	
	Category logger2 = Category.getInstance(Fileauthcachedm.class);
	
	 public Fileauthcachedm(){
         super("电子档案文件授权缓存");
 }
 

 protected DBTableModel queryDm(String fkid)  throws Exception{
         // fkid is the fileid and is placed into the SQL unquoted.
         String vsql = "select * from np_efiles_file_auth where fileid=" + fkid;
         return execSelect(vsql,0,10000);
 }


	
}
