/*
 * Swing tree for the backward actions of a transform. The root holds the transform, and each
 * action becomes a node; query actions also get a success branch and a failure branch that hold
 * their sub-actions, built recursively. Lookup methods map a mouse point or the selection back to
 * a user object or to the nearest enclosing action. findNode's identity search lets nodeChanged
 * and activeByobject refresh or reveal the node for a given model object.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.npserver.databridge.actions.LTranActionBase;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Category;

public class LtranbackwardActionsTree extends JTree {
    Ltranwrap ltranBackward;
    public LtranbackwardActionsTree( Ltranwrap ltranbackward ){
        super();
        this.setCellRenderer( new NodeCellRenderer() );
        this.setRootVisible( true );
        bindTree( ltranbackward );
    }
    public void bindTree( Ltranwrap ltranbackward ){
        this.ltranBackward = ltranbackward;
        // setRoot replaces the whole model content, so calling bindTree again drops every node
        // built earlier.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode( ltranbackward );
        DefaultTreeModel model  = (DefaultTreeModel)this.getModel();
        model.setRoot( root );

        // 构建树结点
        for ( LTranActionBase tranactionbase : ltranbackward.backwardactions ){
            buildNodes( model, root, tranactionbase );
        }


    }
    /**
     *
     * @param model DefaultTreeModel 树模型
     * @param frnode DefaultMutableTreeNode 父结点
     * @param tranactionbase LTranActionBase 加入的动作
     *
     */
    private void buildNodes( DefaultTreeModel model, DefaultMutableTreeNode frnode, LTranActionBase tranactionbase ) {
        DefaultMutableTreeNode treenode = new DefaultMutableTreeNode( tranactionbase );
        // Inserting at the current child count appends the node, so siblings keep the order of the
        // action lists.
        model.insertNodeInto( treenode, frnode, frnode.getChildCount() );
        // Only actions whose type equals the query string get branches; actions of any other type
        // stay leaves.
        if ( tranactionbase.actiontype.equals( "查询" ) ) {
            // 增加执行成功子结点
            DefaultMutableTreeNode successnode = new DefaultMutableTreeNode( new Ltranbackwardsuccess() );
            model.insertNodeInto( successnode, treenode, treenode.getChildCount() );
            // 循环构建子动作信息
            for ( LTranActionBase subtranactionbase : tranactionbase.subactionswhensuccess ) {
                buildNodes( model, successnode, subtranactionbase );
            }
            // 增加执行失败子结点
            DefaultMutableTreeNode failurenode = new DefaultMutableTreeNode( new Ltranbackwardfailure() );
            model.insertNodeInto( failurenode, treenode, treenode.getChildCount() );
            // 循环构建子动作信息
            for ( LTranActionBase subtranactionbase : tranactionbase.subactionswhenfailure ){
                buildNodes( model, failurenode, subtranactionbase );
            }

        }
    }
    public LTranActionBase getCurrentaction( Point mousep ){
        TreePath treepath = this.getPathForLocation( mousep.x, mousep.y );
        return getActionFromPath( treepath );
    }

    public LTranActionBase getCurrentaction(){
        return getActionFromPath( this.getSelectionPath() );
    }
    /**
     * If the clicked or selected node does not hold an action, such as a success or failure
     * marker, the method walks up to the nearest ancestor that does. For example, a failure node
     * under query action Q yields Q. It returns null when no node on the way up holds an action.
     */
    private LTranActionBase getActionFromPath( TreePath treepath ){
        if ( treepath == null || treepath.getLastPathComponent() == null ) {
            return null;
        }
        DefaultMutableTreeNode currenode = ( DefaultMutableTreeNode )treepath.getLastPathComponent();
        Object ultimateobj = currenode.getUserObject();
        if ( ultimateobj instanceof LTranActionBase ) {
            return ( LTranActionBase )ultimateobj;
        }

        DefaultMutableTreeNode  pnode = (DefaultMutableTreeNode)currenode.getParent();
        while ( pnode != null ) {
            Object obj = pnode.getUserObject();
            if ( obj instanceof LTranActionBase ) {
                return ( LTranActionBase )obj;
            }
            pnode = ( DefaultMutableTreeNode )pnode.getParent();
        }

        return null;
    }
    /**
     * Repaints only the node whose user object is the same instance as targetuo, and does nothing
     * if there is no such node.
     */
    public void nodeChanged( Object targetuo ) {
        DefaultTreeModel model= ( DefaultTreeModel )this.getModel();
        DefaultMutableTreeNode fndnode = findNode( ( DefaultMutableTreeNode ) model.getRoot(), targetuo );
        if ( fndnode == null ) {
            return;
        }
        model.nodeChanged( fndnode );
    }
    public void activeByobject( Object targetuo ){
        DefaultMutableTreeNode mutelnode = findNode( ( DefaultMutableTreeNode )( ( DefaultTreeModel )this.getModel() ).getRoot(), targetuo );
        if ( mutelnode == null ) {
            return;
        }
        // Each ancestor is prepended, so the path runs root first. For example, an action under a
        // failure node under query Q gives [root, Q, failure, action], the order TreePath
        // requires.
        Vector vectorpath = new Vector();
        vectorpath.insertElementAt( mutelnode, 0 );
        DefaultMutableTreeNode  pnode = (DefaultMutableTreeNode)mutelnode.getParent();
        while ( pnode != null ) {
            vectorpath.insertElementAt( pnode, 0 );
            pnode = ( DefaultMutableTreeNode )pnode.getParent();
        }
        Object[] pathobjs = new Object[ vectorpath.size() ];
        for ( int i =0; i < pathobjs.length; i++ ){
            pathobjs[ i ] = vectorpath.elementAt( i );
        }
        TreePath treepath = new TreePath( pathobjs );
        // The path is expanded so the node is viewable, then selected.
        this.expandPath( treepath);
        this.setSelectionPath( treepath );

    }

    /**
     * Depth-first preorder search using ==, not equals. If the same object sits in several nodes,
     * the first one found is returned.
     */
    DefaultMutableTreeNode findNode( DefaultMutableTreeNode rootnode, Object targetuo ){
        if ( rootnode.getUserObject() == targetuo ) {
            return rootnode;
        }
        for ( int i = 0; i < rootnode.getChildCount(); i++ ) {
            DefaultMutableTreeNode fndsubnode = findNode(( DefaultMutableTreeNode )rootnode.getChildAt( i ), targetuo );
            if ( fndsubnode != null ) {
                return fndsubnode;
            }
        }
        return null;
    }
    /**
     * getRowCount is read again on every pass, so rows uncovered by an expansion are visited too,
     * and the whole tree ends up expanded.
     */
    public void expandAll(){
        for ( int i = 0; i < getRowCount(); i++ ) {
            expandRow(i);
        }
    }

    /**
     * Returns the raw user object of the selected node, which may be the transform, an action or a
     * success or failure marker.
     */
    public Object getSelectobject() {
        TreePath treepath = this.getSelectionPath();

        if ( treepath == null || treepath.getLastPathComponent() == null ) {
            return null;
        }
        DefaultMutableTreeNode currenode = ( DefaultMutableTreeNode )treepath.getLastPathComponent();
        return  currenode.getUserObject();

    }
    public Object getSelectobject( Point mousep ) {
        TreePath treepath = this.getPathForLocation( mousep.x, mousep.y );

        if ( treepath == null || treepath.getLastPathComponent() == null ) {
            return null;
        }
        DefaultMutableTreeNode currenode = ( DefaultMutableTreeNode )treepath.getLastPathComponent();
        return  currenode.getUserObject();

    }



    class NodeCellRenderer extends DefaultTreeCellRenderer {
        public NodeCellRenderer( ){
            super();
        }
        /**
         * Returns this renderer as configured by the default renderer, so each row shows its user
         * object's toString text.
         */
        public Component getTreeCellRendererComponent(JTree tree,
                                                      Object value,
                                                      boolean sel,
                                                      boolean expanded,
                                                      boolean leaf,
                                                      int row,
                                                      boolean hasFocus
        ) {
            Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus );

            if ( !( value instanceof DefaultMutableTreeNode ) ) {
                return c;
            }
            Object obj = ( ( DefaultMutableTreeNode )value ).getUserObject();

            return this;
        }

        /**
         * Every row is sized 400 by 20 pixels, whatever its text.
         */
        public Dimension getPreferredSize() {
            return new Dimension( 400, 20 );
        }
    }
    Category logger = Category.getInstance( LtranbackwardActionsTree.class);
}
