/*
 * Builds a Swing tree of text documents from one directory. loadTextnodes uses readTextnode to
 * take each .txt file's first line as a comma-separated category path and its second line as the
 * title. loadDir sorts those nodes by path, and addTextnodes/addTextnode file each one under nodes
 * found by findNodeByClasspath. Category nodes are not separate objects: the first document whose
 * path element is missing becomes the node for that element, and later documents with a matching
 * path attach beneath it. The body text stays in the file each node references.
 */
package com.callebex.np.treetextview;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 自动加载指定目录下的文本文件动态产生Tree.每个文本文件的第一行是文本文件的分类路径.例如A.txt:
 *   <br>
 *   java, sql <br>
 *   abcdef <br>
 *   对应的Tree如下:
 *   根节点-》java-》sql-》A.txt <br>
 *   分类路径可以是0~n个.可以在某个节点下留空文档. <br>
 *   第二行是标题<br>
 *   其余的全部是正文<br>
 *
 */
public class Textloader {


    public Textloader() {
    }

    /**
     * 读取目录下的<b>.txt</b>文本文件(不含子目录)并构造成Tree,以DefaultMutableTreeNode对象返回Tree的根节点
     * @param dir 文档目录
     * @param roottile 自定义根节点的名称
     * @return 返回根节点
     * 
     * @throws Exception
     */
    public DefaultMutableTreeNode loadDir(File dir, String roottile) throws
            Exception {
        // The root gets its own Textnode whose path stays empty, so an empty path element matches
        // it in findNodeByClasspath.
        Textnode textnode = new Textnode();
        textnode.setTitle(roottile);
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(textnode);
        Vector vtn = loadTextnodes(dir);
        // Sorting by the raw path string puts "java" before "java,sql", so the shorter path is
        // placed first and its node becomes the parent the longer one is found under.
        Collections.sort(vtn, new Textnode());
        addTextnodes(root, vtn);

        return root;
    }


    /**
     * 添加所有文档文件到根节点下
     * @param rootnode TreeNode
     * @param vtextnodes Vector
     */
    void addTextnodes(DefaultMutableTreeNode rootnode, Vector<Textnode> vtextnodes) {
        for (Enumeration e = vtextnodes.elements(); e.hasMoreElements(); ) {
            Textnode textnode = (Textnode) e.nextElement();
            this.addTextnode(rootnode, textnode);
        }
    }

    /**
     * 根据分类路径添加文档节点
     * @param root TreeNode
     * @param textnode TextTreeNode
     */
    void addTextnode(DefaultMutableTreeNode root, Textnode textnode) {
        String classpath = textnode.getClasspath();
        // Elements are not trimmed: "java, sql" yields "java" and " sql". An empty first line
        // gives one empty element, which matches the root, so that document lands directly under
        // the root.
        String[] paths = classpath.split(",");
        DefaultMutableTreeNode trynode, node = root;
        boolean added = false;
        for (int i = 0; paths != null && i < paths.length; i++) {
            // Each element is looked up in the whole tree from the root, not only under node, and
            // the first depth-first match is taken.
            trynode = this.findNodeByClasspath(root, paths[i]);
            if (trynode == null) {
                // A missing element gets a node carrying this document's own Textnode, and that
                // node then serves as the category node for later documents.
                trynode = new DefaultMutableTreeNode(textnode);
                node.add(trynode);
                added = true;
            }
            node = trynode;
        }
        // When every element already existed, the document is appended as a leaf under the last
        // matched node; a second "java,sql" file goes under the first one's node.
        if (!added) {
            node.add(new DefaultMutableTreeNode(textnode));
        }
    }

    /**
     * 在节点下查找指定的分类路径.例如节点:
     * <br>
     *  根节点-》java-》sql-》A.txt <br>
     *输入的查找条件是:sql,则返回java-》sql节点.
     * @param rootnode TreeNode
     * @param classtext String
     * @return TreeNode
     */
    DefaultMutableTreeNode findNodeByClasspath(DefaultMutableTreeNode rootnode,
                                                           String classtext) {
        Textnode textnode = (Textnode) rootnode.getUserObject();
        String classpath = textnode.getClasspath();
        //防止部分匹配:例如class和abc-class,两个是不能匹配的
        if (classpath.endsWith(classtext)) {
            //执行末尾匹配:abc-class的Class,abc-Class,aa-class都不能匹配
            int pos = classpath.lastIndexOf(classtext);
            if (pos == 0) { //前面没有字符,是匹配的
                return rootnode;
            }
            else {
                if (classpath.charAt(pos - 1) == ',') {
                    //前面有,,说明也是独立的字符,认为匹配
                    return rootnode;
                }
            }
        }

        // Otherwise search the children depth-first and return the first hit; null means nothing
        // in this subtree matches.
        for (int i = 0; i < rootnode.getChildCount(); i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                    rootnode.getChildAt(i);
            DefaultMutableTreeNode trynode = this.findNodeByClasspath(node,
                    classtext);
            if (trynode != null) {
                return trynode;
            }
        }
        return null;
    }

    /**
     * 加载文件夹dir下的所有txt文件生成Treenode List
     * @param dir File
     * @return Vector
     * @throws Exception
     */
    Vector<Textnode> loadTextnodes(File dir) throws Exception {
        Vector<Textnode> vtextnodes = new Vector<Textnode>();
        // listFiles gives null when dir cannot be listed, which yields an empty list; the suffix
        // test is case-sensitive, so "A.TXT" is skipped.
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File f = files[i];
            if (f.isDirectory()) {
            } else {
                if (f.getName().endsWith(".txt")) {
                    Textnode textnode = this.readTextnode(f);
                    vtextnodes.add(textnode);
                }
            }
        }
        return vtextnodes;
    }

    /**
     * 读取一个txt文件生成TextTreeNode
     * @param textfile xxx.txt
     * @return Textnode
     * @throws Exception 生成失败
     */
    Textnode readTextnode(File textfile) throws Exception {
        BufferedReader bufferdReader = null;
        try {
            // FileReader decodes with the platform default charset; only two lines are read, and
            // the reader is closed in finally even when reading fails.
            bufferdReader = new BufferedReader(new FileReader(textfile));
            String classpath = bufferdReader.readLine();
            String title = bufferdReader.readLine();
            Textnode textnode = new Textnode();
            // A file with fewer than two lines keeps the empty default path or title.
            if (classpath != null) {
                textnode.setClasspath(classpath);
            }
            if (title != null) {
                textnode.setTitle(title);
            }
            textnode.setFile(textfile);
            return textnode;
        }
        finally {
            if (bufferdReader != null) {
                bufferdReader.close();
            }
        }
    }

    public static void main(String[] args) {
        Textloader textloader = new Textloader();
        // The path resolves against the working directory, and the built tree is discarded.
        File dir = new File("guide");
        try {
            textloader.loadDir(dir, "ngpcs guide");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
