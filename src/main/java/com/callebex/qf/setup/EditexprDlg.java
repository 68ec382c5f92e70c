/*
 * A modal dialog for building an expression text. The left list shows data item titles from the
 * model given by the caller, and the right side stacks the expression editor over a list of
 * functions filled in by QfFuncutils.listFunc. Clicking a row in either list inserts that row's
 * text at the caret, replacing any selected text. The caller reads the result from getExpr, which
 * returns the editor's text as it is.
 */
package com.callebex.qf.setup;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.util.DefaultNPParam;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

public class EditexprDlg
    extends CDialogOkcancel {

    /**
     * May be null, in which case the data item list is left empty.
     */
    DBTableModel dataitemModel = null; //要显示数据项目录

    /**
     * Starting text, only read when the editor is built.
     */
    String expr;

    private DBTableModel funcModel;

    private CEditableTable funcTable;

    private JTextArea exprArea;

    private CEditableTable dataItemTable;

    /**
     * The layout is built in full here, so the fields used by the click listeners are set before
     * the dialog can be shown.
     */
    public EditexprDlg(Frame frame,DBTableModel dataitemdm, String expr) {
        super(frame,"设置表达式",true);
        this.dataitemModel =dataitemdm;
        this.expr = expr;
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        initLayout();
        localCenter();

    }

    void initLayout(){
    	Container con = this.getContentPane();

        JSplitPane splitH= new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

        con.add(splitH,BorderLayout.CENTER);

        splitH.setLeftComponent(createDataItemPane());
        splitH.setRightComponent(createExprPane());


        con.add(createOkcancelPane(),BorderLayout.SOUTH);
    }

    /**
     * The list has a single dataitemtitle column, bound to the caller's model;
     * DataItemClickListener reads that same column, so the supplied model must provide it for
     * clicks to insert anything.
     */
    Component createDataItemPane(){

        Vector<DBColumnDisplayInfo> colinfos = new Vector<DBColumnDisplayInfo>();
            DBColumnDisplayInfo cinfo;
            cinfo = new DBColumnDisplayInfo("dataitemtitle","varchar","数据项");
            cinfo.setTablecolumnwidth(120);
            colinfos.add(cinfo);
        DBTableModel tm = new DBTableModel(colinfos);

        if(this.dataitemModel != null){
        	tm.bindMemds(this.dataitemModel);
        }
        dataItemTable = new CEditableTable( new Sumdbmodel(tm));
        dataItemTable.setReadonly(true);
        dataItemTable.addMouseListener(new DataItemClickListener());
        JScrollPane jsp = new JScrollPane(dataItemTable);
        jsp.setPreferredSize(new Dimension(150, 500));

        return jsp;
    }

    Component createExprPane() {

        JSplitPane splitV = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        exprArea = new JTextArea(expr);
        // The caret starts at the end, so a click with no selection appends to the existing text.
        exprArea.setCaretPosition(exprArea.getText().length());
        exprArea.setWrapStyleWord(true);
        exprArea.setAutoscrolls(true);
        JScrollPane jsp = new JScrollPane(exprArea);
        jsp.setPreferredSize(new Dimension(400, 200));
        splitV.setLeftComponent(jsp);
        splitV.setRightComponent(createFuncPane());
        return splitV;
    }

    /**
     * Table rows come from QfFuncutils.listFunc; the function column is what a click inserts, and
     * desc is shown only as help.
     */
    Component createFuncPane(){

        Vector<DBColumnDisplayInfo> colinfos = new Vector<DBColumnDisplayInfo>();
            DBColumnDisplayInfo cinfo;
            cinfo = new DBColumnDisplayInfo("function","varchar","函数");
            colinfos.add(cinfo);
            cinfo = new DBColumnDisplayInfo("desc","varchar","说明");
            colinfos.add(cinfo);
        funcModel = new DBTableModel(colinfos);
        QfFuncutils.listFunc( this.funcModel );
        funcTable = new CEditableTable( new Sumdbmodel( funcModel ) );
        funcTable.setReadonly( true );
        funcTable.autoSize();
        funcTable.addMouseListener( new FunctionClickListener() );
        JScrollPane jsp = new JScrollPane( funcTable );
        jsp.setPreferredSize( new Dimension( 400, 200 ) );
        return jsp;
    }

    class FunctionClickListener extends MouseAdapter{
        public void mouseClicked(MouseEvent e){
            // A click that leaves no row selected gives a negative index and does nothing.
            int rowIndex = funcTable.getRow();
            if ( rowIndex < 0 ) return;
            String function = funcModel.getItemValue(rowIndex,"function");

            exprArea.replaceSelection( function );
        }
    }
    
    class DataItemClickListener extends MouseAdapter{
        public void mouseClicked(MouseEvent e){
        	// Reads through the table's own Sumdbmodel wrapper, so it sees the same model the
        	// table displays.
        	DBTableModel dbtm = ((Sumdbmodel) dataItemTable.getModel()).getDbmodel();
            int rowIndex = dataItemTable.getRow();
            if ( rowIndex < 0 ) return;
            String function = dbtm.getItemValue(rowIndex,"dataitemtitle");

            exprArea.replaceSelection( function );
        }
    }

    public String getExpr() {
        return exprArea.getText();
    }

    /**
     * Stand-alone demo with no parent frame and no data items; debug is switched on before the
     * dialog is built.
     */
    public static void main(String[] args) {
    	DefaultNPParam.debug=1;
        EditexprDlg dlg = new EditexprDlg(null,null,"我的表达式");
        dlg.pack();
        dlg.setVisible(true);

    }
}
