/*
 * Editing panel for one class tree node. At the top is a form with the node's name, its
 * system-generated number and its id; below it is a table of filter conditions kept in a separate
 * condition table. bind loads a node and, only for nodes without children, shows the condition
 * area and fetches its rows by SQL. Add, edit and delete change the in-memory condition model and
 * refresh the table, and onconfirm writes the edited name back to the node. getDmcond exposes the
 * changed rows together with each row's status.
 */
package com.callebex.npclient.classx;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.CTableLinenoRender;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.TableModelEvent;

import org.apache.log4j.Category;

/**
 * 分类维护-分类设置
 *
 *
 */
public class ClasssetupPane extends JPanel {
    Category logger = Category.getInstance(ClasssetupPane.class);
    private CPlainTextField nameField;//
    private CPlainTextField codeField;//
    private CNumberTextField idField;//

    String entityopid;
    String condtablename;

    public ClasssetupPane() {
        this.setLayout(new BorderLayout());
        // The form is built before the condition panel; bind later needs nameField, codeField,
        // idField and condPanel to exist.
        this.add(buildFormPanel(), BorderLayout.NORTH);

        condPanel = buildCondPanel();
        this.add(condPanel, BorderLayout.CENTER);


    }

    /**
     * 分类名、分类编码、分类ID的编辑面板
     *
     * @return
     */

    JPanel buildFormPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new CFormlayout(2, 2));
        Dimension labelSize = new Dimension(100, 27);
        Dimension fieldSize = new Dimension(100, 27);

        JLabel l;

        l = new JLabel("分类名");
        l.setPreferredSize(labelSize);
        panel.add(l);
        nameField = new CPlainTextField();
        nameField.setPreferredSize(fieldSize);
        panel.add(nameField);


        l = new JLabel("分类编码");
        l.setPreferredSize(labelSize);
        panel.add(l);
        codeField = new CPlainTextField();
        codeField.setPreferredSize(fieldSize);

        codeField.setEditable(false);//由系统生成
        panel.add(codeField);

        l = new JLabel("分类ID");
        l.setPreferredSize(labelSize);
        panel.add(l);
        idField = new CNumberTextField(0);//
        idField.setPreferredSize(fieldSize);
        idField.setEditable(false);
        panel.add(idField);


        return panel;
    }

    String classtitle;
    Classtreenode classtreenode;//树中的当前节点
    /**
     * 加载指定集分类树节点的ID到编辑
     *
     * @param classtreenode
     */
    public void bind(String classtitle, Classtreenode classtreenode, String condtablename) {
        // condtablename is kept for loadConds, and classtreenode for addCond and onconfirm, so
        // bind must run before those.
        this.classtitle = classtitle;
        this.classtreenode = classtreenode;
        this.condtablename = condtablename;
        idField.setText(classtreenode.getClassid());
        codeField.setText(classtreenode.getClassno());
        nameField.setText(classtreenode.getClassname());

        //如果子节点>0，不可设置分类条件
        if (classtreenode.getChildCount() > 0) {
            // Returning here leaves dmcond holding whatever the previously bound node loaded.
            condPanel.setVisible(false);
            return;
        }

        condPanel.setVisible(true);
        loadConds( classtreenode.getClassid());//加载条件
    }


    /**
     * Replaces dmcond's contents with the rows of condtablename whose classid equals the given id,
     * ordered by seqid, then tells the table its model changed. It does nothing if no node is
     * bound yet. If the query fails, it logs the error and shows an error dialog.
     */
    void loadConds(String classid ) {
        if (classtreenode==null)return;
        String sql = "select * from " + condtablename + " where classid="  + classid + " order by seqid";
        RemotesqlHelper rsh = new RemotesqlHelper();
        try {
            DBTableModel dm = rsh.doSelect(sql, 0, 1000);
            dmcond.clearAll();
            dmcond.bindMemds(dm);
            condTable.tableChanged(new TableModelEvent(dmcond)); ;
        } catch (Exception se) {
            logger.error("error", se);
            CMessageDialog.errorMessage((Frame) null, "错误", se.getMessage());
            return;
        }

    }

    JPanel condPanel;

    /**
     * Buttons go on top, then a vertical split with the condition table above and an empty panel
     * below, with the divider at 150 pixels.
     */
    JPanel buildCondPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        p.add(buildCondButtons(), BorderLayout.NORTH);
        javax.swing.JSplitPane jsp = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        p.add(jsp, BorderLayout.CENTER);

        jsp.setLeftComponent(buildCondTable());
        jsp.setRightComponent(new JPanel());
        jsp.setDividerLocation(150);//设定适当的分割条位置
        return p;
    }


    private Component buildCondButtons() {

        JPanel p = new JPanel();
        p.setLayout(new FlowLayout(FlowLayout.LEADING));
        p.add(new JButton(new AbstractAction("增加分类条件") {
            public void actionPerformed(ActionEvent e) {
                addCond();
            }

        }));
        p.add(new JButton(new AbstractAction("修改分类条件") {
            public void actionPerformed(ActionEvent e) {
                editCond();
            }

        }));

        p.add(new JButton(new AbstractAction("删除分类条件") {
            public void actionPerformed(ActionEvent e) {
                deleteCond();
            }

        }));

        return p;

    }

    //条件维护
    private JScrollPane buildCondTable() {
        // Column 0 is the line number column. classid and seqid form the read-only primary key,
        // and of the three data columns only autowheres is left writable.
        Vector<DBColumnDisplayInfo> columnDisplayInfos = new Vector<DBColumnDisplayInfo>();
        DBColumnDisplayInfo ci;

        //序号列
        columnDisplayInfos.add(new CLinenoDisplayinfo());
        // 分类条件
        ci = new DBColumnDisplayInfo("autowheres", "varchar", "分类条件");
        ci.setTablecolumnwidth(400);
        columnDisplayInfos.add(ci);
        // 分类ID
        ci = new DBColumnDisplayInfo("classid", "number", "分类ID");
        ci.setIspk(true);
        ci.setReadonly(true);
        columnDisplayInfos.add(ci);

        // 序号
        ci = new DBColumnDisplayInfo("seqid", "number", "序号");
        ci.setIspk(true);
        ci.setReadonly(true);
        columnDisplayInfos.add(ci);


        dmcond = new DBTableModel(columnDisplayInfos);

        //可汇总
        Sumdbmodel sumDbModel = new Sumdbmodel(dmcond);
        // Records the last search keywords for this table in CTablePopMenu.searchTexts before
        // running the normal search.
        condTable = new CEditableTable(sumDbModel){
            public  int search(int skipRows,String keywords)
            {
                CTablePopMenu.searchTexts.put(this,keywords);
                return super.search(skipRows,keywords);

            }

        };

        //设置序号列的渲染
        condTable.getColumnModel().getColumn(0).setCellRenderer(new CTableLinenoRender(sumDbModel));

        // Double-click opens the condition input for the current row, the same as the edit button.
        condTable.addMouseListener(new EditOnDoubleClick());
        CTablePopMenu popMenu=new CTablePopMenu(condTable);

        popMenu.inject();

        JScrollPane scroll = new JScrollPane(condTable);

        return scroll;
    }


    private CEditableTable condTable;


    /**
     * 分类条件记录
     */
    private com.callebex.np.gui.control.DBTableModel dmcond;

    public String getEntityopid() {
        return entityopid;
    }

    public void setEntityopid(String entityopid) {
        this.entityopid = entityopid;
    }

    /**
     * Appends a row holding only classid and the entered condition; seqid stays empty. A null from
     * inputCond leaves the model untouched. Needs a bound node, since classtreenode supplies the
     * id.
     */
    void addCond(){

        String conds = inputCond();
        if (conds == null) return;
        int row = dmcond.getRowCount();
        dmcond.appendRow();
        dmcond.setItemValue(row, "classid",classtreenode.getClassid());
        dmcond.setItemValue(row, "autowheres", conds);

        condTable.tableChanged(new TableModelEvent(dmcond));//模型变化了

    }

    /**
     * Works on the row condTable reports as current. A negative value ends the call, and so does a
     * null from inputCond. Only autowheres is replaced.
     */
    void editCond() {
        condTable.stopEdit();//结束编辑
        int selectedrow = condTable.getRow();
        if (selectedrow < 0) return;
        String conds = inputCond();
        if (conds == null) return;
        dmcond.setItemValue(selectedrow, "autowheres", conds);
        condTable.tableChanged(new TableModelEvent(dmcond));//模型变化了
    }
    public Classtreenode getClasstreenode() {
        return classtreenode;
    }


    /**
     * Ends any cell edit and copies the name field into the bound node; always returns 0.
     */
    public int onconfirm() {
        condTable.stopEdit();
        classtreenode.setClassname(nameField.getText());
        return 0;


    }

    public DBTableModel getDmcond() {
        return dmcond;
    }

    /**
     * Checks that the row lies within dmcond before asking for confirmation. Rows with status 1
     * are removed outright; any other row stays in dmcond with status 3.
     */
    void deleteCond() {

        condTable.stopEdit();
        DBTableModel dm = dmcond;
        int selectedrow = condTable.getRow();
        if (selectedrow < 0 || selectedrow > dm.getRowCount() - 1)
            return;
        if (!YesnoDialog.yesno("删除警告", "是否删除条件?"))
            return;

        if (dm.getdbStatus(selectedrow) == 1) {
            //如果是增加后未保存，则直接删除
            dm.removeRow(selectedrow);

        } else {
            //否则标记为删除，保存时从数据库删除
            dm.getRecordThunk(selectedrow).setDbstatus(3);
        }
        condTable.tableChanged(new TableModelEvent(dm));//模型变化了
    }



    /**
     * 录入筛选器
     */
    private String inputCond() {



        // Delegates to RunquerydlgHelper with entityopid, which is set through setEntityopid;
        // callers treat a null result as no input.
        return (new RunquerydlgHelper()).getQuerywheres(this.entityopid);

    }


    class EditOnDoubleClick extends MouseAdapter {

        public void mouseClicked(MouseEvent me) {
            if (me.getClickCount() > 1) editCond();
        }


    }

}
