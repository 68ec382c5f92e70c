/*
 * Saves and loads a stored flow definition across the np_qf tables and deletes it again. store
 * writes the main np_qf row first, so the key it gets back can go on the Qf before the
 * disable-command rows and then the data, node, action and auth rows are written. Each save goes
 * through DBModel2Jdbc.save2DB, then applyLineResults, which fails on the first bad line and swaps
 * the saved lines back into the model. load rebuilds the same object tree parent first, and
 * deleteQf removes child rows before the parents they are looked up through.
 */
package com.callebex.qf.server;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.DBModel2Jdbc;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DeleteHelper;
import com.callebex.np.util.SelectHelper;
import com.callebex.qf.common.Qf;
import com.callebex.qf.common.Qfdata;
import com.callebex.qf.common.Qfdisablecommand;
import com.callebex.qf.common.Qfnode;
import com.callebex.qf.common.QfnodeAction;
import com.callebex.qf.common.QfnodeAuth;

import java.sql.Connection;

/**
 * Stateless helper: every method works only on the passed Connection and objects, so commit and
 * rollback are left to the caller.
 */
public class QfdbFactory {

    /**
     * Persists qf and all its children on con; an exception from any save stops the rest, and rows
     * already written stay as the caller's transaction leaves them.
     */
    public static void store ( Connection con,  Qf qf )
        throws Exception {
        DBTableModel model = qf.toDbmodel();
        Userruninfo userruninfo = new Userruninfo();

        // For rows whose status is 2, every blank or whitespace-only cell gets the "_null_" marker
        // as its database value while the shown value is set to empty; rows with other statuses
        // are not touched.
        for ( int i = 0; i < model.getRowCount(); i++ ) {
            if ( model.getdbStatus( i ) == 2 ) {
                for ( int j = 0; j < model.getColumnCount(); j++ ) {
                    if ( model.getItemValue( i, j ).trim().length() == 0 ) {
                        model.getRecordThunk( i ).setdbValueAt( j, "_null_" );
                        model.setItemValue( i, j, "" );
                    }
                }
            }
        }
        String tablename = "np_qf";
        ResultCommand rc = DBModel2Jdbc.save2DB( con, userruninfo, tablename, tablename,
                                                 model.getDisplaycolumninfos(), model, null, false );
        // Must run before reading pid: it replaces the model rows with the saved line results, so
        // row 0 then holds the stored key.
        applyLineResults( model, rc );
        // The key is put on qf before the disable-command model is built, and the status reset to
        // 0 marks the object as matching the database.
        qf.setPid( model.getItemValue( 0, "pid" ) );
        qf.setDbstatus( 0 );

        //save Qfdisablecommand
        model = qf.toDisablecommandDbmodel();
        tablename = "np_qf_disable_action";
        rc = DBModel2Jdbc.save2DB( con, userruninfo, tablename, tablename,
                                                 model.getDisplaycolumninfos(), model, null, false );
        applyLineResults( model, rc );

        saveQfDetails( con, qf );
    }

    /**
     * Assumes line result i matches model row i. It throws on the first non-zero saveresult, with
     * the save message added to the text meaning "save failed"; earlier rows have already been
     * replaced by then.
     */
    private static void applyLineResults ( DBTableModel model,ResultCommand rc )
        throws Exception {
        for ( int i = 0; i < rc.getLineresultCount(); i++ ) {
            if ( rc.getLineresult( i ).getSaveresult() != 0 ) {

                throw new Exception( "保存失败" + rc.getLineresult( i ).getSavemessage() );
            }
            model.getDataVector().setElementAt( rc.getLineresult( i ), i );
        }
    }

    /**
     * Writes data rows, then each node followed by its actions and auths. A node must be saved
     * first so that its nodeid is known before its children are written.
     */
    private static void saveQfDetails ( Connection con, Qf qf )
        throws Exception {
        Userruninfo userruninfo = new Userruninfo();
        DBTableModel model;
        ResultCommand rc;

        // save datas
        String tablename = "np_qf_data";
        // Data rows are always saved; unlike nodes, their status is not checked for deletion here.
        for ( Qfdata data : qf.getDatas() ) {

            model = data.toDbmodel();
            rc = DBModel2Jdbc.save2DB( con, userruninfo, tablename, tablename,
                                                     model.getDisplaycolumninfos(), model, null, false );
            applyLineResults( model, rc );
            data.setDbstatus( 0 );
        }

        // save nodes
        tablename = "np_qf_node";
        for ( Qfnode node : qf.getNodes() ) {

            model = node.toDbmodel();
            // A node whose row 0 has status 3 is removed along with its auths and actions through
            // deleteQfnode, and none of its children are saved.
            if ( model.getdbStatus( 0 ) == 3 ) {
                deleteQfnode( con, node.getNodeid() );
                continue;
            }

            rc = DBModel2Jdbc.save2DB( con, userruninfo, tablename, tablename,
                                                     model.getDisplaycolumninfos(), model, null, false );
            applyLineResults( model, rc );
            // The nodeid read back from the saved row is set on the node before saveNodeAction and
            // saveNodeAuths run.
            node.setNodeid( model.getItemValue( 0, "nodeid" ) );
            node.setDbstatus( 0 );

            // save actions

            saveNodeAction( con, node.getPassaction() );
            saveNodeAction( con, node.getRefuseaction() );
            saveNodeAction( con, node.getRestartaction() );

            // save auth
            saveNodeAuths( con, node );

        }

    }

    /**
     * Saves each auth of the node separately and copies the returned authid back, so the next
     * store updates it rather than inserting it again.
     */
    private static void saveNodeAuths ( Connection con, Qfnode node )
        throws Exception {
        String tablename = "np_qf_node_auth";
        DBTableModel model;
        ResultCommand rc;
        Userruninfo userruninfo = new Userruninfo();
        for ( QfnodeAuth auth : node.getAuths() ) {
            model = auth.toDbmodel();
            rc = DBModel2Jdbc.save2DB( con, userruninfo, tablename, tablename,
                                                     model.getDisplaycolumninfos(), model, null, false );
            applyLineResults( model, rc );
            auth.setAuthid( model.getItemValue( 0, "authid" ) );
            auth.setDbstatus( 0 );
        }
    }

    /**
     * A null action slot is skipped; otherwise the single row is saved and the actionid that comes
     * back is stored on the action.
     */
    private static void saveNodeAction ( Connection con, QfnodeAction action )
        throws Exception {
        if ( action == null ) return;

        Userruninfo userruninfo = new Userruninfo();
        String tablename = "np_qf_action";
        DBTableModel model = action.toDbmodel();
        ResultCommand rc = DBModel2Jdbc.save2DB( con,userruninfo, tablename, tablename,
                model.getDisplaycolumninfos(), model, null, false );
        applyLineResults( model, rc );
        action.setActionid( model.getItemValue( 0, "actionid" ) );
        action.setDbstatus( 0 );

    }

    /**
     * Rebuilds a Qf from the np_qf row for pid, adds its disable commands, then fills in data,
     * nodes, actions and auths through loadQfDetails.
     */
    public static Qf load ( Connection con, String pid )
        throws Exception {
        SelectHelper sh = null;
        DBTableModel model = null;

        // load qf

        sh = new SelectHelper( "select * from np_qf where pid=?" );
        sh.bindParam( pid );
        model = sh.executeSelect( con, 0, 1 );
        Qf qf = Qf.createFromdbmodel( model, 0 );
        //load disable action
        sh = new SelectHelper( "select * from np_qf_disable_action where pid=?" );
        sh.bindParam( pid );
        model = sh.executeSelect( con, 0, 1000 );
        Qfdisablecommand qfdc;
        for ( int i = 0; i < model.getRowCount(); i++ ) {
            String seqid = model.getItemValue( i, "seqid" );
            String command = model.getItemValue( i, "command" );
            // Disable commands are built straight from seqid and command with the given pid and
            // marked as status 0, so a store that follows right away does not write them as new.
            qfdc = new Qfdisablecommand( seqid, command, pid );
            qfdc.setDbstatus( 0 );
            qf.addDisablecommand( qfdc );
        }
        loadQfDetails( con, qf );
        return qf;
    }

    /**
     * Data rows come in dataid order and nodes in levelid order, so the add order on qf follows
     * those columns. Each node's actions and auths are loaded straight after the node is added.
     */
    private static void loadQfDetails ( Connection con, Qf qf )
        throws Exception {
        SelectHelper sh = null;
        DBTableModel model = null;

        // load qfdatas
        sh = new SelectHelper( "select * from np_qf_data where pid=? order by dataid" );
        sh.bindParam( qf.getPid() );
        model = sh.executeSelect( con, 0, 10000 );

        for ( int i = 0; i < model.getRowCount(); i++ ) {
            Qfdata qfdata = Qfdata.createFromdbmodel( model, i );
            qf.addData( qfdata );
        }

        // load qfnodes
        sh = new SelectHelper( "select * from np_qf_node where pid=? order by levelid" );
        sh.bindParam( qf.getPid() );
        model = sh.executeSelect( con, 0, 10000 );
        for ( int i = 0; i < model.getRowCount(); i++ ) {

            Qfnode node = Qfnode.createFromdbmodel( model, i );
            qf.addNode( node );
            loadNodeActions( con, node );
            loadNodeAuths( con, node );

        }
    }

    private static void loadNodeAuths ( Connection con, Qfnode node )
        throws Exception {
        DBTableModel model;
        // Auths are read from the np_qf_node_auth_v view in authid order, not from the
        // np_qf_node_auth table that saveNodeAuths writes.
        SelectHelper sh = new SelectHelper( "select * from np_qf_node_auth_v where nodeid=? order by authid" );
        sh.bindParam( node.getNodeid() );
        model = sh.executeSelect( con, 0, 10000 );
        for ( int i = 0; i < model.getRowCount(); i++ ) {
            QfnodeAuth auth =  QfnodeAuth.createFromdbmodel( model, i );
            node.addAuth( auth );
        }

    }

    /**
     * Sorts the node's action rows into three slots by exact action name: approval passed goes to
     * pass, approval refused goes to refuse, and approval sent back goes to restart. If one name
     * shows up twice, the later row wins.
     */
    private static void loadNodeActions ( Connection con, Qfnode node )
        throws Exception {
        DBTableModel model;
        SelectHelper sh;
        sh = new SelectHelper( "select * from np_qf_action where nodeid=?" );
        sh.bindParam( node.getNodeid() );

        model = sh.executeSelect( con, 0, 10000 );
        for ( int i = 0; i < model.getRowCount(); i++ ) {
            QfnodeAction action = QfnodeAction.createFromdbmodel( model, i );

            if ( action.getActionname().equals( "审批通过" ) ) {
                node.setPassaction( action );
            } else if ( action.getActionname().equals( "审批拒绝" ) ) {
                node.setRefuseaction( action );
            } else if ( action.getActionname().equals( "审批驳回" ) ) {
                node.setRestartaction( action );
            } else {
                // Any other name is only reported on standard error, and that row is dropped.
                System.err.println( "unknown action " + action.getActionname() );
                continue;
            }

        }

    }

    /**
     * Deletion order matters: auth and action rows find their nodes through np_qf_node, so they
     * must go before the node rows, and the np_qf row goes last.
     */
    public static void deleteQf ( Connection con, String pid )
        throws Exception {
        DeleteHelper dh = new DeleteHelper(
                "delete  np_qf_node_auth where nodeid in " +
                "   (select nodeid from np_qf_node where pid=?)"
        );
        dh.bindParam( pid );
        dh.executeDelete( con );
        dh = new DeleteHelper(
        "delete  np_qf_action where nodeid in " +
        "   (select nodeid from np_qf_node where pid=?)"
    );
        dh.bindParam( pid );
        dh.executeDelete( con );

        dh = new DeleteHelper("delete  np_qf_node where pid=?");
        dh.bindParam( pid );
        dh.executeDelete( con );
        dh = new DeleteHelper("delete  np_qf_data where pid=?");
        dh.bindParam( pid );
        dh.executeDelete( con );

        dh = new DeleteHelper("delete  np_qf where pid=?");
        dh.bindParam( pid );
        dh.executeDelete( con );
    }
     /**
      * Removes one node: its auths, then its actions, then the node row itself. store calls it for
      * nodes with status 3.
      */
     public static void deleteQfnode( Connection con, String nodeid )throws Exception{
       DeleteHelper dh = new DeleteHelper(
            "delete  np_qf_node_auth where nodeid=?"
       );
        dh.bindParam( nodeid );
        dh.executeDelete( con );
        dh = new DeleteHelper(
        "delete  np_qf_action where nodeid = ?"
    );
        dh.bindParam( nodeid );
        dh.executeDelete( con );

        dh = new DeleteHelper("delete  np_qf_node where nodeid=?");
        dh.bindParam( nodeid );
        dh.executeDelete( con );

     }

}
