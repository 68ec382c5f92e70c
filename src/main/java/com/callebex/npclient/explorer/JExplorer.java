/*
 * Shows a frame with a path field above the explorer panel of a FileTree and keeps the two in
 * step. Selecting a tree node writes its absolute path into the field. Each change to the field
 * with non-empty text calls location to select the matching directory. The frame centers itself
 * and becomes visible when pack is called.
 */
package com.callebex.npclient.explorer;

import com.callebex.np.gui.control.CFormatTextField;
import com.callebex.np.gui.control.CFormatTextFieldListener;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.util.DefaultNPParam;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;

/**
 * 模拟Windows explorer
 */

public class JExplorer extends JFrame {
	protected CPlainTextField textPath;
    protected FileTree tree;
    FileFilter fileFilter;

    public JExplorer(FileFilter fileFilter) {
    	this.fileFilter = fileFilter;
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        
        // Must run before the listener below is added, because it assigns tree.
        layoutComponents();

        // update path field
        tree.getSelectionModel().addTreeSelectionListener (
            new TreeSelectionListener() {
                public void valueChanged(TreeSelectionEvent e) {
                	updatePathField(e.getNewLeadSelectionPath());
                }
            }
        );            
    }


    void layoutComponents() {
        Container cp = getContentPane();

        // The filter reaches FolderNode through this constructor; the tree shown is the one built
        // inside its UI panel.
        FileTree own = new FileTree(fileFilter);

        cp.add(own.getUIPanel(), BorderLayout.CENTER);
        cp.add(createPathPanel(), BorderLayout.NORTH);
        tree = own.getTreeview(); 
    }

    /**
     * Centers the frame on the screen and shows it, e.g. a 1920x1080 screen and an 800x660 frame
     * give location (560, 210).
     */
    public void pack() {
        super.pack();
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((d.width-getWidth())/2, (d.height-getHeight())/2);
        setVisible(true);
    }


    JComponent createPathPanel() {
        JPanel panel = new JPanel();
        panel.setLayout (new FlowLayout(FlowLayout.LEADING));

        textPath = new CPlainTextField();
        textPath.setPreferredSize(new Dimension(800,30));
        
        panel.add (textPath);
        textPath.setChangelistener(new CFormatTextFieldListener() {

			@Override
			public void onchanged(CFormatTextField component, String oldValue,
					String newValue) {
				// An empty field is ignored; any other text is looked up as a path,
				// case-insensitively.
				String path = textPath.getText();
				if ( path.length() > 0 ) {
					tree.location(path);
				}
			}
			// The remaining callbacks return false or do nothing; only onchanged acts.
			@Override
			public boolean confirmHov(String originalValue, String oldValue,
					String newValue) {
				return false;
			}
			@Override
			public void cancelHov(String originalValue, String oldValue,
					String newValue) {}
			@Override
			public boolean isHov(String value) {
				return false;
			}
			@Override
			public void invokeHov(String originalValue, String oldValue,
					String newValue) {}

        });
        return panel;
    }


    public static void main (String[] args) {
    	DefaultNPParam.debug = 1;
    	DefaultNPParam.develop  = 1;
    	JExplorer explorer = new JExplorer(null);
        // pack already makes the frame visible.
        explorer.pack();
        explorer.setVisible(true);
    }


    /**
     * Writes the absolute path of a selected FolderNode into the field; a null path or another
     * node type leaves the field unchanged. The return value is always an empty string.
     */
    String updatePathField (TreePath path) {
        if ( path == null ) {
            return "";
        }
        Object pc = path.getLastPathComponent();
        if ( pc instanceof FolderNode ) {
        	FolderNode fnode = ((FolderNode)pc);
            textPath.setText(fnode.file.getAbsolutePath());
        }
        return "";
    }
}
