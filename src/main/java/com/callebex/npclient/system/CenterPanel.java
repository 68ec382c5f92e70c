/*
 * Panel that hosts one ListopPanel of the user's favourite functions, with a right-click menu to
 * add another. Choosing the menu item opens SelectMyOPDlg. When it is confirmed, the chosen op id
 * is added through NpopManager, favourites are fetched again, and the favourite group is redrawn
 * with paintViewTable. Construction also configures a vertical drag listener with the function
 * panel as its top part.
 */
package com.callebex.npclient.system;

import com.callebex.np.gui.runop.Opgroup;
import com.callebex.np.gui.runop.Opnode;
import com.callebex.npclient.util.DragbyMouseCondition;
import com.callebex.npclient.util.DragbyMouseListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class CenterPanel extends JPanel {

    private CenterPanel selfPanel=this;

    private ListopPanel myFunPanel = null;


    /**
     * 构造
     */
    public CenterPanel() {
        // The SeparatePanelLayout given here is replaced by BorderLayout in layoutPanels during
        // init.
        super(new SeparatePanelLayout(MainPanelPositionHelper.procenterbottomHeight));
        init();
        setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
    }

    /**
     * 初始化
     */
    private void init() {
        // The function panel must exist before layoutPanels adds it and before initDragging hands
        // it to the drag listener.
        createFunctionPanel();
        
        layoutPanels();
        initListeners();
    }

    private void initListeners() {
        initDragging();
    }

    private void initDragging() {
        // Vertical drag with myFunPanel on top. The top condition allows dragging only while the
        // panel is taller than 300 pixels, and the bottom condition always allows it.
        DragbyMouseListener dragbymouseadapter = new DragbyMouseListener(DragbyMouseListener.DragType_Vertical);
        dragbymouseadapter.setTop(myFunPanel);
        dragbymouseadapter.settopDragCondition(new DragbyMouseCondition() {
            public boolean canDrag() {
                return myFunPanel.getHeight() > 300;
            }
        });
        dragbymouseadapter.setbottomDragCondition(new DragbyMouseCondition() {
            public boolean canDrag() {
                return true;
            }
        });
        dragbymouseadapter.setCursor(new Cursor(Cursor.HAND_CURSOR));
        dragbymouseadapter.setVerticalRefrence(DragbyMouseListener.VerticalRefrence_BOTTOM);
        dragbymouseadapter.setDragCallback(dragCallback);
    }

    private MainPanelPositionHelper mainPanelPosition = MainPanelPositionHelper.get();

    /**
     * 拖动结束回调
     */
    private DragFinishCallbackIF dragCallback = new DragFinishCallbackIF() {
        public void doCallbackAfterDrag() {
        }
    };
    
    private void layoutPanels() {
        setLayout(new BorderLayout());
        add(myFunPanel, BorderLayout.CENTER);
    }

    /**
     * 创建我的功能面板
     */
    private void createFunctionPanel() {
          myFunPanel = new ListopPanel("  我的功能", 5,4);
        // The trigger is added to the function panel itself, so right clicks on that panel open
        // the add menu at the click point.
        PopupTrigger popupTrigger = new PopupTrigger(myFunPanel ,"设置","添加我的功能");
        myFunPanel.addMouseListener(popupTrigger);
    }

    /**
     * 右键弹出添加功能菜单
     */
    private class PopupTrigger  extends MouseAdapter {
        private Component owner;
        private AddFunctionMenu popupMenu=null;
        private PopupTrigger( Component owner ,String menuname,String itemname){
            this.owner=owner;
            popupMenu=new AddFunctionMenu(menuname,itemname);
        }
        
        public void mouseClicked( MouseEvent e ) {
            // Only the right button, BUTTON3, opens the menu, placed at the click coordinates
            // relative to the owner.
            if( e.getButton()==MouseEvent.BUTTON3 ) {
                popupMenu.show( owner , e.getX() , e.getY() );
            }
        }

        private class AddFunctionMenu extends JPopupMenu{
            private static final long serialVersionUID = 1L;
            private JMenuItem addMenuItem=null;
            private AddFunctionMenu(String menuname,String itemname){
                super(menuname);
                addMenuItem=new JMenuItem(itemname);
                initItem();
            }
            private  void initItem(){
                addMenuItem.setActionCommand("login");
                addMenuItem.addActionListener( new ActionListener(){
                    public void actionPerformed(ActionEvent e){
                        // isOk is read right after setVisible, so this relies on the dialog
                        // blocking until it is closed.
                        SelectMyOPDlg d=new SelectMyOPDlg(Clientframe.getClientframe());
                        d.pack();
                        d.setVisible(true);
                        if(d.isOk()){
                            String opid=d.getOpid();
                            // Order matters: the op is stored, favourites are fetched again, and
                            // only then is the favourite group read and drawn.
                            NpopManager.getInst().addMyOp(opid);
                            NpopManager.getInst().fetchFavoriteop();
                            Opgroup group1=NpopManager.getInst().getFavgroup();
                            paintViewTable(group1);
                        }
                    }
                } );
                add(addMenuItem);
            }
        }
    }

    boolean initialized=false;
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    /**
     * Copies each non-null Opnode of the group, in group order, and passes that list and the group
     * name to myFunPanel. Null entries are dropped.
     */
    public void paintViewTable(Opgroup group) {
        List<Opnode> funbuttons = new ArrayList<Opnode>();
        List<Opnode> reportbuttons = new ArrayList<Opnode>();
        if(group != null){
            Vector<Opnode> v = group.getOpnodes();
            String bireport = "bireport";
            
            String npagent ="";
            for(Opnode fobj : v){
            	if(fobj==null) continue;
                String npop = fobj.getClassname();
            	funbuttons.add(fobj);
                
            }
        }
        
        myFunPanel.paintViewTable(group.getGroupname(), funbuttons);
       
    }
    
	Opgroup currentGroup  = null;
	
	public void clearViewTable(){
	    myFunPanel.clearViewTable();
	}
	
	public ListopPanel getMyFunPanel() {
        return myFunPanel;
    }

}
