/*
 * A modal dialog edits an item's expression text and font. A table on the right lists the display
 * columns of opModel by name and title. A column name reaches the text area at its selection or
 * caret by a double-click, by dragging a row, or as a template from the built-in function popup.
 * Construction order matters: initLayout creates the widgets and fills them from the item, and
 * setupDragAndDrop then attaches a handler to the table and text area created there. onOk copies
 * the text, font name and size back into the item.
 */
package com.callebex.efiles.opefiles;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;

public class EImageExprDlg extends CDialogOkcancel {
    
    /**
     * Holds the expression being edited; every insertion path writes into it.
     */
    private JTextArea textArea;

    /**
     * Two columns, srccolname and srccoltitle, with one row per display column of opModel.
     */
    private DBTableModel tableModel;
    private CEditableTable table;
    EImageItem item ;
    private JButton functionButton;
    /**
     * Source of the column list; only its display column infos are read.
     */
    DBTableModel opModel ;

    CPlainTextField fontField;
    CNumberTextField sizeField;

    public EImageExprDlg(Frame owner, String title,EImageItem item,DBTableModel opModel) {
        super(owner, title, true);
        this.item = item;
        this.opModel = opModel;
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        initLayout();
        this.localCenter();
        // Must follow initLayout, because the table and text area it wires up are created there.
        setupDragAndDrop();
    }

    void initLayout(){
        Container cp = getContentPane();
        cp.setLayout(new BorderLayout());

        cp.add(createEditPanel(), BorderLayout.CENTER);
        cp.add(this.createOkcancelPane(), BorderLayout.SOUTH);
    }

    JComponent createEditPanel(){
        JPanel container = new JPanel();
        container.setLayout(new BorderLayout());

        textArea = new JTextArea();

        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(new Dimension(400,400));
        JPanel pane = new JPanel();
        container.add(pane,BorderLayout.CENTER);
        pane.setLayout(new BorderLayout());
        pane.add(scrollPane,BorderLayout.CENTER);

        JPanel fontpane = new JPanel();
        pane.add(fontpane,BorderLayout.SOUTH);
        fontpane.setLayout(new FlowLayout(FlowLayout.LEADING));
        fontpane.add(new JLabel("字体"));
        fontField = new CPlainTextField();
        fontField.setPreferredSize(new Dimension(30,27));
        fontpane.add(fontField);
        fontpane.add(new JLabel("大小"));
        sizeField = new CNumberTextField(0);
        sizeField.setPreferredSize(new Dimension(30,27));
        fontpane.add(sizeField);

        // 作为编辑内容的列信息表
        Vector<DBColumnDisplayInfo> displayinfoVector = new Vector<DBColumnDisplayInfo>();
        // The srccolname key is what double-click and drag both read when inserting a column name.
        DBColumnDisplayInfo displayInfo = new DBColumnDisplayInfo("srccolname","varchar","功能列");
        displayInfo.setTablecolumnwidth(250);
        displayinfoVector.add(displayInfo);
        DBColumnDisplayInfo displayInfo0 = new DBColumnDisplayInfo("srccoltitle","varchar","中文名");
        displayInfo0.setTablecolumnwidth(250);
        displayinfoVector.add(displayInfo0);
        tableModel = new DBTableModel(displayinfoVector);
        table = new CEditableTable(new Sumdbmodel(tableModel));
        table.setReadonly(true);
        String tableid = "opcolumns";
        // Both maps send each column key to itself; the second put of srccolname just overwrites
        // the same value.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("srccolname","srccolname");

        HashMap<String,String> usenameMap= new HashMap<String,String>();
        map.put("srccolname","srccolname");
        map.put("srccoltitle","srccoltitle");
        usenameMap.put("srccolname","srccolname");
        usenameMap.put("srccoltitle","srccoltitle");
        // Called at this point because the table model, text area and both font fields it fills
        // exist by now.
        fillFromItem();

        SearchablecolumnPane columnPane = new SearchablecolumnPane(tableid,table,tableModel,map,usenameMap,null);
        columnPane.setPreferredSize(new Dimension(300,400));
        container.add(columnPane,BorderLayout.EAST);

        // 双击把列名插入到文本中
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // 确保是双击事件
                if (e.getClickCount() > 1) {
                    // The row is checked against the model, so -1 or a stale index inserts
                    // nothing.
                    int currentRow = table.getRow();
                    if (currentRow >= 0 && currentRow < tableModel.getRowCount()) {
                        String col = tableModel.getItemValue(currentRow,"srccolname");
                        // replaceSelection overwrites highlighted text, or inserts at the caret
                        // when nothing is selected.
                        textArea.replaceSelection(col);
                        // Focus goes back to the text so typing can continue right after the
                        // inserted name.
                        textArea.requestFocus();
                    }
                }
            }
        });

        return container;

    }

    void fillFromItem(){
        // Clearing first keeps rows from piling up if the table is filled again.
        tableModel.clearAll();
        for(DBColumnDisplayInfo info:opModel.getDisplaycolumninfos()){
            // Taken before appendRow, so it indexes the row being added: with three rows present
            // it is 3.
            int row = tableModel.getRowCount();
            tableModel.appendRow();
            tableModel.setItemValue(row,"srccolname",info.getColname());
            tableModel.setItemValue(row,"srccoltitle",info.getTitle());
        }
        // Tells the table the whole model changed so the new rows are shown.
        table.tableChanged(new TableModelEvent(tableModel));
        textArea.setText(item.getText());
        fontField.setText(item.getFontname());
        // The int size becomes text by concatenation, e.g. 12 gives "12".
        sizeField.setText(item.getFontsize()+"");

    }

    /**
     * Text and font name are always copied. The size is parsed, and any failure, such as an empty
     * field or "12.5", leaves the item's previous size in place before the base OK handling runs.
     */
    protected void onOk() {
        item.setText(textArea.getText());
        item.setFontname(fontField.getText());
        try{
            item.setFontsize(Integer.parseInt(sizeField.getText()));
        }catch (Exception e){

        }
        super.onOk();
    }



    /**
     * One handler serves both ends: the table exports and the text area imports.
     */
    void setupDragAndDrop(){
        // 从表格拖拽字段到文本框
        ExprTransferHandler actiontHandler = new ExprTransferHandler();
        table.setDragEnabled(true);
        table.setTransferHandler(actiontHandler);

        textArea.setDropMode(DropMode.INSERT);
        textArea.setTransferHandler(actiontHandler);
    }


    class ExprTransferHandler extends TransferHandler{
        @Override
        public boolean importData(TransferSupport support) {
            try {
                Transferable t = support.getTransferable();
                String infotext = (String)t.getTransferData(DataFlavor.stringFlavor);
                if (support.getComponent()==textArea){
                    textArea.replaceSelection(infotext);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public boolean canImport(TransferSupport support) {
            return true;
        }

        @Override
        public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
            return true;
        }

        @Override
        public int getSourceActions(JComponent c) {
            // Copy only, so dragging never removes a row from the table.
            return TransferHandler.COPY;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            // The drag payload is the srccolname of the current row. With no row, null is returned
            // and nothing is exported.
            int row = table.getRow();
            if (row<0){
                return null;
            }
            String col = tableModel.getItemValue(row,"srccolname");
            return  new StringSelection(col);
        }

        @Override
        protected void exportDone(JComponent source, Transferable data, int action) {
            super.exportDone(source, data, action);
        }
    }

    @Override
    protected JPanel createOkcancelPane() {
        JPanel buttonpane = new JPanel();
        JButton okbutton = new JButton("确定");
        addEnterkeyConfirm(okbutton);

        okbutton.addActionListener(this);
        okbutton.setActionCommand("ok");
        okbutton.setName("btnOk");

        buttonpane.add(okbutton);

        functionButton = new JButton(new AbstractAction("内置函数") {
            @Override
            public void actionPerformed(ActionEvent e) {
                showFunctionMenu();
            }
        });
        buttonpane.add(functionButton);

        JButton cancelbutton = new JButton("取消");
        addEnterkeyTraver(cancelbutton);

        cancelbutton.addActionListener(this);
        cancelbutton.setActionCommand("cancel");
        cancelbutton.setName("btnCancel");
        buttonpane.add(cancelbutton);
        // The UI design button is added only when the debug or develop flag equals 1.
        if (DefaultNPParam.debug == 1 || DefaultNPParam.develop==1) {
            buttonpane.add(createUIDesignbutton());
        }
        return buttonpane;
    }

    /**
     * Builds a new popup on each call; every entry inserts a fixed template through insertText.
     */
    void showFunctionMenu(){
        // 在functionButton附近显示菜单列表
        Point pt = SwingUtilities.convertPoint(functionButton, new Point(0,0), this);
        JPopupMenu funMenu = new JPopupMenu("内置函数");
        JMenuItem and = new JMenuItem(new AbstractAction("逻辑与") {
            @Override
            public void actionPerformed(ActionEvent e) {
                insertText(" and ");
            }
        });
        funMenu.add(and);
        JMenuItem or = new JMenuItem(new AbstractAction("逻辑或") {
            @Override
            public void actionPerformed(ActionEvent e) {
                insertText(" or ");
            }
        });
        funMenu.add(or);
        JMenuItem equl = new JMenuItem(new AbstractAction("相等") {
            @Override
            public void actionPerformed(ActionEvent e) {
                insertText(" == ");
            }
        });
        funMenu.add(equl);
        JMenuItem neq = new JMenuItem(new AbstractAction("不等") {
            @Override
            public void actionPerformed(ActionEvent e) {
                insertText(" != ");
            }
        });
        funMenu.add(neq);
        JMenuItem isNotNull = new JMenuItem(new AbstractAction("检查非空") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Templates carry a placeholder argument that the user replaces with a real column
                // name.
                insertText(" isnotnull(列名) ");
            }
        });
        funMenu.add(isNotNull);
        JMenuItem isNull = new JMenuItem(new AbstractAction("检查为空") {
            @Override
            public void actionPerformed(ActionEvent e) {
                insertText(" isnull(列名) ");
            }
        });
        funMenu.add(isNull);

        JMenuItem length = new JMenuItem(new AbstractAction("字符串长") {
            @Override
            public void actionPerformed(ActionEvent e) {
                insertText(" length(列名) ");
            }
        });
        funMenu.add(length);

        JMenuItem regexpr = new JMenuItem(new AbstractAction("正则表达式") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Three-argument template: a pattern in quotes, a column and a trailing 0.
                insertText(" regexpr(\"正则表达式\",列名,0) ");
            }
        });
        funMenu.add(regexpr);
        JMenuItem sum = new JMenuItem(new AbstractAction("求和") {
            @Override
            public void actionPerformed(ActionEvent e) {
                insertText(" sum(列名) ");
            }
        });
        funMenu.add(sum);
        JMenuItem iff = new JMenuItem(new AbstractAction("if函数") {
            @Override
            public void actionPerformed(ActionEvent e) {
                insertText(" if(布尔表达式,值1,值2) ");
            }
        });
        funMenu.add(iff);
        JMenuItem count = new JMenuItem(new AbstractAction("计数") {
            @Override
            public void actionPerformed(ActionEvent e) {
                insertText(" count(列名) ");
            }
        });
        funMenu.add(count);

        JMenuItem round = new JMenuItem(new AbstractAction("保留小数") {
            @Override
            public void actionPerformed(ActionEvent e) {
                insertText(" round(列名,小数位) ");
            }
        });
        funMenu.add(round);

        funMenu.show(this,pt.x,pt.y-90);
    }

    /**
     * Shared by every menu entry; it uses the same replace-selection rule and refocuses the text
     * like the double-click path.
     */
    void insertText(String txt){
        textArea.replaceSelection(txt);
        textArea.requestFocus();
    }
}
