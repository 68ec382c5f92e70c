/*
 * Left side of the main window: a vertical split with an operation-group tree above, and a
 * report-directory tree with a refresh button below. The operation tree is built once from
 * NpopManager's top group, with a newly created group inserted first. Report directories load on
 * the first double-click on the report tree, or on each refresh press. The divider position is
 * read from conf/mainform.properties and written back there, and callers attach selection
 * listeners to either tree through the public methods.
 */
package com.callebex.npclient.system;

import com.callebex.nfn.utils.ImageLoader;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.env.Configer;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.runop.Opgroup;
import com.callebex.np.util.DecimalHelper;
import com.callebex.npserver.rptcenter.RptcentMgr;
import com.callebex.npserver.rptcenter.setup.Rptdirtree;
import com.callebex.npserver.rptcenter.wrap.RptcentdirWrap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Category;

/**
 * 框架左边树型结构面板
 *
 */
public class LeftPanel extends JPanel
{
    private static final long serialVersionUID = 1L;
    private JTree tree;
    private JScrollPane treeScroll;
    private Icon nodeIcon = null;

    Category log = Category.getInstance(LeftPanel.class);
    private Opgroup commonGroup;

    Rptdirtree rptdirTree = null;

    RptcentdirWrap rootDir = null;

    /**
     * Key under which the divider position is stored in conf/mainform.properties. initLayout reads
     * it and DividerListener writes it.
     */
    String splitKey = "leftsplitlocation";

    /**
     * nodeIcon is loaded before initLayout because buildTree, called from there, hands it to the
     * tree renderer.
     */
    protected LeftPanel()
   {
      nodeIcon = ImageLoader.getIcon(this.loadImage("node.png"));
      setLayout(new BorderLayout());
      initLayout();
   }

   //上方为操作树，下方为报表目录树
   private void initLayout()
   {
	   Container topcont;
	   
	   JSplitPane splitpane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
	   topcont=this;
	   topcont.add(splitpane,BorderLayout.CENTER);
	      
	      treeScroll = createTreePane();
	      treeScroll.setBorder(BorderFactory.createEmptyBorder());
	      splitpane.setLeftComponent(treeScroll);

	      rptdirTree = new Rptdirtree();
	      // The first double-click loads the reports. The flag is set after the call whether or
	      // not refreshReports succeeded, so later double-clicks do nothing, and the refresh
	      // button is the way to reload.
	      rptdirTree.addMouseListener(new MouseAdapter(){
	    	  public void mouseClicked(MouseEvent e){
	    		  if (e.getClickCount()>1 && !reportsLoaded){
	    			  refreshReports();
	    			  reportsLoaded = true;
	    		  }
	    	  }
	      });
	      
	      JPanel pan = new JPanel();
	      pan.setLayout(new BorderLayout());
	      pan.add(new JButton(new AbstractAction("刷新报表菜单") {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Each press drops the stored list and loads it from the server again, so reports
				// made since the last load appear and the folder that was showing stays selected.
				RptcentMgr.getInstance().reset();
				refreshReports();
				
			}
		}), BorderLayout.SOUTH);
	      pan.add(new JScrollPane(rptdirTree),BorderLayout.CENTER);
	      splitpane.setRightComponent(pan);
	      // The default of 500 pixels is kept unless the saved value compares as at least 10.
	      // Example: a saved "320" gives 320, while a saved "5" keeps 500.
	      int dividerpos = 500;

	      Configer	conf = new Configer(new
                  File("conf/mainform.properties"));
   
	      String splitvalue = conf.get(this.splitKey);
	      if (DecimalHelper.comparaDecimal(splitvalue,"10")>=0){
	         dividerpos = Integer.parseInt(splitvalue);
	      }
	      // The listener is attached only after the initial location is set, so restoring the
	      // saved value does not immediately write it back to the file.
	      splitpane.setDividerLocation(dividerpos);
	      splitpane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY,
	         new DividerListener());
   }

   /**
    * Records the changes of divider position and save them into
    * configuration conf/mainform.properties.
    */
   class DividerListener implements PropertyChangeListener
   {
      /**
       * Every location change reopens the file, stores the new position under splitKey and saves
       * it, so the split is restored on the next start.
       */
      public DividerListener()
      {
      }

      public void propertyChange(PropertyChangeEvent e)
      {
         System.out.println("prop changed :"+e.getPropertyName());
         JSplitPane p = (JSplitPane) e.getSource();
         Configer	conf = new Configer(new
                     File("conf/mainform.properties"));
         conf.put(splitKey,String.valueOf(p.getDividerLocation()));
         conf.saveConfigfile();

      }
   }

   class TreePopupListener
   extends MouseAdapter
{
   /**
    * Only a right-click opens the menu, and the menu is built afresh each time. It offers expand
    * all, collapse all, and a resize of the main panel.
    */
   public void mouseClicked(MouseEvent e)
   {
      if (e.getButton() == MouseEvent.BUTTON3) {
         JPopupMenu popup = new JPopupMenu();
         JMenuItem item = null;
         item = new JMenuItem(new AbstractAction("全部展开")
         {
            public void actionPerformed(ActionEvent e)
            {
               setAllExpanded(tree,
                              new TreePath(tree.getModel().getRoot()), true);
            }
         });
         popup.add(item);

         item = new JMenuItem(new AbstractAction("全部收缩")
         {
            public void actionPerformed(ActionEvent e)
            {
               setAllExpanded(tree,
                              new TreePath(tree.getModel().getRoot()), false);
               // The root is hidden, so it is expanded again after collapsing to keep the
               // top-level groups visible.
               tree.expandPath(new TreePath(tree.getModel().getRoot()));
            }
         });
         popup.add(item);
         item = new JMenuItem(new AbstractAction("自适应窗口")
         {
            public void actionPerformed(ActionEvent e)
            {
               Clientframe.getClientframe().getMainpanel().resizeByDefault();
            }
         });
         popup.add(item);
         popup.show((Component)e.getSource(), e.getX(), e.getY());
      }

   }
}

   /**
    * If expand is true, expands all nodes in the tree. Otherwise, collapses all
    * nodes in the tree.
    *
    * @param tree JTree
    * @param parent TreePath
    * @param expand boolean
    */
   private static void setAllExpanded(JTree tree, TreePath parent, boolean expand)
   {
      // Children are handled before the path itself, so deeper nodes are expanded or collapsed
      // before their parents. expandPath on a leaf has no effect.
      TreeNode node = (TreeNode) parent.getLastPathComponent();

      if (node.getChildCount() >= 0) {
         for (Enumeration e = node.children(); e.hasMoreElements(); ) {
            TreeNode n = (TreeNode) e.nextElement();
            TreePath path = parent.pathByAddingChild(n);
            setAllExpanded(tree, path, expand);
         }
      }

      if (expand) {
         tree.expandPath(parent);
      }
      else {
         tree.collapsePath(parent);
      }

   }

   private JScrollPane createTreePane()
   {
      // Must run first, because it creates the tree that the scroll pane wraps.
      buildTree();

      // creates the scroll pane and returns it
      JScrollPane scrollPane = new JScrollPane(tree);
      scrollPane.setAutoscrolls(true);
      return scrollPane;

   }

   public void setTreeShowstyle()
   {

      if (tree != null) {
         // Selects row 0, which with the root hidden is the group inserted at index 0 by
         // buildTree. Any selection listeners already added are notified.
         tree.setSelectionInterval(0, 0);
         tree.putClientProperty("JTree.lineStyle", "Horizontal");
      }
   }

     /**
      * Build a JTree based on the group in NpopManager
      */
     private void buildTree() {
       // A missing top group is replaced by an empty placeholder, so the tree still builds.
       Opgroup topgroup = NpopManager.getInst().getTopgroup();
       if (topgroup==null){
         topgroup = new Opgroup("未定义");
       }
       DefaultMutableTreeNode top = new DefaultMutableTreeNode(topgroup);
       this.addSubgroups(top, topgroup);
       commonGroup = new Opgroup("常用功能");
       DefaultMutableTreeNode cpnode = new DefaultMutableTreeNode(commonGroup);
       // Inserted after addSubgroups has run, so this group comes before all the loaded subgroups.
       top.insert(cpnode, 0);
       tree = new JTree(top);
       // Assumes the tree's default renderer, and gives open, closed and leaf nodes the same icon.
       DefaultTreeCellRenderer renderToUse = (DefaultTreeCellRenderer)
           tree.getCellRenderer();
       renderToUse.setOpenIcon(nodeIcon);
       renderToUse.setClosedIcon(nodeIcon);
       renderToUse.setLeafIcon(nodeIcon);
       tree.setCellRenderer(renderToUse);
       tree.addMouseListener(new TreePopupListener());

       tree.setRootVisible(false);
       tree.setShowsRootHandles(true);

     }

   public void setSelectionListener(TreeSelectionListener sl){
      // Covers only the operation tree; the report tree takes listeners through
      // addRpttreelistener.
      this.tree.addTreeSelectionListener(sl);
   }

     //根据当前组中的子组列表在树中添加新的节点
     private void addSubgroups(DefaultMutableTreeNode node, Opgroup group) {
       // Walks depth-first in vector order. Each node holds the Opgroup itself as its user object,
       // so the tree reflects the groups as they stood when it was built.
       Vector subgroups = group.getSubgroups();
       for (Enumeration en = subgroups.elements(); en.hasMoreElements(); ) {
         Opgroup subg = (Opgroup) en.nextElement();
         DefaultMutableTreeNode subnode = new DefaultMutableTreeNode(subg);
         node.add(subnode);
         addSubgroups(subnode, subg);
       }
     }

     //get the tree

     public JTree getTree()
     {
        return tree;
     }
   /**
    * ref is resolved relative to this class's package. A missing or unreadable resource is logged
    * and gives null, which the constructor passes straight to ImageLoader.getIcon.
    */
   BufferedImage loadImage(String ref)
   {
     BufferedImage bimg=null;
     InputStream in = getClass().getResourceAsStream(ref);
     if(in == null){
        log.error("load image " + ref + " failure");
        return null;
     }
     try{
       bimg = ImageIO.read(in);
     }catch(IOException e){
        log.error("load image " + ref + " failure",e);
        return null;
     }finally{
       try{
       if(in != null)
        in.close();
       }catch(IOException e){}
     }

     return bimg;
  }
  
  /**
   * Guards only the double-click path; the refresh button reloads regardless of it.
   */
  private boolean reportsLoaded = false;
  
  /**
   * Remembers the selected directory, rebinds the tree to the root from RptcentMgr, then reselects
   * the remembered directory if there was one. Any exception is shown in an error dialog with its
   * message, and the flag stays as it was.
   */
  void refreshReports(){
		RptcentdirWrap lastActiveNode =rptdirTree.getCurrentdir();
		ClientRequest clireq = new ClientRequest("rptcent:下载报表清单");
		
		try {
			rootDir = RptcentMgr.getInstance().getRootdir();
			
			rptdirTree.bind(rootDir);
			if(lastActiveNode!=null){
				rptdirTree.activeByobject(lastActiveNode);
			}
			reportsLoaded = true;
		} catch (Exception ex1) {
			
		    CMessageDialog.errorMessage((Frame)null, "错误", ex1.getMessage());
		}
	}

  
  public void addRpttreelistener(TreeSelectionListener treeselectionlistener) {
	  rptdirTree.addTreeSelectionListener(treeselectionlistener);	  
  }
  
  public void clearRpttreeselection(){
	  rptdirTree.clearSelection();
  }
  public void clearOptreeselection(){
	  tree.clearSelection();
  }
  
  public Rptdirtree getTreerptdir(){
	  return rptdirTree;
  }
  
}
