/*
 * Works out whether a user may query, edit or delete a layout stored in np_op_style, found by opid
 * and stylename and, when given, dtlflag. Both getAuth overloads run the same checks in the same
 * order. User "0" gets every right, and so does the layout's inputmanid. Otherwise the
 * np_op_style_auth rows for the layout are read, a row for the user's employeeid wins over a row
 * for the roleid, and loadFlags copies that row's three flags. One overload queries through
 * RemotesqlHelper and shows errors in a dialog; the other runs on a caller's Connection and lets
 * exceptions propagate.
 */
package com.callebex.npserver.rptcenter.setup;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SelectHelper;

import java.awt.Frame;
import java.sql.Connection;

public class OpstyleauthInfo
{
  /**
   * All three flags start false, so any return before they are set grants nothing.
   */
  boolean queryFlag;
  boolean editFlag;
  boolean delFlag;

  public boolean isQueryflag()
  {
    return queryFlag;
  }

  public void setQueryflag(boolean queryflag)
  {
    this.queryFlag = queryflag;
  }

  public boolean isEditflag()
  {
    return editFlag;
  }

  public void setEditflag(boolean editflag)
  {
    this.editFlag = editflag;
  }

  public boolean isDelflag()
  {
    return delFlag;
  }

  public void setDelflag(boolean delflag)
  {
    this.delFlag = delflag;
  }

  //转义单引号，用于拼接sql字符串常量。
  private static String escapeSql(String value)
  {
    // Doubles each single quote, e.g. O'Neil becomes O''Neil, so the value stays inside its quoted
    // literal; null comes back as null and is concatenated as the text null.
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Needs non-null userid, dtlflag and roleid because equals and length are called on them; a
   * failed query is shown in a dialog and returns whatever flags are set so far, which is none.
   */
  public static OpstyleauthInfo getAuth(String opid, String stylename, String dtlflag, String userid, String roleid)
  {
    OpstyleauthInfo auth = new OpstyleauthInfo();

    if (userid.equals("0"))
    {
      //开发者账号检查。
      auth.queryFlag = true;
      auth.editFlag = true;
      auth.delFlag = true;
      return auth;
    }

    String sql = "select * from np_op_style where opid='" + escapeSql(opid) + "' and stylename='" + escapeSql(stylename) + "'";
    // An empty dtlflag adds no detail filter, so layouts with any dtlflag match.
    if (dtlflag.length() > 0)
    {
      sql += " and dtlflag='" + escapeSql(dtlflag) + "'";
    }

    RemotesqlHelper helper = new RemotesqlHelper();
    DBTableModel model = null;

    String styleid = "";
    try
    {
      model = helper.doSelect(sql, 0, 1000);
      if (model.getRowCount() == 0)
      {
        //布局未找到。
        return auth;
      }

      // Only row 0 is read, so if several layouts match, the first returned row decides both
      // creator and styleid.
      String inputmanid = model.getItemValue(0, "inputmanid");
      styleid = model.getItemValue(0, "styleid");

      if (inputmanid.equals(userid))
      {
        //创建者检查
        auth.queryFlag = true;
        auth.editFlag = true;
        auth.delFlag = true;
        return auth;
      }
    }
    catch (Exception e)
    {
      CMessageDialog.errorMessage((Frame)null, "错误", e.getMessage());
      return auth;
    }

    // Selects only grants for this layout that are either role grants (authtype=1) for roleid or
    // personal grants (authtype=2) for userid.
    sql = "select * from np_op_style_auth where styleid='" + escapeSql(styleid) + "' "
        + " and (authtype=1 and roleid='" + escapeSql(roleid) + "'"
        + " or authtype=2 and employeeid='" + escapeSql(userid) + "')";

    helper = new RemotesqlHelper();
    model = null;
    try
    {
      model = helper.doSelect(sql, 0, 1000);
    }
    catch (Exception e)
    {
      CMessageDialog.errorMessage((Frame)null, "错误", e.getMessage());
      return auth;
    }

    if (model.getRowCount() == 0)
    {
      //无授权记录，不允许任何权力。
      auth.queryFlag = false;
      auth.editFlag = false;
      auth.delFlag = false;
      return auth;
    }

    //先检查当前用户权限
    for (int i = 0; i < model.getRowCount(); i++)
    {
      // Personal rows are checked before role rows, so a personal grant overrides the role grant;
      // e.g. a role row of 1,1,1 and a personal row of 1,0,0 gives query only.
      String userid1 = model.getItemValue(i, "employeeid");
      if (userid.equals(userid1))
      {
        auth.loadFlags(model, i);
        return auth;
      }
    }

    //再检查用户角色权限
    for (int i = 0; i < model.getRowCount(); i++)
    {
      String roleid1 = model.getItemValue(i, "roleid");
      if (roleid.equals(roleid1))
      {
        auth.loadFlags(model, i);
        return auth;
      }
    }

    // Reached only when rows exist but none matches by Java string equality; all flags stay false.
    return auth;
  }

  /**
   * Same checks as the other overload, but both queries run on transcon through SelectHelper and
   * any failure is thrown to the caller.
   */
  public static OpstyleauthInfo getAuth(Connection transcon, String opid, String stylename, String dtlflag, String userid, String roleid) throws Exception
  {
    OpstyleauthInfo auth = new OpstyleauthInfo();

    if (userid.equals("0"))
    {
      //开发者账号检查。
      auth.queryFlag = true;
      auth.editFlag = true;
      auth.delFlag = true;
      return auth;
    }

    String sql = "select * from np_op_style where opid='" + escapeSql(opid) + "' and stylename='" + escapeSql(stylename) + "'";
    if (dtlflag.length() > 0)
    {
      sql += " and dtlflag='" + escapeSql(dtlflag) + "'";
    }

    SelectHelper helper = null;
    DBTableModel model = null;

    helper = new SelectHelper(sql);
    model = helper.executeSelect(transcon);

    if (model.getRowCount() == 0)
    {
      //布局未找到。
      return auth;
    }

    String inputmanid = model.getItemValue(0, "inputmanid");
    String styleid = model.getItemValue(0, "styleid");

    if (inputmanid.equals(userid))
    {
      //创建者检查
      auth.queryFlag = true;
      auth.editFlag = true;
      auth.delFlag = true;
      return auth;
    }

    sql = "select * from np_op_style_auth where styleid='" + escapeSql(styleid) + "' "
        + " and (authtype=1 and roleid='" + escapeSql(roleid) + "'"
        + " or authtype=2 and employeeid='" + escapeSql(userid) + "')";

    helper = new SelectHelper(sql);
    model = helper.executeSelect(transcon);

    if (model.getRowCount() == 0)
    {
      //无授权记录，不允许任何权力。
      auth.queryFlag = false;
      auth.editFlag = false;
      auth.delFlag = false;
      return auth;
    }

    //先检查当前用户权限
    for (int i = 0; i < model.getRowCount(); i++)
    {
      String userid1 = model.getItemValue(i, "employeeid");
      if (userid.equals(userid1))
      {
        auth.loadFlags(model, i);
        return auth;
      }
    }

    //再检查用户角色权限
    for (int i = 0; i < model.getRowCount(); i++)
    {
      String roleid1 = model.getItemValue(i, "roleid");
      if (roleid.equals(roleid1))
      {
        auth.loadFlags(model, i);
        return auth;
      }
    }

    return auth;
  }

  void loadFlags(DBTableModel model, int row)
  {
    // Only the exact text "1" sets a flag, so "0", empty or null leave it false; the modifyflag
    // column drives editFlag.
    this.queryFlag = "1".equals(model.getItemValue(row, "queryflag"));
    this.editFlag = "1".equals(model.getItemValue(row, "modifyflag"));
    this.delFlag = "1".equals(model.getItemValue(row, "delflag"));
  }

}
