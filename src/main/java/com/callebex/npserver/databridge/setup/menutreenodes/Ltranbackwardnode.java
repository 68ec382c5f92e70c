/*
 * Tree node for one Ltranbackwardwrap, with a setup form for its name and entry where-condition.
 * bind must run before the form is used: it sets backward, fills the fields and appends five child
 * nodes. onconfirm writes the fields back into backward, and deletion is handed to the listener
 * after a yes/no prompt.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.npserver.databridge.setup.NodeactionListener;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranbackwardwrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.tree.DefaultTreeModel;

public class Ltranbackwardnode extends Menutreenode {


    Databridgewrap databridge;
    /**
     * Null until bind runs; toString shows only the prefix until then.
     */
    Ltranbackwardwrap backward;
    Logictablewrap srcLogicTable;
    private JPanel panel;
    private CPlainTextField nameField;
    private JTextArea whereArea;

    public Ltranbackwardnode(NodeactionListener nodeactionlistener) {
        super(nodeactionlistener);
        initUi();
    }

    @Override
    public String toString() {
        if (backward != null) {
            return "逆逻辑转换：" + backward.ltranname;
        }
        return "逆逻辑转换：";
    }

    /**
     * Sets sourcetarget on every table in backward.backwardlogictables and takes srcLogicTable
     * from the databridge. Children are appended at getChildCount() in a fixed order: target
     * datasource, constraint check, logic tables, relations, actions; each call appends another
     * set of five.
     */
    public void bind(DefaultTreeModel treeModel, Databridgewrap databridge, Ltranbackwardwrap backward) {
            this.backward = backward;
            this.databridge = databridge;
            this.srcLogicTable = databridge.srclogictable;
        for (Logictablewrap tab : backward.backwardlogictables) {
            tab.sourcetarget = "目标数据源";
        }
        nameField.setText(backward.ltranname);
        whereArea.setText(backward.entrywheres);
        //参照目标库
        TargetDatasourceNode target = new TargetDatasourceNode(actionListener);
        treeModel.insertNodeInto(target, this, getChildCount());
        // The target node is inserted before its bind, while the other four are bound first and
        // then inserted.
        target.bind(databridge, backward);
        //约束校验
        ConstraintcheckNode constraint = new ConstraintcheckNode(actionListener);
        constraint.bind(srcLogicTable, backward);
        treeModel.insertNodeInto(constraint, this, getChildCount());
        //对照表定义
        LtranbackwardLogictablesmenunode logictables = new LtranbackwardLogictablesmenunode(actionListener);
        logictables.bind(databridge, backward);
        treeModel.insertNodeInto(logictables, this, getChildCount());
        //反向转换假设表之间的关联关系
        LtranbackwardRelatemenunode relate = new LtranbackwardRelatemenunode(actionListener);
        relate.bind(databridge, srcLogicTable, backward);
        treeModel.insertNodeInto(relate, this, getChildCount());
        //定义反向转换动作
        LtranbackwardActionmenunode actions = new LtranbackwardActionmenunode(actionListener);
        actions.bind(databridge, backward);
        treeModel.insertNodeInto(actions, this, getChildCount());
    }

    @Override
    public JComponent getSetuppane() {
        return panel;
    }

    /**
     * Copies name and where text back into backward, then calls fireNodechanged so the name shown
     * by toString can be refreshed; the result is always 0.
     */
    public int onconfirm() {
        backward.ltranname = nameField.getText();
        backward.entrywheres = whereArea.getText();
        fireNodechanged();
        return 0;
    }


    /**
     * Runs from the constructor, before bind, so nameField and whereArea exist when bind fills
     * them.
     */
    void initUi() {
        panel = new JPanel();
        panel.setLayout(new CFormlayout(2, 2));
        panel.add(createNamePanel(), new CFormlineBreak());
        JLabel tip = new JLabel("源逻辑表过滤where条件，条件必须\"表名.列名=\"");
        panel.add(tip, new CFormlineBreak());
        whereArea = new JTextArea();
        whereArea.setAutoscrolls(true);
        whereArea.setWrapStyleWord(true);
        JScrollPane jscrollPane = new JScrollPane(whereArea);
        jscrollPane.setPreferredSize(new Dimension(600, 200));
        panel.add(jscrollPane);
        // Opens EditlogictablewheresDlg on srcLogicTable with the current text and replaces it
        // only when the dialog reports OK.
        JButton whereset = new JButton(new AbstractAction("设置") {
            public void actionPerformed(ActionEvent e) {
                EditlogictablewheresDlg dlg = new EditlogictablewheresDlg("设置入口条件", srcLogicTable, whereArea.getText());
                dlg.pack();
                dlg.setVisible(true);
                if (!dlg.isOk()) return;
                whereArea.setText(dlg.getExpr());
            }
        });
        panel.add(whereset, new CFormlineBreak());
    }

    /**
     * Also creates nameField, which is why it must run inside initUi before bind.
     */
    JPanel createNamePanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.LEFT));
        panel.add(new JLabel("逆逻辑转换名称"));
        nameField = new CPlainTextField();
        Dimension dmsic = new Dimension(200, 30);
        nameField.setPreferredSize(dmsic);
        panel.add(nameField);
        panel.add(Box.createHorizontalStrut(30));
        panel.add(new JButton(new AbstractAction("删除") {
            public void actionPerformed(ActionEvent e) {
                confirmDelete();
            }
        }));
        return panel;
    }

    /**
     * Shows the current name in the prompt; on yes, the removal is left to
     * actionListener.deletedLtranbackward with this node.
     */
    void confirmDelete() {
        boolean b = YesnoDialog.yesno("删除警告", "确定要删除当前逆逻辑转换？"+backward.ltranname);
        if (!b) return;
       actionListener.deletedLtranbackward(this);
    }
    /**
     * Returns the bound Ltranbackwardwrap under its Ltranwrap type.
     */
    public Ltranwrap getLtranbackward()
    {
        return backward;
    }
}
