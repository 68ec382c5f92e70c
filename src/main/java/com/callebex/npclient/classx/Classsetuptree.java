/*
 * Swing tree showing one class type as its root, with the classes nested by parent id.
 * createFromdm binds the root to a row of the class-type model, rebuilds the children from the
 * class model and installs a fresh tree model. The search helpers walk the nodes depth first by
 * class id and can select and scroll to the match. createClassno renumbers every node by position
 * and writes the numbers and leaf flags back into the class model. Cells share one icon and a
 * fixed size.
 */
package com.callebex.npclient.classx;

import com.callebex.np.gui.control.DBTableModel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Category;

public class Classsetuptree extends JTree {
    //树型结构

    DBTableModel classModel;

    /**
     * 用于缺省的树模型
     */
    private ClasstreeModel tm;

    /**
     * 分类类型ID
     */
    String classtypeid;

    /**
     * 分类类型名
     */
    String classtype;

    private Classtypetreenode rootnode;

    Category logger = Category.getInstance(Classsetuptree.class);

    public Classsetuptree() {
        ClasstreecellRender btr = new ClasstreecellRender();
        setCellRenderer(btr);

        rootnode = new Classtypetreenode();
        tm = new ClasstreeModel(rootnode);
        setModel(tm);
    }


    /**
     * 建树，
     *
     * @param dm
     */

    void loadNodes(DBTableModel dm) {
        //先将分类树上的所有子节点删除
        while (rootnode.getChildCount() > 0) {
            rootnode.remove(0);
        }
        HashMap<String, DefaultMutableTreeNode> classtreeMap = new HashMap<String, DefaultMutableTreeNode>();//用于快速检索某个节点
        classtreeMap.put("0", rootnode);//加上顶级节点

        Classtreenode childnode;
        // A parent is found only if its row came earlier, because the map fills as rows are read.
        // For rows child (id 5, parent 3) then parent (id 3), the child lands on the root, so rows
        // need to come parent first.
        for (int i = 0; i < dm.getRowCount(); i++) {

            String classid = dm.getItemValue(i, "classid");
            String parentclassid = dm.getItemValue(i, "parentclassid");
            if (parentclassid.length() == 0) {
                parentclassid = "0";//为顶级节点
            }
            childnode = Classtreenode.create(dm, i);
            classtreeMap.put(classid, childnode);

            //将他们按上级分类ID加到节点上
            DefaultMutableTreeNode parentnode = classtreeMap.get(parentclassid);
            if (parentnode == null)
                parentnode = rootnode;
            parentnode.add(childnode);
        }
    }


    // TreeModel
    class ClasstreeModel extends DefaultTreeModel {

        public ClasstreeModel(Classtypetreenode rootnode) {
            super(rootnode);
        }
    }


    /**
     * 由分类数据初始化树结构
     * dmclasstype是整个分类类型表；rowindex是类型指针，表达第几行
     *
     * @param dmclasstype
     * @param rowindex
     * @param dmclass
     */

    public void createFromdm(DBTableModel dmclasstype, int rowindex, DBTableModel dmclass) {
        classtypeid = dmclasstype.getItemValue(rowindex, "classtypeid");
        classtype = dmclasstype.getItemValue(rowindex, "classtype");
        classModel = dmclass;
        rootnode.bind(dmclasstype, rowindex);
        loadNodes(dmclass);

        // The nodes were changed directly without model events, so a new ClasstreeModel is set to
        // make the JTree show them.
        tm = new ClasstreeModel(rootnode);
        setModel(tm);

    }

    /**
     * Selects and scrolls to the node using its full path from the root, built by walking parents
     * and inserting each at the front.
     */
    public void selectNode(Classtreenode newtreenode) {
        Vector<DefaultMutableTreeNode> pathNodes = new Vector<DefaultMutableTreeNode>();
        DefaultMutableTreeNode n = newtreenode;
        for (; n != null; n = (DefaultMutableTreeNode) n.getParent()) {

            pathNodes.insertElementAt(n, 0);
        }

        DefaultMutableTreeNode[] pathnodesarray = new DefaultMutableTreeNode[pathNodes.size()];
        for (int i = 0; i < pathNodes.size(); i++) {
            pathnodesarray[i] = pathNodes.get(i);
        }
        TreePath tp = new TreePath(pathnodesarray);
        setSelectionPath(tp);
        scrollPathToVisible(tp);
    }

    /**
     * Depth-first search from the root's children that stops at the first match. The root itself
     * is never compared, and an id that is not found selects nothing.
     */
    public void selectNodebyclassid(String classid) {
        for (int i = 0; i < rootnode.getChildCount(); i++) {
            if (selectNodeRecursive((Classtreenode) rootnode.getChildAt(i), classid))
                return;
        }

    }

    /**
     * getRowCount is read on every pass, so rows revealed by expanding row i are reached later in
     * the same loop and all levels end up expanded.
     */
    public void expandAll() {
        for (int i = 0; i < getRowCount(); i++) {
            expandRow(i);
        }
    }


    /**
     * 为分类树中所有树节点灌入分类编码
     */
    public void createClassno(DBTableModel dm) {
        // Top-level nodes are numbered by position from 1 with an empty prefix; deeper levels are
        // handled by assignClassno.
        String parentNumber = "";
        for (int i = 0; i < rootnode.getChildCount(); i++) {

            //001，001.001，001.001.001
            assignClassno(dm, (Classtreenode) rootnode.getChildAt(i), parentNumber, i + 1);
        }
    }


    /**
     * 为分类树中所有树节点灌入分类编码
     *
     * 每级编码默认为3位，不足3位的补前0。
     *
     * 示例如下：
     * 001
     * 001.001
     * 001.002
     * 001.002.001
     * 001.002.002
     * 002
     * 002.001
     * 002.001.001
     * 002.001.002
     * @param classtreenode
     */
    private void assignClassno(DBTableModel classmodel,Classtreenode classtreenode,
                               String parentnumber,int seq) {
        //parentnumber becomes a dewey number
        String number = formatSeq(seq);
        // For the second child of 001, seq 2 gives 002 and the result is 001.002; a top-level node
        // keeps only its padded number.
        if (parentnumber.length()>0){
            //上级节点的编码+子节点编码
            number= parentnumber+"."+number;

        }
        classtreenode.setClassno(number);

        // The model row is found by class id. classno and leafflag are set there only when the new
        // value differs from the row's value, so unchanged rows get no write.
        int classrow=classmodel.searchColumnvalue("classid", classtreenode.getClassid());
        if (classrow>=0) {

            if (!number.equals(classmodel.getItemValue(classrow, "classno"))) {
                classmodel.setItemValue(classrow, "classno", number);
            }

            // A node without children becomes a leaf, stored as 1, otherwise as 0, both on the
            // node and in the model.
            boolean leafflag;
            leafflag = (classtreenode.getChildCount() == 0);
            //可以为叶子了
            classtreenode.setLeafflag(leafflag);
            if (!(leafflag?"1":"0").equals(classmodel.getItemValue(classrow, "leafflag"))) {
                classmodel.setItemValue(classrow, "leafflag", leafflag?"1":"0");
            }
        }
        else{
            //不可能
            System.err.println("不可能");
        }


        // Recurses after this node's number is set, passing it as the prefix. A node with no model
        // row still gets a number, and its children are still numbered.
        for (int i = 0; i < classtreenode.getChildCount(); i++) {

            assignClassno(classmodel, (Classtreenode) classtreenode.getChildAt(i), number, i + 1);
        }

    }

    /**
     * Left-pads the decimal value with zeros to 3 digits: 7 gives 007 and 42 gives 042. Values
     * with 4 or more digits are kept whole, since shortcnt is then zero or less.
     */
    private String formatSeq(int seq) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(String.valueOf(seq));
        int shortcnt = 3 - stringBuffer.toString().length();//默认长度为3
        for (int i = 0; i < shortcnt; i++) {

            stringBuffer.insert(0, "0");
        }
        return stringBuffer.toString();

    }


    /**
     * Checks the node, then each child in order; true ends the search once selectNode has run.
     */
    private boolean selectNodeRecursive(Classtreenode classtreenode, String classid) {
        if (classtreenode.getClassid().equals(classid)) {
            selectNode(classtreenode);
            return true;
        } else {
            for (int i = 0; i < classtreenode.getChildCount(); i++) {
                if (selectNodeRecursive((Classtreenode) classtreenode.getChildAt(i), classid))
                    return true;
            }
            return false;
        }
    }


    /**
     * 按指定分类ID查找节点，可同时选中该节点
     *
     * @param classid
     * @param wantselected
     * @return
     */
    public Classtreenode searchByclassid(String classid, boolean wantselected) {
        //按指定分类ID查到节点
        for (int i = 0; i < rootnode.getChildCount(); i++) {
            // Returns the first preorder match under the root, or null; with wantselected true the
            // match is also selected and scrolled into view.
            Classtreenode findresult = findNode((Classtreenode) rootnode.getChildAt(i), classid, wantselected);
            if (findresult != null) {
                return findresult;
            }
        }
        return null;

    }

    /**
     * haltToCaret only decides whether the found node is selected; the search stops at the first
     * match either way.
     */
    private Classtreenode findNode(Classtreenode classtreenode, String classid, boolean haltToCaret) {
        if (classtreenode.getClassid().equals(classid)) {

            if (haltToCaret) {
                selectNode(classtreenode);
            }
            return classtreenode;
        } else {
            for (int i = 0; i < classtreenode.getChildCount(); i++) {
                Classtreenode findresult = findNode((Classtreenode) classtreenode.getChildAt(i), classid, haltToCaret);
                if (findresult != null) {
                    return findresult;
                }
            }
            return null;
        }
    }

    protected class ClasstreecellRender extends DefaultTreeCellRenderer {
        public ClasstreecellRender() {

        }

        /**
         * Every DefaultMutableTreeNode cell gets the same icon, read from resources again on each
         * call; other values keep the default look.
         */
        public java.awt.Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean bWantFocus) {
            Component comp = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, bWantFocus);
            if (!(value instanceof DefaultMutableTreeNode)) {
                return comp;
            }
            String icon = "catalog16.png";
            Object o =  ((DefaultMutableTreeNode) value).getUserObject();

            setIcon(loadIcon(icon));

            return this;
        }


        /**
         * Returns the same 400 by 20 size for every cell, whatever its text.
         */
        public Dimension getPreferredSize() {
            return new Dimension(400, 20);
        }
    }

    /**
     * Reads the image relative to this class's package. A missing resource gives a null stream and
     * ImageIO.read then throws; the error is logged and null is returned, so the cell has no icon.
     */
    ImageIcon loadIcon(String icon) {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream("" + icon);
            BufferedImage image = ImageIO.read(in);
            return new ImageIcon(image);
        } catch (Exception ex) {
            logger.error("error load " + icon, ex);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the same root-to-node path as selectNode and returns it without selecting anything.
     */
    public TreePath createTreepath(Classtreenode treenode) {
        Vector<DefaultMutableTreeNode> pathNodes = new Vector<DefaultMutableTreeNode>();
        DefaultMutableTreeNode n = treenode;
        for (; n != null; n = (DefaultMutableTreeNode) n.getParent()) {

            pathNodes.insertElementAt(n, 0);
        }
        DefaultMutableTreeNode[] pathnodesarray = new DefaultMutableTreeNode[pathNodes.size()];
        for (int i = 0; i < pathnodesarray.length; i++) {
            pathnodesarray[i] = pathNodes.get(i);
        }
        return new TreePath(pathnodesarray);



    }

}
