/*
 * Serves remote data-source requests. A client first sends "connect" and gets back a connection
 * auth string, which is stored as a key in the static connectInfoMap. Later commands name that
 * string and run on the pooled JDBC connection stored with it: selects, metadata lookups, save
 * actions, commit, rollback and disconnect. The map and a single daemon reaper thread are static
 * because the server builds a new processor for every request, and the reaper rolls back and
 * closes connections left idle past their timeout. Other commands read or write the global
 * data-source file under WEB-INF/databridgeplan, the np_datasource_config row, and the "*.扩展连接池"
 * JSON files in the dbcp directory.
 */
package com.callebex.npserver.databridge.datasource;

import com.google.gson.Gson;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DBModel2Jdbc;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.SelectHelper;
import com.callebex.npserver.databridge.Constant;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.GlobaldatasourcesWrap;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.npserver.server.sysproc.CurrentappHelper;
import com.callebex.npserver.server.sysproc.PasswordManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Category;

/**
 * 远程数据源服务
 */
public class DatasourceDbprocessor extends RequestProcessorAdapter {
  /**
   * Command name routed to handleDatasourceCommand; every other command in process is matched
   * against a literal string.
   */
  public final String COMMAND = "npserver:datasource";
  Category logger = Category.getInstance(DatasourceDbprocessor.class);

  /**
   * Starts the shared reaper the first time any processor is built. The null check runs under the
   * connectInfoMap lock, so two processors constructed at the same moment cannot both start a
   * thread.
   */
  public DatasourceDbprocessor() {
    super();
    synchronized (connectInfoMap) {
      if (reaper == null) {
        reaper = new TimeoutReaper();
        reaper.start();
      }
    }
  }

  // 连接跨请求保持：服务器每个请求新建一个处理器
  static ConcurrentHashMap<String, Datasourceconnectinfo> connectInfoMap = new ConcurrentHashMap<String, Datasourceconnectinfo>();
  /**
   * Assigned only in the constructor and never cleared, so at most one reaper is created; if its
   * thread ends, no new one is started.
   */
  static TimeoutReaper reaper = null;
  /**
   * Incremented only inside newConnectAuthString under the connectInfoMap lock, so each auth
   * string gets a distinct leading number.
   */
  static int connectCounter = 0;
  /**
   * Supplies the random hex suffix of each auth string.
   */
  private final SecureRandom authRandom = new SecureRandom();

  /**
   * Daemon thread that closes idle remote connections, so it does not keep the JVM alive on
   * shutdown.
   */
  class TimeoutReaper extends Thread {
    public TimeoutReaper() {
      this.setDaemon(true);
    }

    public void run() {
      while (true) {
        try {
          // The map is swept once per second, so a connection can outlive its timeout by up to
          // about a second.
          Thread.sleep(1000);
        } catch (InterruptedException ex) {
          // An interrupt ends the loop, and nothing restarts the reaper afterwards.
          break;
        }
        // Holds the same lock that disconnect, commit, rollback and connect use, so those
        // operations do not interleave with a sweep that is closing connections.
        synchronized (connectInfoMap) {
          // The keys are copied first, and entries are then removed while walking the copy.
          Vector<String> authstrings = new Vector<String>();
          for (String authstring : connectInfoMap.keySet()) {
            authstrings.add(authstring);
          }
          for (int i = 0; i < authstrings.size(); i++) {
            String authstring = authstrings.get(i);
            Datasourceconnectinfo coninfo = connectInfoMap.get(authstring);
            // Idle time is measured from accesstime, which each data command refreshes. Example:
            // timeoutsecond 60 and the last access 61000 ms ago gives 61000 > 60000, so the
            // connection is closed.
            if ( (System.currentTimeMillis() - coninfo.accesstime) >
                coninfo.timeoutsecond * 1000L) {
              logger.info("connectauthstring=" + authstring + "超时");
              try {
                // Uncommitted work is rolled back before the close, and each step has its own try,
                // so the close and the map removal still happen if the rollback fails.
                coninfo.con.rollback();
              } catch (Exception ex1) {
                logger.error("Error", ex1);
              }
              try {
                coninfo.con.close();
              } catch (Exception ex1) {
                logger.error("Error", ex1);
              }
              connectInfoMap.remove(authstring);
              logger.info("现在活动的连接有:" + connectInfoMap.size() + "个");
            }
          }
        }
      }

    }
  }

  /**
   * Dispatches on the command name and always returns 0. A command that matches no branch adds
   * nothing to the response.
   */
  public int process(Userruninfo userinfo, ClientRequest clientReq,
                     ServerResponse res) throws Exception {
    if (COMMAND.equals(clientReq.getCommand())) {
      handleDatasourceCommand(userinfo, clientReq, res);
    }
    else if ("npserver:保存数据源设置".equals(clientReq.getCommand())) {
      saveDatasourceConfig(userinfo, clientReq, res);
    }
    else if ("npserver:保存全局数据源".equals(clientReq.getCommand())) {
      saveGlobalDatasource(userinfo, clientReq, res);
    }
    else if ("npserver:查询全局数据源".equals(clientReq.getCommand())) {
      queryGlobalDatasource(userinfo, clientReq, res);

    }
    else if ("npserver:扩展连接池列表".equals(clientReq.getCommand())) {
      queryExtConnectPools(res);
    }
    else if ("npserver:设置扩展连接池".equals(clientReq.getCommand())) {
      saveExtConnectPools(clientReq, res);
    }

    return 0;
  }

  /**
   * If the global data-source file is missing, replies with a default list holding one entry named
   * "主连接" with localremote 0, and does not create the file. Otherwise it replies with the file's
   * first line unchanged. Because only that first line is read, the stored JSON must fit on one
   * line.
   */
  private void queryGlobalDatasource(Userruninfo userruninfo,
                                     ClientRequest clientReq,
                                     ServerResponse res) throws Exception {
    File appdir = CurrentappHelper.guessAppdir();
    File plandir = new File(appdir, "WEB-INF/databridgeplan");
    if (!plandir.exists()) {
      plandir.mkdirs();
    }
    // Same file that saveGlobalDatasource overwrites.
    File dsfile = new File(plandir, Constant.globaldsfilename);
    if (!dsfile.exists()) {
      GlobaldatasourcesWrap dswrap = new GlobaldatasourcesWrap();
      Datasourcewrap central = new Datasourcewrap();
      central.dsname = "主连接";
      central.localremote = 0;
      dswrap.datasources.insertElementAt(central, 0);
      res.addCommand("+OK");
      StringCommand stringcmd = new StringCommand(dswrap.toGson());
      res.addCommand(stringcmd);
      return;
    }
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(dsfile));
      String all = reader.readLine();
      res.addCommand("+OK");
      StringCommand stringcmd = new StringCommand(all);
      res.addCommand(stringcmd);
    }
    catch (Exception e) {
      logger.error("error", e);
      res.addCommand("-ERROR:" + e.getMessage());
    }
    finally {
      if (reader != null) {
        reader.close();
      }
    }
    res.addCommand("+OK");
  }

  /**
   * Writes the client's "gstring" parameter verbatim as the whole global data-source file. Only
   * after the write does it call resetGlobalds, so the reset reads the new content.
   */
  private void saveGlobalDatasource(Userruninfo userruninfo,
                                    ClientRequest clientReq,
                                    ServerResponse res) throws Exception {
    ParamCommand paramcmd = (ParamCommand) clientReq.commandAt(1);
    String all = paramcmd.getValue("gstring");
    File appdir = CurrentappHelper.guessAppdir();
    File plandir = new File(appdir, "WEB-INF/databridgeplan");
    if (!plandir.exists()) {
      plandir.mkdirs();
    }
    File dsfile = new File(plandir, Constant.globaldsfilename);
    PrintWriter pw = new PrintWriter(new FileWriter(dsfile));
    pw.write(all);
    pw.close();
    GlobaldatasourcesWrap.resetGlobalds();
    res.addCommand("+OK");
  }

  /**
   * connect, disconnect, commit, rollback and listextconnectpool are handled before any session
   * lookup. Every other command needs a live entry in connectInfoMap for the supplied
   * connectauthstring.
   */
  private void handleDatasourceCommand(Userruninfo userruninfo,
                                       ClientRequest clientReq,
                                       ServerResponse res) throws Exception {
    ParamCommand paramcmd = (ParamCommand) clientReq.commandAt(1);
    String connectauthstring = paramcmd.getValue("connectauthstring");
    String datasourcecmd = paramcmd.getValue("datasourcecommand");
    logger.debug("datasourcecmd=" + datasourcecmd + ",connectauthstring=" +
                connectauthstring);
    if (datasourcecmd.equals("connect") == true) {
      Datasourceconnectinfo coninfo = this.openConnection(userruninfo,
          clientReq, res);
      res.addCommand("+OK");
      ParamCommand newcon = new ParamCommand();
      res.addCommand(newcon);
      // The client must send this string as "connectauthstring" in its later requests.
      newcon.addParam("connectauthstring", coninfo.connectauthstring);
      logger.debug("new connect connectauthstring=" +
                  coninfo.connectauthstring + ",con=" + coninfo.con);
      return;
    }
    else if (datasourcecmd.equals("disconnect") == true) {
      // A disconnect with an empty or unknown string still replies +OK; an unknown string is only
      // logged.
      if (connectauthstring != null && connectauthstring.length() > 0) {
        synchronized (connectInfoMap) {
          // The entry is removed before the close, so the reaper can no longer pick it up.
          Datasourceconnectinfo coninfo = connectInfoMap.remove(
              connectauthstring);
          logger.debug("disconnect auth=" + connectauthstring + ",coninfo=" +
                      coninfo);
          if (coninfo != null) {
            try {
              logger.debug("coninfo.auth=" + coninfo.connectauthstring +
                          ",con=" + coninfo.con);
              coninfo.con.close();
            }
            catch (Exception e) {
              logger.error("error", e);
            }
          }
          else {
            logger.error("找不到" + connectauthstring + "对应的coninfo");
          }
        }
      }
      res.addCommand("+OK");
      return;
    }
    else if (datasourcecmd.equals("commit") == true) {
      // Commit and rollback act on the session connection without refreshing accesstime. A missing
      // entry is silently answered with +OK.
      if (connectauthstring != null && connectauthstring.length() > 0) {
        synchronized (connectInfoMap) {
          Datasourceconnectinfo coninfo = connectInfoMap.get(
              connectauthstring);
          try {
            if (coninfo != null) {
              coninfo.con.commit();
            }
          }
          catch (Exception e) {
            logger.error("error", e);
            res.addCommand("-ERROR:" + e.getMessage());
            return;
          }
        }
      }
      res.addCommand("+OK");
      return;
    }
    else if (datasourcecmd.equals("rollback") == true) {
      if (connectauthstring != null && connectauthstring.length() > 0) {
        synchronized (connectInfoMap) {
          Datasourceconnectinfo coninfo = connectInfoMap.get(
              connectauthstring);
          try {
            if (coninfo != null) {
              coninfo.con.rollback();
            }
          }
          catch (Exception e) {
            logger.error("error", e);
            res.addCommand("-ERROR:" + e.getMessage());
            return;
          }
        }
      }
      res.addCommand("+OK");
      return;
    }
    else if (datasourcecmd.equals("listextconnectpool") == true) {
      listExtConnectPools(userruninfo, clientReq, res);
      return;
    }
    // Every command below needs a live session.
    logger.debug("datasource command:" + datasourcecmd);
    Datasourceconnectinfo coninfo = null;
    Connection con = null;
    synchronized (connectInfoMap) {
      coninfo = connectInfoMap.get(connectauthstring);
    }
    // The entry is absent if the reaper timed it out, the client disconnected, or the string was
    // never issued; the client is told to reconnect.
    if (coninfo == null) {
      res.addCommand("-ERROR:已超时，重新连接");
      return;
    }
    // Refreshing accesstime before the command runs restarts the reaper's idle clock for this
    // session.
    coninfo.accesstime = System.currentTimeMillis();
    con = coninfo.con;
    // The handlers catch failures inside their own try blocks. This catch only sees exceptions
    // thrown before those blocks, such as a casting or parsing failure on the request commands. An
    // unrecognised datasourcecmd adds nothing to the response.
    try {
      if (datasourcecmd.equals("doSelect") == true) {
        doSelectHandler(userruninfo, clientReq, res, con);
      }
      else if (datasourcecmd.equals("listtablenames") == true) {
        listTableNamesHandler(userruninfo, clientReq, res, con);
      }
      else if (datasourcecmd.equals("listtablecols") == true) {
        listTableColsHandler(userruninfo, clientReq, res, con);
      }
      else if (datasourcecmd.equals("getseq") == true) {
        getSeqHandler(userruninfo, clientReq, res, con);
      }
      else if (datasourcecmd.equals("getpkname") == true) {
        getPrimarykeyName(userruninfo, clientReq, res, con);
      }
      else if (datasourcecmd.equals("getpkcols") == true) {
        getPrimarykeyColumns(userruninfo, clientReq, res, con);
      }
      else if (datasourcecmd.equals("getsysdate") == true) {
        getSysdate(userruninfo, clientReq, res, con);
      }
      else if (datasourcecmd.equals("execsaveactions") == true) {
        execSaveActions(userruninfo, clientReq, res, con);
      }
      else if (datasourcecmd.equals("selecthelper") == true) {
        //多条查询
        selectBatchHandler(userruninfo, clientReq, res, con);
      }
      else if (datasourcecmd.equals("batchparamselect") == true) {
        //多笔参数单表查询
        batchParamSelect(userruninfo, clientReq, res, con);
      }
    }
    catch (Exception ex) {
      logger.error("Error", ex);
      res.addCommand(new StringCommand("-ERROR:" + ex.getMessage()));
    }

  }

  /**
   * Answers with a one-column table, "connectpoolname", holding one row per "*.扩展连接池" file. Each
   * file's first line is parsed as DbconnectpoolWrap JSON. An empty file gives a null line, so the
   * NullPointerException is caught and logged and that file is skipped; malformed JSON is skipped
   * the same way.
   */
  private void listExtConnectPools(Userruninfo userinfo, ClientRequest clientReq,
                                   ServerResponse res) throws Exception {
    Vector<DBColumnDisplayInfo> columninfos = new Vector<DBColumnDisplayInfo> ();
    DBColumnDisplayInfo ip = new DBColumnDisplayInfo("connectpoolname",
        "varchar", "连接池名");
    ip.setTablecolumnwidth(200);
    columninfos.add(ip);
    DBTableModel dbmodel = new DBTableModel(columninfos);
    // Creates the dbcp directory if it is missing, so an empty table is returned rather than
    // failing.
    File dbcpdir = guessDbcpDir();
    if (!dbcpdir.exists()) {
      dbcpdir.mkdirs();
    }
    File[] files = dbcpdir.listFiles();
    Gson gson = new Gson();
    for (int i = 0; files != null && i < files.length; i++) {
      File file = files[i];
      if (file.isFile() && file.getName().endsWith(".扩展连接池")) {
        BufferedReader reader = null;
        try {
          reader = new BufferedReader(new FileReader(file));
          String line = reader.readLine();
          if (line.length() > 0) {
            DbconnectpoolWrap dbwrap = gson.fromJson(line,
                DbconnectpoolWrap.class);
            // The row count is read before appendRow so that it indexes the new row. Example: with
            // 2 rows, the new row is index 2.
            int row = dbmodel.getRowCount();
            dbmodel.appendRow();
            dbmodel.setItemValue(row, "connectpoolname",
                                 dbwrap.connectpoolname);
          }
        }
        catch (Exception e) {
          logger.error("error", e);
        }
      }

    }
    res.addCommand("+OK");
    DataCommand datacmd = new DataCommand();
    res.addCommand(datacmd);
    datacmd.setDbmodel(dbmodel);

  }

  /** 每个*.扩展连接池文件一个StringCommand */
  private void queryExtConnectPools(ServerResponse res) throws Exception {
    Vector<String> lines = new Vector<String>();
    File[] files = guessDbcpDir().listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      if (files[i].isFile() && files[i].getName().endsWith(".扩展连接池")) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(files[i]), "UTF-8"));
        try {
          String line = reader.readLine();
          if (line != null && line.length() > 0) {
            lines.add(line);
          }
        }
        finally {
          reader.close();
        }
      }
    }
    res.addCommand("+OK");
    ParamCommand pc = new ParamCommand();
    pc.addParam("count", String.valueOf(lines.size()));
    res.addCommand(pc);
    for (String line : lines) {
      res.addCommand(new StringCommand(line));
    }
  }

  /** 发来的连接池各写一个<连接池名>.扩展连接池文件，没发来的删除 */
  private void saveExtConnectPools(ClientRequest clientReq, ServerResponse res) throws Exception {
    File dbcpdir = guessDbcpDir();
    dbcpdir.mkdirs();
    int count = Integer.parseInt(((ParamCommand) clientReq.commandAt(1)).getValue("count"));
    Gson gson = new Gson();
    Vector<File> keep = new Vector<File>();
    for (int i = 0; i < count; i++) {
      String line = ((StringCommand) clientReq.commandAt(2 + i)).getString();
      DbconnectpoolWrap w = gson.fromJson(line, DbconnectpoolWrap.class);
      // The file name comes straight from connectpoolname in the JSON.
      File f = new File(dbcpdir, w.connectpoolname + ".扩展连接池");
      // The canonical parent must be the canonical dbcp directory, so a name containing separators
      // or ".." that would resolve elsewhere is refused. The refusal returns after any earlier
      // pools in the loop were already written, and before the deletion pass runs.
      if (!f.getCanonicalFile().getParentFile().equals(dbcpdir.getCanonicalFile())) {
        res.addCommand("-ERROR:连接池名不合法" + w.connectpoolname);
        return;
      }
      // Written as a single UTF-8 line, matching how queryExtConnectPools reads it back.
      PrintWriter pw = new PrintWriter(f, "UTF-8");
      pw.println(line);
      pw.close();
      keep.add(f);
    }
    // Deletes every pool file that was not sent in this request. File.equals compares pathnames,
    // and both sides are built from dbcpdir plus the file name, so the kept files match.
    File[] files = dbcpdir.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      if (files[i].getName().endsWith(".扩展连接池") && !keep.contains(files[i])) {
        files[i].delete();
      }
    }
    // Makes the pool factory pick up the rewritten files.
    DBConnectPoolFactory.getInstance().resetExtpools();
    res.addCommand("+OK");
  }

  /**
   * Returns the session for a connect request. A request carrying a non-empty system authstring
   * gets a new session at once. Otherwise an existing live connectauthstring is reused, or the
   * np_datasource_config settings, the client IP, the employee list and the password are checked
   * before a new session is registered.
   */
  private Datasourceconnectinfo openConnection(Userruninfo userruninfo,
                                               ClientRequest clientReq,
                                               ServerResponse res) throws
      Exception {
    // Command 2 is JSON naming the extension pool to draw the connection from.
    StringCommand strcmd = (StringCommand) clientReq.commandAt(2);
    Gson gson = new Gson();
    DatasourcerequestWrap dsreq = gson.fromJson(strcmd.
        getString(), DatasourcerequestWrap.class);

    // This path skips the config, IP and password checks below, uses the session user's id and a
    // fixed 60 s timeout.
    if (clientReq.getAuthstring().length() > 0) { //使用本系统连接验证方法
      Datasourceconnectinfo coninfo = new Datasourceconnectinfo();
      coninfo.connectauthstring = newConnectAuthString();
      coninfo.fromip = clientReq.getRemoteip();
      coninfo.employeeid = userruninfo.getUserid();
      coninfo.accesstime = System.currentTimeMillis();
      coninfo.timeoutsecond = 60; //1分钟
      try {
        // A pool failure is rethrown with the pool name added to the message.
        coninfo.con = DBConnectPoolFactory.getInstance().getExtConnection(dsreq.
            getConnectpoolname());
      }
      catch (Exception e) {
        String err = "获得连接池" + dsreq.getConnectpoolname() + "失败:" + e.getMessage();
        logger.error(err, e);
        throw new Exception(err);
      }
      synchronized (connectInfoMap) {
        connectInfoMap.put(coninfo.connectauthstring, coninfo);
      }
      return coninfo;
    }

    ParamCommand paramcmd = (ParamCommand) clientReq.commandAt(1);
    String connectauthstring = paramcmd.getValue("connectauthstring");
    // Reuses the existing session instead of opening a second connection; its accesstime is not
    // refreshed here.
    if (connectauthstring != null && connectauthstring.length() > 0) {
      Datasourceconnectinfo coninfo = null;
      synchronized (connectInfoMap) {
        coninfo = connectInfoMap.get(connectauthstring);
      }
      if (coninfo != null) {
        return coninfo;
      }
    }
    Connection con = null;
    try {
      // This connection from getConnection only reads the config and employee rows and is closed
      // in the finally block. The session connection comes from the extension pool.
      con = getConnection();
      DBTableModel configModel = new SelectHelper(
          "select * from np_datasource_config where seqid=1").executeSelect(con);
      if (configModel.getRowCount() == 0) {
        throw new Exception("本服务器没有配置远程数据源服务");
      }
      // Remote connections are allowed only when allowconnect is exactly "1".
      String allowconnect = configModel.getItemValue(0, "allowconnect");
      if (!"1".equals(allowconnect)) {
        throw new Exception("本服务器不允许远程数据源连接");
      }
      String allowips = configModel.getItemValue(0, "allowips");
      // allowips holds one prefix per line, and a client IP is admitted if it starts with any
      // non-blank entry; for example an entry "a.b." admits "a.b.c". Entries are compared
      // untrimmed.
      String[] allowipary = allowips.split("\n");
      boolean ipisAllow = false;
      for (int i = 0; allowipary != null && i < allowipary.length; i++) {
        if (allowipary[i].trim().length() == 0) {
          continue;
        }
        String allowip = allowipary[i];
        if (clientReq.getRemoteip().startsWith(allowip) == true) {
          ipisAllow = true;
          break;
        }
      }
      if (ipisAllow == false) {
        throw new Exception("IP不允许连接:" + clientReq.getRemoteip());
      }
      // An empty employeeid is refused before the id list is consulted.
      String employeeid = paramcmd.getValue("employeeid");
      String password = paramcmd.getValue("password");
      if (employeeid.length() == 0) {
        throw new Exception("必须鉴权，输入人员ID");
      }
      String allowemployeeids = configModel.getItemValue(0, "employeeids");
      // employeeids is comma separated; each entry is trimmed and must match exactly.
      String[] empids = allowemployeeids.split(",");
      boolean isAuthedEmployee = false;
      for (int i = 0; empids != null && i < empids.length; i++) {
        String empid = empids[i].trim();

        if (empid.length() == 0) {
          continue;
        }
        if (employeeid.equals(empid) == true) {
          isAuthedEmployee = true;
          break;
        }
      }
      if (isAuthedEmployee == false) {
        throw new Exception("不允许远程鉴权人ID:" + employeeid);
      }
      // Only checks that the employee row exists; the selected columns are not read further here.
      SelectHelper selhelper = new SelectHelper(
          "Select webpass,md5count from pub_employee where employeeid=?");
      selhelper.bindParam(employeeid);
      DBTableModel employeeModel = selhelper.executeSelect(con);
      if (employeeModel.getRowCount() == 0) {
        throw new Exception("人员:" + employeeid + "不存在");
      }
      PasswordManager passmgr = PasswordManager.getInstance();
      // 看验证是否通过
      try {
        // Any exception from checkPassword is reported as a wrong password, and the original
        // message is dropped.
        passmgr.checkPassword(employeeid, password);
      }
      catch (Exception e) {
        throw new Exception("人员:" + employeeid + "密码错误");
      }
      logger.debug("远程数据源，ip=" + clientReq.getRemoteip() + ",用户" + employeeid +
                   "，连接成功");
      Datasourceconnectinfo coninfo = new Datasourceconnectinfo();
      coninfo.connectauthstring = newConnectAuthString();
      coninfo.fromip = clientReq.getRemoteip();
      coninfo.employeeid = employeeid;
      coninfo.accesstime = System.currentTimeMillis();
      try {
        // A missing or non-numeric timeoutsecond falls back to 60 seconds.
        coninfo.timeoutsecond = Integer.parseInt(configModel.getItemValue(0,
            "timeoutsecond"));
      }
      catch (Exception ex1) {
        coninfo.timeoutsecond = 60;
      }
      // The session connection is requested only after every check has passed. If it fails, the
      // exception propagates and the finally block still closes the config connection.
      coninfo.con = DBConnectPoolFactory.getInstance().getExtConnection(dsreq.
          getConnectpoolname());
      synchronized (connectInfoMap) {
        connectInfoMap.put(coninfo.connectauthstring, coninfo);
      }
      return coninfo;
    }
    finally {
      if (con != null) {
        con.close();
      }
    }
  }

  /**
   * Builds the key by concatenating the counter, the current millis and a random long in hex, with
   * no separators. Example: counter 7, clock 1234 and random hex "a3f" give "71234a3f".
   */
  private String newConnectAuthString() {
    String authstring = "";
    synchronized (connectInfoMap) {
      // 加入随机部分，使连接凭证不可推测
      authstring = String.valueOf(++connectCounter) +
          String.valueOf(System.currentTimeMillis()) +
          Long.toHexString(authRandom.nextLong());
    }
    return authstring;
  }

  /**
   * Request layout is command 1 with sql, usecache and maxrow, command 2 as the request JSON, and
   * command 3 as a DataCommand whose rows are the parameter sets. The reply is +OK, then the
   * Batchparamreturn JSON, then the result table.
   */
  private void batchParamSelect(Userruninfo userruninfo, ClientRequest clientReq,
                                ServerResponse res, Connection con) throws Exception {
    Gson gson = new Gson();
    ParamCommand paramCommand = (ParamCommand)clientReq.commandAt(1);
    StringCommand sCommand = (StringCommand)clientReq.commandAt(2);
    DatasourcerequestWrap dsreq = gson.fromJson(sCommand.getString(), DatasourcerequestWrap.class);
    DataCommand datacmd = (DataCommand)clientReq.commandAt(3);
    DBTableModel dbmodel = datacmd.getDbmodel();
    Batchparams batchParams = new Batchparams();
    batchParams.sql = paramCommand.getValue("sql");
    batchParams.usecache = "1".equals(paramCommand.getValue("usecache"));
    // maxrow must be numeric; a parse failure happens before the try, so it reaches the outer
    // catch without a rollback.
    batchParams.maxrow = Integer.parseInt(paramCommand.getValue("maxrow"));
    batchParams.params = dbmodel.getDataVector();
    logger.debug("batchparams=" + batchParams);
    try {
      OracleDatasource ds = new OracleDatasource();
      ds.setCon(con);
      Batchparamreturn batchret = ds.batchparamSelect(batchParams);
      DataCommand tdatacmd = new DataCommand();
      tdatacmd.setDbmodel(batchret.dbmodel);
      res.addCommand("+OK");
      // The result table is kept in tdatacmd and cleared from batchret before toGson, so it is
      // sent as a DataCommand and not inside the JSON.
      batchret.dbmodel = null;
      StringCommand retstrCommand = new StringCommand(batchret.toGson());
      res.addCommand(retstrCommand);
      res.addCommand(tdatacmd);
    }
    catch (Exception ex) {
      logger.error("error", ex);
      if (con != null) {
        // The rollback discards all uncommitted work on this session connection, not only this
        // call's work. The other handlers share the same pattern.
        con.rollback();
      }
      res.addCommand("-ERROR:" + ex.getMessage());

    }
  }

  /**
   * Request layout is "count" in command 1, the request JSON in command 2, then count
   * SelecthelpWrap JSON strings starting at command 3. The reply is +OK, a count, then one
   * DataCommand per result model, in order.
   */
  private void selectBatchHandler(Userruninfo userruninfo, ClientRequest clientReq,
                                  ServerResponse res, Connection con) throws Exception {
    ParamCommand paramcmd = (ParamCommand) clientReq.commandAt(1);
    int cnt = Integer.parseInt(paramcmd.getValue("count"));
    Gson gson = new Gson();
    StringCommand strcmd = (StringCommand) clientReq.commandAt(2);
    DatasourcerequestWrap dsreq = gson.fromJson(strcmd.
        getString(), DatasourcerequestWrap.class);
    int commandindex = 3;
    Vector<SelectHelper> selecthelpers = new Vector<SelectHelper> ();
    for (int i = 0; i < cnt; i++) {
      StringCommand oneselectwrap = (StringCommand) clientReq.commandAt(
          commandindex++);
      SelecthelpWrap wrap = SelecthelpWrap.createFromgson(oneselectwrap.
          getString());
      selecthelpers.add(wrap.createSelecthelper());
    }
    try {
      OracleDatasource ds = new OracleDatasource();
      ds.setCon(con);
      Vector models = ds.selectBatch(selecthelpers);
      res.addCommand("+OK");
      ParamCommand rpc = new ParamCommand();
      rpc.addParam("count", models.size() + "");
      res.addCommand(rpc);
      for (int i = 0; i < models.size(); i++) {
        DataCommand datacmd = new DataCommand();
        res.addCommand(datacmd);
        datacmd.setDbmodel((DBTableModel) models.get(i));
      }
    }
    catch (Exception ex) {
      logger.error("error", ex);
      if (con != null) {
        con.rollback();
      }
      res.addCommand("-ERROR:" + ex.getMessage());

    }
  }

  /**
   * Reads count tagged actions starting at command 3, each a tag followed by its JSON.
   * savedmaction and checkmodifyaction also consume one more DataCommand. Example: with count 2
   * and the tags insertaction then savedmaction, commands 3–4 give the insert and commands 5–7
   * give the tag, JSON and table.
   */
  private void execSaveActions(Userruninfo userruninfo, ClientRequest clientReq,
                               ServerResponse res, Connection con) throws Exception {
    Gson gson = new Gson();

    Vector v = new Vector ();
    ParamCommand paramcmd = (ParamCommand) clientReq.commandAt(1);
    int cnt = Integer.parseInt(paramcmd.getValue("count"));
    StringCommand strcmd = (StringCommand) clientReq.commandAt(2);
    DatasourcerequestWrap dsreq = gson.fromJson(strcmd.
        getString(), DatasourcerequestWrap.class);
    int commandIndex = 3;
    for (int i = 0; i < cnt; i++) {
      StringCommand command = (StringCommand) clientReq.commandAt(commandIndex);
      commandIndex++;
      if (command.getString().equals("insertaction")) {
        StringCommand actionwrapstr = (StringCommand) clientReq.commandAt(
            commandIndex);
        v.add(InsertAction.createFromgson(actionwrapstr.getString()));
      } else if (command.getString().equals("updateaction")) {
        StringCommand actionwrapstr = (StringCommand) clientReq.commandAt(
            commandIndex);
        v.add(UpdateAction.createFromgson(actionwrapstr.getString()));
      } else if (command.getString().equals("savedmaction")) {
        StringCommand actionwrapstr = (StringCommand) clientReq.commandAt(
            commandIndex);
        commandIndex++;
        DataCommand datacmd = (DataCommand) clientReq.commandAt(commandIndex);
        v.add(SavedbmodelAction.createFromgson(datacmd.getDbmodel(),
                                               actionwrapstr.getString()));
      } else if (command.getString().equals("checkmodifyaction")) {
        StringCommand actionwrapstr = (StringCommand) clientReq.commandAt(
            commandIndex);
        CheckrecordModified checkrecord = CheckrecordModified.createFromgson(
            actionwrapstr.getString());
        v.add(checkrecord);
        commandIndex ++;
        DataCommand orgdbmodelcmd = (DataCommand)clientReq.commandAt(commandIndex);
        checkrecord.setOrgdbmodel(orgdbmodelcmd.getDbmodel());
      } else if (command.getString().equals("constraintcheckaction")) {
        StringCommand actionwrapstr = (StringCommand) clientReq.commandAt(
            commandIndex);
        ConstraintcheckAction constraintcheck = ConstraintcheckAction.
            createFromgson(actionwrapstr.getString());
        v.add(constraintcheck);
      }

      else {
        // An unknown tag aborts before any action runs, so there is nothing to roll back.
        res.addCommand("-ERROR:不明" + command.getString());
        return;
      }
      // Moves past the JSON payload, or past the extra DataCommand for the two action types that
      // carry one.
      commandIndex++;
    }
    try {
      OracleDatasource ds = new OracleDatasource();
      ds.setCon(con);
      // Runs every parsed action on the session connection without committing; the client must
      // send "commit" to make the changes permanent.
      ds.execSaveactions(v);
      res.addCommand("+OK");
    }
    catch (Exception ex) {
      logger.error("error", ex);
      if (con != null) {
        con.rollback();
      }
      res.addCommand("-ERROR:" + ex.getMessage());

    }
  }

  /**
   * Replies with the date string that OracleDatasource.getSysdate reads through the session
   * connection.
   */
  private void getSysdate(Userruninfo userruninfo, ClientRequest clientReq,
                          ServerResponse res, Connection con) throws Exception {
    Gson gson = new Gson();

    StringCommand strcmd = (StringCommand) clientReq.commandAt(2);
    DatasourcerequestWrap dsreq = gson.fromJson(strcmd.
        getString(), DatasourcerequestWrap.class);

    try {
      OracleDatasource ds = new OracleDatasource();
      ds.setCon(con);
      String sysdate = ds.getSysdate();
      res.addCommand("+OK");
      StringCommand strret = new StringCommand(sysdate);
      res.addCommand(strret);
    }
    catch (Exception ex) {
      logger.error("error", ex);
      if (con != null) {
        con.rollback();
      }
      res.addCommand("-ERROR:" + ex.getMessage());

    }
  }

  /**
   * Joins the key columns with ":"; for example ID and LINE give "ID:LINE", and no columns give an
   * empty string. An empty schema selects the overload without a schema.
   */
  private void getPrimarykeyColumns(Userruninfo userruninfo,
                                    ClientRequest clientReq, ServerResponse res,
                                    Connection con) throws Exception {
    Gson gson = new Gson();

    StringCommand strcmd = (StringCommand) clientReq.commandAt(2);
    DatasourcerequestWrap dsreq = gson.fromJson(strcmd.
        getString(), DatasourcerequestWrap.class);
    String schema = dsreq.schema;
    try {
      OracleDatasource ds = new OracleDatasource();
      ds.setCon(con);
      String[] columns = null;
      if (schema.length() == 0) {
        columns = ds.getPrimarykeyColumns(dsreq.tablename);
      }
      else {
        columns = ds.getPrimarykeyColumns(schema, dsreq.tablename);
      }
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < columns.length; i++) {
        if (sb.length() > 0) {
          sb.append(":");
        }
        sb.append(columns[i]);
      }
      res.addCommand("+OK");
      StringCommand strret = new StringCommand(sb.toString());
      res.addCommand(strret);
    }
    catch (Exception ex) {
      logger.error("error", ex);
      if (con != null) {
        con.rollback();
      }
      res.addCommand("-ERROR:" + ex.getMessage());

    }

  }

  /**
   * Replies with the primary-key name for the table, using the schema-qualified lookup only when a
   * schema is given.
   */
  private void getPrimarykeyName(Userruninfo userruninfo,
                                 ClientRequest clientReq, ServerResponse res,
                                 Connection con) throws Exception {
    Gson gson = new Gson();

    StringCommand strcmd = (StringCommand) clientReq.commandAt(2);
    DatasourcerequestWrap dsreq = gson.fromJson(strcmd.
        getString(), DatasourcerequestWrap.class);
    String schema = dsreq.schema;
    try {
      OracleDatasource ds = new OracleDatasource();
      ds.setCon(con);
      String pkname = null;
      if (schema.length() == 0) {
        pkname = ds.getPrimarykeyname(dsreq.tablename);
      }
      else {
        pkname = ds.getPrimarykeyname(schema, dsreq.tablename);
      }
      res.addCommand("+OK");
      StringCommand strret = new StringCommand(pkname);
      res.addCommand(strret);
    }
    catch (Exception ex) {
      logger.error("error", ex);
      if (con != null) {
        con.rollback();
      }
      res.addCommand("-ERROR:" + ex.getMessage());

    }

  }

  /**
   * Replies with the value OracleDatasource.getSeq returns for the named sequence, qualified by
   * the schema when one is given.
   */
  private void getSeqHandler(Userruninfo userruninfo, ClientRequest clientReq,
                             ServerResponse res, Connection con) throws Exception {
    Gson gson = new Gson();

    StringCommand strcmd = (StringCommand) clientReq.commandAt(2);
    DatasourcerequestWrap dsreq = gson.fromJson(strcmd.
        getString(), DatasourcerequestWrap.class);
    String schema = dsreq.schema;
    try {
      OracleDatasource ds = new OracleDatasource();
      ds.setCon(con);
      String seqval = null;
      if (schema.length() == 0) {
        seqval = ds.getSeq(dsreq.seqname);
      }
      else {
        seqval = ds.getSeq(schema, dsreq.seqname);
      }
      res.addCommand("+OK");
      StringCommand strret = new StringCommand(seqval);
      res.addCommand(strret);
    }
    catch (Exception ex) {
      logger.error("error", ex);
      if (con != null) {
        con.rollback();
      }
      res.addCommand("-ERROR:" + ex.getMessage());

    }
  }

  /**
   * Replies with the column table for dsreq.tablename, using the schema-qualified lookup when the
   * schema is non-empty.
   */
  private void listTableColsHandler(Userruninfo userruninfo,
                                    ClientRequest clientReq, ServerResponse res,
                                    Connection con) throws Exception {
    Gson gson = new Gson();

    StringCommand strcmd = (StringCommand) clientReq.commandAt(2);
    DatasourcerequestWrap dsreq = gson.fromJson(strcmd.
        getString(), DatasourcerequestWrap.class);
    String schema = dsreq.schema;
    try {
      OracleDatasource ds = new OracleDatasource();
      ds.setCon(con);
      DBTableModel dbmodel = null;
      if (schema.length() == 0) {
        dbmodel = ds.listtablecols(dsreq.tablename);
      }
      else {
        dbmodel = ds.listtablecols(schema, dsreq.tablename);
      }

      res.addCommand("+OK");
      DataCommand datacmd = new DataCommand();
      datacmd.setDbmodel(dbmodel);
      res.addCommand(datacmd);
    }
    catch (Exception ex) {
      logger.error("error", ex);
      if (con != null) {
        con.rollback();
      }
      res.addCommand("-ERROR:" + ex.getMessage());

    }
  }

  /**
   * Replies with the table-name list, for the given schema or, when it is empty, the connection's
   * default.
   */
  private void listTableNamesHandler(Userruninfo userruninfo,
                                     ClientRequest clientReq,
                                     ServerResponse res, Connection con) throws Exception {
    Gson gson = new Gson();

    StringCommand strcmd = (StringCommand) clientReq.commandAt(2);
    DatasourcerequestWrap dsreq = gson.fromJson(strcmd.
        getString(), DatasourcerequestWrap.class);
    String schema = dsreq.schema;
    try {
      OracleDatasource ds = new OracleDatasource();
      ds.setCon(con);
      DBTableModel dbmodel = null;
      if (schema.length() == 0) {
        dbmodel = ds.listtablenames();
      }
      else {
        dbmodel = ds.listtablenames(schema);
      }
      res.addCommand("+OK");
      DataCommand datacmd = new DataCommand();
      datacmd.setDbmodel(dbmodel);
      res.addCommand(datacmd);
    }
    catch (Exception ex) {
      logger.error("error", ex);
      if (con != null) {
        con.rollback();
      }
      res.addCommand("-ERROR:" + ex.getMessage());

    }

  }

  /**
   * Runs the client's SQL on the session connection, returning only the page defined by startrow
   * and maxrow.
   */
  private void doSelectHandler(Userruninfo userruninfo, ClientRequest clientReq,
                               ServerResponse res, Connection con) throws Exception {
    Gson gson = new Gson();

    StringCommand strcmd = (StringCommand) clientReq.commandAt(2);
    DatasourcerequestWrap dsreq = gson.fromJson(strcmd.
        getString(), DatasourcerequestWrap.class);
    try {
      DBTableModel dbmodel = new SelectHelper(dsreq.sql).executeSelect(con,
          dsreq.startrow, dsreq.maxrow);
      res.addCommand("+OK");
      DataCommand datacmd = new DataCommand();
      datacmd.setDbmodel(dbmodel);
      res.addCommand(datacmd);
    }
    catch (Exception ex) {
      logger.error("error", ex);
      if (con != null) {
        con.rollback();
      }
      res.addCommand("-ERROR:" + ex.getMessage());

    }

  }

  /**
   * Declares that this processor needs no authentication; the connect path does its own checks in
   * openConnection.
   */
  public boolean isNeedauth() {
    return false;
  }

  /**
   * Saves the client's table model into np_datasource_config through DBModel2Jdbc.save2DB, using
   * the model's own column infos. A non-zero result becomes an exception, so the transaction is
   * rolled back instead of committed.
   */
  private void saveDatasourceConfig(Userruninfo userruninfo,
                                    ClientRequest clientReq,
                                    ServerResponse res) throws Exception {
    ParamCommand paramcmd = (ParamCommand) clientReq.commandAt(1);
    DataCommand datacmd = (DataCommand) clientReq.commandAt(2);
    DBTableModel dbmodel = datacmd.getDbmodel();
    Connection con = null;
    try {
      con = getConnection();
      ResultCommand result = DBModel2Jdbc.save2DB(con, userruninfo,
                                                  "np_datasource_config",
                                                  null,
                                                  dbmodel.
                                                  getDisplaycolumninfos(),
                                                  dbmodel, null, false);
      if (result.getResult() != 0) {
        throw new Exception(result.getMessage());
      }
      con.commit();
      res.addCommand("+OK");
    }
    catch (Exception ex) {
      logger.error("error", ex);
      con.rollback();
      res.addCommand("-ERROR:" + ex.getMessage());
    }
    finally {
      if (con != null) {
        con.close();
      }
    }

  }

  /**
   * Starts from the app directory, or from the "nphome" system property when it is set and
   * non-empty. It then prefers WEB-INF/dbcp under that directory if it exists, otherwise dbcp.
   * Example: with nphome set to /opt/np and /opt/np/WEB-INF/dbcp present, that directory is used.
   */
  public static File guessDbcpDir() {
    File installdir = CurrentappHelper.guessAppdir();
    String nphome = System.getProperty("nphome");
    if (nphome != null && nphome.length() > 0) {
      installdir = new File(nphome);
      Category.getInstance(DatasourceDbprocessor.class).info("使用" + installdir.getPath() + "目录下的dbcp配置");
    }
    File dbcpdir = new File(installdir, "dbcp");

    if (new File(installdir, "WEB-INF/dbcp").exists()) {
      dbcpdir = new File(installdir, "WEB-INF/dbcp");
    }
    return dbcpdir;
  }

}
