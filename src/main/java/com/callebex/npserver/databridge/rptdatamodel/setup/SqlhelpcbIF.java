/*
 * Callback that receives the select text generated by the SQL helper frame.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

public interface SqlhelpcbIF {
      public void onGened(String sql);
}
