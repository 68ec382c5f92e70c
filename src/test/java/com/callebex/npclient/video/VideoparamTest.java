/*
 * Deletes every parameter under the 视频., 安全. and 推送. prefixes before login, so the screen's query
 * has to seed them again. The test reads the port row, saves, and counts the rows under those
 * prefixes that have a description; there must be ten.
 */
package com.callebex.npclient.video;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.server.Testlogin;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

/** The parameter screen shows the ten platform parameters with descriptions and saves them. */
class VideoparamTest {

	@BeforeAll
	static void login() throws Exception {
		DefaultNPParam.debug = 1;
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement(
						"delete from np_param where paramname like '视频.%' or paramname like '安全.%' or paramname like '推送.%'")) {
			ps.executeUpdate();
			// Committed before login so the server sees none of the prefixed parameters.
			con.commit();
		}
		Testlogin.login();
	}

	@Test
	void tenParametersSeededAndSaved() throws Exception {
		VideoparamSte ste = new VideoparamSte(null, "平台参数设置");
		ste.doRequery();
		// searchColumnvalue returns a negative row when the name is absent, so the next assertion
		// catches a missing seed.
		int row = ste.getDBtableModel().searchColumnvalue("paramname", "视频.服务器端口");
		assertTrue(row >= 0);
		assertEquals("8906", ste.getItemValue(row, "paramvalue"));
		assertEquals("视频服务器端口缺省8906", ste.getItemValue(row, "paramdesc"));
		// doSave must return 0; after it the seeded rows, with their descriptions, must be stored
		// in np_param.
		assertEquals(0, ste.doSave());
		assertEquals(10, new RemotesqlHelper().doSelect("select paramname from np_param where paramdesc is not null"
				+ " and (paramname like '视频.%' or paramname like '安全.%' or paramname like '推送.%')", 0, 100).getRowCount());
	}
}
