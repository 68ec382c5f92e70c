/*
 * Lets the user edit an expression's text, with a read-only, searchable list of column names
 * beside it. A column name reaches the text at the caret by double-click or by dragging its row
 * onto the text area. The button row adds operator and function templates, plus a call built in
 * RegexprDlg. initLayout must run before installDragDrop, because the table and text area are only
 * created while the layout is built. Callers read the edited text through getBoolexpr.
 */
package com.callebex.np.rule.intercontrol;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;

/**
 * 表达式编辑对话框
 */
public class ExpreditDlg extends CDialogOkcancel{

    /**
     * Columns listed in the table. fillTable iterates it, so it must not be null; an empty vector
     * just leaves the table empty.
     */
    Vector<Columnassignwrap> opColumns = null;
    private JTextArea exprArea;
    private DBTableModel tableModel;
    private CEditableTable table;
    /**
     * Starting text for the editor, written once by fillTable; later edits are not copied back
     * here.
     */
    String boolexpr;
    private JButton functionButton;

    public ExpreditDlg(Dialog owner, String title,String boolexpr, Vector<Columnassignwrap> opColumns) {
        super(owner, title, true);
        this.boolexpr = boolexpr;
        this.opColumns = opColumns;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        initLayout();
        localCenter();

        installDragDrop();
    }

    void initLayout() {
        Container cp = getContentPane();
        cp.setLayout(new BorderLayout());
        cp.add(createEditorPanel(), BorderLayout.CENTER);
        cp.add(createOkcancelPane(), BorderLayout.SOUTH);
    }



    JComponent createEditorPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        exprArea = new JTextArea();
        JScrollPane areaScroller = new JScrollPane(exprArea);
        areaScroller.setPreferredSize(new Dimension(400, 400));
        panel.add(areaScroller, BorderLayout.CENTER);

        //表模型
        Vector columns = new Vector();
        DBColumnDisplayInfo col = new DBColumnDisplayInfo("srccolname", "varchar", "功能列");
        col.setTablecolumnwidth(250);
        columns.add(col);
        tableModel = new DBTableModel(columns);

        table = new CEditableTable(new Sumdbmodel(tableModel));
        table.setReadonly(true);

        String tablename="opcolumns";
        HashMap labelKeyMap = new HashMap();
        labelKeyMap.put("srccolname", "srccolname");
        HashMap keyLabelMap = new HashMap();
        labelKeyMap.put("srccolname", "srccolname");

        // Must run after exprArea is created, since fillTable also writes boolexpr into it.
        fillTable();

        // The search pane wraps the same table and model, so searching works on the srccolname
        // rows filled above.
        SearchablecolumnPane searchablecolumnPane = new SearchablecolumnPane(tablename,
                table, tableModel, labelKeyMap, keyLabelMap, null);
        searchablecolumnPane.setPreferredSize(new Dimension(300, 400));
        panel.add(searchablecolumnPane, BorderLayout.EAST);

        //表格双击事件监听
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only double-clicks insert text; a single click just selects the row that drags
                // and the regex button use.
                if (e.getClickCount()>1) {
                    int row = table.getRow();
                    // Guards against no selection or a stale row index before reading the name.
                    if (row >=0 && row < tableModel.getRowCount()) {
                        String value =tableModel.getItemValue(row,"srccolname");
                        // Replaces any selected text or inserts at the caret, then refocuses the
                        // editor so typing continues there.
                        exprArea.replaceSelection(value);
                        exprArea.requestFocus();
                    }
                }
            }
        });

        return panel;
    }

    /**
     * Rebuilds the rows from scratch: clearAll runs first so a repeat call does not duplicate
     * names. Each new row's index is the count taken before appendRow, e.g. 0, 1, 2 for three
     * columns.
     */
    void fillTable(){
        tableModel.clearAll();
        for (Columnassignwrap ca:opColumns) {
            int r = tableModel.getRowCount();
            tableModel.appendRow();
            tableModel.setItemValue(r,"srccolname",ca.srccolname);
        }
        // Tells the table the whole model changed so it shows the new rows.
        table.tableChanged(new TableModelEvent(tableModel));
        exprArea.setText(boolexpr);
    }

    @Override
    protected void onOk() {
        super.onOk();
    }

    /**
     * Returns the editor text with surrounding whitespace removed, e.g. "  a == b \n" becomes "a
     * == b".
     */
    public String getBoolexpr(){
        return exprArea.getText().trim();
    }

    /**
     * One handler serves both sides: the table exports the selected row's name, and the text area
     * imports it.
     */
    void installDragDrop() {
        ColumnTransferHandler transferHandler = new ColumnTransferHandler();

        table.setDragEnabled(true);
        table.setTransferHandler(transferHandler);

        exprArea.setDropMode(DropMode.INSERT);
        exprArea.setTransferHandler(transferHandler);
    }

    /**
     * Opens the dialog on its own with no columns and empty text; the debug and develop flags make
     * the UI design button appear.
     */
    public static void main(String[] args) {
        DefaultNPParam.debug = 1;
        DefaultNPParam.develop = 1;
        IntercontrolDef resolver = new IntercontrolDef();
        Vector opcolumns = new Vector();
        ExpreditDlg dlg=new ExpreditDlg(null,"","",opcolumns);
        dlg.pack();
        dlg.setVisible(true);
    }

    /**
     * Moves a column name from the table into the text area as a plain string.
     */
    class ColumnTransferHandler extends TransferHandler {
        //数据导入处理，拖拽完成时系统会调用
        public boolean importData(TransferHandler.TransferSupport support) {
            try {
                Transferable transferable = support.getTransferable();
                String transferData = (String) transferable.getTransferData(DataFlavor.stringFlavor);
                // Only a drop on the text area inserts text, at its current selection or caret;
                // for any other target the method still returns true.
                if (support.getComponent() == exprArea) {
                    exprArea.replaceSelection(transferData);
                }

            }
            catch (Exception exp) {
                exp.printStackTrace();
                // If the string flavor cannot be read, the import ends with false and nothing is
                // inserted.
                return false;
            }
            return true;
        }

        //允许接收的DataFlavor,返回true,importData就可以接收到transferable的数据
        public boolean canImport(TransferHandler.TransferSupport support) {
            return true;
        }

        public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
            return true;
        }

        //允许拖动和拖放的数据源
        public int getSourceActions(JComponent c) {
            // Copy only, so dragging never removes the row from the table.
            return COPY;
        }

        //将选中行的列名放到一个Transferable对象中
        protected Transferable createTransferable(JComponent c) {
            int row = table.getRow();
            // With no selected row there is nothing to export, so no drag data is created.
            if (row < 0) return null;
            String value = tableModel.getItemValue(row, "srccolname");
            return new StringSelection(value);
        }

        protected void exportDone(JComponent source, Transferable data, int action) {
            super.exportDone(source, data, action);
        }
    }

    @Override
    protected JPanel createOkcancelPane() {
        JPanel jPanel = new JPanel();
        JButton btnOk = new JButton("确定");
        addEnterkeyConfirm(btnOk);
        // The dialog itself is the listener; the action commands ok and cancel tell the two
        // buttons apart.
        btnOk.addActionListener(this);
        btnOk.setActionCommand("ok");
        btnOk.setName("btnOk");
        jPanel.add(btnOk);

        functionButton = new JButton(new AbstractAction("内置函数") {
            public void actionPerformed(ActionEvent e) {
                showFunctionMenu();
            }
        });
        jPanel.add(functionButton);
        jPanel.add(new JButton(new AbstractAction("正则表达式") {
            public void actionPerformed(ActionEvent e) {
                openRegexprDialog();
            }
        }));

        JButton btnCancel = new JButton("取消");
        addEnterkeyTraver(btnCancel);
        btnCancel.addActionListener(this);
        btnCancel.setActionCommand("cancel");
        btnCancel.setName("btnCancel");
        jPanel.add(btnCancel);

        // The UI design button is added only when debug or develop mode is on.
        if (DefaultNPParam.debug == 1 || DefaultNPParam.develop == 1) {
            jPanel.add(createUIDesignbutton());
        }

        return jPanel;
    }

    //打开正则编辑对话框
    void openRegexprDialog(){
        // The regex is built for the column selected in the table, so a selection is required
        // first.
        int row = table.getRow();
        if (row < 0) {
            errorMessage("错误","先在右边选择一列。");
            return;
        }

        String col = tableModel.getItemValue(row, "srccolname");
        RegexprDlg dlg = new RegexprDlg(null,"",col);
        dlg.pack();
        dlg.setVisible(true);
        // isOk is read straight after setVisible; if the regex dialog was not confirmed, nothing
        // is inserted.
        if (!dlg.isOk()) return;

        String regexpr = dlg.getResultregexpr();
        exprArea.replaceSelection(regexpr);
    }

    //弹出函数菜单
    void showFunctionMenu(){
        // Converts the button's top-left corner into dialog coordinates, then moves 90 pixels up
        // so the menu shows above the button row.
        Point p = SwingUtilities.convertPoint(functionButton,new Point(0,0), this);
        p.y-=90;
        JPopupMenu menu = new JPopupMenu("内置函数");
        // Each item inserts a template padded with spaces so it does not fuse with neighbouring
        // tokens. Placeholders such as 列名 are left in the text for the user to replace.
        menu.add(new JMenuItem(new AbstractAction("逻辑与") {
            public void actionPerformed(ActionEvent e) {
                insertText(" and ");
            }
        }));
        menu.add(new JMenuItem(new AbstractAction("逻辑或") {
            public void actionPerformed(ActionEvent e) {
                insertText(" or ");
            }
        }));
        menu.add(new JMenuItem(new AbstractAction("相等") {
            public void actionPerformed(ActionEvent e) {
                insertText(" == ");
            }
        }));
        menu.add(new JMenuItem(new AbstractAction("不等") {
            public void actionPerformed(ActionEvent e) {
                insertText(" != ");
            }
        }));
        menu.add(new JMenuItem(new AbstractAction("检查非空") {
            public void actionPerformed(ActionEvent e) {
                insertText(" isnotnull(列名) ");
            }
        }));
        menu.add(new JMenuItem(new AbstractAction("检查为空") {
            public void actionPerformed(ActionEvent e) {
                insertText(" isnull(列名) ");
            }
        }));
        menu.add(new JMenuItem(new AbstractAction("字符串长") {
            public void actionPerformed(ActionEvent e) {
                insertText(" length(列名) ");
            }
        }));
        menu.add(new JMenuItem(new AbstractAction("正则表达式") {
            public void actionPerformed(ActionEvent e) {
                insertText(" regexpr(\"正则表达式\",列名,0) ");
            }
        }));
        menu.add(new JMenuItem(new AbstractAction("求和") {
            public void actionPerformed(ActionEvent e) {
                insertText(" sum(列名) ");
            }
        }));
        menu.add(new JMenuItem(new AbstractAction("if函数") {
            public void actionPerformed(ActionEvent e) {
                insertText(" if(布尔表达式,值1,值2) ");
            }
        }));
        menu.add(new JMenuItem(new AbstractAction("计数") {
            public void actionPerformed(ActionEvent e) {
                insertText(" count(列名) ");
            }
        }));
        menu.add(new JMenuItem(new AbstractAction("保留小数") {
            public void actionPerformed(ActionEvent e) {
                insertText(" round(列名,小数位) ");
            }
        }));
        menu.show(this, p.x, p.y);
    }

    /**
     * Shared by every menu item: replaces the selection or inserts at the caret, then returns
     * focus to the editor from the menu.
     */
    void insertText(String text){
        exprArea.replaceSelection(text);
        exprArea.requestFocus();
    }
}
