/*
 * Builds one Swing row for an operation: a checkbox on the left that marks it as a favorite, and a
 * flat left-aligned text button showing the padded id and the name. Clicking the button asks the
 * client frame to run the operation. Toggling the checkbox adds or removes the id through
 * NpopManager and then refetches the favorites, with wait cursors shown meanwhile. The inner
 * layout sizes everything from fixWidth, so setFixwidth should be called before the panel is laid
 * out.
 */
package com.callebex.npclient.system;

import com.callebex.nfn.utils.ImageLoader;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.tbar.TButton;
import com.callebex.np.gui.tbar.TButtonUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.Category;

public  class OpPanel extends JPanel
{   
	private static final long serialVersionUID = 1L;
	private String opid = "";   
    private String opname = "";    
    private Color  color =  new Color(255,255,255); 
    TButton  opButton;
    JCheckBox favCheckBox;
    
    /**
     * Width used both as the preferred row width and to derive the button width; it stays 0 until
     * setFixwidth is called.
     */
    int fixWidth = 0;
    int rowHeight = 20;
    static Category logger = Category.getInstance(OpPanel.class);
    
    private static Icon favIcon = null;    
    private static Icon unfavIcon = null;    
    static {
         favIcon = ImageLoader.getIcon(loadImage("favorite.png")); 
         unfavIcon = ImageLoader.getIcon(loadImage("favorite_no.png")); 
    }    
   /**
    * The name is resolved relative to this class's package. The method returns null and logs an
    * error when the resource is absent or cannot be read, and the stream is closed in every case.
    */
   private static BufferedImage loadImage(String imageFile)
    {
        InputStream in = OpPanel.class.getResourceAsStream(imageFile);
        if(in == null)
        {
            logger.error("load image " + imageFile + " failure");
            return null;
        }
        try
        {
            return ImageIO.read(in);
        } catch(IOException ex)
        {            
            logger.error("load image " + imageFile + " failure", ex);
        }finally {
            if(in != null) {
                try {
                    in.close();
                }catch(IOException ex){  
                    // ignore
                }
            }
        }
        return null;
    }
    
    public OpPanel(String _opid, String _opname, boolean _isfavor) {
        super();
        opid = _opid;
        opname = _opname;                     
        
        // pad the operation id to a fixed width of 7 characters
        String _opcode= _opid;
        // Appends spaces until the id is 7 characters, so "A12" becomes "A12" plus four spaces;
        // ids of 7 or more characters are left as they are.
        while(_opcode.length()<7)    {
            _opcode= _opcode + " ";
        }

        setLayout(new  OpLayout());
        setOpaque(true);
        setBackground(Color.white);

        opButton = new TButton(new RunAction());        
        // The label is two spaces, the padded id, two spaces, then the name.
        opButton.setText("  "+_opcode+"  " + _opname);
        Font font = new Font("宋体",Font.PLAIN,12);
        opButton.setFont(font);
        opButton.setMargin(new Insets(0,0,0,0));
        opButton.setBorder(BorderFactory.createEmptyBorder());
        opButton.setUI(new TButtonUI());
        opButton.setContentAreaFilled(true);        
        opButton.setForeground(Color.black);
        opButton.setBackground(Color.white);
        opButton.setHorizontalAlignment(SwingConstants.LEFT);
        add(opButton);        
        
        favCheckBox = new JCheckBox();
        // The initial state is set before the listener is attached, so building a row never calls
        // addMyOp or deleteMyOp.
        favCheckBox.setSelected(_isfavor);
        favCheckBox.setOpaque(false);
        favCheckBox.setSelectedIcon(favIcon);
        favCheckBox.setIcon(unfavIcon);
        add(favCheckBox);
        favCheckBox.addItemListener(new FavoriteListener());
        
        
    }
    
    class FavoriteListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // The cast assumes the checkbox sits inside a Clientframe window.
            Clientframe cframe = (Clientframe)SwingUtilities.getWindowAncestor(favCheckBox);
            try {
                cframe.setWaitcursor();
                favCheckBox.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                if(favCheckBox.isSelected()) {                    
                    NpopManager.getInst().addMyOp(opid);
                    // Refetching after the add or delete keeps the favorites list in line with the
                    // change just made.
                    NpopManager.getInst().fetchFavoriteop();                    
                }else {
                    cframe.setWaitcursor();
                    NpopManager.getInst().deleteMyOp(opid);
                    NpopManager.getInst().fetchFavoriteop();                    
                }     
                              
            }catch(Exception ex) {
                // Any failure is shown in an error dialog with the exception message, and the
                // checkbox keeps its new state.
                CMessageDialog.errorMessage(cframe, "错误", ex.getMessage());
            }finally {
                // Runs even after a failure, so both cursors always return to normal.
                cframe.setDefaultcursor();
                favCheckBox.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }            
    }
    
    public String getOpid() {
        return opid;
    }
    
    public String getOpname() {
        return opname;
    }
        
    class OpLayout implements java.awt.LayoutManager {

        public void addLayoutComponent(String name, Component comp) {
           
        }

        public void layoutContainer(Container parent) {
            
            // The checkbox sits at the top-left corner at its own preferred size.
            favCheckBox.setBounds(0,0,
                    favCheckBox.getPreferredSize().width,
                    favCheckBox.getPreferredSize().height);
            
            // The button starts 25 pixels in and stops 10 pixels short of fixWidth; with fixWidth
            // 300 it is 265 wide. Its height is its preferred height, not rowHeight.
            int strx = 25;
            int strwidth = fixWidth - strx - 10; 
            
            opButton.setBounds(strx,0,
                    strwidth,                   
                    opButton.getPreferredSize().height);
        }

        public Dimension minimumLayoutSize(Container parent) {
            // The minimum size is the same as the preferred size.
            return preferredLayoutSize(parent);
        }

        public Dimension preferredLayoutSize(Container parent) {
            int w = Toolkit.getDefaultToolkit().getFontMetrics(OpPanel.this.getFont()).
                    charsWidth(opButton.getText().toCharArray(),0,opButton.getText().length());
            w+= 15;
            // Every row reports fixWidth by rowHeight, whatever its text, so all rows share one
            // size.
            return new Dimension(fixWidth,rowHeight);            
        }

        public void removeLayoutComponent(Component comp) {
           
        }

    }
    
    public void setFixwidth(int fixwidth) {
        this.fixWidth = fixwidth;
    }


    class RunAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent e)
        {   
            // Runs through the frame's shared instance, passing false as the second argument.
            Clientframe.getClientframe().runOp(opid,false); 
        }
    }

    public void setFavVisible(boolean visible) {
        // Guards against a checkbox that has not been created yet.
        if(favCheckBox!= null) {
            favCheckBox.setVisible(visible);
        }
    }
    
  
}
