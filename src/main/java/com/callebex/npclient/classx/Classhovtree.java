/*
 * Turns the class tree into a checkbox tree whose selection model holds the checked set, and
 * builds SQL conditions and id lists from that set. CheckboxCellRenderer ticks the box on selected
 * rows. Clicks on the box area go from NodeCheckMouseListener to toggleSelect on
 * CheckSelectionModel, and selectNode does the same from code. The model ignores
 * setSelectionPath(s), so plain row clicks change nothing. After each toggle, fireChanged notifies
 * the listeners, which can then read getWheres, getClassids or getClassnames; leafOnly and
 * multiselect are read on every paint and toggle.
 */
package com.callebex.npclient.classx;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * 对classtree的封装
 * 数据结构可能是多级的
 */
public class Classhovtree extends Classsetuptree {
    CheckSelectionModel selectionModel;
    /**
     * Filled by addChangelistener; a toggle that changes the checked set calls each listener once
     * with a new ChangeEvent whose source is this tree.
     */
    Vector<ChangeListener> changeListeners= new Vector<ChangeListener>();
    /**
     * Name put in front of classno and classid in getWheres, so setClasstablename must be called
     * before getWheres.
     */
    String classTableName;
    /**
     * When true, non-leaf rows show no checkbox and single-select clicks on them do nothing; in
     * multi-select, their node flag stays false while their subtree is checked.
     */
    boolean leafOnly=false;
    boolean multiselect=true;
    public Classhovtree(){
        super();
        ClasstreecellRender rr=new ClasstreecellRender();
        setCellRenderer(new CheckboxCellRenderer(rr));
        addMouseListener(new NodeCheckMouseListener());
        selectionModel=new CheckSelectionModel();
        setSelectionModel(selectionModel);
    }

    /**
     * One panel is reused for every row: each call adds or removes the checkbox and adds the
     * delegate's component again, so the panel shows only the row painted last.
     */
    class CheckboxCellRenderer extends JPanel implements TreeCellRenderer {
        JCheckBox checkBox= new JCheckBox();
        TreeCellRenderer delegateRenderer=null;
        public CheckboxCellRenderer(TreeCellRenderer renderer){
            delegateRenderer=renderer;
            checkBox= new JCheckBox();
            setOpaque(false);
            setLayout(new BorderLayout(0,0));
        }
        // 只有当需要绘制、选择或只是失去焦点时才会调用此方法。
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
                boolean expanded, boolean leaf, int row, boolean hasFocus) {

            // 是否可点击
            boolean editable = true;
            if (value instanceof Classtreenode) {
                Classtreenode node = (Classtreenode)value;
                // A node whose parent is checked gets a disabled box, which matches appendWheres
                // skipping such nodes.
                editable = !node.isParentselected();
                if(!node.isLeaf()&&leafOnly)
                   this.remove(checkBox);
                else
                    add(checkBox,BorderLayout.BEFORE_LINE_BEGINS);
            } else{
                remove(checkBox);
            }
            add(delegateRenderer.getTreeCellRendererComponent(tree, value, selected,expanded, leaf, row, hasFocus), BorderLayout.CENTER);
            // The tick mirrors tree selection, so checked and selected are one state.
            checkBox.setSelected(selected);
            checkBox.setEnabled(editable);
            return this;
        }

    }
    class NodeCheckMouseListener extends MouseAdapter{
        public void mouseClicked(MouseEvent e) {
            // 得到当前鼠标点击的节点
            TreePath path = getPathForLocation(e.getPoint().x, e.getPoint().y);
            if (path == null)
                return;
            // 重新设置Checkbox节点所占区域
            Rectangle rowBounds = getPathBounds(path);
            int checkboxWidth = new JCheckBox().getPreferredSize().height;
            if (!rowBounds.contains(e.getPoint()))
                return;
            // Only clicks within 12 pixels of the row's left edge count as checkbox clicks: with
            // rowBounds.x 40, a click at x 50 toggles and a click at x 60 does nothing.
            if(e.getPoint().x-rowBounds.x>12)
                return;
            Object node = path.getLastPathComponent();
            if (node instanceof Classtreenode) {
                // In single-select mode a click on an unchecked row first clears the old choice; a
                // click on the checked row keeps it, so toggleSelect can uncheck it.
                if(!multiselect&&!selectionModel.isPathSelected(path))//如果没有多选，先全部清除数据
                    selectionModel.clearSelection();
                // 设置选中状态
                Classtreenode checkNode = (Classtreenode) node;
                selectionModel.toggleSelect(new TreePath[]{path});
            }
        }
    }
    class CheckSelectionModel extends DefaultTreeSelectionModel{
        public CheckSelectionModel(){
            super();
        }
        // 重写该方法后 不可以直接调用父类setSelectionPath
        public void setSelectionPath(TreePath path) {
        }
        // 重写该方法后 不可以直接调用父类setSelectionPaths
        public void setSelectionPaths(TreePath[] pPaths) {
        }

        /**
         * Uses only the first path. In single-select, clicking the selected node clears the
         * selection; otherwise the new path replaces the old one, unless leafOnly rejects a
         * non-leaf, in which case nothing changes and no event fires. In multi-select, nodes are
         * compared by identity: clicking a checked node unchecks it with its whole subtree,
         * clicking an unchecked inner node checks its subtree, and an unchecked leaf is added
         * alone.
         */
        public void toggleSelect(TreePath[] pPaths) {
            if(!multiselect){
                TreePath oldSelPath=super.getSelectionPath();
                if (oldSelPath!=null && pPaths[0].getLastPathComponent() == oldSelPath.getLastPathComponent())//取消选择
                {
                    super.clearSelection();
                    fireChanged();
                    return;
                }
                  //兼容树路径结构
                Classtreenode n= (Classtreenode) pPaths[0].getLastPathComponent();
                if((!leafOnly) ||(leafOnly&&n.isLeaf())){
                    selectionModel.clearSelection();
                    super.setSelectionPaths(pPaths);
                    oldSelPath=super.getSelectionPath();
                    fireChanged();
                }
            }else{
                TreePath[] oldPaths = super.getSelectionPaths();
                //点击取消
                if(oldPaths!=null){
                    for(int i = 0; i<oldPaths.length; i++) {
                        TreePath p =oldPaths[i];
                        if (pPaths[0].getLastPathComponent() == p.getLastPathComponent()){
                            setPathChecked(pPaths[0], false);
                            fireChanged();
                            return;
                        }
                    }
                }
                Classtreenode n= (Classtreenode) pPaths[0].getLastPathComponent();
                //加选，最简单的办法是都从叶子节点开始，无论点的内部还是叶子选择
                if(!n.isLeaf()){
                    setPathChecked(pPaths[0],true);
                }else {
                    n.setSelected(false);
                    super.addSelectionPaths(pPaths);
                }

                fireChanged();
            }
        }

        /**
         * Recursively adds (true) or removes (false) p and every descendant path, building each
         * child path by copying p's components and appending the child. Every descendant must be a
         * Classtreenode or the cast fails. Under leafOnly the path is still added; only the node
         * flag is forced to false. Example: checking A with children B and C adds [..A], [..A,B]
         * and [..A,C].
         */
        void setPathChecked(TreePath p,boolean checkparent){
            Classtreenode n = (Classtreenode)p.getLastPathComponent();
            if(checkparent) {
                super.addSelectionPath(p);
            }
            else
                super.removeSelectionPath(p);

            //处理待选不是叶子的情况，那么就别把非叶子给选中了。
            if(leafOnly&&!n.isLeaf()){
                n.setSelected(false);
            }else
                n.setSelected (checkparent);
            Object[] os = p.getPath();
            for(int i = 0; i<n.getChildCount(); i++) {
                Classtreenode child = (Classtreenode) n.getChildAt(i);
                Object[] cp = new Object[os.length+1];
                System.arraycopy(os,0,cp,0,os.length);
                cp[cp.length-1]=child;
                p= new TreePath(cp);
                setPathChecked(p,checkparent);
            }

        }


    }
    public void addChangelistener(ChangeListener l){
        changeListeners.add(l);
    }
    public void removeChangelistener(ChangeListener l){
        changeListeners.remove(l);
    }
    public void fireChanged(){
        for (ChangeListener l : changeListeners){
            l.stateChanged(new ChangeEvent(this));
        }
    }
    /**
     * Builds the root-to-node path by walking getParent and inserting each ancestor at the front,
     * then toggles it as a click would, so calling this on a checked node unchecks it.
     */
    public void selectNode(Classtreenode newtreenode){
        Vector v=new Vector();
        DefaultMutableTreeNode temp=newtreenode;
        while(temp!=null){
            v.insertElementAt(temp,0);
            temp=(DefaultMutableTreeNode)temp.getParent();
        }
        DefaultMutableTreeNode[] ns = new DefaultMutableTreeNode[v.size()];
        for (int i=0;i<v.size();i++){
            ns[i]=(DefaultMutableTreeNode)v.get(i);
        }
        TreePath tp=new TreePath(ns);
        selectionModel.toggleSelect(new TreePath[]{tp});
    }
    /**
     * ORs the conditions of the checked set together: each inner node adds a classno prefix match,
     * and the leaves go into one classid list placed last. With table c, a checked inner node with
     * classno 01 and leaves with ids 5 and 7, the result is "c.classno like '01%'  or c.classid in
     * (5,7)". With nothing selected it returns an empty string.
     */
    public String getWheres(){
        //byClassCode

        StringBuffer sb=new StringBuffer();
        TreePath[] classpaths=selectionModel.getSelectionPaths();
        Vector leafidsv=new Vector();//收集属于叶子节点的分类号
        for (int i=0;classpaths!=null&&i<classpaths.length;i++){
            TreePath classpath=classpaths[i];
            appendWheres(sb,classpath,leafidsv);
        }
        //handl leaf
        if(leafidsv.size()>0){
            if(sb.length()>0)
                sb.append(" or ");
            sb.append(classTableName+".classid in (");
            for (int i=0;i<leafidsv.size();i++){
                String leafclassid=(String) leafidsv.get(i);
                if(i>0)
                   sb.append(",");
                sb.append(leafclassid);
            }
            sb.append(")");
        }
        return sb.toString();
    }
    /**
     * A node whose parent is checked adds nothing, because the parent contributes its own
     * condition. Leaf ids go into leafidsv, and the caller writes them out as one list.
     */
    private void appendWheres(StringBuffer sb,TreePath classpath,Vector leafidsv){//只拼上父节点未选中的节点。
        Classtreenode classnode=(Classtreenode) classpath.getLastPathComponent();
        if(classnode.isParentselected())//父节点已经是选中状态，不用拼上子节点的选择条件
            return;
        if(classnode.isLeaf()){
            leafidsv.add(classnode.getClassid());
        }
        else {//挨个拼classid,非叶子要拼classno like
            if(sb.length()>0)
              sb.append(" or ");
            sb.append(classTableName+".classno like '"+classnode.classno+"%' ");
        }
    }

    public String getClasstablename() {
        return classTableName;
    }

    public void setClasstablename(String classtablename) {
        this.classTableName = classtablename;
    }

    public void setLeafonly(boolean leafonly) {
        this.leafOnly = leafonly;
    }

    public boolean isMultiselect() {
        return multiselect;
    }

    public void setMultiselect(boolean multiselect) {
        this.multiselect = multiselect;
    }

    /**
     * Returns one class id per selected path, in the model's order, or null when nothing is
     * checked.
     */
    public String[] getClassids(){
        TreePath[] selpaths = selectionModel.getSelectionPaths();
        if(selpaths==null||selpaths.length==0)
            return null;
        String[] as=new String[selpaths.length];
        for (int i=0;i<as.length;i++){
            Classtreenode node=(Classtreenode) selpaths[i].getLastPathComponent();
            as[i]=node.getClassid();
        }
        return as;
    }
    /**
     * Gives names in the same order as getClassids.
     */
    public String[] getClassnames(){
        TreePath[] selpaths = selectionModel.getSelectionPaths();
        String[] as=new String[selpaths.length];
        for (int i=0;i<as.length;i++){
            Classtreenode node=(Classtreenode) selpaths[i].getLastPathComponent();
            as[i]=node.getClassname();
        }
        return as;
    }
}
