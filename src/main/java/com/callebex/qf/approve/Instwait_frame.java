/*
 * Top-level window for the quick approval centre. The inherited Steframe supplies the frame and
 * takes its single-table model from getStemodel, which here is an Instwait_ste bound to this
 * frame.
 */
package com.callebex.qf.approve;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;

/**
 * 快速审批中心界面框
 */
public class Instwait_frame extends Steframe {

  public Instwait_frame()
      throws HeadlessException {
    super("快速审批中心");
  }

  protected CSteModel getStemodel(){
	  return new Instwait_ste(this);
  }


  /**
   * Standalone launch: assigns the static DefaultNPParam debug and connection settings first, then
   * builds, packs and shows the frame.
   */
  public static void main(String[] argv) {
	  DefaultNPParam.debug=1;
	  DefaultNPParam.develop=1;
	  DefaultNPParam.debugdbsid="data";
	  DefaultNPParam.debugdbip="203.0.113.10";
	  DefaultNPParam.debugdbusrname="dbuser";
	  DefaultNPParam.debugdbpasswd="<password>";
	  DefaultNPParam.prodcontext="npserver";



    Instwait_frame instwait_frame = new Instwait_frame();
    instwait_frame.pack();
    instwait_frame.setVisible(true);
  }
}
