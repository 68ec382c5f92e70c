/*
 * Shows a titled list of operations: a ListoppaneToolbar on top and, below it, a scroll pane over
 * a white content panel laid out by CFormlayout. paintViewTable rebuilds the list, adding one
 * OpPanel per Opnode with its favourite flag taken from NpopManager. The inner ListopLayout places
 * the toolbar and the scroll pane, and on every pass it resets each OpPanel's fixed width, so rows
 * follow resizes. Outside code may attach mouse listeners to the content panel or the toolbar.
 */
package com.callebex.npclient.system;

import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.np.gui.runop.Opnode;
import com.callebex.np.gui.tbar.TBar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;

/**
 * 显示操作的面板
 */
public class ListopPanel extends JPanel
{
  private static final long serialVersionUID = 1L;
  private String barTitle = "";
  private ListoppaneToolbar toolbar;
  private JPanel contentPanel = new JPanel();
  private Color scrollBorderColor = new Color(0xD3 ,0xD3 ,0xD3 );
  private int colSpace = 5;
  private int lineSpace = 3 ;
  private MouseListener rightButtonListener; 
  private Color panelBorderColor = new Color(0xD3 ,0xD3 ,0xD3 );
  private Border panelBorder = BorderFactory.createLineBorder(panelBorderColor, 1);
  private JScrollPane scrollPane;  
  
  public ListopPanel() {
    this("");
  }

  public ListopPanel(String bartitle) {
    this(bartitle,-1,-1);
  }
  
  
  
  public ListopPanel(String bartitle,int colspace,int linespace) {
    this.barTitle = bartitle;
    // The spacing fields must be set before styleContent, because they are read only when the
    // CFormlayout is built there. A negative argument keeps the field default, so (-1, 2) gives
    // column space 5 and line space 2.
    setLayout(new ListopLayout()) ;
    if(colspace>=0)
      this.colSpace = colspace;
    if(linespace>=0)
      this.lineSpace = linespace;
    styleContent();
    initComponents();
  }
  
  private void styleContent(){
    contentPanel.setBackground(Color.WHITE);
    contentPanel.setBorder(panelBorder);
    setBackground(Color.WHITE);
    CFormlayout formlayout = new CFormlayout(colSpace,lineSpace);
    contentPanel.setLayout(formlayout);
  }
  
  private void onSpacingChanged(){
  }
  
  private void initComponents(){
 
    // A null button text means the toolbar gets no action button. paintViewTable later replaces
    // this title.
    toolbar = new ListoppaneToolbar("我的功能", null, null);
    add(toolbar);
    scrollPane = new JScrollPane(contentPanel) ;
    scrollPane.setBorder(BorderFactory.createLineBorder(scrollBorderColor, 1));
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);   
    add(scrollPane);
  }
  
  boolean dirty = false ;  
  /**
   * 
   * @param title    列表的标题
   * @param data     列表的数据，为OP(String opid,String opname)的列表
   */
  public void paintViewTable(String title,Collection<Opnode> data){
    dirty = false ;
    toolbar.setTitle(title);
    clearViewTable();
    for(Opnode opnode:data){
      String opid = opnode.getOpid();
      String opname = opnode.getOpname();
      // Favourite state is looked up per operation id at paint time, so it reflects NpopManager
      // only as of this call. An empty collection leaves the content panel empty.
      boolean fav = NpopManager.getInst().isFav(opid);
      OpPanel panel = new OpPanel(opid,opname,fav);
      // The first width is the whole panel width. The next ListopLayout pass narrows it by the
      // vertical scrollbar's width when that scrollbar is visible.
      panel.setFixwidth(getWidth());
      contentPanel.add(panel, new CFormlineBreak());
    }
    //重绘工具条
    repaintToolbar();
    invalidate();
    validate();
    repaint();
   
  }
  
  public void addContentPanelListener(MouseListener mouselis){
    contentPanel.addMouseListener(mouselis);
  }
  
  public void setColspace(int colspace){
    this.colSpace = colspace;
    onSpacingChanged();
  }
  
  public void setLinespace(int linespace){
    this.lineSpace = linespace;
    onSpacingChanged();
  }
  
  public void clearViewTable()
  {
    contentPanel.removeAll();
    contentPanel.invalidate();
    contentPanel.validate();
    contentPanel.repaint();
  }
  
  /**
   * 注册右键菜单
   * @param rightlistener
   */
  public void addRightButtonListener(MouseListener rightlistener){
    // The listener is both kept in rightButtonListener and registered on the content panel. Each
    // call adds another registration without removing an earlier one.
    this.rightButtonListener=rightlistener;
    contentPanel.addMouseListener(rightlistener);
  }
  
  public void addTbarMouseListener(MouseListener ml){
    toolbar.addMouseListener(ml);
  }

  public void addTbarMouseMotionListener(MouseMotionListener mml){
    toolbar.addMouseMotionListener(mml);
  }


  public TBar getTbar()
  {
    return toolbar;
  }
  
  /**
   * 重绘工具条
   */
  void repaintToolbar()
  {
    toolbar.invalidate();
    toolbar.validate();
    toolbar.repaint();
  }
  class ListopLayout implements LayoutManager{
    public void addLayoutComponent(String name, Component comp) {
    }

    public void layoutContainer(Container parent) {
      // The toolbar always gets a 20-pixel strip at the top and the scroll pane gets the rest. A
      // 300-pixel-high panel therefore gives the scroll pane y 20 and height 280.
      toolbar.setBounds(0,0,getWidth(),20);
      int height = getHeight()-20 ;
      scrollPane.setBounds(0,20,getWidth(),height);
      // Rows are narrowed only while the scrollbar is visible. A 400-wide panel with a visible
      // 15-wide scrollbar gives each OpPanel a fixed width of 385.
      int scrollbarWidth = scrollPane.getVerticalScrollBar().isVisible()?scrollPane.getVerticalScrollBar().getWidth():0;
      for(int index=0;index<contentPanel.getComponentCount();index++){
        JComponent component = (JComponent)contentPanel.getComponent(index) ;
        if(component instanceof OpPanel){
          OpPanel panel = (OpPanel)component;
          panel.setFixwidth(getWidth()-scrollbarWidth);
          panel.invalidate();
          panel.validate();
          panel.repaint();
        }
      }
      contentPanel.invalidate();
      contentPanel.validate();
      contentPanel.repaint();
      repaintToolbar();
    }

    public Dimension minimumLayoutSize(Container parent) {
      return null;
    }

    public Dimension preferredLayoutSize(Container parent) {
      return null;
    }

    public void removeLayoutComponent(Component comp) {
    }
  }

}
