/*
 * Builds the Swing editor shared by data-bridge actions: a form on the left filled from the
 * action's fields and a tree of logic tables on the right. Dragging a table node from the tree
 * onto the logic-table or database-table field fills the source, logic table, table and a
 * generated action name in one step. Buttons open a where-condition dialog and, when asked for, an
 * update-columns dialog, and both first resolve the chosen table through findDbtable. The text
 * fields are public so the owning action can read them back when the user confirms.
 */
package com.callebex.npserver.databridge.actions;

import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.npserver.databridge.setup.LogictablesTree;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.LogictablesqlwhereDlg;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

public class LtranActionpropSetuppane extends JPanel {
    public CPlainTextField textActionname;

    public CPlainTextField textSourcetarget;
    public CPlainTextField textLogictablename;
    public JTextArea textWheres;
    public LogictablesTree treelogictables;
    public CPlainTextField textDbtablename;

    public CPlainTextField textInserttable;
    public CPlainTextField textcallspname;
    public CPlainTextField textcallservicename;

    public CPlainTextField textcalldatabridgeplan;
    public CPlainTextField textcalldatabridgename;

    /**
     * Static and rebuilt by every constructor, so all open panels share whichever instance was
     * made last. It marks transfers that carry a LogictableTransferable.
     */
    protected static DataFlavor logictablenamedataflavor = null;

    /**
     * Source logic table of the transaction and the object used to resolve other logic tables by
     * name. Both must be set before init runs.
     */
    Logictablewrap srclogictable;
    Ltranwrap ltranbackward;
    LTranActionBase actionbase;
    boolean showupdatecols = false;
    boolean showchecksubtable = false;
    public JCheckBox cbCheckexistsubrecords;

    /**
     * Builds nothing and never calls init, so every component field stays null.
     */
    public LtranActionpropSetuppane() {
    }

    /**
     * Fields are set before init because createProppane reads the action and the show flags. This
     * form never shows the update-columns button or the sub-record checkbox.
     */
    public LtranActionpropSetuppane(Logictablewrap srclogictable, Ltranwrap ltranbackward, LTranActionBase actionbase) {
        try {
            logictablenamedataflavor = new DataFlavor(LogictableTransferable.class, "logictablename");
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.srclogictable = srclogictable;
        this.ltranbackward = ltranbackward;
        this.actionbase = actionbase;
        showupdatecols = false;
        init();
    }

    public LtranActionpropSetuppane(Logictablewrap srclogictable, Ltranwrap ltranbackward,
                                    LTranActionBase actionbase, boolean showupdatecols, boolean showchecksubtable) {
        try {
            logictablenamedataflavor = new DataFlavor(LogictableTransferable.class, "logictablename");
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.srclogictable = srclogictable;
        this.ltranbackward = ltranbackward;
        this.actionbase = actionbase;
        this.showupdatecols = showupdatecols;
        this.showchecksubtable = showchecksubtable;
        init();
    }

    /**
     * The form is built before the tree, and setupDragAndDrop runs last because it needs both the
     * tree and the text fields to exist. The divider starts 600 pixels from the left edge.
     */
    protected void init() {
        JSplitPane splitPane = new JSplitPane();
        setLayout(new BorderLayout());
        add(createHintPanel(), BorderLayout.NORTH);
        add(splitPane, BorderLayout.CENTER);
        splitPane.setLeftComponent(createProppane());
        treelogictables = new LogictablesTree(srclogictable, ltranbackward);
        splitPane.setRightComponent(new JScrollPane(treelogictables));
        treelogictables.expandAll();
        splitPane.setDividerLocation(600);
        setupDragAndDrop();
    }


    protected JPanel createProppane() {
        JPanel propspane = new JPanel();
        propspane.setLayout(new CFormlayout(2, 2));
        propspane.add(new JLabel("动作名"));
        this.textActionname = new CPlainTextField();
        textActionname.setPreferredSize(new Dimension(400, 30));
        propspane.add(textActionname, new CFormlineBreak());
        textActionname.setText(actionbase.actionname);

        // The checkbox exists only when this flag is set; otherwise cbCheckexistsubrecords stays
        // null and anything that reads it must check for that.
        if (showchecksubtable) {
            cbCheckexistsubrecords = new JCheckBox("同时检查是否存在子表、关联表记录");
            propspane.add(cbCheckexistsubrecords, new CFormlineBreak());
            cbCheckexistsubrecords.setSelected(actionbase.checkexistsubrecords);
        }

        propspane.add(new JLabel("逻辑表名"));
        this.textSourcetarget = new CPlainTextField();
        textSourcetarget.setPreferredSize(new Dimension(100, 30));
        propspane.add(textSourcetarget);
        // The user cannot edit this field; its text changes only when a table node is dropped.
        textSourcetarget.setEditable(false);
        textSourcetarget.setText(actionbase.sourcetarget);

        this.textLogictablename = new CPlainTextField();
        textLogictablename.setPreferredSize(new Dimension(400, 30));
        propspane.add(textLogictablename, new CFormlineBreak());
        textLogictablename.setText(actionbase.logictablename);

        propspane.add(new JLabel("数据库表名"));
        this.textDbtablename = new CPlainTextField();
        textDbtablename.setPreferredSize(new Dimension(400, 30));
        propspane.add(textDbtablename, new CFormlineBreak());
        textDbtablename.setText(actionbase.dbtablename);
        JButton btnupdatesets = null;
        // The update-columns button is added only when showupdatecols was passed as true.
        if (showupdatecols) {
            propspane.add(new JButton(new AbstractAction("设置更新列set") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    openUpdatesetsDialog();
                }
            }), new CFormlineBreak());
        }

        propspane.add(new JButton(new AbstractAction("设置附加where条件") {
            @Override
            public void actionPerformed(ActionEvent e) {
                openWhereDialog();
            }
        }));
        {
            textWheres = new JTextArea();
            textWheres.setAutoscrolls(true);
            textWheres.setWrapStyleWord(true);
            // Starts from the saved where clause. The where dialog overwrites it on confirm, and
            // the user can also edit it directly.
            textWheres.setText(actionbase.wheres);
        }
        JScrollPane scrollwheres = new JScrollPane(textWheres);
        scrollwheres.setPreferredSize(new Dimension(400, 100));
        propspane.add(scrollwheres, new CFormlineBreak());
        return propspane;
    }

    /**
     * Resolves the names typed in the form. The source logic table is used when its name matches;
     * otherwise the transaction lookup is asked. Each failed step shows an error dialog and
     * returns null, so callers only need a null check.
     */
    Dbtablewrap findDbtable() {
        Dbtablewrap dbtable = null;
        Logictablewrap logictable = null;
        if (srclogictable.logictablename.equals(textLogictablename.getText())) {
            logictable = srclogictable;
        } else {
            logictable = ltranbackward.getLogictable(textLogictablename.getText());
        }
        if (logictable == null) {
            CMessageDialog.errorMessage((Frame) null, "错误", "找不到逻辑表定义:" + textLogictablename.getText());
            return null;
        }
        dbtable = logictable.getTable(textDbtablename.getText());
        if (dbtable == null) {
            CMessageDialog.errorMessage((Frame) null, "错误", "找不到逻辑表" + logictable.logictablename + "中表定义：" + textDbtablename.getText());
            return null;
        }
        return dbtable;
    }

    void openUpdatesetsDialog() {
        Dbtablewrap dbtable = findDbtable();
        if (dbtable == null) {
            return;
        }
        // Repeats the lookup from findDbtable, which has already shown that the logic table
        // exists, so logictable is not null here.
        Logictablewrap logictable = null;
        if (srclogictable.logictablename.equals(textLogictablename.getText())) {
            logictable = srclogictable;
        } else {
            logictable = ltranbackward.getLogictable(textLogictablename.getText());
        }
        // The related tables found for the chosen logic table and table go to the dialog, along
        // with the action's update-set vector and modify-date flag.
        Vector relatedlogictables = ltranbackward.searchRelatetables(srclogictable, logictable.logictablename, dbtable.tablename);
        UpdatesetsDlg dlg = new UpdatesetsDlg("设置update列", relatedlogictables, logictable, dbtable, actionbase.updatesets,actionbase.updatesysmodifydate);
        dlg.pack();
        dlg.setVisible(true);
        // On cancel nothing changes here; on confirm only the modify-date flag is assigned back to
        // the action.
        if (!dlg.isOk()) {
            return;
        }
        actionbase.updatesysmodifydate=dlg.getupdatesysmodifydate();

    }

    void openWhereDialog() {
        Dbtablewrap dbtable = findDbtable();
        if (dbtable == null) {
            return;
        }
        // The current text is passed in as the starting expression, so reopening the dialog edits
        // what is already there. On cancel the text area keeps its old value.
        LogictablesqlwhereDlg dlg = new LogictablesqlwhereDlg("设置查询条件", dbtable, textWheres.getText());
        dlg.pack();
        dlg.setVisible(true);
        if (!dlg.isOk()) {
            return;
        }
        textWheres.setText(dlg.getExpr());
    }

    JPanel createHintPanel() {
        JPanel panel = new JPanel();
        panel.add(new JLabel("将右边的逻辑表拖至左边逻辑表名编辑框，设置查询条件"));
        return panel;
    }

    //=====================拖拽
    void setupDragAndDrop() {
        // One handler serves both sides: the tree is the drag source and the two name fields are
        // drop targets. DropMode.INSERT makes each drop location an insertion index, which the
        // plain-text fallback uses to place the caret.
        DragDropHandler ddhandler = new DragDropHandler();
        treelogictables.setDragEnabled(true);
        treelogictables.setTransferHandler(ddhandler);
        textLogictablename.setDropMode(DropMode.INSERT);
        textLogictablename.setTransferHandler(ddhandler);
        textDbtablename.setDropMode(DropMode.INSERT);
        textDbtablename.setTransferHandler(ddhandler);
    }

    /**
     * Carries the three names of a dragged table node. It reports every flavor as supported and
     * returns itself for any flavor asked for, so the receiver gets this object directly.
     */
    static class LogictableTransferable implements Transferable, Serializable {
        public String sourcetarget;
        public String logictablename;
        public String dbtablename;

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{logictablenamedataflavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return true;
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            return this;
        }
    }

    class DragDropHandler extends TransferHandler {
        @Override
        public int getSourceActions(JComponent c) {
            // Every component using this handler offers copy only, so a drag never removes the
            // tree node or the field text.
            return TransferHandler.COPY;
        }

        @Override
        public boolean importData(TransferSupport support) {
            try {
                LogictableTransferable transferData = (LogictableTransferable) support.getTransferable().getTransferData(logictablenamedataflavor);
                Component components = support.getComponent();
                // A table dropped on either name field fills all four fields; dropped anywhere
                // else, it goes to the default handling. The action name joins the action type,
                // logic table and table, so type "T", logic table "L" and table "D" give "TL.D".
                if (components == textLogictablename || components == textDbtablename) {
                    textSourcetarget.setText(transferData.sourcetarget);
                    textLogictablename.setText(transferData.logictablename);
                    textDbtablename.setText(transferData.dbtablename);
                    textActionname.setText(actionbase.actiontype + transferData.logictablename + "."+transferData.dbtablename);
                    return true;
                } else {
                    return super.importData(support);
                }
            } catch (Exception e) {
                // Plain text dropped from a field arrives as a StringSelection without this
                // flavor. The lookup throws, the trace is printed, and the text is inserted at the
                // drop point or caret.
                e.printStackTrace();
                Component target = support.getComponent();
                // The fallback applies only to a text component receiving a string. Anything else
                // goes to the base TransferHandler, which imports nothing and returns false.
                if (target instanceof JTextComponent && support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    try {
                        String text = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
                        JTextComponent textcomp = (JTextComponent) target;
                        if (support.isDrop()) {
                            textcomp.setCaretPosition(((JTextComponent.DropLocation) support.getDropLocation()).getIndex());
                        }
                        textcomp.replaceSelection(text);
                        return true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return super.importData(support);
            }
        }

        @Override
        public boolean canImport(TransferSupport support) {
            // Accepts every transfer so that no drop is turned away early; importData decides what
            // actually happens.
            return true;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            // Only a selected table node can be dragged from the tree, and it is paired with the
            // tree's current logic table to supply the source and logic table names. Any other
            // selection falls through to the base handler, which produces no transferable.
            if (c == treelogictables) {
                Object selectobject = treelogictables.getSelectobject();
                if (selectobject instanceof Dbtablewrap) {
                    Dbtablewrap dbtable = (Dbtablewrap) selectobject;
                    Logictablewrap logictable = treelogictables.getCurrentlogictable();
                    LogictableTransferable logictableTransferable = new LogictableTransferable();
                    logictableTransferable.sourcetarget = logictable.sourcetarget;
                    logictableTransferable.logictablename = logictable.logictablename;
                    logictableTransferable.dbtablename = dbtable.tablename;
                    return logictableTransferable;
                }
            } else if (c instanceof CPlainTextField) {
                CPlainTextField textField = (CPlainTextField) c;
                return new StringSelection(textField.getText());
            } else if (c instanceof JTextArea) {
                JTextArea textarea = (JTextArea) c;
                return new StringSelection(textarea.getText());
            }
            return super.createTransferable(c);
        }
    }
}
