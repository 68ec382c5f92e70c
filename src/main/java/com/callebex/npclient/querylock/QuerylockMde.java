/*
 * Builds a master/detail view of blocking sessions from one server request. doQuery receives three
 * tables: lock rows, statement rows looked up by sql_id, and object rows looked up by object_id.
 * It turns each lock row whose block value is not "0" into a master row. Each master row gets its
 * own detail table holding the rows with block "0" on the same id1/id2 pair, stored in
 * detaildbmodelmap under that master row's temporary key. onstartRun performs the first load.
 */
package com.callebex.npclient.querylock;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.mde.CMdeModelAp;

import java.awt.HeadlessException;

import org.apache.log4j.Category;

public class QuerylockMde extends CMdeModelAp{

    public QuerylockMde(CFrame parentframe, String menuname) throws HeadlessException {
        super(parentframe, menuname);
    }

    /**
     * The BlockMaster receives this object as its mdemodel, so every query call made on the master
     * comes back to doQuery here.
     */
    protected CMasterModel createMastermodel() {
        return new BlockMaster(getParentFrame(),"block",this);
    }

    protected CDetailModel createDetailmodel() {
        return new LockwaitDetail(getParentFrame(), "lockwait",this);
    }

    /**
     * Master and detail are related on id1 and id2, the same pair doQuery compares when matching
     * waiting rows to a blocking row.
     */
    public String getMasterRelatecolname() {
        return "id1,id2";
    }

    public String getDetailRelatecolname() {
        return "id1,id2";
    }
    
    public String getSaveCommandString() {
        return "xx";
    }
    
    @Override
    public void doQuery() {
        // The request carries only an empty ParamCommand, so the server's reply does not depend on
        // anything chosen on screen.
        ClientRequest myrequest = new ClientRequest("npserver.查询锁库阻塞会话");
        myrequest.addCommand(new ParamCommand());
        try{
            setWaitCursor();
            ServerResponse myresponse = SendHelper.sendRequest(myrequest);
            // A reply that does not start with +OK is rethrown with the reply text, so the catch
            // block shows the server's message to the user.
            if (!myresponse.getCommand().startsWith("+OK")) {
                throw new Exception(myresponse.getCommand());
            }
            
            // The reply's data is read by position: lock rows at 2, statement rows at 3, object
            // rows at 4; a different layout fails the cast and ends in the catch block.
            DataCommand mydbcommand = (DataCommand) myresponse.commandAt(2);
            DBTableModel dblock = mydbcommand.getDbmodel();
            DataCommand mydbcommand1 = (DataCommand) myresponse.commandAt(3);
            DBTableModel dbsession = mydbcommand1.getDbmodel();
            DataCommand mydbcommand3 = (DataCommand) myresponse.commandAt(4);
            DBTableModel dbobject = mydbcommand3.getDbmodel();
            
            // Both panes are emptied before rebuilding, so a requery replaces the previous rows
            // rather than adding to them.
            DBTableModel masterdb = getMasterModel().getDBtableModel();
            masterdb.clearAll();
            getDetailModel().getDBtableModel().clearAll();
            getDetailModel().tableChanged();
            // These indexes serve the searchByindex calls below, and every lookup uses only the
            // first matching row index.
            dbsession.createIndex(new String[]{"sql_id"});
            dblock.createIndex(new String[]{"sid"});
            dbobject.createIndex(new String[]{"object_id"});
            // For example, with lock rows A(block=1,id1=5,id2=0), B(block=0,id1=5,id2=0) and
            // C(block=0,id1=7,id2=0), A becomes a master row with B as its only detail, and C is
            // shown nowhere.
            for (int i = 0;i<dblock.getRowCount();i++){
                String block = dblock.getItemValue(i, "block");
                if (block.equals("0")){
                    continue;
                }
                String id1 = dblock.getItemValue(i, "id1");
                String id2 = dblock.getItemValue(i, "id2");
                String sid = dblock.getItemValue(i, "sid");
                int row = i;
                int mrow = masterdb.getRowCount();
                masterdb.appendRow();
                masterdb.bindDbmodel(mrow,dblock,row);
                // id1 and id2 are written explicitly after binding because they are the relate
                // columns that link this row to its detail.
                masterdb.setItemValue(mrow, "id1", id1);
                masterdb.setItemValue(mrow, "id2", id2);
                String sqlid = dblock.getItemValue(row, "sql_id");
                String prevsqlid = dblock.getItemValue(row, "prev_sql_id");
                // The sql column gets the previous statement's text, then the current one's,
                // joined by a newline. An empty id, or one not found in the statement table, drops
                // that part, so the result can be one text or empty.
                StringBuffer sqltext = new StringBuffer();
                
                if (prevsqlid.length() > 0) {//前一执行语句
                    int[] iprev = dbsession.searchByindex(new String[]{prevsqlid});
                    if (iprev != null){
                        String sql_text = dbsession.getItemValue(iprev[0], "sql_text");
                        if (sqltext.length() > 0){
                            sqltext.append("\n");
                        }
                        sqltext.append(sql_text);
                    }
                }
                if (sqlid.length() > 0) {//当前执行语句
                    int[] isql = dbsession.searchByindex(new String[]{sqlid});
                    if (isql != null){
                        String sql_text = dbsession.getItemValue(isql[0], "sql_text");
                        if (sqltext.length() > 0){
                            sqltext.append("\n");
                        }
                        sqltext.append(sql_text);
                    }
                }
                masterdb.setItemValue(mrow, "sql", sqltext.toString());
                // The object table is searched with the lock's id1, so locktables is set only when
                // id1 equals some object_id.
                int[] iobject = dbobject.searchByindex(new String[]{id1});
                if (iobject != null) { //锁的表名
                    masterdb.setItemValue(mrow, "locktables", dbobject.getItemValue(iobject[0], "object_name"));
                }
                masterdb.setdbStatus(mrow, 0);
                // The empty detail table is registered under the master row's temporary key before
                // it is filled, so a blocking row with no waiters still has a detail table.
                String masterrcd_id = masterdb.getTmppkid(mrow);
                DBTableModel ddd = getDetailModel().getDBtableModel().copyStruct();
                detaildbmodelmap.put(masterrcd_id, ddd);
                //把所有被这个会话阻塞的记录添加到detail
                for (int j = 0;j<dblock.getRowCount();j++){
                    if (!dblock.getItemValue(j, "block").equals("0")){
                        continue;
                    }
                    int row2 = j;
                    String id1_2 = dblock.getItemValue(j, "id1");
                    String id2_2 = dblock.getItemValue(j, "id2");
                    if (id1.equals(id1_2) &&  id2.equals(id2_2) ){//锁的是同一个对象
                        String sid2 = dblock.getItemValue(j,"sid");
                        if (dblock.searchByindex(new String[]{sid2}) != null) {
                            int drow = ddd.getRowCount();
                            ddd.appendRow();
                            ddd.bindDbmodel(drow, dblock, j);
                            // The blocker's id1 is used for the lookup, which equals this row's
                            // id1 since only matching rows reach here.
                            int[] iobject2 = dbobject.searchByindex(new String[]{id1});
                            if (iobject2 != null) { //锁的表名
                                ddd.setItemValue(drow, "waittable", dbobject.getItemValue(iobject2[0], "object_name"));
                            }
                            String sqlid2 = dblock.getItemValue(row2, "sql_id");
                            String prevsqlid2 = dblock.getItemValue(row2, "prev_sql_id");
                            StringBuffer sqltext2 = new StringBuffer();
                            
                            // This is the same previous-then-current text assembly as for the
                            // master row, applied to the waiting row.
                            if (prevsqlid2.length() > 0) {//前一执行语句
                                int[] iprev2 = dbsession.searchByindex(new String[]{prevsqlid2});
                                if (iprev2 != null){
                                    String sql_text2 = dbsession.getItemValue(iprev2[0], "sql_text");
                                    if (sqltext2.length() > 0){
                                        sqltext2.append("\n");
                                    }
                                    sqltext2.append(sql_text2);
                                }
                            }
                            if (sqlid2.length() > 0) {//当前执行语句
                                int[] isql2 = dbsession.searchByindex(new String[]{sqlid2});
                                if (isql2 != null){
                                    String sql_text2 = dbsession.getItemValue(isql2[0], "sql_text");
                                    if (sqltext2.length() > 0){
                                        sqltext2.append("\n");
                                    }
                                    sqltext2.append(sql_text2);
                                }
                            }
                            ddd.setItemValue(drow, "sql", sqltext2.toString());
                            ddd.setdbStatus(drow, 0);
                        }
                    }
                }
            }
            // The master view is refreshed once after all rows are built, and row 0 is selected
            // only when at least one blocking row was found.
            getMasterModel().tableChanged();
            if (masterdb.getRowCount() > 0){
                getMasterModel().setRow(0);
            }
        }catch (Exception e){
            Category.getInstance(this.getClass()).error("Error", e);
            errorMessage("", e.getMessage());
            return ;
        }finally {
            // The cursor is restored on every path, including the return inside the catch block.
            setDefaultCursor();
        }
    }

    /**
     * The lock data loads as soon as the screen starts, without waiting for a user query.
     */
    public void onstartRun() {
        doQuery();
    }
}
