/*
 * Shows a modal dialog with a checkbox tree of companies, loaded by a hierarchical SQL query
 * through RemotesqlHelper; subclasses can narrow the query through getOtherwheres. pack() must be
 * called: it builds the layout, which runs the query, wraps each row in a node, registers it in
 * nodesmap under its deptid and attaches it to an already-seen parent. Clicking a node toggles its
 * check and passes the new state down to all its descendants. F8 or the search button steps
 * through rows whose opcode or deptname contains the text. On OK the ids of the checked nodes are
 * joined into result, which getResult and getResultdbmodel read afterwards.
 */
package com.callebex.np.gui.control;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.util.DefaultNPParam;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Category;

public class DeptTree extends CDialogOkcancel {
	private static final long serialVersionUID = 1L;
	
	private static final  Category logger = Category.getInstance(DeptTree.class);  

	JTree tree;
	/**
	 * Holds every node in query order; onOk and freememory walk this array rather than the tree.
	 */
	DeptTreeNode[] nodes ;	
	

    //前台机将会从本方法获得选择的结果
    private String result = "";	
    //完整的查询结果
    private  DBTableModel  resultModel;
    
    
	public String getResult() {
		return result;
	}

	public DeptTree(Dialog parent, String title) throws HeadlessException {

		super(parent, title, true);
	}
	
	  /**
	   * The layout must exist before super.pack sizes the dialog. bindFilterKey comes last because
	   * it needs filterField, which is created during buildLayout.
	   */
	  public void pack(){
		  
		  this.buildLayout();
		 	super.pack();
		 	this.localCenter();
		 	this.bindFilterKey();
	  }
	  
	  public void actionPerformed(java.awt.event.ActionEvent event){
		
	  	super.actionPerformed(event);	
	  }
	
	private void buildLayout() {
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		// createTreeModel runs the query, so resultModel, nodes and nodesmap are only set once
		// this line has run.
		tree = new JTree(createTreeModel());
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.setCellRenderer(new TreeCellRendererPanel());
		tree.addMouseListener(new TreeNodeClickListener());
		CScrollPane scroll = (new CScrollPane(tree));
		scroll.setBorder(BorderFactory.createEmptyBorder());
		
		cp.add(scroll, "Center");
		cp.add(this.createOkcancelPane(), "South");
		cp.add(createFilterPanel(),"North");
	}
	private CPlainTextField filterField;
	private Component createFilterPanel(){
		JPanel p = new JPanel();
		p.setLayout(new FlowLayout());
		filterField   = new CPlainTextField();
		filterField.setPreferredSize(new Dimension(70,30));
		p.add(filterField);
		p.add(new JButton((new AbstractAction("搜索F8"){
			public void actionPerformed(ActionEvent arg0) {
				doFilter(filterField.getText());
				
			}
		})));
		return p;
	}



	/**
	 * Search state: lastFilter is the last text searched, filteredModel holds its matches, and
	 * filterIndex points at the current match.
	 */
	String lastFilter = null;
	
	int filterIndex = -1;
	private DBTableModel filteredModel;
	protected Map<String, DeptTreeNode>  nodesmap = null;
	/**
	 * Searching the same text again moves to the next match and wraps to 0 after the last one. New
	 * text rebuilds filteredModel from the resultModel rows whose opcode or deptname contains the
	 * uppercased text, so "ab" finds "AB01".
	 */
	protected void doFilter(String filtervalue) {
		filtervalue = filtervalue.trim();
		if(lastFilter!=null &&
				filtervalue.equals(lastFilter)){
			//循环查找
			if(filteredModel.getRowCount()>0){
				filterIndex++;
				if(filterIndex>=filteredModel.getRowCount()){
					filterIndex=0;
				}
			}
			
		}else{
			//全新查找
			{
				this.lastFilter = filtervalue;
				
				//建立过滤结果表模型
				this.filteredModel = resultModel.copyStruct();
				filtervalue = filtervalue.toUpperCase();
		
				for(int i=0;i<resultModel.getRowCount();i++){
					String code = resultModel.getItemValue(i, "opcode");
					String deptname = resultModel.getItemValue(i, "deptname");
					
					if(code.indexOf(filtervalue)>=0 || deptname.indexOf(filtervalue)>=0){
						filteredModel.getDataVector().add(resultModel.getRecordThunk(i));
					}
					
				}

				// lastFilter stays recorded, so searching the same text again leaves filterIndex
				// at -1 and selects nothing.
				if(filteredModel.getRowCount()==0){
					filterIndex = -1;
					return;
				}
				
				//从第一个匹配开始
				filterIndex=0;
				
			}
		}
		
		//没有匹配时不选中
		if(filterIndex<0){
			return;
		}
		
		//选中当前节点
		selectNode(filterIndex);
		
	}
	
	
	
	/**
	 * Builds the root-to-node path by walking getParent up from the matched node and inserting
	 * each node at the front. It then expands, selects and scrolls to that path.
	 */
	private void selectNode(int selectedindex) {
		Vector dmns = new Vector();
		//找出所有父节点加到展开位置
		String deptid = filteredModel.getItemValue(selectedindex, "deptid");
		
		DeptTreeNode node = nodesmap.get(deptid);
		DeptTreeNode p=node;
		dmns.insertElementAt(p, 0);
		while((p=(DeptTreeNode)p.getParent())!=null){
			dmns.insertElementAt(p, 0);
		}		
		
		DeptTreeNode[] dmns3 =  new DeptTreeNode[dmns.size()];
		for(int i=0;i<dmns3.length;i++){
			Object p2 = dmns.get(i);
			dmns3[i] = (DeptTreeNode) p2;
		}		
		
		TreePath path = new TreePath(dmns3);
		tree.expandPath(path);
		tree.setSelectionPath(path);
		tree.scrollPathToVisible(path);
	}

	/**
	 * Hook for subclasses: a non-empty return is added to the query after "and"; an empty one adds
	 * nothing.
	 */
	protected String getOtherwheres(){
		return "";
	}
	private TreeModel createTreeModel() {
		String otherwheres = getOtherwheres();
		
		
		StringBuffer sql =  new StringBuffer();
		// Columns are aliased to deptid, deptname, pid and opcode, and the filter, nodesmap,
		// renderer and getResultdbmodel read them by those names.
		sql.append("select companyid deptid ,companyname deptname,parentcompanyid pid,companyopcode opcode  from pub_company where selfflag=1 \n");
		if(otherwheres.length()>0){
			sql.append("and "+otherwheres);
			sql.append("\n");
		}
		// The hierarchical query starts at companyid 0 and walks parent to child, so a parent row
		// comes before its children, which the linking loop relies on.
		sql.append("start with companyid=0 connect by parentcompanyid=prior companyid");
		
		String sqlstr = sql.toString();
		logger.debug(" 查询部门树sql :" + sqlstr) ;
		
		RemotesqlHelper sqlhelper = new RemotesqlHelper();
		DeptTreeNode root = null;
		try {
			resultModel = sqlhelper.doSelect(sqlstr,0,50000);
			if(resultModel.getRowCount()>0){
				nodes = new DeptTreeNode[resultModel.getRowCount()];
				nodesmap = new HashMap<String, DeptTreeNode>();
				for (int i = 0; i < resultModel.getRowCount(); i++) {
					nodes[i] = new DeptTreeNode(resultModel.getRecordThunk(i));
					nodesmap.put(resultModel.getItemValue(i, "deptid"), nodes[i]);
					// A row is attached only if its pid appeared earlier; otherwise it stays
					// detached. nodes[0] becomes the root.
					if (nodesmap.containsKey(resultModel.getItemValue(i, "pid")))
						nodesmap.get(resultModel.getItemValue(i, "pid")).add(nodes[i]);
				}
				root = nodes[0];
			}

		} catch (Exception e) {
			logger.error("error"  , e);
		}

		// On an empty result or a failed query, one placeholder node with id "-1" and an error
		// label becomes the root so the tree still renders. nodes stays null, so onOk then just
		// closes the dialog.
		if (root == null) {
			RecordTrunk erecord = new RecordTrunk(4);
			erecord.setElementAt("-1", 0);
			erecord.setElementAt("初始化部门树异常", 1);
			root = new DeptTreeNode(erecord);
		}

		return new DefaultTreeModel(root);
	}
	
	protected void onOk(){
		if(tree==null || nodes==null){
			super.onOk();
			return;
		}
        // A tree selection is required even though result is built from the checked nodes, not
        // from the selected ones.
        TreePath[] paths = tree.getSelectionPaths();
        if(paths==null){
            this.warnMessage("提示","请选择一条记录!");
            return;
        }
        
        //每999个另起一组,组间用冒号分隔
        result="";
                
        StringBuffer sb = new StringBuffer();
        int i=0;
        for(DeptTreeNode tn:nodes){
        	if(tn.checked){
        		   // For example, 1000 checked nodes give 999 comma-separated ids, a colon, then
        		   // the 1000th id.
        		   if (i != 0 && i % 999 == 0){
        			   result += sb.toString()+":";
        			   sb = new StringBuffer();
        		   }else if (sb.length() > 0) //组内已有值时加逗号
        			   sb.append(",");
        		   // Element 0 of the record is deptid, the first selected column.
        		   Object kind = tn.getRecord().get(0);
            	sb.append(kind);
            	i++;
        	}
        }
        result+=sb.toString();
        
        super.onOk();
        
	}
	
	/**
	 * Cancel clears result, so callers see an empty selection.
	 */
	protected void onCancel(){
		result="";
		super.onCancel();
	}
    
    /**
     * Stand-alone launch: sets debug connection parameters and a current user id, then shows the
     * dialog.
     */
    public static void main(String args[]){
		
		new File("bin").mkdirs();
		new File("logs").mkdirs();
		DefaultNPParam.debug=1;

		DefaultNPParam.develop = 1;
		DefaultNPParam.debugdbip="203.0.113.10";
		DefaultNPParam.debugdbpasswd="<db-password>";
		DefaultNPParam.debugdbsid="orcl";
		DefaultNPParam.debugdbusrname="demo_user";

		DefaultNPParam.prodcontext="npserver";

		ClientUserManager.getCurrentUser().setUserid("0");

		{

			DeptTree ct = new DeptTree(null, "test");
			ct.pack();
		ct.setVisible(true);
	
		}
    }

	
	/**
	 * Draws each DeptTreeNode as a checkbox showing its checked flag beside a default label with
	 * record element 1, the deptname. Any other value yields null.
	 */
	class TreeCellRendererPanel extends JPanel implements TreeCellRenderer {
		private static final long serialVersionUID = 1L;
		CCheckBox checkBox;
		DefaultTreeCellRenderer labelRenderer;

		

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			this.setBackground(Color.WHITE);
			if(value instanceof DeptTreeNode){
				DeptTreeNode node = (DeptTreeNode) value;
				checkBox.setSelected(node.isChecked());
				add(checkBox);
				add(labelRenderer.getTreeCellRendererComponent(tree, node.getRecord().get(1), selected,
	                    expanded, leaf, row, hasFocus));
				labelRenderer.setIcon(null);
				return this;
			}
			return null;
		}

		public Dimension getPreferredSize(){
			Dimension d1 = checkBox.getPreferredSize();
			Dimension d2 = labelRenderer.getPreferredSize();
			// Width is the sum of both parts; height is the taller of the two.
			return new Dimension(d1.width + d2.width, d1.height < d2.height ? d2.height : d1.height);
		}

		/**
		 * Puts the checkbox at the left and the label right after it, vertically centring the
		 * shorter one. With a checkbox 20 high and a label 16 high, the label goes at y=2.
		 */
		public void doLayout(){
			Dimension d1 = checkBox.getPreferredSize();
			Dimension d2 = labelRenderer.getPreferredSize();
	        int x1 = 0;
	        int x2 =0;
			if(d1.height < d2.height){
	            x1 = (d2.height - d1.height) / 2;
			} else{
	            x2 = (d1.height - d2.height) / 2;
		    } 
			checkBox.setLocation(0, x1);
			checkBox.setBounds(0, x1, d1.width, d1.height);
			labelRenderer.setLocation(d1.width, x2);
			labelRenderer.setBounds(d1.width, x2, d2.width, d2.height);
	 }
      
		TreeCellRendererPanel(){
			super();
			checkBox = new CCheckBox();
            labelRenderer = new DefaultTreeCellRenderer();
		}
		
	}
	
	
	/**
	 * Clears each node's record and drops tree, nodes and result; getResult returns null
	 * afterwards.
	 */
	public void freememory(){
		this.tree=null;
		if(this.nodes!=null){
			for(DeptTreeNode n:this.nodes){
				n.getRecord().clear();
				n=null;
			}
			this.nodes=null;
		}
		result = null;
	}
	

	/**
	 * Returns, in query order, the rows of resultModel whose deptid appears in result when it is
	 * split on commas and colons.
	 */
	public DBTableModel getResultdbmodel(){
		DBTableModel r = this.resultModel.copyStruct();
		String[] idlist = this.getResult().split("[,:]");
		// The map acts as a set, so each resultModel row costs one lookup instead of a scan of
		// idlist.
		HashMap<String, String> map= new HashMap<String, String>();
		for(int i=0;i<idlist.length;i++){
			String t = idlist[i];
			map.put(t, t);
		}
		for(int i=0;i<this.resultModel.getRowCount();i++){
			String uid = this.resultModel.getItemValue(i, "deptid");
			if(map.get(uid)!=null){
				r.appendRecord(this.resultModel.getRecordThunk(i));
			}
		}
		return r;
	}
	
	/**
	 * A tree node whose user object is one query row, plus a checked flag that the renderer reads.
	 */
	class DeptTreeNode extends DefaultMutableTreeNode{
		private static final long serialVersionUID = 1L;
		private boolean checked = false;
		public DeptTreeNode(RecordTrunk erecord) {
			super(erecord);
		}
		
		public boolean isChecked() {
			return checked;
		}
		/**
		 * Checking or unchecking cascades recursively to every descendant.
		 */
		public void setChecked(boolean c) {
			checked = c;
			if(children!=null){
				Enumeration e = children.elements();
				while(e.hasMoreElements()){
					DeptTreeNode child = (DeptTreeNode)e.nextElement();
					child.setChecked(c);
				}
			}
		}
		public RecordTrunk getRecord(){
			return (RecordTrunk)super.getUserObject();
		}
	}	
	
	
	/**
	 * F8 pressed while focus is anywhere inside the content pane runs the same search as the
	 * button.
	 */
	void bindFilterKey(){
		JComponent c = (JComponent) getContentPane();
		c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, false), "dofilter");

		//Add the corresponding actions to the component's action map, 
		// mapped to the same keys as above.
		c.getActionMap().put("dofilter",  new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				doFilter(filterField.getText());
			}
		});
	}

	class TreeNodeClickListener extends MouseAdapter {
		/**
		 * The node under the pointer is toggled: a checked non-root node is unchecked, and any
		 * other node is checked and expanded. treeDidChange makes the checkboxes redraw with the
		 * new state.
		 */
		public void mouseClicked(MouseEvent e){
			TreePath path = tree.getPathForLocation(e.getX(), e.getY());
            if (path == null) 
                return;  
            DeptTreeNode node = (DeptTreeNode) path.getLastPathComponent();  
            
            if(node.checked && !node.isRoot()){
            	node.setChecked(false);
            }else if(node.checked && !node.isRoot()){
            	node.setChecked(false);
            }else{
            	node.setChecked(true);
            	tree.expandPath(path);
            }
            
            tree.treeDidChange();    
				
		}
		
	}

	
}
