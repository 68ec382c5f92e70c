/*
 * Modal dialog with a two-column read-only name/value table of client connection values from
 * DefaultNPParam. One button reloads those rows and then appends every JVM system property; the
 * Close button and the Escape key both dispose the dialog. The constructor needs initLayout to
 * create model and table before loadSysInfo fills them, and pack hands initial focus to the Close
 * button.
 */
package com.callebex.npclient.system;

import com.callebex.np.gui.control.CDialog;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

/**
 * 显示系统信息的对话框。
 */
public class ShowsysinfoDlg extends CDialog {
    private DBTableModel model;
    private CEditableTable table;
    private JButton closeButton;

    public ShowsysinfoDlg(Frame owner_) {
        super(owner_, "系统信息", true);

        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.bindEscapeKey();
        this.initLayout();
        this.loadSysInfo();
        this.localCenter();
    }

    public void pack() {
        super.pack();
        // The focus request is queued on the event dispatch thread instead of being made inside
        // pack.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                closeButton.requestFocus();
            }
        });
    }

    void loadSysInfo() {
        // Clearing first lets this be called again without duplicating rows.
        model.clearAll();
        this.appendInfoRow("npserver版本", com.callebex.np.util.DefaultNPParam.npversion);
        this.appendInfoRow("服务器地址", DefaultNPParam.defaultappsvrurl);
        // The actual server address row is added only when that value is non-empty.
        if (DefaultNPParam.realsvripport.length() > 0) {
            //如果实际返回的服务器地址有效，则显示实际的服务器地址
            this.appendInfoRow("实际服务器地址", DefaultNPParam.realsvripport);
        }
        // A whole-model event makes the table reload every row.
        table.tableChanged(new TableModelEvent(model));
    }

    private void appendInfoRow(String infoName, String infoValue) {
        // The index is taken before appendRow, so it addresses the new last row.
        int row = model.getRowCount();
        model.appendRow();
        model.setItemValue(row, "name", infoName);
        model.setItemValue(row, "value", infoValue);
    }

    void initLayout() {
        this.createTableModel();

        table = new CEditableTable(model);
        table.setReadonly(true);
        JScrollPane sp = new JScrollPane(table);

        Container cp = this.getContentPane();
        cp.setLayout(new BorderLayout());
        cp.add(sp, BorderLayout.CENTER);
        sp.setPreferredSize(new Dimension(600, 400));

        cp.add(this.createButtonPanel(), BorderLayout.SOUTH);
    }

    DBTableModel createTableModel() {
        Vector c = new Vector();
        DBColumnDisplayInfo d = new DBColumnDisplayInfo("name", "varchar", "参数");
        // Both columns are set to 300 wide; createTableModel also stores the model in the field,
        // which initLayout relies on while ignoring the return value.
        d.setTablecolumnwidth(300);
        c.add(d);
        d = new DBColumnDisplayInfo("value", "varchar", "参数值");
        d.setTablecolumnwidth(300);
        c.add(d);
        model = new DBTableModel(c);
        return model;
    }

    void loadJavaProperties() {
        // One row per system property name, in the order the enumeration returns them, appended
        // after the existing rows.
        Enumeration enu = System.getProperties().propertyNames();
        while (enu.hasMoreElements()) {
            String key = (String) enu.nextElement();
            String value = System.getProperties().getProperty(key);
            int row = model.getRowCount();
            model.appendRow();
            model.setItemValue(row, "name", key);
            model.setItemValue(row, "value", value);
        }
        table.tableChanged(new TableModelEvent(model));
    }

    JPanel createButtonPanel() {
        JPanel p = new JPanel();
        p.add(new JButton(new AbstractAction("Java参数") {
            public void actionPerformed(ActionEvent e) {
                // The base rows are rebuilt before the properties are appended, so repeated clicks
                // do not pile up duplicates.
                loadSysInfo();
                loadJavaProperties();
            }
        }));
        // Kept in a field so pack can give it focus.
        closeButton = new JButton(new AbstractAction("关闭") {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        p.add(closeButton);
        return p;
    }

    /**
     * 对话框已Esc键作为关闭的一个快捷键。
     */
    void bindEscapeKey() {
        // Escape is bound in the content pane's WHEN_IN_FOCUSED_WINDOW map, so it closes the
        // dialog whichever child has focus; the cast assumes the content pane is a JComponent.
        Container c = this.getContentPane();
        ((JComponent) c)
                .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "close");
        ((JComponent) c).getActionMap().put("close", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
    }

    public static void main(String[] args) {
        // Standalone run: debug connection fields are filled in before the dialog opens with no
        // owner frame.
        DefaultNPParam.debugdbsid = "data";
        DefaultNPParam.debugdbip = "203.0.113.1";
        DefaultNPParam.debugdbusrname = "pm4320";
        DefaultNPParam.debugdbpasswd = "<password>";
        DefaultNPParam.prodcontext = "npserver";

        ShowsysinfoDlg dlg = new ShowsysinfoDlg(null);
        dlg.pack();
        dlg.setVisible(true);
    }
}
