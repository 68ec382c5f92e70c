/*
 * Shows a tree lookup's search results in a popup, as a read-only table of full name and id.
 * getDbmodel exposes the result model, and dataChanged refreshes the table and selects its first
 * row. showPopup hooks a key navigator onto the owner component, so Up and Down move rows and
 * Enter hides the popup and chooses. Choosing, including by selection or double-click, passes the
 * current row's id to hov.localNodebyID. Hiding with cancelled true detaches the key navigator
 * from the owner.
 */
package com.callebex.np.gui.control;

import com.jidesoft.popup.JidePopup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;

public class HovtreesearchPopup extends JidePopup {
  private DBTableModel resultModel;
	private CEditableTable resultTable;
  KeyNavigator keyNavigator=null;
  private JComponent owner;
	CHovtreeBase hov =null;



  public HovtreesearchPopup(CHovtreeBase hov) {
		this.hov=hov;
    buildLayout();
  }

  void buildLayout() {
    Container jp=this.getContentPane();
    jp.setLayout(new BorderLayout());
		createResultModel();
		JScrollPane sp=new JScrollPane(resultTable);
		sp.setPreferredSize(new Dimension(400,300));
		jp.add(sp,BorderLayout.CENTER);
  }

	void createResultModel(){
		Vector v=new Vector();
		Object reserved=null;
		DBColumnDisplayInfo ckey=new DBColumnDisplayInfo("fullname","varchar","结果");
		ckey.setTablecolumnwidth(340);
		v.add(ckey);
		DBColumnDisplayInfo cstrid=new DBColumnDisplayInfo("id","varchar","ID");
		cstrid.setTablecolumnwidth(100);
		v.add(cstrid);
		resultModel=new DBTableModel(v);
		// The table shows resultModel through a Sumdbmodel wrapper, while row values are read
		// straight from resultModel using the table's row index.
		Sumdbmodel sumModel=new Sumdbmodel(resultModel);
		resultTable=new CEditableTable(sumModel);
		resultTable.setReadonly(true);
	}

  class DoubleClickListener extends MouseAdapter{
    public void mouseClicked(MouseEvent arg1){
      if(arg1.getClickCount()>1){
				hidePopupImmediately(true);
        chooseCurrentRow();
      }
    }

  }
  /**
   * 选择当前行号
   */
  class SelectionListener implements CTablerowcolselectionListener{
    public void select(int row,int col){
			chooseCurrentRow();
    }
  }

  public void dataChanged() {
		// Fires on the table's own model, the wrapper, so the view picks up rows written into
		// resultModel.
		resultTable.tableChanged(new TableModelEvent(resultTable.getModel()));
		// Selecting row 0 is skipped when there are no results.
		if(resultModel.getRowCount()>0){
			resultTable.getSelectionModel().setSelectionInterval(0,0);
		}
  }

  public void showPopup(int x, int y, Component owner,Frame frm) {
    super.showPopup(x, y, owner);
    this.owner=(JComponent)owner;
    attachKeyListener(this.owner);
		// Selection and mouse listeners are added on every call, while the key navigator is
		// created once and reused.
		resultTable.addSelectionlistener(new SelectionListener());
    resultTable.addMouseListener(new DoubleClickListener());
  }

  private void attachKeyListener(JComponent owner){
    // One shared instance, so hidePopupImmediately removes exactly the listener added to the
    // owner.
    if(this.keyNavigator==null){
      this.keyNavigator=new KeyNavigator();
    }
    owner.addKeyListener(this.keyNavigator);
  }

  class KeyNavigator implements KeyListener{
    public void keyTyped(KeyEvent arg0) {
    }

    public void keyPressed(KeyEvent arg0) {
      if(arg0.getKeyCode()==KeyEvent.VK_DOWN){
        nextRow();
      }
      else if(arg0.getKeyCode()==KeyEvent.VK_UP){
        priorRow();
      }
			else if(arg0.getKeyCode()==KeyEvent.VK_ENTER){
				// Hiding first with cancelled true also detaches the key navigator before the tree
				// node is located.
				hidePopupImmediately(true);
				chooseCurrentRow();
			}
    }

    public void keyReleased(KeyEvent arg0) {
    }
  }

	public void nextRow(){
    resultTable.nextRow();
  }

  public void priorRow(){
    resultTable.priorRow();
  }

  //选择当前行
  void chooseCurrentRow(){
    int row=resultTable.getRow();
    // A negative row means nothing is current, so no node is located.
    if(row>=0){
			String itemid=resultModel.getItemValue(row,"id");
      hov.localNodebyID(itemid);
    }
  }

	public void hidePopupImmediately(boolean cancelled){
		// The owner is null until showPopup has run, and the key navigator is detached only on
		// cancelled hides.
		if(cancelled && owner !=null)owner.removeKeyListener(this.keyNavigator);
		super.hidePopupImmediately(cancelled);
	}



	public DBTableModel getDbmodel(){
		return resultModel;
	}

}
