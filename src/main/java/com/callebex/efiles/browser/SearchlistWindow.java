/*
 * Popup that lists quick-search results in a read-only table. Up and Down keys in the owning
 * component move the selection, and each selection change asks the BrowserFrame to locate that
 * file by fileid. Enter or a double-click closes the popup. bindDbmodel loads the results.
 * showPopup records the owner and browser and attaches a key listener to the owner, which is
 * removed when the popup is hidden with cancelled true. browser is only set in showPopup, so
 * selections must not occur before it is called.
 */
package com.callebex.efiles.browser;

import com.jidesoft.popup.JidePopup;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CTablerowcolselectionListener;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;

/**
 *快速输入框输入后,自动列出可能的文件名列表.
 */
public class SearchlistWindow extends JidePopup {
	/**
	 * Raw result rows; the table shows them through a Sumdbmodel wrapper, and openSelectedRow
	 * reads them with the table's row index.
	 */
	private DBTableModel dataModel;
	private CEditableTable resultTable;
	KeyNavigator keyListener =null;
	private JComponent owner;
	BrowserFrame browser =null;
	
	public SearchlistWindow() {
		super();
		initLayout();
	}
	
	void initLayout() {
		Container rootPane =getContentPane();
		rootPane.setLayout( new BorderLayout() );
		initTable();
		JScrollPane scrollpane =new JScrollPane( resultTable);
		scrollpane.setPreferredSize( new Dimension( 800,600) );
		rootPane.add( scrollpane,BorderLayout.CENTER );
	}

	void initTable() {
		//设计搜索结果列表
		Vector displayinfos =new Vector();
		DBColumnDisplayInfo coinf =null;
		coinf =new DBColumnDisplayInfo("filename", "varchar", "文件");
		coinf.setTablecolumnwidth(240);		
		displayinfos.add( coinf);
		coinf =new DBColumnDisplayInfo("explain", "varchar", "摘要");
		coinf.setTablecolumnwidth(240);		
		displayinfos.add( coinf);
		coinf =new DBColumnDisplayInfo("filesize", "number", "大小");
		coinf.setTablecolumnwidth(100);		
		displayinfos.add( coinf);
		coinf =new DBColumnDisplayInfo("credate", "varchar", "日期");
		coinf.setTablecolumnwidth(120);		
		displayinfos.add( coinf);
		coinf =new DBColumnDisplayInfo("creemployeename", "varchar", "建立人");
		coinf.setTablecolumnwidth(100);		
		displayinfos.add( coinf);

		// fileid is the column openSelectedRow passes to the browser.
		displayinfos.add( new DBColumnDisplayInfo("fileid", "number", "文件ID") );
		coinf =new DBColumnDisplayInfo("fileuri", "varchar", "文件定位");
		coinf.setTablecolumnwidth(400);		
		displayinfos.add( coinf);

		dataModel =new DBTableModel( displayinfos);
		Sumdbmodel sm =new Sumdbmodel( dataModel);
		resultTable =new CEditableTable( sm);
		resultTable.setReadonly( true);
	}
	
	public void bindDbmodel( DBTableModel resultdm) {
		dataModel.clearAll();
		dataModel.bindMemds( resultdm);
		// A whole-table change event makes the table refresh after the model is replaced.
		resultTable.tableChanged( new TableModelEvent( resultTable.getModel()) );
		if ( dataModel.getRowCount() > 0) {
			// On the first call this selection happens before the listeners below exist, so it
			// does not itself open a file.
			resultTable.getSelectionModel().setSelectionInterval( 0, 0);
		}
		resultTable.addSelectionlistener( new RowSelectListener());
		resultTable.addMouseListener( new RowClickAdapter());
	}
	
	class RowClickAdapter extends MouseAdapter {
		@Override
		public void mouseClicked( MouseEvent evt) {
			// A single click already opened the row through RowSelectListener; a double-click only
			// closes, and passing true also detaches the key listener.
			if ( evt.getClickCount() >1) {
				hidePopupImmediately( true);
			}
		}
		
	}
	
	class RowSelectListener implements CTablerowcolselectionListener {

		@Override
		public void select( int r, int c) {
			// Every selection change navigates, so arrowing through the list moves the browser
			// along with it.
			openSelectedRow();
		}
		
	}
	
	public void showPopup( int x, int y, Component owner, BrowserFrame browser) {
		super.showPopup( x, y, owner);
		// The owner must be a JComponent for this cast.
		this.owner =(JComponent) owner; 
		this.browser =browser;
		attachKeyListener( this.owner);
	}
	
	private void attachKeyListener( JComponent component) {
		// One KeyNavigator is reused so that removeKeyListener in hidePopupImmediately removes the
		// same instance that was added.
		if ( keyListener ==null) {
			keyListener =new KeyNavigator();
		}
		component.addKeyListener( keyListener);
	}

	class KeyNavigator implements KeyListener {

		@Override
		public void keyTyped(KeyEvent evt) {
		}

		@Override
		public void keyPressed(KeyEvent evt) {
			if ( evt.getKeyCode() == KeyEvent.VK_DOWN ) {
				nextRow();
			}
			else if ( evt.getKeyCode() == KeyEvent.VK_UP) {
				priorRow();
			}
			else if ( evt.getKeyCode() == KeyEvent.VK_ENTER ) {
				// The popup closes first; the selected row is still read afterwards.
				hidePopupImmediately( true);
				openSelectedRow();
			}
		}

		@Override
		public void keyReleased(KeyEvent evt) {
		}
		
	}
	
	public void nextRow() {
		resultTable.nextRow();
	}
	
	public void priorRow() {
		resultTable.priorRow();
	}

	void openSelectedRow() {
		int row =resultTable.getRow();
		// Row is -1 when nothing is selected, and nothing is opened.
		if ( row >=0) {
			String fileid =dataModel.getItemValue( row, "fileid");
			browser.localByfileid( fileid);
		}
	}
	
	@Override
	public void hidePopupImmediately( boolean cancelled) {
		// The owner's key listener is detached only when cancelled is true.
		if ( cancelled ) {
			if ( owner !=null)
				owner.removeKeyListener( keyListener);
		}
		super.hidePopupImmediately( cancelled);
	}
}
