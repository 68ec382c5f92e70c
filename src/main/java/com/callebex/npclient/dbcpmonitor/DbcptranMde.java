/*
 * Drives a master/detail monitor of server database transactions. A modal query dialog fills a
 * shared TranqueryParam, which is saved to a local file and sent as JSON. The server's transaction
 * list fills the master table, and picking a master row fetches that transaction's SQL statements
 * into the detail table. Toolbar commands switch monitoring on or off, clear the server's records,
 * run a lock test, or copy the selected statements to the clipboard with their bind values filled
 * in. Every request is checked the same way: a reply command not starting with "+OK" is turned
 * into an error message.
 */
package com.callebex.npclient.dbcpmonitor;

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
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;

import org.apache.log4j.Category;

public class DbcptranMde extends CMdeModelAp {
  /**
   * queryParam stays null until the first doQuery. The same object is then shared with queryDlg,
   * which writes the user's input into it.
   */
  Category logger = Category.getInstance(DbcptranMde.class);
  TranqueryParam queryParam = null;
  TranqueryDlg queryDlg;


  public DbcptranMde() throws HeadlessException {
  }
  public DbcptranMde(CFrame parent, String title) throws HeadlessException {
    super(parent, title);
  }
   protected CMasterModel createMastermodel() {
     return new Tranmaster(getParentFrame(), "事务", this);
   }
   protected CDetailModel createDetailmodel() {
     return new StatementDetail(getParentFrame(), "sql语句", this);
   }
   /**
    * The master and detail column names are both "tranid", which is the key that ties each
    * statement row to its transaction.
    */
   public String getMasterRelatecolname() {
     return "tranid";
   }
   public String getDetailRelatecolname() {
     return "tranid";
   }
   public String getSaveCommandString() {
     return "x";
   }
   /**
    * On the first call only, the dialog is created and the parameters are read from the conf file.
    * If the file is missing or cannot be parsed, defaults are used. Later calls reuse the dialog
    * and the object it edits, so the file is not read again. Parameters are saved and the list is
    * reloaded only when the dialog reports OK.
    */
   public void doQuery() {
      File f = new File("conf/dbcptranquery.txt");
      if (queryDlg == null) {
        if (f.exists()) {
           try {
             queryParam = TranqueryParam.create(f);
           } catch (Exception ex) {
               queryParam = new TranqueryParam();
           }
        }
        if (queryParam == null) {
          queryParam = new TranqueryParam();
        }
        queryDlg = new TranqueryDlg(getParentFrame(), queryParam);
        queryDlg.pack();
      }
      queryDlg.setVisible(true);
      if (!queryDlg.isOk()) {
        return;
      }
      queryParam.saveFile(f);
      loadTranList();
   }
   /**
    * The detail table is cleared before the new list is bound, so statements from the previously
    * selected transaction do not remain. The row data is the second command of the response, at
    * index 1. The list is sorted by totaltime in descending order, so the slowest transaction is
    * at row 0, and that row is selected. The wait cursor is restored in finally even when the
    * request fails.
    */
   private void loadTranList() {
     ClientRequest request = new ClientRequest("npdbcp:查询事务列表");
     ParamCommand pc = new ParamCommand();
     request.addCommand(pc);
     pc.addParam("paramgson", queryParam.toGson());
     try {
       setWaitCursor();
       ServerResponse response = SendHelper.sendRequest(request);
       if (!response.getCommand().startsWith("+OK")) {
         throw new Exception(response.getCommand());
       }
       this.getDetailModel().getDBtableModel().clearAll();
       this.getDetailModel().getSumdbmodel().fireDatachanged();
       this.getDetailModel().tableChanged();
       DataCommand dc = (DataCommand) response.commandAt(1);
       DBTableModel mdl = this.getMasterModel().getDBtableModel();
       mdl.clearAll();
       mdl.bindMemds(dc.getDbmodel());
       mdl.sort("totaltime:desc");
       this.getMasterModel().getSumdbmodel().fireDatachanged();
       this.getMasterModel().tableChanged();
       if (mdl.getRowCount() > 0) {
         this.getMasterModel().setRow(0);
       }
     } catch (Exception ex) {
       logger.error("error", ex);
       errorMessage("", ex.getMessage());
     } finally {
       setDefaultCursor();
     }
   }
   /**
    * Reads the tranid of the chosen master row and asks the server for that transaction's
    * statements. The detail table is replaced with the result and its first row is selected. On
    * failure the error is logged and shown, and the detail table is left as it was.
    */
   protected void retrieveDetail(int row, int oldrow) {
     String tranid = this.getMasterModel().getItemValue(row,"tranid");
     ClientRequest request = new ClientRequest("npdbcp:查询事务sql");
     ParamCommand pc = new ParamCommand();
     request.addCommand(pc);
     pc.addParam("tranid",tranid);
     try {
       ServerResponse response = SendHelper.sendRequest(request);
       if (!response.getCommand().startsWith("+OK")) {
         throw new Exception(response.getCommand());
       }
       DataCommand mdc = (DataCommand) response.commandAt(1);
       DBTableModel mdl = this.getDetailModel().getDBtableModel();
       mdl.clearAll();
       mdl.bindMemds(mdc.getDbmodel());
       this.getDetailModel().getSumdbmodel().fireDatachanged();
       this.getDetailModel().tableChanged();
       if (mdl.getRowCount() > 0) {
         this.getDetailModel().setRow(0);
       }
     } catch (Exception ex) {
       logger.error("error", ex);
       errorMessage("", ex.getMessage());
     }
  }

  void clearCache() {
    ClientRequest request = new ClientRequest("npdbcp:清除事务缓存");
    ParamCommand pc = new ParamCommand();
    request.addCommand(pc);
    try {
      ServerResponse response = SendHelper.sendRequest(request);
      if (!response.getCommand().startsWith("+OK")) {
        throw new Exception(response.getCommand());
      }
    } catch (Exception ex) {
      logger.error("error", ex);
      errorMessage("", ex.getMessage());
    }

  }
  /**
   * Returns 0 for the five commands handled here and passes any other command to the superclass.
   * The four toolbar strings must match those Tranmaster registers.
   */
  protected int on_actionPerformed(String cmd) {
    if (cmd.equals("清除记录")) {
      clearCache();
      return 0;
    } else if ("启用监控".equals(cmd)) {
      setMonitor(true);
      return 0;
    } else if ("关闭监控".equals(cmd)) {
      setMonitor(false);
      return 0;
    } else if ("lock".equals(cmd)) {
      this.testLock("0");
      return 0;
    } else if ("复制sql".equals(cmd)) {
      this.copySql();
      return 0;
    } else {
      return super.on_actionPerformed(cmd);
    }
  }

  /**
   * The same request name is used for both directions. The "startmonitor" parameter carries "1" to
   * start and "0" to stop.
   */
  private void setMonitor(boolean start) {
    ClientRequest request = new ClientRequest("npdbcp:启用监控");
    ParamCommand pc = new ParamCommand();
    request.addCommand(pc);
    pc.addParam("startmonitor", start ? "1" : "0");
    try {
      ServerResponse response = SendHelper.sendRequest(request);
      if (!response.getCommand().startsWith("+OK")) {
        throw new Exception(response.getCommand());
      }
      if (start) {
        this.infoMessage("成功启动", "服务器事务监控已启动");
      } else {
        this.errorMessage("成功关闭", "服务器事务监控已关闭");
      }
    } catch (Exception ex) {
      logger.error("error", ex);
      errorMessage("", ex.getMessage());
    }
  }

  /**
   * After the first query, F5 repeats the request with the last parameters. Before that, it opens
   * the query dialog.
   */
  public void reQuery() {
    if (queryParam != null) {
      loadTranList();
    } else {
      doQuery();
    }
  }

  private void testLock(String cmd) {
    ClientRequest request = new ClientRequest("npserver:测试乐观锁");
    ParamCommand pc = new ParamCommand();
    pc.addParam("key", "key1");
    pc.addParam("forupdate", cmd);
    request.addCommand(pc);
    try {
      setWaitCursor();
      ServerResponse response = SendHelper.sendRequest(request);
      if (!response.getCommand().startsWith("+OK")) {
        throw new Exception(response.getCommand());
      }
    } catch (Exception ex) {
      logger.error("error", ex);
      errorMessage("", ex.getMessage());
    } finally {
      setDefaultCursor();
    }
  }

  /**
   * Each selected detail row becomes one statement ending in ";\r\n", and the joined text replaces
   * the system clipboard contents. If no row is selected, an error is shown and the clipboard is
   * left unchanged.
   */
  void copySql() {
    int[] sr = this.detailmodel.getTable().getSelectedRows();
    if (sr == null || sr.length == 0) {
      this.errorMessage("复制sql","选中细单sql的一行或多行再点击复制sql");
      return;
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < sr.length; i++) {
      sb.append(createExecsql(sr[i])).append(";\r\n");
    }
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
      new StringSelection(sb.toString()), null);
    this.mastermodel.setStatusmessage("sql已放在剪裁板");
    this.detailmodel.setStatusmessage("sql已放在剪裁板");
  }

  /**
   * 根据细单明细，建立sql
   */
  protected String createExecsql(int drow) {
    // Walks the SQL text and replaces each '?' in turn with the next comma-separated bind value,
    // quoted by quoteValue. For example, sql "select * from t where a=? and b=?" with bindparam
    // "5,abc" gives "select * from t where a=5 and b='abc'". When the values run out, the loop
    // stops and the rest of the text, including any further '?', is copied unchanged.
    String sql = this.detailmodel.getItemValue(drow,"sql");
    String param = this.detailmodel.getItemValue(drow,"bindparam");
    String[] params = param.split(",");
    int pcount = 0;
    StringBuffer sb = new StringBuffer();
    int a = 0;
    for (int i=0; i < sql.length(); i++) {
      if (sql.charAt(i) != '?') {
        continue;
      }
      String p = "";
      if (pcount < params.length) {
        p = params[pcount++];
      } else {
        // the remaining text is appended after the loop
        break;
      }
      p = this.quoteValue(p);
      sb.append(sql.substring(a, i)).append(p);
      a = i + 1;
    }
    sb.append(sql.substring(a));
    return sb.toString();
  }

  /**
   * Returns "null" in any letter case unchanged, and keeps anything Double.parseDouble accepts
   * unquoted, so "12.5" stays 12.5. Any other value is wrapped in single quotes, so abc becomes
   * 'abc'.
   */
  String quoteValue(String p) {
    if (p.equalsIgnoreCase("null")) {
      return p;
    }
    try {
      Double sv = Double.parseDouble(p);
      return p;
    } catch (Exception ex) {
    }
    return "'" + p + "'";
  }

}
