package com.callebex.efiles.opefiles;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SelectHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

/**
 * The op e-file settings save (op 1010) fills tablename and pkcolname in the server, with no window;
 * the print designer (op 1009) keeps the positions of a plan without a sign item.
 */
class Opefiles_dbprocessTest {

	@Test
	void saveFillsTableOfTheOp() throws Exception {
		boolean was = DefaultNPParam.runonserver;
		DefaultNPParam.runonserver = true;
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			DBTableModel dm = new SelectHelper("select '901' opid,'' tablename,'' pkcolname from dual").executeSelect(con);
			new Opefiles_dbprocess().fillTableInfo(con, dm, 0, "901");
			assertEquals("np_service", dm.getItemValue(0, "tablename").toLowerCase());
		} finally {
			DefaultNPParam.runonserver = was;
		}
	}

	@Test
	void designerWithoutSignItemSavesPositions() {
		EImagePrintPlan plan = new EImagePrintPlan();
		plan.setSignimageitem(null);
		EfileDesignPanel panel = new EfileDesignPanel();
		panel.setPrintplan(plan);
		panel.posinfos.get(0).rect.x = 40;
		panel.revbind();
		assertEquals(40, plan.getImageitems().get(0).getX());
	}
}
