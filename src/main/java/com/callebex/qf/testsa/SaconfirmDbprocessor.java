/*
 * Server handler that takes the main table model from the request and marks every row with a
 * success result. It then replies with "+OK", an empty parameter command and the same rows, and
 * finally hands control to the base processor.
 */
package com.callebex.qf.testsa;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;

import java.sql.Connection;

import org.apache.log4j.Category;

public class SaconfirmDbprocessor extends RequestProcessorAdapter {
    Category logger = Category.getInstance(SaconfirmDbprocessor.class);

    public int process(Userruninfo userruninfo, ClientRequest clientrequest,
            ServerResponse serverresponse) throws Exception {

        // The main data is expected at command index 2; a command of another type there makes the
        // cast throw.
        DataCommand datacommand = (DataCommand) clientrequest.commandAt(2);
        DBTableModel tablemodel = datacommand.getDbmodel();
        ParamCommand paramcommand = null;
        if (clientrequest.getCommandcount() > 3) {
            DataCommand dtlcommand = (DataCommand) clientrequest.commandAt(3);
            DBTableModel dtlmodel = dtlcommand.getDbmodel();
        }

        Connection conn = null;

        try {
            conn = getConnection();
            // mark every row as processed successfully
            for (int i = 0; i < tablemodel.getRowCount(); i++) {
                // Sets save result code 0 with a status text on each row; an empty model leaves
                // nothing to mark.
                tablemodel.getRecordThunk(i).setSaveresult(0, "处理成功");

            }
            // No statements run on the connection before this commit.
            conn.commit();
        } catch (Exception e) {
            // The exception is logged and rolled back but not rethrown, so the reply below is
            // still built with "+OK".
            logger.error("Error", e);
            if (conn != null) {
                conn.rollback();
            }
        } finally {
            if (conn != null) {
                // Closed in finally so the connection is released on both paths.
                conn.close();
            }
        }

        // Reply order is "+OK", then an empty ParamCommand, then the data command carrying the row
        // results.
        serverresponse.addCommand("+OK");
        serverresponse.addCommand(new ParamCommand());

        DataCommand data = new DataCommand();
        data.setDbmodel(tablemodel);
        serverresponse.addCommand(data);
        // The return value is whatever the base process returns for the filled response.
        return super.process(userruninfo, clientrequest, serverresponse);
    }

}
