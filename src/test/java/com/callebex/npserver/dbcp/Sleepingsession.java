/*
 * Takes a pool connection and runs select pg_sleep(3) on it from its own thread, so the session
 * stays busy while a test inspects it. The constructor waits 500 ms so the sleep has started.
 * close waits up to 5 s for the thread, then closes the connection; errors in the thread are
 * ignored.
 */
package com.callebex.npserver.dbcp;

import java.sql.Connection;
import java.sql.Statement;

/** Tests of the wait-event screens: a pool connection that waits 3 seconds in pg_sleep while the test looks at it. */
public class Sleepingsession implements AutoCloseable {
	Connection con;
	Thread t;

	public Sleepingsession() throws Exception {
		con = DBConnectPoolFactory.getInstance().getConnection();
		t = new Thread(() -> {
			try (Statement st = con.createStatement()) {
				st.execute("select pg_sleep(3)");
			} catch (Exception e) {
			}
		});
		t.start();
		Thread.sleep(500);
	}

	public void close() throws Exception {
		t.join(5000);
		con.close();
	}
}
