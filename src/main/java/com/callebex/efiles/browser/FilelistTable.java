/*
 * Shows a file list from a DBTableModel, drawing each filename cell with an icon: rows with an
 * empty fileid get a folder icon, other rows get the platform icon for their filename extension.
 * Both constructors install the filename renderer and then hide bookkeeping columns. The renderer
 * reads the table's own model by column name, so that model must be a DBTableModel (it is cast in
 * setColumnRenderer and in rendering).
 */
package com.callebex.efiles.browser;

import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBTableModel;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * 文件管理主界面中的信息列表表格
 */
public class FilelistTable extends CEditableTable {
	
	/**
	 * Read-only list form: it also hides uploadstatus and paints read-only cells on a white
	 * background.
	 */
	public FilelistTable( TableModel datamodel) {
		super( datamodel);
		this.readonlybackcolor =Color.white;
		setColumnRenderer( "filename", new FilenameRenderer() );
		
		// Hidden columns are still read from the model by name, as the renderer does with fileid.
		removeColumn( "uploadstatus");
		removeColumn( "fileuri");
		removeColumn( "creemployeeid");
		removeColumn( "modifyemployeeid");
		removeColumn( "fileid");
		removeColumn( "dirid");
	}
	
	/**
	 * Keeps the uploadstatus column visible and leaves the inherited read-only background
	 * unchanged.
	 */
	public FilelistTable( TableModel datamodel, boolean dir) {
		super( datamodel);
		setColumnRenderer( "filename", new FilenameRenderer() );
		
		removeColumn( "fileuri");
		removeColumn( "creemployeeid");
		removeColumn( "modifyemployeeid");
		removeColumn( "fileid");
		removeColumn( "dirid");
	}
	
	/**
	 * The column model is indexed by view position, so the model index of the named column is
	 * converted before the renderer is attached.
	 */
	private void setColumnRenderer( String coname, DefaultTableCellRenderer rend) {
		int modelcolindex =((DBTableModel)getModel()).getColumnindex( coname);
		int viewcolindex =this.convertColumnIndexToView( modelcolindex);
		getColumnModel().getColumn( viewcolindex).setCellRenderer( rend);
	}
	
	/**
	 * Two labels are created once and reused for every cell, with text, icon and background reset
	 * on each call; they are opaque so the background set here is painted.
	 */
	class FilenameRenderer extends DefaultTableCellRenderer {
		JLabel folderLabel =null;
		JLabel fileLabel =null;
		JLabel emptyLabel =new JLabel();
		
		public FilenameRenderer() {
			// The folder icon is the system icon of the working directory ".".
			Icon icon =FileSystemView.getFileSystemView().getSystemIcon( new File( ".") );
			folderLabel =new JLabel( "", icon, JLabel.LEADING);
			folderLabel.setOpaque( true);
			
			fileLabel =new JLabel( "", null, JLabel.LEADING);
			fileLabel.setOpaque( true);
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			DBTableModel dm =(DBTableModel) FilelistTable.this.getModel();
			// The sum row (Sumdbmodel's last row when it has sum columns) is drawn blank.
			if ( dm.getRecordThunk( row).getSumflag() == 9999 )
				return emptyLabel;
			
			// An empty fileid marks a directory row.
			if ( dm.getItemValue( row, "fileid").length() ==0 ) {
				folderLabel.setText( (String)value); 
				// The returned label is not the renderer itself, so the selection colour has to be
				// applied to it explicitly.
				if ( isSelected )
					folderLabel.setBackground( FilelistTable.this.getSelectionBackground() );
				else
					folderLabel.setBackground( this.getBackground());
				return folderLabel;
			}
			else {
				Icon fileicon =getFileIcon( dm.getItemValue( row, "filename"));
				fileLabel.setIcon( fileicon);
				fileLabel.setText( (String)value); 
				if ( isSelected )
					fileLabel.setBackground( FilelistTable.this.getSelectionBackground() );
				else
					fileLabel.setBackground( this.getBackground());
				return fileLabel;
			}

		}
		
		/**
		 * Looks up an icon by extension, using a throwaway temp file with that suffix: for
		 * "report.pdf", pos is 6, ftype is ".pdf", and a temp file ending in ".pdf" is created,
		 * queried and deleted in finally. A name without a dot returns null, so the cell shows no
		 * icon.
		 */
		private Icon getFileIcon( String fname) {
			int pos =fname.lastIndexOf( ".");
			if ( pos>=0) {
				String ftype =fname.substring( pos );
				File fcover =null;
				try {
					fcover =File.createTempFile( "temp", ftype );
					return FileSystemView.getFileSystemView().getSystemIcon( fcover);
				} catch (IOException e1) {
					// On failure the stack trace is printed and the method falls through to return
					// null.
					e1.printStackTrace();
				}
				finally {
					if ( fcover !=null)
						fcover.delete();
				}
			}
			return null;
		}
	}
}
