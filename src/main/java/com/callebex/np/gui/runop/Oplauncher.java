/*
 * Opens an op by id. It checks the id, looks up the op's class name in np_op, instantiates that
 * class through the shared class loader, then packs and shows the window.
 */
package com.callebex.np.gui.runop;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.util.DefaultNPParam;

/**
 * Runs an op in its own window when there is no main window (Clientframe).
 */
public class Oplauncher {
	/**
	 * Creates, packs and shows the window of op opid (class from np_op).
	 */
	public static COpframe loadOp(String opid) throws Exception {
		// Only letters, digits and underscores pass, and the id goes into the SQL literal only
		// after this check.
		if (opid == null || !opid.matches("[0-9A-Za-z_]+"))
			throw new Exception("错误的功能ID:" + opid);
		DBTableModel dm = new RemotesqlHelper()
				.doSelect("select opid,opname,classname from np_op where opid='" + opid + "'", 0, 1);
		if (dm.getRowCount() == 0)
			throw new Exception("找不到功能,opid=" + opid);
		String classname = dm.getItemValue(0, "classname");
		COpframe frame = (COpframe) Class.forName(classname, true, DefaultNPParam.classloader)
				.getDeclaredConstructor().newInstance();
		// opid is set before pack() because the frames build their models on the first pack and
		// read the opid then.
		frame.setOpid(opid);
		frame.pack();
		frame.setVisible(true);
		return frame;
	}
}
