/*
 * Swing editor for the backward actions of an Ltranwrap. The upper half puts the tree of defined
 * actions beside a read-only table listing every action type from LTranActionBase.getActions(),
 * and the selected action's setup pane fills the lower half of the vertical split. One
 * ActionTransferHandler serves both components: dragging a table row onto the tree creates an
 * action, dragging a tree action onto the tree moves it, and dragging it onto the table removes
 * it. Drag-and-drop edits go to backward's action vectors and then rebuild the tree from them,
 * while the move buttons reorder the vectors and the tree model in place, so the two must stay in
 * the same order.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.google.gson.Gson;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.actions.LTranActionBase;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class LtranbackwardactionsPane extends JPanel {

    Logictablewrap srcLogicTable;
    Ltranwrap backward = null;
    private LtranbackwardActionsTree tree; //已定义的动作树
    private CEditableTable actionTable; //可用的动作
    private JSplitPane splitPane;
    /**
     * Action whose setup pane is currently shown; its onconfirm is called before another action
     * replaces it and from this pane's onconfirm.
     */
    private LTranActionBase currentAction;
    /**
     * Set in createTransferable when a drag starts on a tree action and read by importData,
     * because the JSON payload carries only names and types, not the object; cleared after a drop
     * onto the table.
     */
    private LTranActionBase draggedAction;
    Databridgewrap databridge = null;

    /**
     * Order matters: buildSplitPane creates tree and actionTable, and setupDragAndDrop
     * dereferences both, so it must come last; the lower half starts as an empty JPanel until a
     * tree action is selected.
     */
    public LtranbackwardactionsPane(Databridgewrap databridge,Logictablewrap srclogictable, Ltranwrap ltranbackward) {
        this.databridge = databridge;
        this.srcLogicTable = srclogictable;
        this.backward = ltranbackward;
        this.setLayout(new BorderLayout());
        add(createToolbar(), BorderLayout.NORTH);
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        add(splitPane, BorderLayout.CENTER);
        splitPane.setLeftComponent(buildSplitPane());
        splitPane.setRightComponent(new JPanel());
        setupDragAndDrop();
    }
    /**
     * The local splitPane shadows the field; TreeSelectionHandler swaps components in the outer
     * field, so setup panes appear below this inner split, whose divider sits at 500 pixels.
     */
    JSplitPane buildSplitPane()
    {
        JSplitPane splitPane=new JSplitPane();
        tree=new LtranbackwardActionsTree(backward);
        tree.addTreeSelectionListener(new TreeSelectionHandler());
        JScrollPane leftpane=new JScrollPane(tree);
        tree.expandAll();
        splitPane.setLeftComponent(leftpane);
        splitPane.setRightComponent(createActionTable());
        splitPane.setDividerLocation(500);
        return splitPane;
    }
    /**
     * Builds a two-column table (actiontype, desc) with one row per entry of
     * LTranActionBase.getActions(), in that order.
     */
    JScrollPane createActionTable() {
        Vector<DBColumnDisplayInfo> colmdspinfos=new Vector<>();
        Object act = null;
        DBColumnDisplayInfo colmdspinfo = null;
        colmdspinfo = new DBColumnDisplayInfo("actiontype", "varchar", "动作类型");
        colmdspinfo.setTablecolumnwidth(200);
        colmdspinfos.add(colmdspinfo);
        colmdspinfo = new DBColumnDisplayInfo("desc", "varchar", "描述");
        colmdspinfo.setTablecolumnwidth(200);
        colmdspinfos.add(colmdspinfo);

        DBTableModel dbmodel = new DBTableModel(colmdspinfos);
        actionTable = new CEditableTable(new Sumdbmodel(dbmodel));
        actionTable.setReadonly(true);
        for (LTranActionBase act1 : LTranActionBase.getActions()) {
            // Row index is read before appendRow, so it is the index of the new row, e.g. 0 for
            // the first action.
            int row = dbmodel.getRowCount();
            dbmodel.appendRow();
            dbmodel.setItemValue(row, "actiontype",act1.actiontype);
            dbmodel.setItemValue(row, "desc",act1.desc);
        }
        return new JScrollPane(actionTable);
    }

    /**
     * Shared by the table and the tree; the payload is a Tranwrap serialized to JSON in a
     * StringSelection, whose from field is "表" for drags from the table and "树" for drags from the
     * tree.
     */
    class ActionTransferHandler extends TransferHandler {
        @Override
        public int getSourceActions(JComponent c) {
            return MOVE;
        }

        @Override
        public boolean importData(TransferHandler.TransferSupport support) {
            try {
                Transferable tran = support.getTransferable();
                String json = (String) tran.getTransferData(DataFlavor.stringFlavor);
                Tranwrap tran1 = new Gson().fromJson(json, Tranwrap.class);
                Component com = support.getComponent();
                // The new action's place depends on the object under the drop point: a success
                // node appends it to subactionswhensuccess of the action tree.getCurrentaction
                // returns for that point, a failure node to its subactionswhenfailure, anything
                // else to the end of backward.backwardactions.
                if (com == tree && tran1.from.equals("表")) {
                    Point p1 = support.getDropLocation().getDropPoint();
                    Object obj=tree.getSelectobject(p1);
                    if(obj instanceof Ltranbackwardsuccess)
                    {
                        LTranActionBase ac=tree.getCurrentaction(p1);
                        LTranActionBase action = LTranActionBase.createAction(tran1.actiontype);
                        ac.subactionswhensuccess.add(action);
                        // Rebuilding the tree and selecting the new action is deferred with
                        // invokeLater, so it runs on the event thread after this drop handling has
                        // returned.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                tree.bindTree(backward);
                                tree.activeByobject(action);
                            }
                        });
                    }
                    else if(obj instanceof Ltranbackwardfailure)
                    {
                        LTranActionBase ac=tree.getCurrentaction(p1);
                        LTranActionBase action = LTranActionBase.createAction(tran1.actiontype);
                        ac.subactionswhenfailure.add(action);
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                tree.bindTree(backward);
                                tree.activeByobject(action);
                            }
                        });
                    }
                    else
                    {
                        LTranActionBase action = LTranActionBase.createAction(tran1.actiontype);
                        backward.backwardactions.add(action);
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                tree.bindTree(backward);
                                tree.activeByobject(action);
                            }
                        });
                    }

                } else if (com == tree && tran1.from.equals("树")) {
                    Point p1 = support.getDropLocation().getDropPoint();
                    Object obj=tree.getSelectobject(p1);
                    if(obj instanceof Ltranbackwardsuccess)
                    {
                        LTranActionBase ac=tree.getCurrentaction(p1);
                        // A drop whose target action is the dragged action itself returns false
                        // before anything is changed; otherwise backward.removeAction is called
                        // before the append.
                        if (ac == draggedAction) return false;
                        backward.removeAction(draggedAction);
                        ac.subactionswhensuccess.add(draggedAction);
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                tree.bindTree(backward);
                                tree.activeByobject(draggedAction);
                            }
                        });
                    }
                    else if(obj instanceof Ltranbackwardfailure)
                    {
                        LTranActionBase ac=tree.getCurrentaction(p1);
                        if (ac == draggedAction) return false;
                        backward.removeAction(draggedAction);
                        ac.subactionswhenfailure.add(draggedAction);
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                tree.bindTree(backward);
                                tree.activeByobject(draggedAction);
                            }
                        });
                    }
                    else
                    {
                        // On a node that is neither success nor failure, the action is appended at
                        // the end of the top-level list whatever the drop point.
                        backward.removeAction(draggedAction);
                        backward.backwardactions.add(draggedAction);
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                tree.bindTree(backward);
                                tree.activeByobject(draggedAction);
                            }
                        });
                    }

                } else if (com == actionTable && tran1.from.equals("树")) {
                    // A tree action dropped on the table goes through backward.removeAction; with
                    // no action left to select, the rebuilt tree is just fully expanded.
                    backward.removeAction(draggedAction);
                    draggedAction = null;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            tree.bindTree(backward);
                            tree.expandAll();
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
            return true;

        }

        /**
         * Every drop is accepted here; importData does the filtering by component and from marker.
         */
        @Override
        public boolean canImport(TransferHandler.TransferSupport support) {
            return true;
        }

        @Override
        public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
            return true;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            if (c == actionTable) {
                CEditableTable table = (CEditableTable) c;
                int row = table.getRow();
                if(row<0) return null;
                // The table's model is the Sumdbmodel built in createActionTable, and values are
                // read from the DBTableModel inside it.
                Sumdbmodel dbmodelp = (Sumdbmodel) (DBTableModel) table.getModel();
                DBTableModel dbmodel = dbmodelp.getDbmodel();
                Tranwrap tran = new Tranwrap();
                tran.from = "表";
                tran.actiontype= dbmodel.getItemValue(row, "actiontype");
                // A table row has no separate name, so actiontype fills both fields.
                tran.actionname = dbmodel.getItemValue(row, "actiontype");
                return new StringSelection(tran.toGson());
            } else if (c==tree) {
                Object sel = tree.getSelectobject();
                if(sel instanceof LTranActionBase) {
                    LTranActionBase catgory = (LTranActionBase) sel;
                    draggedAction = catgory;
                    Tranwrap tran = new Tranwrap();
                    tran.from = "树";
                    tran.actionname = catgory.actionname;
                    tran.actiontype = catgory.actiontype;
                    return new StringSelection(tran.toGson());
                }
                else
                {
                    return null;
                }
            }
            return null;
        }

    }
    /**
     * Drag payload sent as clipboard text; Gson turns it into JSON here and reads it back in
     * importData.
     */
    public static class Tranwrap {
        public String from;
        public String actionname;
        public String actiontype;

        public String toGson() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    /**
     * The same handler instance goes on both components so each can start and accept drags; INSERT
     * mode supplies the drop point importData passes to tree.getSelectobject.
     */
    void setupDragAndDrop()
    {
        LtranbackwardactionsPane.ActionTransferHandler transferHandler=new LtranbackwardactionsPane.ActionTransferHandler();
        actionTable.setDragEnabled(true);
        actionTable.setTransferHandler(transferHandler);
        actionTable.setDropMode(DropMode.INSERT);
        tree.setDragEnabled(true);
        tree.setTransferHandler(transferHandler);
        tree.setDropMode(DropMode.INSERT);
    }
    /**
     * Selections that are not actions, such as success or failure nodes, leave the current pane in
     * place. nodeChanged follows onconfirm so the previous action's tree label reflects its
     * confirmed values, and the divider location is saved and restored so swapping panes does not
     * move it.
     */
    class TreeSelectionHandler implements TreeSelectionListener {
        public void valueChanged(TreeSelectionEvent event) {
            Object sel = tree.getSelectobject();
            if (!(sel instanceof LTranActionBase)) return;
            //保存所有属性
            if (currentAction != null) {
                currentAction.onconfirm();
                tree.nodeChanged(currentAction);
            }
            LTranActionBase action = (LTranActionBase) sel;
            currentAction = action;
            JComponent com = action.createSetuppane(databridge,srcLogicTable, backward);
            int loc = splitPane.getDividerLocation();
            splitPane.setRightComponent(com);
            splitPane.setDividerLocation(loc);
        }
    }
    /**
     * Lets the enclosing editor commit the action currently shown; does nothing before any action
     * has been selected.
     */
    public void onconfirm() {
        if (currentAction != null) {
            currentAction.onconfirm();
        }
    }
    JPanel createToolbar() {
        JPanel toolbar = new JPanel();
        toolbar.setLayout(new FlowLayout(FlowLayout.LEFT));
        toolbar.add(new JButton(new AbstractAction("动作上移") {
            public void actionPerformed(ActionEvent e) {
                moveUp();
            }
        }));
        toolbar.add(new JButton(new AbstractAction("动作下移") {
            public void actionPerformed(ActionEvent e) {
                moveDown();
            }
        }));
        JLabel tip = new JLabel("定义动作执行条件、流程");
        toolbar.add(tip);
        return toolbar;
    }
    /**
     * Swaps the selected node with its previous sibling in the data and in the tree model. The
     * sibling index is used directly as the vector index, e.g. index 2 under a success node
     * removes element 2 of the grandparent action's subactionswhensuccess and reinserts it at 1.
     * At top level the parent must hold the Ltranwrap; under success or failure the grandparent
     * holds the owning action.
     */
    void moveUp() {
        TreePath selectedPath = tree.getSelectionPath();
        if (selectedPath == null) {
            return;
        }
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) selectedPath.getLastPathComponent();
        if (selectedNode == null) {
            return;
        }
        DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) selectedNode.getParent();
        if (parentNode == null) {
            return;
        }
        // 当前节点在父节点中的索引
        int currentIndex = -1;
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            if ((DefaultMutableTreeNode) parentNode.getChildAt(i) == selectedNode) {
                currentIndex = i;
                break;
            }
        }
        if (currentIndex == 0) {
            return; // 已经是最顶层，无法上移
        }
        // 从数据结构的角度调整
        LTranActionBase lta = (LTranActionBase) selectedNode.getUserObject();
        if (parentNode.getUserObject() instanceof Ltranbackwardsuccess) {
            LTranActionBase lta2 = (LTranActionBase) ((DefaultMutableTreeNode) parentNode.getParent()).getUserObject();
            lta2.subactionswhensuccess.remove(currentIndex);
            lta2.subactionswhensuccess.insertElementAt(lta, currentIndex - 1);
        } else if (parentNode.getUserObject() instanceof Ltranbackwardfailure) {
            LTranActionBase lta2 = (LTranActionBase) ((DefaultMutableTreeNode) parentNode.getParent()).getUserObject();
            lta2.subactionswhenfailure.remove(currentIndex);
            lta2.subactionswhenfailure.insertElementAt(lta, currentIndex - 1);
        } else if (parentNode.getUserObject() instanceof Ltranwrap) {
            backward.backwardactions.remove(currentIndex);
            backward.backwardactions.insertElementAt(lta, currentIndex - 1);
        }
        // 移除当前节点并在父节点中重新插入它
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        model.removeNodeFromParent(selectedNode);
        model.insertNodeInto(selectedNode, parentNode, currentIndex - 1);
        // 让新位置的节点被选中
        tree.activeByobject(selectedNode.getUserObject());
    }
    /**
     * Mirror of moveUp: the last sibling stays put; otherwise, e.g. index 1 of 3 is removed and
     * reinserted at 2, which after removal is the end of both the vector and the child list.
     */
    void moveDown() {
        TreePath selectedPath = tree.getSelectionPath();
        if (selectedPath == null) {
            return;
        }
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) selectedPath.getLastPathComponent();
        if (selectedNode == null) {
            return;
        }
        DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) selectedNode.getParent();
        if (parentNode == null) {
            return;
        }

        // 当前节点在父节点中的索引
        int currentIndex = -1;
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            if ((DefaultMutableTreeNode) parentNode.getChildAt(i) == selectedNode) {
                currentIndex = i;
                break;
            }
        }

        if (currentIndex >= parentNode.getChildCount() - 1) {
            return; // 已经是最底层，无法下移
        }
        // 从数据结构的角度调整
        LTranActionBase lta = (LTranActionBase) selectedNode.getUserObject();
        if (parentNode.getUserObject() instanceof Ltranbackwardsuccess) {
            LTranActionBase lta2 = (LTranActionBase) ((DefaultMutableTreeNode) parentNode.getParent()).getUserObject();
            lta2.subactionswhensuccess.remove(currentIndex);
            lta2.subactionswhensuccess.insertElementAt(lta, currentIndex + 1);
        } else if (parentNode.getUserObject() instanceof Ltranbackwardfailure) {
            LTranActionBase lta2 = (LTranActionBase) ((DefaultMutableTreeNode) parentNode.getParent()).getUserObject();
            lta2.subactionswhenfailure.remove(currentIndex);
            lta2.subactionswhenfailure.insertElementAt(lta, currentIndex + 1);
        } else if (parentNode.getUserObject() instanceof Ltranwrap) {
            backward.backwardactions.remove(currentIndex);
            backward.backwardactions.insertElementAt(lta, currentIndex + 1);
        }

        // 移除当前节点并在父节点中重新插入它
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        model.removeNodeFromParent(selectedNode);
        model.insertNodeInto(selectedNode, parentNode, currentIndex + 1);
        // 让新位置的节点被选中
        tree.activeByobject(selectedNode.getUserObject());
    }
}
