/*
 * Writes a CHovBase's definition by delegating to its writeHov. The File variant opens a
 * FileWriter over the file and closes it even when writing throws.
 */
package com.callebex.np.gui.control;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class HovgeneralFactory {
    public HovgeneralFactory() {
    }
    
	public static void writeHov(CHovBase chov,File f)throws Exception{
		PrintWriter pw=null;
		try{
			pw=new PrintWriter(new FileWriter(f));
			writeHov(chov,pw);
		}finally{
			if(pw!=null)pw.close();
		}
	}

	public static void writeHov(CHovBase chov,PrintWriter pw)throws Exception{
		chov.writeHov(pw);
	}

}
