/*
 * Window that shows the VideoparamSte parameter editor under its platform parameter title.
 */
package com.callebex.npclient.video;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.DefaultNPParam;

public class VideoparamFrame extends Steframe {

	@Override
	protected CSteModel getStemodel() {
		return new VideoparamSte(this,"平台参数设置");
	}

	/**
	 * Runs the editor standalone in debug and development mode against a directly configured
	 * database; debug also makes NpvideoManager skip its library download.
	 */
	public static void main(String[] args)  {
		DefaultNPParam.debug=1;
		DefaultNPParam.develop=1;
		DefaultNPParam.debugdbsid="orcl";
		DefaultNPParam.debugdbip="203.0.113.245";
		DefaultNPParam.debugdbusrname="dbuser";
		DefaultNPParam.debugdbpasswd="DB_PASSWORD";
		DefaultNPParam.prodcontext="npserver";
		VideoparamFrame f=new VideoparamFrame();
		f.pack();
		f.setVisible(true);

	}

}
