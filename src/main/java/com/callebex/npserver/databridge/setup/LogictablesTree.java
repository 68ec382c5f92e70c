/*
 * Builds and queries a Swing tree with three levels: the root holds an Ltranwrap, the second level
 * holds logic tables, and the leaves are each logic table's database tables. buildTree replaces
 * the model's root, so every rebuild discards earlier nodes. The optional single logic table comes
 * first, followed by the Ltranwrap's backwardlogictables. Lookup methods map a mouse point or the
 * selection to the owning logic table, select the node holding a given object, or return the
 * selected node's user object, while the cell renderer picks an icon by user object type.
 */
package com.callebex.npserver.databridge.setup;

import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Category;

/**
 *
 * <p>Title: 用于显示逻辑表的树</p>
 */
public class LogictablesTree extends JTree {
    /**
     * The last logic table and Ltranwrap passed to buildTree.
     */
    Logictablewrap logictable;
    Ltranwrap ltranwrap;
    Category logger=Category.getInstance(LogictablesTree.class);

    /**
     * This form shows only the Ltranwrap's backwardlogictables; the two-argument form puts the
     * given logic table first.
     */
    public LogictablesTree(Ltranwrap ltranwrap) {
        this.setCellRenderer(new LogictableCellRenderer());
        this.setRootVisible(true);
        buildTree(null,ltranwrap);
    }

    public LogictablesTree(Logictablewrap logictable,Ltranwrap ltranwrap) {
        this.setCellRenderer(new LogictableCellRenderer());
        this.setRootVisible(true);
        buildTree(logictable,ltranwrap);
    }

    /**
     * 重新绑定树
     * @param ltranwrap Ltranwrap
     */
    public void bindTree(Ltranwrap ltranwrap) {
        buildTree(null,ltranwrap);
    }

    void buildTree(Logictablewrap logictable,Ltranwrap ltranwrap) {
        this.logictable=logictable;
        this.ltranwrap=ltranwrap;
        //树根
        DefaultMutableTreeNode rootnode=new DefaultMutableTreeNode(ltranwrap);
        DefaultTreeModel treemodel=(DefaultTreeModel)this.getModel();
        // Setting a new root replaces the whole previous tree inside the existing model.
        treemodel.setRoot(rootnode);

        //逻辑表列表
        Vector logictables=new Vector();
        // A table that is also in backwardlogictables appears twice.
        if (logictable!=null) //指定是显示一个逻辑表
            logictables.add(logictable);
        logictables.addAll(ltranwrap.backwardlogictables);

        for (Object o:logictables) {
            Logictablewrap logictablewrap=(Logictablewrap)o;
            addLogictableNode(treemodel,rootnode,logictablewrap);
        }
        }

        private void addLogictableNode(DefaultTreeModel treemodel,DefaultMutableTreeNode rootnode,Logictablewrap logictablewrap) {
        DefaultMutableTreeNode lognode=new DefaultMutableTreeNode(logictablewrap);
        // insertNodeInto at the current child count appends the node and notifies the model's
        // listeners, so the tree shows it without a reload.
        treemodel.insertNodeInto(lognode,rootnode,rootnode.getChildCount());
        //对表的真实表
        for (Dbtablewrap dbtable:logictablewrap.dbtables) {
            DefaultMutableTreeNode dbtablenode = new DefaultMutableTreeNode(dbtable);
            treemodel.insertNodeInto(dbtablenode,lognode,lognode.getChildCount());
        }
    }

    /**
     *根据鼠标位置返回当前选择的逻辑表
     * @param mousep Point
     * @return Logictablewrap
     */
    public Logictablewrap getCurrentlogictable(Point mousep) {
        return findLogictable(this.getPathForLocation(mousep.x,mousep.y));
        }


        public Logictablewrap getCurrentlogictable() {
        return findLogictable(this.getSelectionPath());
        }

        /**
         * Three outcomes: no path or no node gives null, and a logic table node returns itself. A
         * database table node walks up to its nearest logic table ancestor, while the root or any
         * other node gives null.
         */
        private Logictablewrap findLogictable(TreePath selectPath) {
        if (selectPath==null||selectPath.getLastPathComponent()==null) //未选择
            return null;
        //判断节点类型
        DefaultMutableTreeNode selectnode = (DefaultMutableTreeNode)selectPath.getLastPathComponent();
        Object userobject = selectnode.getUserObject();
        if (userobject instanceof Logictablewrap) {//逻辑表节点
            return (Logictablewrap)userobject;
        } else  if (userobject instanceof Dbtablewrap) {//逻辑表子节点
            //父节点
            DefaultMutableTreeNode parentnode=(DefaultMutableTreeNode)selectnode.getParent();
            while (parentnode!=null) {
                Object ob=parentnode.getUserObject();
                if (ob instanceof Logictablewrap)
                    return (Logictablewrap)ob;
                parentnode=(DefaultMutableTreeNode)parentnode.getParent();
            }
        }
        return null;

        }

    /**
     * 按照对象激活相应的树上节点
     * @param targetuo Object
     */
    public void activeByobject(Object targetuo) {
        DefaultTreeModel treemodel=(DefaultTreeModel)this.getModel();
        DefaultMutableTreeNode founded=findNode((DefaultMutableTreeNode)treemodel.getRoot(),targetuo);
        if (founded==null)
            return;
        //激活
        Vector targetpath=new Vector();
        // Ancestors are inserted at index 0 so the path runs root first; for example, a database
        // table node yields root, logic table node, database table node.
        targetpath.insertElementAt(founded,0);
        DefaultMutableTreeNode parent=(DefaultMutableTreeNode)founded.getParent();
        while (parent!=null) {
            targetpath.insertElementAt(parent,0);
            parent=(DefaultMutableTreeNode)parent.getParent();
        }
        Object[] target=new Object[targetpath.size()];
        for (int i1 = 0; i1 < target.length; i1++) {
            target[i1]=targetpath.elementAt(i1);
        }
        TreePath tp=new TreePath(target);
        this.setSelectionPath(tp);
    }

    /**
     * 递归查询对象所在
     * @param parentnode DefaultMutableTreeNode 父节点
     * @param targetuo Object 查询的目标对象
     * @return DefaultMutableTreeNode 找到的树上节点
     */
    DefaultMutableTreeNode findNode(DefaultMutableTreeNode parentnode,Object targetuo) {
        // Compares by identity, not equals, and searches depth-first with each node checked before
        // its children, so the first match in that order wins.
        if (parentnode.getUserObject()==targetuo) //本节点
            return parentnode;
        for (int i=0;i<parentnode.getChildCount();i++) {
            DefaultMutableTreeNode childfound=findNode((DefaultMutableTreeNode)parentnode.getChildAt(i),targetuo);
            if (childfound!=null)
                return childfound;
        }
        return null;
    }

    /**
     * 展开整棵树
     */
    public void expandAll() {
        // getRowCount is re-read on each pass and grows as rows expand, so children revealed by
        // one expansion are expanded later in the same loop.
        for (int row=0;row<this.getRowCount();row++)
            this.expandRow(row);
    }

    /**
     * The result may be the Ltranwrap, a Logictablewrap or a Dbtablewrap, or null when nothing is
     * selected.
     */
    public Object getSelectobject() {
         TreePath selectPath=this.getSelectionPath();
         if (selectPath==null||selectPath.getLastPathComponent()==null) //未选择
             return null;
         return ((DefaultMutableTreeNode)
                 selectPath.getLastPathComponent()).getUserObject();
         }

         class LogictableCellRenderer extends DefaultTreeCellRenderer {
             public LogictableCellRenderer() {
         }

         public Component getTreeCellRendererComponent(JTree tree,
         Object value, boolean sel,
         boolean expanded,
         boolean leaf, int row,
         boolean hasFocus) {

         // Text and colours come from the default renderer. Only the icon is replaced, for logic
         // table and database table nodes, and other nodes keep the default icon.
         Component ret = super.getTreeCellRendererComponent(tree, value, sel,
         expanded, leaf, row,
         hasFocus);
         if (!(value instanceof DefaultMutableTreeNode))
             return ret;
         DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
         Object userobject = node.getUserObject();
         if (userobject instanceof Logictablewrap) {
             setIcon(loadIcon("logictable.png"));
         } else if (userobject instanceof Dbtablewrap) {
             setIcon(loadIcon("dbtable.png"));
         }
         return this;
     }

     /**
      * Every cell reports a fixed size of 400 by 20.
      */
     public Dimension getPreferredSize() {
         return new Dimension(400,20);
     }

         }

    /**
     * Reads the image from an images folder under the package of this tree's runtime class, on
     * every call. A missing resource makes ImageIO.read fail, and that failure or any read error
     * is logged and gives null, which leaves the node without an icon. The stream is closed in
     * finally whether or not reading worked.
     */
    ImageIcon loadIcon(String fileName) {
        InputStream in = null;
        try {
            in = this.getClass().getResourceAsStream("images/" +
                fileName);
            BufferedImage img = ImageIO.read(in);
            return new ImageIcon(img);
        } catch (Exception ex) {
            logger.error("error load " + fileName, ex);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex1) {
                    ex1.printStackTrace();
                }
            }
        }
    }
}
