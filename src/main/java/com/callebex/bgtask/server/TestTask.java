/*
 * Sample scheduled service whose run() logs at error level, selects up to 1000 rows of pub_Goods
 * on a connection from the adapter, then sleeps 70 seconds. The finally block closes the
 * connection on every path, and the method returns success.
 */
package com.callebex.bgtask.server;

import com.callebex.bgtask.server.log.Logger;
import com.callebex.bgtask.server.service.ServiceAdapter;
import com.callebex.bgtask.server.service.ServiceResult;
import com.callebex.np.util.SelectHelper;

import java.sql.Connection;

public class TestTask extends ServiceAdapter {

	@Override
	public String getDescription() {
		return "测试用定时任务";
	}

	@Override
	public ServiceResult run(Logger logger) throws Exception {
		logger.error("正运行....");
		Connection con = null;

		try {
			con = getConnection();
			SelectHelper sh = new SelectHelper("select * from pub_Goods");
			sh.executeSelect(con,0,1000);
			Thread.sleep(1000 * 70);
		}finally{
			if (con != null) {
				con.close();
			}
		}
		return ServiceResult.success;
	}

}
