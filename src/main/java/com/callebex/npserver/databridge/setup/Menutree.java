/*
 * Builds and drives the navigation tree of a data-bridge setup screen: each tree node stands for
 * one part of a Databridgewrap, and selecting a node shows that node's setup component in the
 * parent DatabridgesetupPane. bind rebuilds the whole model from a Databridgewrap, and the
 * NodeactionListener callbacks add, remove, reorder or reselect nodes while keeping the wrap's
 * ltrans and trancodes lists in step. selectedNode is the shared state: before any selection moves
 * away, its onconfirm is consulted, and a nonzero result keeps it as the current node.
 * setParentpane must be called before a selected node with a setup pane is reached, and bind
 * before any callback that reads databridge.
 */
package com.callebex.npserver.databridge.setup;

import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.npserver.databridge.setup.menutreenodes.Aftersavemenunode;
import com.callebex.npserver.databridge.setup.menutreenodes.Columnassignmenunode;
import com.callebex.npserver.databridge.setup.menutreenodes.DatabridgenameNode;
import com.callebex.npserver.databridge.setup.menutreenodes.Dbtablenode;
import com.callebex.npserver.databridge.setup.menutreenodes.LTranmenuNode;
import com.callebex.npserver.databridge.setup.menutreenodes.LogictableNode;
import com.callebex.npserver.databridge.setup.menutreenodes.LtranbackwardLogictablesmenunode;
import com.callebex.npserver.databridge.setup.menutreenodes.LtranbackwardRelatemenunode;
import com.callebex.npserver.databridge.setup.menutreenodes.Ltranbackwardnode;
import com.callebex.npserver.databridge.setup.menutreenodes.Ltrannode;
import com.callebex.npserver.databridge.setup.menutreenodes.Menutreenode;
import com.callebex.npserver.databridge.setup.menutreenodes.Relatecolnode;
import com.callebex.npserver.databridge.setup.menutreenodes.Servicenode;
import com.callebex.npserver.databridge.setup.menutreenodes.SrcDatasourceNode;
import com.callebex.npserver.databridge.setup.menutreenodes.TargetDatasourceNode;
import com.callebex.npserver.databridge.setup.menutreenodes.TrancodeNode;
import com.callebex.npserver.databridge.setup.menutreenodes.TrancodemenuNode;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranbackwardwrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;
import com.callebex.npserver.databridge.wrapper.TrancodeWrap;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Category;

public class Menutree extends JTree implements NodeactionListener{
	/**
	 * Null until setParentpane is called; SelectionHandler and the delete callbacks call
	 * placeSetupcomp on it.
	 */
	DatabridgesetupPane parentPane=null;
	/**
	 * The node whose setup pane is shown; it is not always the tree's selection path, since the
	 * delete callbacks set it directly.
	 */
	Menutreenode  selectedNode=null;
	
	Category logger=Category.getInstance(Menutree.class);
	
	public Menutree(){
		super();
		this.initTreeModel();
		this.getSelectionModel().addTreeSelectionListener(new SelectionHandler());
		setCellRenderer(new MenuCellRenderer());
		this.setRootVisible(true);
	}
	public DatabridgesetupPane getParentpane() {
		return parentPane;
	}
	public void setParentpane(DatabridgesetupPane parentpane) {
		this.parentPane = parentpane;
	}
	/**
	 * Placeholder model used until bind replaces the root with a fully built tree.
	 */
	void initTreeModel(){
    	DefaultTreeModel modelinit =(DefaultTreeModel)this.getModel();
    	DatabridgenameNode  rootnode=new DatabridgenameNode(this);
    	modelinit.setRoot(rootnode);
    	rootnode.add(new SrcDatasourceNode());
    }
	
	@Override
	public void nodeChanged(Menutreenode node) {
		((DefaultTreeModel)this.getModel()).nodeChanged(node); 
		this.invalidate();
		this.validate();
		this.repaint();
	}
	class SelectionHandler implements TreeSelectionListener{

		/**
		 * Runs on every selection change, including the ones made by setSelectionPath inside bind
		 * and the node-creation methods.
		 */
		@Override
		public void valueChanged(TreeSelectionEvent e) {
			if (selectedNode!=null){
				// A nonzero onconfirm keeps the old node as selectedNode and its pane in place, so
				// unconfirmed edits are not left behind.
				if (selectedNode.onconfirm()!=0){
					return;
				}
			}
			TreePath selpath=getSelectionPath();
			if (selpath==null){return;}
			Object selnode=selpath.getLastPathComponent();
			if (selnode==null){return;}
			selectedNode =(Menutreenode)selnode;
			if (selectedNode.getSetuppane()==null){
				String background="0";
			}
			else{
				parentPane.placeSetupcomp(selectedNode.getSetuppane());
				
			}
			
		}
		
	}
	/**
	 * Replaces the root and every child, so nodes bound earlier are dropped; callers that need a
	 * node afterwards must look it up again, as the move methods do.
	 */
	public void bind(Databridgewrap databridge) {
		this.databridge = databridge;
		
		DefaultTreeModel modelinit =(DefaultTreeModel)this.getModel();
    	DatabridgenameNode  rootnode=new DatabridgenameNode(this);
    	rootnode.bind(modelinit,databridge);
    	modelinit.setRoot(rootnode);

		SrcDatasourceNode srcdsnode=new SrcDatasourceNode(this);
		srcdsnode.bind(this.databridge);
		modelinit.insertNodeInto(srcdsnode,rootnode,rootnode.getChildCount());
		
		// The source logic table is always labelled with this fixed source marker before its node
		// is bound.
		databridge.srclogictable.sourcetarget="源数据源";
		LogictableNode  srclogictablenode =new LogictableNode(this);    	
		String pre="源逻辑表";
		srclogictablenode.setPrefix(pre);
    	srclogictablenode.bind(modelinit,srclogictablenode,this.databridge,this.databridge.srclogictable,
    			this.databridge.srcds,null);
    	modelinit.insertNodeInto(srclogictablenode,rootnode,rootnode.getChildCount());
    	
    	LTranmenuNode  ltranmenunode=new LTranmenuNode (this);
    	ltranmenunode.bind(this.databridge);
    	modelinit.insertNodeInto(ltranmenunode, rootnode,rootnode.getChildCount());
    	
    	// Only direction 0 and 1 get nodes; a wrap with any other direction value is kept in
    	// ltrans but not shown.
    	Iterator<Ltranwrap> it=databridge.ltrans.iterator();
    	while(it.hasNext()){
    		Ltranwrap ltranwrap=it.next();
    		// direction 0: forward transform, 1: backward transform
    		if (ltranwrap.direction==0){
	    		Ltrannode ltrannode=new Ltrannode(this);
				// Unlike most nodes here, the transform node is inserted before bind, so it
				// already has its parent in the model when bind runs.
				modelinit.insertNodeInto(ltrannode,ltranmenunode,ltranmenunode.getChildCount());
				ltrannode.bind(modelinit,databridge, this.databridge.srclogictable, ltranwrap);
    		}
    		else if (ltranwrap.direction==1){
	    		Ltranbackwardnode ltranbackwardnode=new Ltranbackwardnode(this);
				modelinit.insertNodeInto(ltranbackwardnode,ltranmenunode,ltranmenunode.getChildCount());
				ltranbackwardnode.bind(modelinit,databridge, (Ltranbackwardwrap)ltranwrap);
    		}
		}
    	
    	Servicenode servicenode=new Servicenode(this);
    	servicenode.bind(this.databridge);
    	modelinit.insertNodeInto(servicenode, rootnode, rootnode.getChildCount());
    	
    	
    	// getRowCount grows as rows expand, so this one loop also opens children revealed by
    	// earlier expansions.
    	for (int row=0;row<this.getRowCount();row++){
    		this.expandRow(row);
    	}
    	// Selecting the root fires SelectionHandler, which first asks the previously selected node
    	// to confirm.
    	TreePath selpath=new TreePath(new Menutreenode[]{rootnode});
    	this.setSelectionPath(selpath);
		
	}
	/**
	 * Returns -1 when the current node refuses confirmation and 0 otherwise, also when no node is
	 * selected.
	 */
	public int confirm() {
		if (selectedNode!=null){
			if (selectedNode.onconfirm()!=0){
				return -1;
			}
		}
		return 0;
	}
	/**
	 * Set only by bind; the callbacks below read it and fail if bind has not run.
	 */
	Databridgewrap databridge;

	@Override
	public void newLtrannode(Menutreenode parentnode,Ltranwrap ltran) {
		DefaultTreeModel modelinit =(DefaultTreeModel)this.getModel();
		Ltrannode ltrannode=new Ltrannode(this);
		ltrannode.bind(modelinit,databridge, databridge.srclogictable, ltran);
		modelinit.insertNodeInto(ltrannode,parentnode,parentnode.getChildCount());
		doselectNode(ltrannode);
		
	}
	@Override
	public void newLtranbackwardnode(Menutreenode parentnode,Ltranbackwardwrap ltran) {
		DefaultTreeModel modelinit =(DefaultTreeModel)this.getModel();
		Ltranbackwardnode ltrannode=new Ltranbackwardnode(this);
		ltrannode.bind(modelinit,databridge, ltran);
		modelinit.insertNodeInto(ltrannode,parentnode,parentnode.getChildCount());
		doselectNode(ltrannode);
		
	}
	/**
	 * Builds the root-first path by walking parents and prepending each one; for a node three
	 * levels down the vector becomes [root, menu, parent, node].
	 */
	public void doselectNode(Menutreenode ltranode) {
		Vector vp=new Vector();
		vp.add(ltranode);
		Menutreenode curnodetmp=ltranode;
		while (true){
			curnodetmp=(Menutreenode)curnodetmp.getParent();
			if (curnodetmp==null){
				break;
			}
			vp.insertElementAt(curnodetmp, 0);
		}		
		Menutreenode[] cpaths=new Menutreenode[vp.size()];
		for (int u=0;u<cpaths.length;u++){
			cpaths[u]=(Menutreenode)vp.get(u);
		}
		TreePath selpath=new TreePath(cpaths);
    	setSelectionPath(selpath);
	}
	
	/**
	 * Adds a new empty TrancodeWrap to the model data first, then inserts and binds its node, then
	 * selects it.
	 */
	@Override
	public void newTrancode(Databridgewrap databridge,Ltranwrap ltran, 
			Datasourcewrap ds, Menutreenode parentnode, Logictablewrap logictablewrap) {
		TrancodeWrap dadeletednwrap=new TrancodeWrap();
		// The new code inherits source or target side from the owning logic table.
		dadeletednwrap.sourcetarget=logictablewrap.sourcetarget;
    	logictablewrap.trancodes.add(dadeletednwrap);
    	TrancodeNode  logictablenode =new TrancodeNode(this);    	
    	DefaultTreeModel modelinit =(DefaultTreeModel)this.getModel();
		modelinit.insertNodeInto(logictablenode,parentnode,parentnode.getChildCount());
		
		logictablenode.bind(databridge,ltran,modelinit,parentnode,dadeletednwrap,logictablewrap);
		
    	// Same root-first path walk as doselectNode, starting from the parent instead of the node.
    	Vector vp=new Vector();
		vp.add(logictablenode);
		Menutreenode curnodetmp=(Menutreenode)logictablenode.getParent();
		while (true){			
			if (curnodetmp==null){
				break;
			}
			else{
				vp.insertElementAt(curnodetmp, 0);
			}
			curnodetmp=(Menutreenode)curnodetmp.getParent();			
		}		
		Menutreenode[] cpaths=new Menutreenode[vp.size()];
		for (int u=0;u<cpaths.length;u++){
			cpaths[u]=(Menutreenode)vp.get(u);
		}
		TreePath selpath=new TreePath(cpaths);
    	this.setSelectionPath(selpath);
		
		
	}
	@Override
	public void deletedTrancode(TrancodeNode trancode) {
		Menutreenode parentnode=(Menutreenode)trancode.getParent();
		// Sets selectedNode directly without changing the tree selection, so SelectionHandler and
		// onconfirm are not run for the deleted code's node.
		this.selectedNode=parentnode;
		parentPane.placeSetupcomp(parentnode.getSetuppane());
	}
	
	
	
	class MenuCellRenderer extends DefaultTreeCellRenderer{
		
		public MenuCellRenderer(){
			
		}
		

		/**
		 * Node types not listed below keep the default leaf or folder icon set by the superclass
		 * call.
		 */
		@Override
		public Component getTreeCellRendererComponent(
				JTree tree, Object value, boolean sel,
				boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			
			super.getTreeCellRendererComponent(
		                        tree, value, sel,
		                        expanded, leaf, row,
		                        hasFocus);
			if (value instanceof DatabridgenameNode){
				// Icons are read again from resources on every render call; nothing is cached.
				this.setIcon(loadIcon("databridge.png"));
			}
			else if (value instanceof LTranmenuNode){
				this.setIcon(loadIcon("ltran.png"));
			}
			else if (value instanceof Ltrannode){
				this.setIcon(loadIcon("ltran.png"));
			}
			else if (value instanceof SrcDatasourceNode){
				this.setIcon(loadIcon("datasource.png"));
			}
			else if (value instanceof TargetDatasourceNode){
				this.setIcon(loadIcon("datasource.png"));
			}
			else if (value instanceof LogictableNode){
				this.setIcon(loadIcon("logictable.png"));
			}
			else if (value instanceof LtranbackwardLogictablesmenunode){
				this.setIcon(loadIcon("logictable.png"));
			}
			else if (value instanceof Dbtablenode){
				this.setIcon(loadIcon("dbtable.png"));
			}
			else if (value instanceof Columnassignmenunode){
				this.setIcon(loadIcon("columnassign.png"));
			}
			
			else if (value instanceof Relatecolnode){
				this.setIcon(loadIcon("relatecol.png"));
			}
			else if (value instanceof LtranbackwardRelatemenunode){
				this.setIcon(loadIcon("relatecol.png"));
			}
			else if (value instanceof TrancodemenuNode){
				this.setIcon(loadIcon("trancode.png"));
			}
			else if (value instanceof TrancodeNode){
				this.setIcon(loadIcon("trancode.png"));
			}
			else if (value instanceof Aftersavemenunode){
				this.setIcon(loadIcon("aftersave.png"));
			}
			
			return this;
		}
		

		@Override
		public Dimension getPreferredSize() {
			// Every row reports a fixed 400 by 20 size, whatever its text length.
			return new Dimension(400,20);
		}
	}
	/**
	 * Resolves images/ relative to this class's package; an IOException is logged and null is
	 * returned, which leaves the cell without an icon.
	 */
	ImageIcon loadIcon(String iconname){
		InputStream is=null;
		try{
			is=this.getClass().getResourceAsStream("images/"+iconname);
			BufferedImage  bis=ImageIO.read(is);
			return new ImageIcon(bis);
		}
		catch(IOException  e){
			logger.error("error", e);
		}
		finally{
			if (is!=null){
				try {
					is.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				
			}
		}
		return null;
	}

	@Override
	public void deletedLtran(Ltrannode ltran) {
		// The wrap is removed from the data first; the parent is captured before
		// removeNodeFromParent because the node has no parent afterwards.
		this.databridge.deleteLtran(ltran.getLtranwrap());
		Menutreenode parentnode=(Menutreenode)ltran.getParent();
		((DefaultTreeModel)getModel()).removeNodeFromParent(ltran);
		this.selectedNode=parentnode;
		parentPane.placeSetupcomp(parentnode.getSetuppane());
		
	}
	@Override
	public void deletedLtranbackward(Ltranbackwardnode ltran) {
		this.databridge.deleteLtranbackward((Ltranbackwardwrap)ltran.getLtranbackward());
		Menutreenode parentnode=(Menutreenode)ltran.getParent();
		((DefaultTreeModel)getModel()).removeNodeFromParent(ltran);
		this.selectedNode=parentnode;
		parentPane.placeSetupcomp(parentnode.getSetuppane());
		
	}

	@Override
	public void logictablenameChanged(Logictablewrap logictable,String oldname,String newname) {
		// One event per transform, each with the logic table as its source, so every transform can
		// update references to the old name.
		Iterator<Ltranwrap> it=databridge.ltrans.iterator();
		while (it.hasNext()){
			Ltranwrap ltran=it.next();
			
			PropertyChangeEvent pce=new PropertyChangeEvent(logictable,"logictablename",oldname,newname);
			ltran.getLogictablenamehandler().propertyChange(pce);
			
		}
		
	}
	/**
	 * Only the currently selected node is told about the save.
	 */
	public void onSaved() {
		if (this.selectedNode!=null){
			this.selectedNode.onSaved();
		}
		
	}
	@Override
	public void ltranMoveUp(Ltranwrap ltranwrap) {
		// Example: ltrans [A,B,C] and moving B up gives index 1, removal gives [A,C], insertion at
		// 0 gives [B,A,C].
		int currenti=this.indexOfLtran(ltranwrap);
		if (currenti==0){
			CMessageDialog.warnMessage((Frame)null, "错误",
					"逻辑转换已是第一个不能上移"+ltranwrap.ltranname);
			return;
		}
		this.databridge.ltrans.remove(currenti);
		this.databridge.ltrans.insertElementAt(ltranwrap, currenti-1);
		// The move changes only the data list, so the tree is rebuilt from it and the moved node
		// is found again by identity.
		this.bind(this.databridge);
		DefaultTreeModel dtm=(DefaultTreeModel)this.getModel();
		DefaultMutableTreeNode rootnode=(DefaultMutableTreeNode)dtm.getRoot();
		Ltrannode locatedlocation=findLtrannode(rootnode,ltranwrap);
		this.activeNode(locatedlocation);
	}
	/**
	 * Compares by reference, not equals, and returns -1 when the wrap is not in ltrans.
	 */
	private int indexOfLtran(Ltranwrap ltranwrap) {
		int currenti=-1;
		for (int u=0;u<this.databridge.ltrans.size();u++){
			Ltranwrap ltrantmp=this.databridge.ltrans.get(u);
			if (ltrantmp==ltranwrap){
				currenti=u;
				break;
			}
		}
		return currenti;
	}

	@Override
	public void ltranMoveDown(Ltranwrap ltranwrap) {
		int currenti=this.indexOfLtran(ltranwrap);
		// The last index is size minus one; with [A,B,C], C at index 2 cannot move down.
		if (currenti==this.databridge.ltrans.size()-1){
			CMessageDialog.warnMessage((Frame)null, "错误",
					"逻辑转换已是最后一个不能下移"+ltranwrap.ltranname);
			return;
		}
		this.databridge.ltrans.remove(currenti);
		this.databridge.ltrans.insertElementAt(ltranwrap, currenti+1);
		this.bind(this.databridge);
		DefaultTreeModel dtm=(DefaultTreeModel)this.getModel();
		DefaultMutableTreeNode rootnode=(DefaultMutableTreeNode)dtm.getRoot();
		Ltrannode locatedlocation=findLtrannode(rootnode,ltranwrap);
		this.activeNode(locatedlocation);
	}
	// depth-first search for the Ltrannode bound to the given wrap
	Ltrannode findLtrannode(DefaultMutableTreeNode parent,Ltranwrap ltranwrap) {
		
		// A match is by reference; the first one in depth-first order wins and null means no node
		// is bound to the wrap.
		if (parent instanceof Ltrannode){
			Ltrannode ltranode=(Ltrannode)parent;
			if (ltranode.getLtranwrap()==ltranwrap){return ltranode;}
		}
		for (int u=0;u<parent.getChildCount();u++){
			Ltrannode dd=this.findLtrannode((DefaultMutableTreeNode)parent.getChildAt(u), ltranwrap);
			if (dd!=null){	return dd;		}			
		}
		return null;
	}
	/**
	 * Same path construction as doselectNode but for any DefaultMutableTreeNode; a null target
	 * leaves the selection unchanged.
	 */
	public void activeNode(DefaultMutableTreeNode targetnode) {
		if (targetnode==null){return;}
		Vector vp=new Vector();
		vp.insertElementAt(targetnode,0);
		DefaultMutableTreeNode tmpn=(DefaultMutableTreeNode)targetnode.getParent();
		while (true){			
			if (tmpn==null){
				break;
			}
			else{
				vp.insertElementAt(tmpn, 0);
			}
			tmpn=(DefaultMutableTreeNode)tmpn.getParent();			
		}		
		Object[] cpaths=new Object[vp.size()];
		for (int u=0;u<cpaths.length;u++){
			cpaths[u]=vp.elementAt(u);
		}
		TreePath selpath=new TreePath(cpaths);
    	this.setSelectionPath(selpath);
		
	}
	
}
