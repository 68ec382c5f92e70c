/*
 * Builds a two-pane file explorer: a tree that shows only directories, and beside it a list of
 * every child of the selected directory. The constructor that takes a filter stores the filter in
 * the static FolderNode.filefilter and builds a UI panel. That panel creates a second FileTree
 * wired to a FileList and stores it in the tree field. Selecting a tree node makes it the list's
 * root, and double-clicking a directory in the list calls location. location walks down from the
 * root to the matching node and selects it, which refreshes the list in turn. Neither model keeps
 * listeners, so the views are refreshed through selection events and updateUI.
 */
package com.callebex.npclient.explorer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Stack;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Category;

public class FileTree extends JTree {
	Category log = Category.getInstance(FileTree.class);
    /**
     * Set by UI to the FileTree that is actually displayed; FileList reaches that tree through
     * this field to move the selection.
     */
    FileTree tree = null;
    
    /**
     * Preferred sizes of the two scroll panes, in pixels; static, so shared by every instance.
     */
    static int treePaneWidth = 200;
    static int listPaneWidth = 300;
    static int paneHeight = 300;
    JPanel uiPanel;
    private FileFilter fileFilter;
    
    public FileTree(FileFilter fileFilter) {
    	this.fileFilter = fileFilter;
    	// Static assignment: every FolderNode, in every tree, uses the latest filter given here.
    	FolderNode.filefilter = this.fileFilter;
    	// UI builds the visible tree and list; this instance itself is not placed in the panel.
    	this.uiPanel = new UI();
    }
    
	static final long serialVersionUID = 0;
	public JPanel getUIPanel() {
		return uiPanel;
	}
	public FileFilter getFilefilter() {
		return fileFilter;
	}
	/**
	 * Only updates this field; FolderNode.filefilter keeps the value given to the constructor.
	 */
	public void setFilefilter(FileFilter fileFilter) {
		this.fileFilter = fileFilter;
	}
	
    /**
     * Assigned only by the FileList constructor; the filter constructor leaves it null.
     */
    private FileList fileList;

    public FileTree(FileList fileList) {
        this.fileList = fileList;

        // The model asks nodes only for directory children, so files never appear in the tree.
        setModel(new FileSystemTreeModel(new FolderNode()));
        setCellRenderer(new FolderNode.FolderRenderer());

        // Registering a tree-level listener makes JTree forward selection-model events to
        // fireValueChanged, which is what updates the list.
        this.addTreeSelectionListener(new TreeSelectionListener() {

			@Override
			public void valueChanged(TreeSelectionEvent tse) {
				int i = 3;
			}
        	
        });
        // Selecting the root row goes through fireValueChanged, so it must come after fileList is
        // assigned; it fills the list with the root's children.
        setSelectionRow(0);
    }

    @Override
    public void fireValueChanged(TreeSelectionEvent tse) {
        // Takes the new lead node as the list's root; super is not called, so this replaces the
        // usual notification of tree-level listeners.
        Object lpc = tse.getNewLeadSelectionPath().getLastPathComponent();
        fileList.setRoot((FolderNode)lpc);
    }

    @Override
    public void fireTreeCollapsed(TreePath path) {
        super.fireTreeCollapsed(path);
        // When the selection was the collapsed node or lay beneath it, the selection moves to the
        // collapsed node, whose children the list then shows.
        if ( path.isDescendant(getSelectionPath()) )
            setSelectionPath(path);
    }

    @Override
    public void fireTreeWillExpand(TreePath path) {
        // Prints the path; super is not called, so will-expand listeners registered on this tree
        // are not notified.
        System.out.println("Path will expand is " + path);
    }

    @Override
    public void fireTreeWillCollapse(TreePath path) {
        System.out.println("Path will collapse is " + path);
    }

    /**
     * Tree model over I_fileSystem nodes that passes childKind DIRECTORY to every query. Listener
     * registration is ignored and valueForPathChanged does nothing, so the model never reports
     * changes.
     */
    class FileSystemTreeModel implements TreeModel {
        I_fileSystem root;
        char childKind = I_fileSystem.DIRECTORY;

        public FileSystemTreeModel(I_fileSystem root) {
            this.root = root;
        }

        public Object getRoot() {
            return root;
        }

        public Object getChild(Object parent, int index) {
            return ((I_fileSystem)parent).getChild(childKind, index);
        }

        public int getChildCount(Object parent) {
        	I_fileSystem fileSystem = ((I_fileSystem)parent);
            return fileSystem.getChildCount(childKind);
        }

        public boolean isLeaf(Object node) {
            return ((I_fileSystem)node).isLeaf(childKind);
        }

        public void valueForPathChanged(TreePath path, Object newValue) {
        }

        public int getIndexOfChild(Object parent, Object child) {
            return ((I_fileSystem)parent).getIndexOfChild(childKind,child);
        }

        public void addTreeModelListener(TreeModelListener l) {
        }

        public void removeTreeModelListener(TreeModelListener l) {
        }
    }


    /**
     * List of the selected directory's children; double-clicking a directory moves the tree
     * selection to it.
     */
    class FileList extends JList {
    	static final long serialVersionUID = 10;
        FileListModel model;
        public FileList() {
            model = new FileListModel();
            this.setModel(model);
            this.setCellRenderer(new FileListRenderer());
            addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    handleClick(e);
                }
            });
        }

        void handleClick(MouseEvent e) {
            // Single clicks only change the list selection; locationToIndex gives -1 when the list
            // is empty.
            if (e.getClickCount() < 2) return;
            int index = locationToIndex(e.getPoint());
            if (index < 0)
                return;
            FolderNode node = (FolderNode) this.model.getElementAt(index);
            
            // Double-clicks on files do nothing; for a directory, nothing happens when it is
            // already the tree's selected node.
            if ( node.file.isDirectory() ) {
                final String absPath = node.file.getAbsolutePath();
                
	        	// Reads the selection of the displayed tree created by UI, whose selected node is
	        	// the list's current root.
	        	TreePath treePath = tree.getSelectionPath();
	        	Object o = treePath.getLastPathComponent();
	        	if ( o == null ) return;
	    		if ( o instanceof FolderNode ) {
	    			FolderNode fn = (FolderNode)o;
	    			if ( fn.file.getAbsolutePath().equals(absPath) ) return;
	    			// relocate the tree later on the event dispatch thread
	    			SwingUtilities.invokeLater(new Runnable(){
						@Override
						public void run() {
							tree.location(absPath);
						}
	    			});
	    		}
            }
        }

        public void setRoot(I_fileSystem node) {
            model.setRoot(node);
            // The model notifies no ListDataListener, so updateUI makes the list re-read the size
            // and elements of the new root.
            updateUI();
        }
    }

    /**
     * List model over the children of every kind of root; while root is unset the list is empty.
     */
    class FileListModel implements ListModel {
        I_fileSystem root;
        char childKind = I_fileSystem.ALL;

        public void setRoot(I_fileSystem root) {
            this.root = root;
        }

        public Object getElementAt(int index) {
        	if(root!=null)
            return root.getChild(childKind, index);
        	
            return null;
        }

        public int getSize() {
        	if(root!=null)
            return root.getChildCount(childKind);
        	return 0;
        }

        public void addListDataListener(ListDataListener l) {
        }

        public void removeListDataListener(ListDataListener l) {
        }
    }

    /**
     * Draws each entry with the FolderNode's icon and its toString text, with selected rows in
     * white on dark blue.
     */
    class FileListRenderer extends JLabel implements ListCellRenderer {
        public FileListRenderer() {
            setOpaque(true);
        }
        public Component getListCellRendererComponent(JList list, Object value,
                        int index, boolean sel, boolean hasFocus) {
            setIcon(((FolderNode) value).getIcon());
            setText(value.toString());
            setBackground(sel ? Color.BLUE.darker().darker() : Color.WHITE);
            setForeground(sel ? Color.WHITE : Color.BLACK);
            return this;
        }
    }//end of renderer
    
	/**
	 * Selects the directory with the given path under the "computer" entry of the root.
	 */
	public void location(String lowerCasePath){
		// Matching is case-insensitive: both the target and every node path are lowercased. One
		// trailing '.' and then one trailing backslash are stripped, e.g. C:\Data\. becomes
		// c:\data.
		lowerCasePath = lowerCasePath.toLowerCase();
		if ( lowerCasePath.endsWith(".") ) lowerCasePath = lowerCasePath.substring(0, lowerCasePath.length()-1);
		if ( lowerCasePath.endsWith("\\") ) lowerCasePath = lowerCasePath.substring(0, lowerCasePath.length()-1);
		I_fileSystem fileSystem11 = ((FileSystemTreeModel) getModel()).root;
		// Each directory child of the root is checked by its system display name, taken from
		// FolderNode.fileSystemView.
		for( int i = 0; i < fileSystem11.getChildCount(fileSystem11.DIRECTORY) ;i++ ){
			I_fileSystem fileSystem22 = fileSystem11.getChild(fileSystem11.DIRECTORY, i);
			FolderNode folderNode22 = ((FolderNode)fileSystem22);
			String diskName = FolderNode.fileSystemView.getSystemDisplayName(folderNode22.file);
			// On Windows only the root child with one of these two system display names is searched.
			if(diskName.equals("计算机")||diskName.equals("此电脑")){
				// The stack starts with the root and the matching child, so the selected TreePath
				// begins at the root; findNode pushes the rest.
				Stack<I_fileSystem> stack = new Stack<I_fileSystem>();
				stack.push(fileSystem11);  // the root
				stack.push(folderNode22);
				select(findNode(fileSystem22,lowerCasePath,stack), stack);
				return;
			}
		}
		// A file system with one root (Unix) has no computer entry: its folders are searched from the root.
		Stack<I_fileSystem> stack = new Stack<I_fileSystem>();
		stack.push(fileSystem11);
		// The root itself is selected when its path is the target; otherwise findNode searches
		// below it, and a miss leaves the selection unchanged.
		select(((FolderNode)fileSystem11).file.getAbsolutePath().toLowerCase().equals(lowerCasePath) ? fileSystem11
				: findNode(fileSystem11,lowerCasePath,stack), stack);
	}

	/**
	 * Does nothing when the node is null. Otherwise pops the stack from the top into the array
	 * from its last slot, so index 0 holds the root, and the stack ends up empty. Selecting the
	 * path reaches fireValueChanged and so refreshes the list; scrolling also expands the parents.
	 */
	private void select(I_fileSystem node, Stack<I_fileSystem> stack) {
		if ( node == null ) return;
		Object []nodeList = new Object[stack.size()];
		for ( int i1 = stack.size()-1;i1>=0;i1-- ){
			nodeList[i1] = stack.pop();
		}
		TreePath treePath = new TreePath(nodeList);
		setSelectionPath(treePath);
		scrollPathToVisible(treePath);
	}
	
	/**
	 * Depth-first search among directory children. An exact path match is pushed and returned, and
	 * a child whose path is a prefix of the target is pushed and searched, then popped again if
	 * nothing is found below it. Example: for c:\a\b, child c:\ is a prefix, then c:\a, then
	 * c:\a\b matches, leaving those three above the start entries. Returns null when no node
	 * matches.
	 */
	private I_fileSystem findNode(I_fileSystem fileSystem, String lowerCasePath, Stack<I_fileSystem> stack) {
		int i = 0;
		for( ;i < fileSystem.getChildCount(fileSystem.DIRECTORY) ;i++ ){
			I_fileSystem fileSystem11 = fileSystem.getChild(fileSystem.DIRECTORY, i);
			FolderNode folderNode = ((FolderNode)fileSystem11);
			String _lowerCasePath = folderNode.file.getAbsolutePath().toLowerCase();
			if(_lowerCasePath.equals(lowerCasePath)) {
				stack.push(fileSystem11);
				return fileSystem11;
			}
			// A plain string prefix, so the target c:\database also leads into c:\data; the pop
			// below undoes such a descent when it finds nothing.
			if ( lowerCasePath.startsWith(_lowerCasePath) ) {
				stack.push(fileSystem11);
				I_fileSystem node = findNode(fileSystem11, lowerCasePath, stack);
				if ( node != null ) return node;
				stack.pop();
			}
		}
		return null;
	}

	/**
	 * Builds the visible panel: a FileList, a new FileTree bound to it and stored in the outer
	 * tree field, and a split pane with the tree on the left and the list on the right.
	 */
	public class UI extends JPanel {
		public UI() {
            //init the GUI
            setPreferredSize(new Dimension(800, 600));
            setBorder(new BevelBorder(BevelBorder.LOWERED));
            setLayout(new BorderLayout());

            FileList fileList = new FileList();
			// tree is assigned after fileList is built, but FileList reads it only when it handles
			// a double-click.
			tree = new FileTree(fileList);
			tree.setDoubleBuffered(true);
            fileList.setDoubleBuffered(true);
			
			JScrollPane treeSP = new JScrollPane(tree);
			treeSP.setPreferredSize(new Dimension(treePaneWidth, paneHeight));
            JScrollPane fileSP = new JScrollPane(fileList);
            fileSP.setPreferredSize(new Dimension(listPaneWidth, paneHeight));

            JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeSP, fileSP);
            sp.setDividerLocation(300);
            sp.setDividerSize(4);
            this.add(sp);
		}
		
		public FileTree getTree(){
			return tree;
		}
	}

	/**
	 * Returns the tree built by UI, not this instance.
	 */
	public FileTree getTreeview() {
		return tree;
	}
	
	/**
	 * This and the next two accessors use this instance's fileList, which only the FileList
	 * constructor sets.
	 */
	public void addFilelistlistener(ListSelectionListener l){
		this.fileList.getSelectionModel().addListSelectionListener(l);
	}
	
	public boolean isFilelistselected(int index){
		return this.fileList.isSelectedIndex(index);
	}
	
	public JList getFilelist(){
		return this.fileList;
	}
}// end of class
