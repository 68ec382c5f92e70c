/*
 * Server processor for two commands, passing all others to the async base processor. Table
 * statistics runs a database-wide analyze, commits and replies "+OK". The check runs CHECKSQL, one
 * union producing six rows of name, value, preferred value and advice. It binds those rows into a
 * SysperfDbmodel through bindMemds before replying. In both cases the connection is rolled back
 * and closed in finally; for the analyze that comes after its commit.
 */
package com.callebex.npclient.sysperfchk;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAsynAdapter;
import com.callebex.np.util.SelectHelper;

import java.sql.Connection;
import java.sql.Statement;

/**
 * "npserver.系统性能检查" (SysperformSte): [1] the check rows name, value, prefervalue, memo
 * (SysperfDbmodel) read from the statistics of the PostgreSQL database. "npserver.执行表统计":
 * gathers the statistics of all tables (analyze). Both run as async jobs.
 */
public class SysperfDbprocessor extends RequestProcessorAsynAdapter {
	/**
	 * Each union branch yields one text row. The hit rate uses nullif so a database with no block
	 * activity gives null and shows 100 instead of dividing by zero, e.g. 990 hits and 10 reads
	 * give 99.00.
	 */
	static final String CHECKSQL = ""
			+ "select '数据缓存命中率%' name, coalesce(round(100.0*sum(blks_hit)/nullif(sum(blks_hit+blks_read),0),2),100)::text value,"
			+ " '>=99' prefervalue, '低于99时加大shared_buffers' memo from pg_stat_database where datname=current_database()"
			+ " union all select '数据缓存shared_buffers', current_setting('shared_buffers'), '内存的25%', '在postgresql.conf设置'"
			+ " union all select '会话数/最大连接数', (select count(*) from pg_stat_activity)::text||'/'||current_setting('max_connections'),"
			+ " '<80%', '接近最大连接数时检查连接池和未关闭的连接'"
			+ " union all select '超过60秒未结束的事务', count(*)::text, '0', '用数据库锁库阻塞会话和事务监控查看'"
			+ " from pg_stat_activity where datname=current_database() and xact_start<clock_timestamp()-interval '60 seconds'"
			+ " union all select '没有统计信息的表', count(*)::text, '0', '执行表统计'"
			+ " from pg_stat_user_tables where last_analyze is null and last_autoanalyze is null"
			+ " union all select '死行超过20%的表', count(*)::text, '0', '执行vacuum'"
			+ " from pg_stat_user_tables where n_dead_tup>1000 and n_dead_tup>0.2*n_live_tup";

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		String command = req.getCommand();
		if (!"npserver.系统性能检查".equals(command) && !"npserver.执行表统计".equals(command)) {
			return super.process(userinfo, req, resp);
		}
		Connection con = null;
		try {
			con = getConnection();
			if ("npserver.执行表统计".equals(command)) {
				// Reports progress text to the async job before the analyze, which can take long.
				asyncRunMessage("正在执行表统计");
				Statement st = con.createStatement();
				st.execute("analyze");
				st.close();
				con.commit();
				resp.addCommand("+OK");
				return 0;
			}
			DBTableModel rows = new SelectHelper(CHECKSQL).executeSelect(con);
			DBTableModel dm = new SysperfDbmodel();
			dm.bindMemds(rows);
			resp.addCommand("+OK");
			DataCommand dc = new DataCommand();
			dc.setDbmodel(dm);
			resp.addCommand(dc);
		} finally {
			if (con != null) con.rollback();
			close(con);
		}
		return 0;
	}
}
