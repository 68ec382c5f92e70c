/*
 * Modal dialog that edits a named subquery: a name field, a free-text where clause, and a
 * read-only list of the query condition's columns. The constructor builds the widgets and then
 * fills them from the Subqueryinfo and the Querycond. Clicking a column row inserts its name at
 * the caret of the where text. The template button inserts a where clause built from a template
 * dialog's master and detail conditions. OK and delete both run the same validation; callers read
 * isDeleteflag to tell them apart.
 */
package com.callebex.np.gui.control;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CModelBase;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

public class InputsubqueryDlg extends CDialogOkcancel
{
    /**
     * Source of the initial name and where text, and the target that onOk writes the trimmed
     * values back into.
     */
    Subqueryinfo subqueryinfo = null;
    private JTextArea whereArea;
    private CPlainTextField queryNameField;
    /**
     * Set by the delete button before validation and cleared again when validation fails, so it
     * stays true only after a delete that passed the checks.
     */
    private boolean deleteflag;
    Querycond querycond = null;
    private DBTableModel lineModel;
    private CEditableTable lineTable;
    String opid;
    String employeeId;
    CModelBase modelbase;

    public InputsubqueryDlg(Dialog owner, String title, Subqueryinfo subqueryinfo, Querycond querycond, String opid, String employeeid, CModelBase modelbase)
    {
        super(owner, title, true);
        this.subqueryinfo = subqueryinfo;
        this.querycond = querycond;
        this.opid = opid;
        this.employeeId = employeeid;
        this.modelbase = modelbase;

        // Order matters: loadData writes into queryNameField, whereArea and lineModel, which exist
        // only after initLayout has run.
        initLayout();
        loadData();
        localCenter();
    }


    void initLayout()
    {
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(createQueryNamePanel(), BorderLayout.NORTH);

        contentPane.add(createBodyPanel(), BorderLayout.CENTER);
        contentPane.add(createOkcancelPane(), BorderLayout.SOUTH);

    }

    JPanel createBodyPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(new JLabel("where sql"), BorderLayout.NORTH);
        JSplitPane jsplitpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        panel.add(jsplitpane);

        whereArea = new JTextArea();
        whereArea.setLineWrap(true);
        whereArea.setWrapStyleWord(true);
        JScrollPane jscrollpane = new JScrollPane(whereArea);
        jsplitpane.setLeftComponent(jscrollpane);
        jscrollpane.setPreferredSize(new Dimension(400, 400));

        // The model keeps the colname and title columns; the table shows it through a Sumdbmodel
        // wrapper and is read-only, so a click inserts a column name instead of starting an edit.
        lineModel = createLineModel();
        lineTable = new CEditableTable(new Sumdbmodel(lineModel));
        lineTable.setReadonly(true);
        lineTable.addMouseListener(new InputsubqueryDlg.ColumnInsertListener());

        JScrollPane linetablescrollpane = new JScrollPane(lineTable);
        jsplitpane.setRightComponent(linetablescrollpane);
        linetablescrollpane.setPreferredSize(new Dimension(400, 400));
        return panel;
    }

    @Override
    protected JPanel createOkcancelPane()
    {
        JPanel panel = new JPanel();
        JButton okbtn = new JButton("确定");
        addEnterkeyConfirm(okbtn);
        okbtn.addActionListener(this);
        okbtn.setActionCommand("ok");
        okbtn.setName("btnOk");
        panel.add(okbtn);
        panel.add(new JButton(new AbstractAction("查询模板") {
            @Override
            public void actionPerformed(ActionEvent e) {
                InputsubqueryDlg.this.openTemplateDialog();
            }
        }));

        panel.add(Box.createHorizontalStrut(20));
        JButton cancelbtn = new JButton("取消");
        addEnterkeyTraver(cancelbtn);
        cancelbtn.addActionListener(this);
        cancelbtn.setActionCommand("cancel");
        cancelbtn.setName("btnCancel");
        panel.add(cancelbtn);
        panel.add(Box.createHorizontalStrut(20));
        // The delete action reuses onOk, so a delete still needs a non-empty name and where text;
        // onOk resets deleteflag when either check fails.
        panel.add(new JButton(new AbstractAction("删除子查询") {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteflag = true;
                InputsubqueryDlg.this.onOk();
            }
        }));
        return panel;
    }

    JPanel createQueryNamePanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(new JLabel("查询条件名称:"));
        queryNameField = new CPlainTextField();
        queryNameField.setPreferredSize(new Dimension(200, 30));
        panel.add(queryNameField);

        return panel;
    }

    void loadData()
    {
        queryNameField.setText(subqueryinfo.getSubqueryname());
        whereArea.setText(subqueryinfo.getSubwheres());

        lineModel.clearAll();
        for (Querycondline cond : querycond) {
            // Reading the count before appendRow gives the new row's index: with 3 rows already,
            // newrow is 3, the row that appendRow adds.
            int newrow = lineModel.getRowCount();
            lineModel.appendRow();
            lineModel.setItemValue(newrow, "colname", cond.getColname());
            lineModel.setItemValue(newrow, "title", cond.getTitle());

        }

    }

    @Override
    protected void onOk()
    {
        // Both checks trim first, so whitespace-only input is rejected like empty input and leaves
        // the Subqueryinfo unchanged.
        if (queryNameField.getText().trim().length() == 0) {
            warnMessage("提示", "一定要输入条件名");
            deleteflag = false;
            return;
        }
        if (whereArea.getText().trim().length() == 0) {
            warnMessage("提示", "一定要输入条件");
            deleteflag = false;
            return;
        }
        super.onOk();
        // The Subqueryinfo is updated only after both checks pass and after super.onOk, and it
        // receives the trimmed text.
        subqueryinfo.setSubqueryname(queryNameField.getText().trim());
        subqueryinfo.setSubwheres(whereArea.getText().trim());

    }


    public boolean isDeleteflag()
    {
        return deleteflag;
    }

    public void setDeleteflag(boolean deleteflag)
    {
        this.deleteflag = deleteflag;
    }

    DBTableModel createLineModel()
    {
        Vector columns = new Vector();
        DBColumnDisplayInfo column = new DBColumnDisplayInfo("colname", "varchar", "列名");
        column.setTablecolumnwidth(200);
        columns.add(column);
        column = new DBColumnDisplayInfo("title", "varchar", "标题");
        column.setTablecolumnwidth(200);
        columns.add(column);
        return new DBTableModel(columns);
    }


    /**
     * Clicking a row of the column table inserts that column name into the where text.
     */
    class ColumnInsertListener extends MouseAdapter
    {
        @Override
        public void mouseClicked(MouseEvent e1)
        {
            // The bounds check skips clicks that do not resolve to a model row, such as a negative
            // row when nothing is selected.
            int row = lineTable.getRow();
            if (row < 0 || row >= lineModel.getRowCount())
                return;
            String colname = lineModel.getItemValue(row, "colname");

            // replaceSelection inserts at the caret and overwrites any selected text, so selecting
            // a name in the where text and clicking a row swaps it.
            whereArea.replaceSelection(colname);
        }
    }

    void openTemplateDialog()
    {
        Querytemplates querytemplates = Querytemplates.load(opid, employeeId);
        // A missing template set or a null template list falls back to an empty Querytemplates, so
        // the size check below can run.
        if (querytemplates == null || querytemplates.querytemps == null) {
            querytemplates = new Querytemplates();
        }
        // With no saved templates, one template flagged as the default is added so the template
        // dialog always has an entry to show.
        if (querytemplates.getQuerytemps().size() == 0) {
            Querytemplate temp = new Querytemplate();
            temp.setTemplatename("缺省");
            temp.setDefaulttemp(true);
            querytemplates.getQuerytemps().add(temp);
        }

        // The template list is passed in directly, so edits made in the dialog are to the list
        // that save writes afterwards.
        CQuerytemplateDlg queryfrm = new CQuerytemplateDlg(this, "test",  querycond, querytemplates.getQuerytemps(), modelbase);
        queryfrm.pack();
        queryfrm.setVisible(true);
        // Cancelling leaves both the saved templates and the where text untouched.
        if (!queryfrm.isOk())
            return;
        querytemplates.save(opid, employeeId);
        // The "m" wheres become the basic condition and the "d" wheres become the detail condition
        // that buildWhere wraps.
        String where = buildWhere(queryfrm.getWheres("m"), queryfrm.getWheres("d"));
        this.whereArea.replaceSelection(where);
    }

    /**
     * For a master/detail model, detail conditions are turned into an
     * "in (select ...)" subquery on the master relate column and joined to the master conditions.
     */
    private String buildWhere(String basiccond, String complexcond)
    {
        // Without a master/detail model, the detail conditions are dropped and only the basic
        // condition is returned.
        if (modelbase == null || !(modelbase instanceof CMdeModel))
            return basiccond;
        CMdeModel mdemodel = (CMdeModel) modelbase;
        String mastertablename = mdemodel.getMasterModel().getTablename();
        String join = mastertablename + "." + mdemodel.getMasterRelatecolname() + "=" + mdemodel.getDetailModel().getTablename() + "." + mdemodel.getDetailRelatecolname();
        // Both arguments are read with length(), so neither may be null. Take master table t1 and
        // column id, detail table t2 and column pid, basic "a=1" and detail "b=2". This gives "a=1
        // and (id in (select pid from t2 where t1.id=t2.pid and (b=2)))".
        if (complexcond.length() > 0) {
            String detailcond = join + " and (" + complexcond + ")";
            String subquery = "select " + mdemodel.getDetailRelatecolname() + " from " + mdemodel.getDetailModel().getTablename() + " where " + detailcond;
            complexcond = mdemodel.getMasterRelatecolname() + " in (" + subquery + ")";
        }
        // If both conditions are empty, the empty string is returned.
        if (basiccond.length() == 0) {
            if (complexcond.length() > 0)
                basiccond = complexcond;
        } else {
            if (complexcond.length() > 0)
                basiccond = basiccond + " and (" + complexcond + ")";

        }
        return basiccond;
    }
}
