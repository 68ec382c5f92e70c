package com.callebex.npclient.system;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.callebex.np.client.RemoteConnector;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.runop.Opgroup;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;

/** The main window's op tree comes from the login's op list; an op the user lacks is refused. */
class OpTreeTest {

	@Test
	void treeFavouritesAndRefusal() throws Exception {
		DefaultNPParam.debug = 1;
		ServerResponse resp = SendHelper.sendRequest(LoginDialogForSplash.createLoginRequest("0", "admin"));
		DBTableModel ops = ((DataCommand) resp.commandAt(2)).getDbmodel();
		NpopManager m = NpopManager.getInst();
		m.build(ops);

		Opgroup sys = null;
		for (Opgroup g : m.getTopgroup().getSubgroups())
			if (g.getGroupname().equals("系统管理"))
				sys = g;
		assertNotNull(sys);
		assertTrue(sys.getOpnodes().size() >= 3);
		assertEquals("com.callebex.npclient.util.Npservice_frame", m.getOpnode("901").getClassname());
		// screens that other screens open (report designer, runners and viewer, flow designer, parts of 1001) are no ops
		for (String opid : new String[] { "1041", "1043", "1044", "1046", "1002", "1003", "1050" })
			assertNull(m.getOpnode(opid));

		RemoteConnector.setAuthstring(((ParamCommand) resp.commandAt(1)).getValue("authstring"));
		m.addMyOp("902");
		m.fetchFavoriteop();
		assertTrue(m.isFav("902"));
		assertEquals(1, m.getFavgroup().getOpnodes().size());
		m.deleteMyOp("902");
		m.fetchFavoriteop();
		assertFalse(m.isFav("902"));

		assertNull(m.getOpnode("999999"));
		Clientframe main = new Clientframe("NP");
		try {
			assertNull(new OpRunHepler().runOp("999999", false));
			assertNotNull(new OpRunHepler().runOp("901", true));
		} finally {
			main.dispose();
		}
	}
}
