/*
 * Modal file and folder picker that shows a FileTree in the centre, an editable path field above
 * it and a status row with select and cancel buttons below. A call to selectSinglefile,
 * selectMultifiles or selectDir sets the selection mode, packs and shows the dialog, then returns
 * whatever onOk left in selectedFile or selectedFiles, or null when confirmed is still false. Tree
 * selection writes the node's absolute path into textPath, and typing a path moves the tree to it.
 * List selection fills the status field, and a double click on a file, the select button, Escape
 * or cancel end the dialog through onOk or onCancel.
 */
package com.callebex.npclient.explorer;

import com.callebex.np.gui.control.CDialog;
import com.callebex.np.gui.control.CFormatTextField;
import com.callebex.np.gui.control.CFormatTextFieldListener;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.util.DefaultNPParam;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;

public class JExplorerFileChooser extends CDialog{
	protected CPlainTextField textPath;
	protected FileTree tree;
	private CPlainTextField selectedFileField;
	/**
	 * Set true only by onOk after it found something to return; the select methods test it to tell
	 * a confirmed choice from a cancel or window close.
	 */
	private boolean confirmed=false;
	File selectedFile=null;
	File[]selectedFiles=null;
	FileFilter fileFilter;
	/**
	 * JFileChooser constants are reused as mode values; onOk and SelectedFilesListener only
	 * distinguish FILES_ONLY and DIRECTORIES_ONLY.
	 */
	private int selectionMode = JFileChooser.FILES_ONLY;
	
	public JExplorerFileChooser(Frame owner, String title,FileFilter filefilter) {
		super(owner, title, true);
		this.fileFilter = filefilter;
		initialize();
	}
	public JExplorerFileChooser(Dialog owner, String title,FileFilter filefilter) {
		super(owner, title, true);
		this.fileFilter = filefilter;
		initialize();
	}
	/**
	 * Both constructors call this after storing fileFilter, because the FileTree is built from
	 * that filter here.
	 */
	void initialize() {
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		Container contentpane = this.getContentPane();
		
		FileTree filetree = new FileTree(fileFilter);
		

		contentpane.add(filetree.getUIPanel(), BorderLayout.CENTER);
		
		contentpane.add(createPathPanel(),BorderLayout.NORTH);
	
		

		// Must run before createStatusPanel's buttons and the listeners below can use tree.
		tree = filetree.getTreeview();

		contentpane.add(createStatusPanel(), BorderLayout.SOUTH);
		
		tree.addFilelistlistener(new SelectedFilesListener());
		tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener(){
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				updatePathField(e.getNewLeadSelectionPath());
				// A new tree folder clears the status field; the listener on the file list refills
				// it from the new selection.
				selectedFileField.setText("");
			}
			
		});

		tree.getFilelist().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() > 1) {
					JList filelist = tree.getFilelist();
					int index = filelist.locationToIndex(e.getPoint());
					if (index >= 0) {
						ListModel m = filelist.getModel();
						Object obj = m.getElementAt(index);
						// List elements are assumed to be FolderNode; only a double click on a
						// real file confirms, and one on a folder does nothing here.
						if (((FolderNode) obj).file.isFile()) {
							onOk();
						}
					}
				}
			}

		});

		bindEscapeKey();
	}
	
	@Override
	public void pack() {
		// localCenter runs after super.pack so it works with the packed size.
		super.pack();
		localCenter();
	}
	JComponent createPathPanel(){
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEADING));
		textPath = new CPlainTextField();
		textPath.setPreferredSize(new Dimension(800,30));
		panel.add(textPath);
		
		textPath.setChangelistener(new CFormatTextFieldListener(){
			public void onchanged(CFormatTextField field, String oldcontent, String newcontent) {
				String text = textPath.getText();
				// An empty field is ignored; any other text is handed to tree.location as a path
				// to navigate to.
				if (text.length() > 0)
					tree.location(text);
			}


			@Override
			public boolean isHov(String arg0) {
				return false;
			}

			@Override
			public void invokeHov(String arg0, String arg1, String arg2) {
				
			}

			@Override
			public boolean confirmHov(String arg0, String arg1, String arg2) {
				return false;
			}

			@Override
			public void cancelHov(String arg0, String arg1, String arg2) {
				
			}
			
			
		});
		return panel;
		
	}
	
	JPanel createStatusPanel(){
		JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));

		southPanel.add(new JLabel("选择文件"));
		selectedFileField = new CPlainTextField();
		southPanel.add(selectedFileField);
		selectedFileField.setPreferredSize(new Dimension(500,27));
		selectedFileField.setEditable(false);
		
		southPanel.add(new JButton(new AbstractAction("选择") {
			@Override
			public void actionPerformed(ActionEvent e) {
				onOk();
			}
		}));
		southPanel.add(new JButton(new AbstractAction("取消") {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		}));		
		return southPanel;
		
	}
	protected void onCancel() {
		confirmed=false;
		dispose();
		
	}
	/**
	 * The first loop picks the first selected list entry that fits the mode as selectedFile; the
	 * second collects every fitting entry. Example in FILES_ONLY with list rows 1 (folder), 3
	 * (file) and 5 (file) selected: selectedFile is row 3 and selectedFiles is rows 3 and 5.
	 */
	protected void onOk() {
		// 先来看选择了文件，然后再来看树目录
		selectedFile=null;
		JList filelist = tree.getFilelist();
		ListModel m = filelist.getModel();
		Vector<File> v= new Vector<File>();
		
		if(selectionMode==JFileChooser.FILES_ONLY){
			for (int i = 0; i < m.getSize(); i++) {
				if (filelist.isSelectedIndex(i)) {
					Object obj = m.getElementAt(i);
					
					if (((FolderNode) obj).file.isFile()) {
						selectedFile= ((FolderNode)obj).file;
						break;
					}
				}
			}	
			for (int i = 0; i < m.getSize(); i++) {
				if (filelist.isSelectedIndex(i)) {
					Object obj = m.getElementAt(i);
					if (((FolderNode) obj).file.isFile()) {
						v.add(((FolderNode)obj).file);
						
					}
				}
			}			
						
		}else if(selectionMode==JFileChooser.DIRECTORIES_ONLY){
			for (int i = 0; i < m.getSize(); i++) {
				if (filelist.isSelectedIndex(i)) {
					Object obj = m.getElementAt(i);
					
					if (!((FolderNode) obj).file.isFile()) {
						selectedFile= ((FolderNode)obj).file;
						break;
					}
				}
			}		
			for (int i = 0; i < m.getSize(); i++) {
				if (filelist.isSelectedIndex(i)) {
					Object obj = m.getElementAt(i);
					if (!((FolderNode) obj).file.isFile()) {
						v.add(((FolderNode)obj).file);
						
					}
				}
			}		

		}
		// selectedFiles is rebuilt on every call, so it is an empty array, not null, when nothing
		// in the list fits.
		selectedFiles = new File[v.size()];
		for(int i=0;i<selectedFiles.length;i++){
			selectedFiles[i] =v.get(i);
		}

		// In directory mode with no directory selected in the list, the folder selected in the
		// tree is used instead.
		if(selectionMode==JFileChooser.DIRECTORIES_ONLY && selectedFile==null){
			TreePath tp = tree.getSelectionPath();
			Object o = tp == null ? null : tp.getLastPathComponent();
			if(o!=null){
				selectedFile = ((FolderNode)o).file;
			}
		}
		
		// Nothing chosen leaves confirmed untouched and the dialog open, so the user can pick
		// again.
		if(selectedFile==null){
			return;
		}

		confirmed=true;
		this.dispose();
	}
	/**
	 * Only writes textPath for FolderNode paths; the returned string is always empty.
	 */
	String updatePathField(TreePath path) {
		String f = "";
		if (path == null)
			return f;
		Object o = path.getLastPathComponent();
		if (o instanceof FolderNode) {
			FolderNode node = (FolderNode) o;
			textPath.setText(node.file.getAbsolutePath());
		}
		return f;
	}

	class SelectedFilesListener implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			// Skips intermediate events while a drag selection is still changing and rebuilds the
			// text once it settles.
			if (e.getValueIsAdjusting())
				return;
			JList list2 = tree.getFilelist();
			StringBuffer sb = new StringBuffer();
			ListModel m = list2.getModel();
			for (int i = 0; i < m.getSize(); i++) {
				if (list2.isSelectedIndex(i)) {
					Object obj = m.getElementAt(i);
					
					if(selectionMode==JFileChooser.DIRECTORIES_ONLY){
						if(((FolderNode) obj).file.isFile()){
							continue;
						}
					}
					if(((FolderNode) obj).file.isFile()){
						// Names are joined with ';', for example "a.txt;b.txt" when two files are
						// selected.
						if (sb.length() > 0)
							sb.append(";");
						sb.append(FolderNode.DisplayNameResolver.getSystemDisplayName(((FolderNode) obj).file));
					}
				}
			}
			selectedFileField.setText(sb.toString());
			
		}
	}
	/**
	 * Changes the selection model of the file list only; the tree keeps its own.
	 */
	public void setSingleselect(){
		tree.getFilelist().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}
	public void setMultiselect(){
		tree.getFilelist().getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	}
	public boolean isOk(){
		return this.confirmed;
	}
	/**
	 * Goes through tree.location with the absolute path, as typing into the path field does.
	 */
	public void setCurrentdir(File f){
		tree.location(f.getAbsolutePath());
	}
	public File getSelectedFile(){
		return this.selectedFile;
	}
	
	/**
	 * Only sets the mode; selectDir also installs the directory filter and single selection.
	 */
	public void setDironly() {
		this.selectionMode = JFileChooser.DIRECTORIES_ONLY;
		
	} 
	/**
	 * 选择一个文件
	 */
	public File selectSinglefile(){
		this.selectionMode = JFileChooser.FILES_ONLY;
		setSingleselect();
		this.pack();
		this.setVisible(true);
		// Returns null unless onOk set confirmed before setVisible returned.
		if(!confirmed){
			return null;
		}
		return this.selectedFile;
	}
	
	public File[] selectMultifiles(){
		this.selectionMode = JFileChooser.FILES_ONLY;
		setMultiselect();
		this.pack();
		this.setVisible(true);
		if(!confirmed){
			return null;
		}
		return this.selectedFiles;
	}
	
	public File selectDir(){
		this.selectionMode = JFileChooser.DIRECTORIES_ONLY;
		// Sets a filter on the FolderNode class itself, not on this dialog, so it can affect other
		// FolderNode users after this call.
		FolderNode.filefilter=new DirectoryOnlyFilter();
		setSingleselect();
		this.pack();
		this.setVisible(true);
		if(!confirmed){
			return null;
		}
		return this.selectedFile;
	}	
	class DirectoryOnlyFilter extends FileFilter{

		@Override
		public boolean accept(File f) {
			
			return f.isDirectory();
		}

		@Override
		public String getDescription() {
			
			return "directory only";
		}
		
	}
	void bindEscapeKey() {
		// Binding on the content pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Escape work
		// wherever focus is inside the dialog, and it cancels just like the cancel button.
		JComponent rootpane=(JComponent)this.getContentPane();
		rootpane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(
	            KeyEvent.VK_ESCAPE, 0, false), "close");
		rootpane.getActionMap().put("close", new AbstractAction() {
			
			@Override
			public void actionPerformed(final ActionEvent e) {
				onCancel();
			}
		});
	}	    
	
	/**
	 * Manual test entry point: turns on the debug and develop flags, opens an ownerless dialog
	 * with no filter in directory mode and prints the chosen path.
	 */
	public static void main(String[]args){
		
		DefaultNPParam.debug=1;
		DefaultNPParam.develop=1;
		
		JExplorerFileChooser f = new JExplorerFileChooser((Frame) null,
				"select file",null);

		File slectedfile = f.selectDir();
		if (slectedfile != null) {
			System.out.println(slectedfile.getAbsolutePath());
		}
	}
}
