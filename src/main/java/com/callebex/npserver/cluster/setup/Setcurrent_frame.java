/*
 * Swing frame for editing the cluster host table, with the table model supplied by getStemodel as
 * a new Setcurrent_ste. main sets the debug and develop flags and the debug database connection
 * values in DefaultNPParam before it builds, packs and shows the frame.
 */
package com.callebex.npserver.cluster.setup;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.DefaultNPParam;

import org.apache.log4j.Category;

public class Setcurrent_frame  extends Steframe {
	Category log = Category.getInstance(Setcurrent_frame.class);
	public Setcurrent_frame()throws java.awt.HeadlessException{
		this("设定服务器主机");
	}
	public Setcurrent_frame(String s) throws java.awt.HeadlessException {
		super(s);
	}
	/**
	 * Each call builds a new model, titled separately from the frame's own title.
	 */
	protected CSteModel getStemodel(){
		return new Setcurrent_ste(this,"设置服务器");
	}
	public static void main(String[] args) {
		
		DefaultNPParam.debug = 1;
		DefaultNPParam.develop = 1;
		DefaultNPParam.debugdbsid = "orcl";
		DefaultNPParam.debugdbip = "203.0.113.245";
		DefaultNPParam.debugdbusrname = "pm4330";	
		DefaultNPParam.debugdbpasswd = "<db-password>";
		DefaultNPParam.prodcontext = "npserver";
		
		Setcurrent_frame frame = new Setcurrent_frame();		
		frame.pack();
		frame.setVisible(true);
	
	}
}
