/*
 * Models one logical transformation from a source logic table to a target logic table as a tree
 * node, and edits its name and entry where condition. bind stores the databridge, the source logic
 * table and the Ltranwrap, fills the name field and where area, and appends the child nodes under
 * this node. onconfirm copies the field text back into the wrap and notifies the listener. The
 * move buttons run onconfirm before asking the listener to reorder. bind must run before any
 * button is used, because the handlers read ltranWrap and srcLogictable.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.npserver.databridge.setup.NodeactionListener;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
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

/**
 * 从源逻辑表转到目标逻辑表的逻辑转换工作
 */
public class Ltrannode extends Menutreenode{
    /**
     * Set only by bind; while it is null, toString shows the bare prefix.
     */
    Ltranwrap ltranWrap;
    Logictablewrap srcLogictable; //源逻辑表,从父节点绑定
    private JPanel setupPanel;
    private CPlainTextField nameField;
    private JTextArea wheresArea;
    Databridgewrap databridge;
    public Ltrannode(NodeactionListener actionlistener) {
        super(actionlistener);
       // The panel is built here, before bind, because bind writes into nameField and wheresArea,
       // which this call creates.
       initSetupPanel();
    }

    public String toString(){
        if (ltranWrap!=null){
            return "逻辑转换："+ltranWrap.ltranname;
        }
        return "逻辑转换：";
    }
    /**
     * 绑定,绑定时,产生了所有的儿子节点
     * @param treemodel
     * @param databridge
     * @param srclogictable
     * @param ltranwrap
     */
    public void bind(DefaultTreeModel treemodel, Databridgewrap databridge , Logictablewrap srclogictable,Ltranwrap ltranwrap){
        this.databridge=databridge;
        this.ltranWrap = ltranwrap;
        this.srcLogictable =srclogictable;
        // Each bind overwrites this label on the target logic table of the wrap.
        ltranwrap.targetlogictable.sourcetarget="目标数据源";
        nameField.setText(ltranwrap.ltranname);
        wheresArea.setText(ltranwrap.entrywheres);

        //绑定子节点:源数据扩展表
        SrclogictableextNode node = new SrclogictableextNode(actionListener);
        // Each child is appended at getChildCount(), so the order of these insert calls is the
        // order the children show in the tree.
        treemodel.insertNodeInto(node, this, this.getChildCount());
        node.bind(databridge,ltranwrap);

        //绑定子节点:目标数据源
        TargetDatasourceNode targetnode = new TargetDatasourceNode(actionListener);
        treemodel.insertNodeInto(targetnode, this, this.getChildCount());
        targetnode.bind(databridge,ltranwrap);

        //绑定子节点：目标逻辑表
        LogictableNode logictableNode = new LogictableNode(actionListener);
        logictableNode.setPrefix("目标逻辑表");
        // Unlike the two nodes above, this node is bound before it is inserted. It gets the tree
        // model, itself, and the target logic table and target datasource taken from the wrap.
        logictableNode.bind(treemodel, logictableNode,databridge,
                ltranwrap.targetlogictable,ltranwrap.targetds,ltranwrap);
        treemodel.insertNodeInto(logictableNode, this, this.getChildCount());


        //绑定果节点:字段赋值
        Columnassignmenunode columnassignmentNode = new Columnassignmenunode(actionListener);
        // This node and the next two are bound with the source logic table from the parent, not
        // with the databridge.
        columnassignmentNode.bind(srclogictable,ltranwrap);
        treemodel.insertNodeInto(columnassignmentNode, this, this.getChildCount());



        //绑定果节点:关联设置
        Relatecolnode relatecolNode = new Relatecolnode(actionListener);
        relatecolNode.bind(srclogictable,ltranwrap);
        treemodel.insertNodeInto(relatecolNode, this, this.getChildCount());
        //绑定果节点:一致性检查
        ConstraintcheckNode constraintcheckNode = new ConstraintcheckNode(actionListener);
        constraintcheckNode.bind(srclogictable,ltranwrap);
        treemodel.insertNodeInto(constraintcheckNode, this, this.getChildCount());

        //绑定子节点:回刷任务
        LtranbackwardLogictablesmenunode backfillNode = new LtranbackwardLogictablesmenunode(actionListener);
        backfillNode.bind(databridge,ltranwrap);
        treemodel.insertNodeInto(backfillNode, this, this.getChildCount());
        //绑定子节点:回刷关联关系
        LtranbackwardRelatemenunode backwardRelateNode = new LtranbackwardRelatemenunode(actionListener);
        backwardRelateNode.bind(databridge,srclogictable,ltranwrap);
        treemodel.insertNodeInto(backwardRelateNode, this, this.getChildCount());
        //绑定子节点:回刷任务出发器
        LtranbackwardActionmenunode backwardActionNode = new LtranbackwardActionmenunode(actionListener);
        backwardActionNode.bind(databridge,ltranwrap);
        treemodel.insertNodeInto(backwardActionNode, this, this.getChildCount());

    }

    /**
     * 返回设置面板
     * @return
     */
    public JComponent getSetuppane() {
        return setupPanel;
    }

    /**
     * Writes both fields into the wrap and fires a node change. It always returns 0, so the checks
     * in moveUp and moveDown never stop the move.
     */
    public int onconfirm(){
        ltranWrap.ltranname = nameField.getText();
        ltranWrap.entrywheres= wheresArea.getText();
        fireNodechanged();
        return 0;
    }

    void initSetupPanel(){
        setupPanel = new JPanel();
        setupPanel.setLayout(new CFormlayout(2,2));

        JPanel row1 = createNameRow();
        setupPanel.add(row1,new CFormlineBreak());

        // Tells the user that each filter condition must be written in the form table.column=.
        JLabel datelabel0= new JLabel("源逻辑表过滤where条件，条件必须\"表名.列名=\"");
        setupPanel.add(datelabel0,new CFormlineBreak());

        wheresArea = new JTextArea();
        wheresArea.setAutoscrolls(true);
        wheresArea.setWrapStyleWord(true);

        JScrollPane sareapane= new JScrollPane(wheresArea);
        sareapane.setPreferredSize(new Dimension(600,200));
        setupPanel.add(sareapane);
        //设置部分:设置源逻辑表过滤条件按钮
        JButton setwheresbt= new JButton(new AbstractAction("设置") {
            public void actionPerformed(ActionEvent e) {
                EditlogictablewheresDlg dlg=
                        new EditlogictablewheresDlg("设置入口条件",srcLogictable,wheresArea.getText());
                dlg.pack();
                dlg.setVisible(true);
                if (!dlg.isOk()) return;
                wheresArea.setText(dlg.getExpr());
            }
        });
        setupPanel.add(setwheresbt,new CFormlineBreak());
    }

    JPanel createNameRow(){
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.LEADING));
        JLabel namelabel = new JLabel("逻辑转换名称");
        panel.add(namelabel);
        nameField = new CPlainTextField();
        Dimension ps = new Dimension(200,30);
        nameField.setPreferredSize(ps);
        panel.add(nameField);

        //上移
        JButton moveupbt = new JButton(new AbstractAction("位置上移") {
            public void actionPerformed(ActionEvent e) {
                moveUp();
            }
        });
        panel.add(moveupbt);
        //下移
        JButton movedownbt = new JButton(new AbstractAction("位置下移") {
            public void actionPerformed(ActionEvent e) {
                moveDown();
            }
        });
        panel.add(movedownbt);

        panel.add(Box.createHorizontalStrut(30));
        //删除
        JButton deletebt = new JButton(new AbstractAction("删除") {
            public void actionPerformed(ActionEvent e) {
                confirmDelete();
            }
        });
        panel.add(deletebt);
        return panel;
    }

    /**
     * 上移
     */
    protected void moveUp() {
        // Commits the typed name and where text into the wrap before the listener moves it, so the
        // moved entry carries the latest edits.
        if (onconfirm()!=0)
            return;
        actionListener.ltranMoveUp(this.ltranWrap);
    }

    /**
     * 下移
     */
    private void moveDown() {
        if (onconfirm()!=0)
            return;
        actionListener.ltranMoveDown(this.ltranWrap);
    }
    /**
     * 确认删除
     */
    void confirmDelete(){
        // Shows the transformation name in the warning; cancelling returns with nothing changed.
        // The listener receives the node itself, not the wrap.
        if (!YesnoDialog.yesno("删除警告","确定要删除当前逻辑转换？"+ltranWrap.ltranname))
            return;
        actionListener.deletedLtran(this);
    }

    public Ltranwrap getLtranwrap() {
        return ltranWrap;
    }

}
