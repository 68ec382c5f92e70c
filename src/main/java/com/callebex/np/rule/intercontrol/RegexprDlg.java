/*
 * Builds a regexpr(...) call for one column from a choice of preset patterns. Each preset is a
 * table row where the user sets a not-null flag and a minimum and maximum length. On OK, the
 * selected row is turned into a pattern and wrapped with the column name and the flag.
 * getResultregexpr returns that text, which stays empty if OK was never pressed.
 */
package com.callebex.np.rule.intercontrol;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.CTableLinenoRender;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.DefaultNPParam;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;

/**
 * 构建正则表达式
 */
public class RegexprDlg extends CDialogOkcancel {
    private DBTableModel tableModel;
    private CEditableTable table;

    String colname = "";

    public RegexprDlg(Dialog owner, String title, String colname) {
        super(owner, title, true);
        this.colname = colname;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        initLayout();
        localCenter();
        // Rows are loaded after initLayout because the table model is created there.
        loadDefaultRows();
    }

    //加载默认表达式
    void loadDefaultRows(){
        tableModel.clearAll();

        int row = 0;
        tableModel.appendRow();
        tableModel.setItemValue(row,"title",RegexprDef.anychar.title);
        tableModel.setdbStatus(row,0);
        row++;
        tableModel.appendRow();
        tableModel.setItemValue(row,"title",RegexprDef.numbers.title);
        tableModel.setdbStatus(row,0);

        table.tableChanged(new TableModelEvent(tableModel));
        // Selects the first row at the title column; column 0 holds line numbers.
        table.changeSelection(0,1,false,false);
    }

    void initLayout() {
        Container cp = getContentPane();
        cp.setLayout(new BorderLayout());
        cp.add(createTablePane(), BorderLayout.CENTER);
        cp.add(createOkcancelPane(), BorderLayout.SOUTH);
    }

    JComponent createTablePane() {
        Vector columns = new Vector();
        columns.add(new CLinenoDisplayinfo());

        DBColumnDisplayInfo col = new DBColumnDisplayInfo("title","varchar","用途");
        col.setTablecolumnwidth(200);
        col.setReadonly(true);
        columns.add(col);

        col = new DBColumnDisplayInfo("notnull","number","检查非空");
        col.setEditcomptype("checkbox");
        columns.add(col);

        col = new DBColumnDisplayInfo("len1","number","最短长度");
        columns.add(col);

        col = new DBColumnDisplayInfo("len2","number","最长长度");
        columns.add(col);


        tableModel = new DBTableModel(columns);

        Sumdbmodel sumdbmodel = new Sumdbmodel(tableModel);
        table = new CEditableTable(sumdbmodel);
        // Column 0 gets the line-number renderer, so it shows row numbers rather than data.
        table.getColumnModel().getColumn(0).setCellRenderer(new CTableLinenoRender(sumdbmodel));

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(500,500));
        return scrollPane;
    }

    @Override
    protected void onOk() {
        // Built before super.onOk so the result is ready once the dialog closes.
        buildRegexpr();

        super.onOk();
    }

    String resultRegexpr="";
    void buildRegexpr(){
        // Commits a cell still being edited, so a length the user has just typed reaches the
        // model.
        table.stopEdit();
        int row = table.getRow();
        String title =tableModel.getItemValue(row, "title");

        String notnull = tableModel.getItemValue(row, "notnull");
        // An empty flag counts as 0.
        if (notnull.length()==0) notnull = "0";

        String len1 =tableModel.getItemValue(row, "len1");
        String len2 =tableModel.getItemValue(row, "len2");
        // A length of 0 becomes empty, so a maximum of 0 leaves the upper bound open: len1 3 and
        // len2 0 give {3,}.
        if (len1.equals("0")) len1="";
        if (len2.equals("0")) len2="";

        StringBuffer buffer = new StringBuffer();
        // Presets are matched by title. A title matching neither preset leaves the pattern empty,
        // giving regexpr("",col,flag).
        if (RegexprDef.anychar.title.equals(title)){
            buffer.append("^").append("[a-zA-Z0-9\\u4e00-\\u9fa5]");
            // A length quantifier is added only when DecimalHelper reports len1 above 0; otherwise
            // * allows any length, including none.
            if (DecimalHelper.comparaDecimal(len1,"0")>0){
                buffer.append("{").append(len1).append(",").append(len2).append("}");
            }
            else {
               buffer.append("*");
            }
            buffer.append("$");
        }
        else if  (RegexprDef.numbers.title.equals(title)){
            buffer.append("^").append("\\d");
            if (DecimalHelper.comparaDecimal(len1,"0")>0){
                buffer.append("{").append(len1).append(",").append(len2).append("}");
            }
            else {
                buffer.append("*");
            }
            buffer.append("$");
        }

        // Example: the numbers row with flag 1, lengths 2 and 5 and column postcode gives
        // regexpr("^\d{2,5}$",postcode,1).
        resultRegexpr ="regexpr(\""+ buffer.toString()+"\","+colname+","+notnull+")";
    }

    public String getResultregexpr(){
        return resultRegexpr;
    }

    /**
     * Runs the dialog on its own for column postcode and prints the built call.
     */
    public static void main(String[] args) {
        DefaultNPParam.debug = 1;
        DefaultNPParam.develop = 1;
        DefaultNPParam.debugdbsid="orcl";
        DefaultNPParam.debugdbip="203.0.113.10";
        DefaultNPParam.debugdbusrname="DB_USER";
        DefaultNPParam.debugdbpasswd="DB_PASSWORD";
        DefaultNPParam.prodcontext="npserver";

        RegexprDlg dlg = new RegexprDlg(null, "", "postcode");
        dlg.pack();
        dlg.setVisible(true);
        System.out.println(dlg.getResultregexpr());
    }
}
