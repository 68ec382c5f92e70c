/*
 * Dialog for choosing an update mirror and reaching the proxy settings, backed by the Configer the
 * caller passes in. The constructor builds a read-only table with a line-number column, the mirror
 * name and the mirror id. It then asks the server for the mirror list and, when "usemirror" is
 * "true", preselects the row matching the saved "mirrorid". OK stores the selected mirror and the
 * no-mirror button turns mirror use off. Both of these, and the proxy button, save the config
 * file.
 */
package com.callebex.npclient.system;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.env.Configer;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.CTableLinenoRender;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.util.SendHelper;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;

import org.apache.log4j.Category;

/**
 * <p>Title: 更新包云加速、代理设置对话框</p>
 */
public class LoginsetupDlg extends CDialogOkcancel
{

  //镜像模型
  private DBTableModel tableModel;
  private CEditableTable table;
  Category logger = Category.getInstance(this.getClass());
  Configer configer; 

  
  public LoginsetupDlg(JDialog owner,Configer configer)
  {
    super(owner, "更新包云加速、代理设置");
    this.configer = configer;
    // buildTable must run first, because loadMirrors binds the server data into tableModel and
    // refreshes table.
    buildTable();
    localCenter();
    loadMirrors();
  }
  
  /*-----------------------------------------------------------------
   * Server access
   *-----------------------------------------------------------------*/
  void loadMirrors()
  {
    ClientRequest request = new ClientRequest("npclient.查询镜像");
    ParamCommand param = new ParamCommand();
    request.addCommand(param);
    try
    {
      ServerResponse response =  SendHelper.sendRequest(request);
      // The status comes from the response's command string and the mirror rows from the command
      // at index 1. A non-"+OK" status or a failed cast is logged and shown in an error dialog,
      // and the table stays empty.
      if(!response.getCommand().startsWith("+OK"))
        throw new Exception(response.getCommand());
      //处理镜像信息
      DataCommand command = (DataCommand)response.commandAt(1);
      DBTableModel dbmodel = command.getDbmodel() ;
      tableModel.bindMemds(dbmodel);
      // The model is rebound in place, so the table must be told explicitly that its data changed.
      table.tableChanged(new TableModelEvent(tableModel));
      String mirrorid = configer.get("mirrorid");
      if("true".equals(configer.get("usemirror")) && mirrorid!=null && mirrorid.length()>0)
      {
        // A saved id that is not in the new list gives a negative index and leaves nothing
        // selected.
        int locate = tableModel.searchColumnvalue("mirrorid", mirrorid);
        if(locate>=0)
        {
          table.changeSelection(locate, 0, false, false);
        }
      }
    }
    catch (Exception ex)
    {
      logger.error("", ex);
      this.errorMessage("", ex.getMessage());
    }
  }
  
  
  /*-----------------------------------------------------------------
   * GUI 
   *-----------------------------------------------------------------*/
  
  void buildTable()
  {
    Container container = getContentPane();
    container.setLayout(new BorderLayout()) ;
    tableModel = createTableModel();
    Sumdbmodel summodel = new Sumdbmodel(tableModel);
    table = new CEditableTable(summodel);
    // Column 0 holds the CLinenoDisplayinfo field, so it gets a renderer built on the same
    // Sumdbmodel the table shows.
    table.getColumnModel().getColumn(0).setCellRenderer(new CTableLinenoRender(summodel));
    table.setReadonly(true);
    container.add(new JScrollPane(table), BorderLayout.CENTER) ;
    container.add(createOkcancelPane(), BorderLayout.SOUTH);
  }
  
  //按钮面板
  protected JPanel createOkcancelPane()
  {
    JPanel panel = new JPanel();
    panel.add(new JButton(new AbstractAction("确定")
    {
      public void actionPerformed(ActionEvent e)
      {
        onOk();
      }
    })) ;
    panel.add(new JButton(new AbstractAction("不使用云加速")
    {
      public void actionPerformed(ActionEvent e)
      {
        useNoMirror();
      }
    })) ;
    panel.add(new JButton(new AbstractAction("代理设置")
    {
      public void actionPerformed(ActionEvent e)
      {
        NetsetupDlg dialog = new NetsetupDlg(LoginsetupDlg.this,configer);
        dialog.pack();
        dialog.setVisible(true);
        // The config is saved as soon as setVisible returns, which writes any change NetsetupDlg
        // made to the shared Configer.
        configer.saveConfigfile();
      }
    })) ;
    panel.add(new JButton(new AbstractAction("取消")
    {
      public void actionPerformed(ActionEvent e)
      {
        onCancel();
      }
    })) ;
    return panel;
  }
  
  DBTableModel createTableModel()
  {
    Vector<DBColumnDisplayInfo> fields = new Vector<DBColumnDisplayInfo>();
    fields.add(new CLinenoDisplayinfo());
    DBColumnDisplayInfo mirrorname = new DBColumnDisplayInfo("mirrorname", "varchar","镜像名");
    mirrorname.setTablecolumnwidth(100);
    fields.add(mirrorname);
    fields.add(new DBColumnDisplayInfo("mirrorid", "number","镜像ID"));
    return new DBTableModel(fields);
  }

  @Override
  protected void onOk()
  {
    int row = table.getRow();
    // With no valid selection the stored mirror keys are left as they were, but the file is still
    // saved.
    if(row>=0 && row<tableModel.getRowCount())
    {
      String mirrorid = tableModel.getItemValue(row, "mirrorid");
      configer.put("usemirror", "true");
      configer.put("mirrorid", mirrorid);
    }
    configer.saveConfigfile();
    super.onOk();
  }

  void useNoMirror()
  {
    // Only the flag is switched off and the old "mirrorid" stays. super.onOk is called directly,
    // so this class's selection-saving onOk is skipped.
    configer.put("usemirror", "false");
    configer.saveConfigfile();
    super.onOk();
  }
  
}
