/*
 * Edits a SendrowInfo in a modal dialog: pack() copies its fields into the widgets through unbind,
 * and OK runs collectData, which checks the input and writes it back into the same info object
 * before the dialog closes. The fields cover the toolbar title, the hotkey, the authorization
 * attribute name, the server command, the table name, and a where condition with its failure
 * message. A two-column grid holds column-name/new-value pairs. Two lookup dialogs can fill the
 * table name and its column names, and the server command. The info object and the grid's
 * Sumdbmodel, which wraps a DBTableModel with columns colname and colvalue, are the state the
 * methods share.
 */
package com.callebex.np.rule.define;

import com.callebex.np.anyprint.SelectcolumnHov;
import com.callebex.np.communicate.NVPair;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.HotkeyUtils;
import com.callebex.npclient.util.NpserviceStehov;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;

public class SendrowSetupDlg extends CDialogOkcancel {
    private JTextField tablenameField;

    private JTextField btntitleField;

    private JTextField servercommandField;

    private CEditableTable editTable;

    /**
     * Edited in place: unbind reads from it and collectData writes into it, so the caller sees the
     * result on the instance it passed in.
     */
    SendrowInfo info;

    private JComboBox hotkeyCombo; // 热键

    private JCheckBox hotkeyControlCheck;

    private JCheckBox hotkeyAltCheck;

    JTextField apnameField;

    JTextField condwheresField;

    JTextField condmessageField;

    /**
     * Shared preferred size for the row labels, so the text fields of every row start at the same
     * x position.
     */
    Dimension labelSize = new Dimension(100, 25);

    private JCheckBox customCommandCheck;

    public SendrowSetupDlg(Dialog owner, SendrowInfo sendrowinfo) {
        super(owner, "设置发送选中记录规则", true);
        this.info = sendrowinfo;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        initLayout();
    }

    /**
     * Rows stack top to bottom in call order. Some create methods add their own box to the content
     * pane and others return one that is added here, so this call order is the on-screen order.
     */
    void initLayout() {
        BoxLayout layout = new BoxLayout(getContentPane(), BoxLayout.Y_AXIS);
        Container con = getContentPane();
        con.setLayout(layout);
        con.add(createHotkeyPane());
        createApnamePane();
        con.add(createServerCommandPane());
        con.add(createTablenamePane());
        createCondPane();
        createTablePane();
        con.add(createOkcancelPane());
    }

    /**
     * The combo is filled from HotkeyUtils.getKeynames(), and collectData treats index 0 as "no
     * hotkey".
     */
    Box createHotkeyPane() {
        Box box = new Box(BoxLayout.X_AXIS);
        JLabel label = new JLabel("工具条标题");
        label.setPreferredSize(labelSize);
        box.add(label);
        btntitleField = new JTextField();
        box.add(btntitleField);

        box.add(new JLabel("热键"));
        box.add(Box.createHorizontalStrut(2));
        hotkeyControlCheck = new JCheckBox("ctrl");
        box.add(hotkeyControlCheck);
        hotkeyAltCheck = new JCheckBox("alt");
        box.add(hotkeyAltCheck);
        hotkeyCombo = new JComboBox(HotkeyUtils.getKeynames());
        box.add(hotkeyCombo);

        return box;
    }

    void createApnamePane() {
        Container con = getContentPane();
        Box box = new Box(BoxLayout.X_AXIS);
        JLabel label = new JLabel("授权属性名");
        label.setPreferredSize(labelSize);
        box.add(label);
        apnameField = new JTextField();
        box.add(apnameField);
        con.add(box);

    }

    /**
     * The field starts with a default command text. The checkbox listener keeps it editable only
     * while custom command is checked, and "..." opens selectServerCommand.
     */
    Box createServerCommandPane() {
        Box box = new Box(BoxLayout.X_AXIS);

        customCommandCheck = new JCheckBox("自定义命令");
        customCommandCheck.setPreferredSize(labelSize);
        box.add(customCommandCheck);

        servercommandField = new JTextField("通用服务器表字段修改");
        box.add(servercommandField);
        customCommandCheck.addItemListener(new CommandCheckListener());
        box.add(new JButton(new AbstractAction("...") {
            public void actionPerformed(ActionEvent e) {
                selectServerCommand();
            }
        }));

        return box;
    }

    /**
     * Keeps the command field's enabled state in step with the checkbox on each item change.
     */
    class CommandCheckListener implements ItemListener {

        public void itemStateChanged(ItemEvent e) {
            servercommandField.setEnabled(customCommandCheck.isSelected());
        }

    }

    /**
     * The button stands in for the row label and opens selectTableView.
     */
    Box createTablenamePane() {
        Box box = new Box(BoxLayout.X_AXIS);

        JButton button = new JButton(new AbstractAction("修改的表名") {
            public void actionPerformed(ActionEvent e) {
                selectTableView();
            }
        });
        button.setPreferredSize(labelSize);
        box.add(button);

        tablenameField = new JTextField();
        box.add(tablenameField);

        return box;

    }

    /**
     * Builds two rows: the where condition, and the message shown when that condition is not met.
     */
    void createCondPane() {
        Container con = getContentPane();
        Box box = new Box(BoxLayout.X_AXIS);
        con.add(box);
        JLabel label = new JLabel("条件where语句");
        label.setPreferredSize(labelSize);

        box.add(label);
        condwheresField = new JTextField();
        box.add(condwheresField);
        con.add(box);

        box = new Box(BoxLayout.X_AXIS);
        con.add(box);
        label = new JLabel("不合条件提示");
        label.setPreferredSize(labelSize);
        box.add(label);
        condmessageField = new JTextField();
        box.add(condmessageField);
        con.add(box);
    }

    /**
     * Builds the column grid with a button bar to its right. Each button writes a fixed
     * placeholder token, such as "<人员ID>", into the colvalue cell of the selected row.
     */
    void createTablePane() {
        JPanel colpanel = new JPanel();
        getContentPane().add(colpanel);
        colpanel.setLayout(new BorderLayout());
        DBTableModel coldbtable = buildColumnModel();
        Sumdbmodel coldbmodel = new Sumdbmodel(coldbtable);
        editTable = new CEditableTable(coldbmodel);

        JScrollPane scrollpane = new JScrollPane(editTable);
        scrollpane.setPreferredSize(new Dimension(500, 200));
        colpanel.add(scrollpane, BorderLayout.CENTER);

        JPanel toolpanel = new JPanel();
        colpanel.add(toolpanel, BorderLayout.EAST);
        toolpanel.setLayout(new BoxLayout(toolpanel, BoxLayout.Y_AXIS));

        JButton button = new JButton(new AbstractAction("人员ID") {
            public void actionPerformed(ActionEvent e) {
                fillColumnValue("<人员ID>");
            }
        });
        toolpanel.add(button);

        button = new JButton(new AbstractAction("部门ID") {
            public void actionPerformed(ActionEvent e) {
                fillColumnValue("<部门ID>");
            }
        });
        toolpanel.add(button);

        button = new JButton(new AbstractAction("核算单元ID") {
            public void actionPerformed(ActionEvent e) {
                fillColumnValue("<核算单元ID>");
            }
        });
        toolpanel.add(button);

        button = new JButton(new AbstractAction("当前时间") {
            public void actionPerformed(ActionEvent e) {
                fillColumnValue("<当前时间>");
            }
        });
        toolpanel.add(button);

        button = new JButton(new AbstractAction("保管帐ID") {
            public void actionPerformed(ActionEvent e) {
                fillColumnValue("<保管帐ID>");
            }
        });
        toolpanel.add(button);

        button = new JButton(new AbstractAction("门店ID") {
            public void actionPerformed(ActionEvent e) {
                fillColumnValue("<门店ID>");
            }
        });
        toolpanel.add(button);

    }

    /**
     * 根据模型列选择，填住列的值
     * @param leftColStr String
     */
    void fillColumnValue(String leftColStr) {
        // Commits any open cell edit first, so the model holds the typed text before this method
        // changes it.
        editTable.stopEdit();
        int row = editTable.getRow();
        Sumdbmodel sumdb = (Sumdbmodel) editTable.getModel();
        DBTableModel dbmodel = sumdb.getDbmodel();
        // Rejects any row outside 0..rowCount-1 with an error asking the user to select a row, and
        // leaves the model untouched.
        if (row < 0 || row > dbmodel.getRowCount() - 1) {
            errorMessage("错误", "选中左边列对应的值");
            return;
        }

        dbmodel.setItemValue(row, "colvalue", leftColStr);
        // Fires an update for just this row so the table repaints the new value.
        editTable
                .tableChanged(new TableModelEvent(sumdb, row));
    }

    /**
     * Builds two varchar columns, each 150 wide, and adds 30 blank rows so the user can type pairs
     * without adding rows.
     */
    DBTableModel buildColumnModel() {
        Vector col = new Vector();
        DBColumnDisplayInfo info = new DBColumnDisplayInfo("colname",
                "varchar", "列名");
        info.setTablecolumnwidth(150);
        col.add(info);

        info = new DBColumnDisplayInfo("colvalue", "varchar", "新列值");
        info.setTablecolumnwidth(150);
        col.add(info);

        DBTableModel model = new DBTableModel(col);
        for (int i = 0; i < 30; i++)
            model.appendRow();
        return model;
    }

    /**
     * Returns early when the lookup yields null. Otherwise it takes the table name from row 0's
     * "tname", then places each selected detail column name into the row that already holds that
     * name, or into the first row with an empty colname. For example, with "a" already in row 0,
     * selecting "a" and "b" keeps a in row 0 and puts b in row 1.
     */
    void selectTableView() {
        SelectcolumnHov hov = new SelectcolumnHov();
        DBTableModel slavemodel = hov
                .showDialog(this, "选择表视图和列", "", "", "");
        if (slavemodel == null)
            return;
        String mastertablenamestr = slavemodel.getItemValue(0, "tname");
        tablenameField.setText(mastertablenamestr);

        // 选择完成后，获得细表的列名
        CTable dtltable = hov.getDtltable();
        DBTableModel dtltabmodel = (DBTableModel) dtltable.getModel();
        int[] colusenum = dtltable.getSelectedRows();
        // With no columns selected, only the table name changes.
        if (colusenum.length == 0)
            return;

        Sumdbmodel sumdb = (Sumdbmodel) editTable.getModel();
        DBTableModel coltabmodel = sumdb.getDbmodel();

        for (int i = 0; i < colusenum.length; i++) {
            String colname = dtltabmodel
                    .getItemValue(colusenum[i], "cname");

            int row = coltabmodel.searchColumnvalue("colname",
					colname);
            // A negative result means the name is not in the grid yet, so the first blank row is
            // used instead.
            if (row < 0) {
                row = coltabmodel.searchColumnvalue("colname", "");
            }
            coltabmodel.setItemValue(row, "colname", colname);
        }
        // Fires a whole-table event because any number of rows may have changed.
        editTable.tableChanged(new TableModelEvent(sumdb));

    }

    /**
     * Loads info into the widgets before sizing, so the packed size fits the loaded content, then
     * centers the dialog.
     */
    public void pack() {
        if (info != null)
            unbind();
        super.pack();
        localCenter();
    }

    /**
     * Copies info into the widgets. An empty hotkey leaves the combo at its current selection. The
     * grid is cleared, refilled with one row per NVPair in list order, and then padded with blank
     * rows for new entries.
     */
    protected void unbind() {
        btntitleField.setText(info.btntitle);

        if (info.hotkey.length() > 0) {
            hotkeyCombo.setSelectedItem(info.hotkey);
        }
        hotkeyControlCheck.setSelected(info.hotkeycontrol);
        hotkeyAltCheck.setSelected(info.hotkeyalt);

        tablenameField.setText(info.tablename);
        apnameField.setText(info.getApname());

        condwheresField.setText(info.getCondwheres());
        condmessageField.setText(info.getCondmessage());

        Sumdbmodel sumdb = (Sumdbmodel) editTable.getModel();
        DBTableModel colmodel = sumdb.getDbmodel();
        colmodel.clearAll();
        for (NVPair pair : info.columnvaluetable) {

            int row = colmodel.getRowCount();
            colmodel.appendRow();
            colmodel.setItemValue(row, "colname", pair.getName());
            colmodel.setItemValue(row, "colvalue", pair.getValue());
        }
        for (int i = 0; i < 30; i++) {
            colmodel.appendRow();
        }
        for (int i = 0; i < 30; i++) {
            colmodel.appendRow();
        }

        servercommandField.setText(info.servercommand);
        customCommandCheck.setSelected(!info.isFixcommand());
        // setSelected fires no ItemEvent when the state does not change, so the enabled state is
        // set here directly instead of relying on the listener.
        servercommandField.setEnabled(customCommandCheck.isSelected());
    }

    void showError(String s) {
        CMessageDialog.errorMessage(this, "错误", s);
    }

    /**
     * Returns false and leaves info unchanged when the title or the command is blank. Otherwise it
     * copies every widget into info and returns true.
     */
    boolean collectData() {
        editTable.stopEdit();

        if (btntitleField.getText().trim().length() == 0) {
            showError("必须输入按钮标题");
            return false;
        }
        if (servercommandField.getText().trim().length() == 0) {
            showError("自定义服务器命令，必须输入服务器命令");
            return false;
        }

        // Only the command and the table name are trimmed. The other texts are stored as typed.
        info.setServercommand(servercommandField.getText().trim());
        info.tablename = tablenameField.getText().trim();
        info.setApname(apnameField.getText());
        info.setCondwheres(condwheresField.getText());
        info.setCondmessage(condmessageField.getText());
        info.btntitle = btntitleField.getText();
        // Index 0 of the combo means no hotkey and is stored as an empty string.
        if (hotkeyCombo.getSelectedIndex() > 0)
            info.hotkey = (String) hotkeyCombo.getSelectedItem();
        else
            info.hotkey = "";
        info.hotkeycontrol = hotkeyControlCheck.isSelected();
        info.hotkeyalt = hotkeyAltCheck.isSelected();

        // The list is rebuilt from the grid, so rows the user cleared drop out and order follows
        // the grid. Rows with a blank colname are skipped.
        info.columnvaluetable.clear();
        Sumdbmodel sumdb = (Sumdbmodel) editTable.getModel();
        DBTableModel colmodel = sumdb.getDbmodel();
        for (int i = 0; i < colmodel.getRowCount(); i++) {
            String colname = colmodel.getItemValue(i, "colname");

            String colvalue = colmodel.getItemValue(i, "colvalue");
            if (colname.trim().length() == 0)
                continue;
            info.columnvaluetable.add(new NVPair(colname, colvalue));
        }

        return true;

    }

    /**
     * The dialog closes only when collectData succeeds. Otherwise it stays open after showing the
     * error.
     */
    protected void onOk() {
        if (collectData())
            super.onOk();

    }

    /**
     * Opens the command lookup, seeded with the current text. The first returned row's "command"
     * replaces the field, and the checkbox is checked, which enables the field through its
     * listener. A null or empty result changes nothing.
     */
    void selectServerCommand() {

        NpserviceStehov hov = new NpserviceStehov();
        DBTableModel slavemodel = hov.showDialog(this, "选择编辑服务器命令", "command",
                servercommandField.getText(), "");
        if (slavemodel == null)
            return;
        if (slavemodel.getRowCount() > 0) {
            String command = slavemodel.getItemValue(0, "command");
            servercommandField.setText(command);
            customCommandCheck.setSelected(true);
            return;
        }
    }

    /**
     * Standalone launch: sets the DefaultNPParam debug settings, builds a sample SendrowInfo, and
     * shows the dialog without an owner.
     */
    public static void main(String args[]) {

        DefaultNPParam.debug = 1;
        DefaultNPParam.develop = 1;
        DefaultNPParam.debugdbsid = "data";
        DefaultNPParam.debugdbip = "203.0.113.1";
        DefaultNPParam.debugdbusrname = "DB_USERNAME";
        DefaultNPParam.debugdbpasswd = "DB_PASSWORD";
        DefaultNPParam.prodcontext = "npserver";

        SendrowInfo info = new SendrowInfo();
        info.btntitle = "点击这里";
        info.columnvaluetable.add(new NVPair("usestatus", "1"));
        info.hotkey = "A";
        info.hotkeyalt = true;
        info.paramtable.add(new NVPair("myparam", "1234"));
        info.servercommand = "通用服务器表字段修改";
        info.tablename = "mytablename";
        SendrowSetupDlg dlg = new SendrowSetupDlg(null, info);
        dlg.pack();
        dlg.setVisible(true);
    }

}
