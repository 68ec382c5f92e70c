/*
 * Draws a component's title strip, with a text label on the left and 12-pixel buttons on the
 * right, placed by the inner TitleBarLayout and painted by ComptitlebarUI. The constructor
 * registers the bar as a listener on its component, and the label is updated when a title-change
 * event arrives. The buttons send max and min events back through the component's fireEvent,
 * carrying the component name. The preferred height is barHeight, which Compbase sets to 0 for the
 * bars it creates.
 */
package com.callebex.npclient.splitpage.comp;

import com.jidesoft.swing.JideButton;
import com.callebex.nfn.gui.resource.IconsResource;
import com.callebex.npclient.splitpage.event.CompEventDefine;
import com.callebex.npclient.splitpage.event.CompmaxEvent;
import com.callebex.npclient.splitpage.event.CompminEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * 元件的标题条
 */
public class ComptitleBar extends JComponent implements IComplistener{
    ComptitlebarUI ui ;
    
    // 对应的管理组件
    ISppaneComponent comp;
    
    // 按钮条布局
    TitleBarLayout layout = null;
    
    // 标题文字的FontMetrics
    FontMetrics fontMetrics;
    
    // 标题条的高度
    int barHeight = 16;
    
    // 最小化按钮
    JideButton minButton = null;
    
    // 最大化按钮
    JideButton maxButton = null;
    
    // 按钮大小
    int buttonSize = 12;
    
    private JLabel titleLabel;
    /**
     * 创建一个分屏窗口的标题条
     * @param c : SppaneComponent 当前标题条对应的组件
     */
    public ComptitleBar(ISppaneComponent c){
        comp = c;
        // Registration comes first so that this bar receives the component's title-change events.
        c.addComplistener(this);
        // Installs a new ComptitlebarUI, which keeps a reference back to this bar.
        updateUI();
        // 替换
        layout = new TitleBarLayout();
        this.setLayout(layout);
        
        // 创建标题
        titleLabel = new JLabel (comp.getTitle()); 
        Font vFont = new Font("宋体", Font.PLAIN, 12);
        // Metrics for the same 12-point font are kept so that the layout can measure the label
        // width without a Graphics.
        fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(vFont);
        titleLabel.setFont(vFont);
        this.add(titleLabel);
        
        Dimension bdsize = new Dimension(buttonSize,buttonSize);
        // 创建最小化按钮
        minButton = new JideButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                compMin();
            }
        });
        minButton.setIcon(IconsResource.down);
        minButton.setPreferredSize(bdsize);
        
        // 创建最大化按钮
        maxButton = new JideButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                compMax();
            }
        });
        maxButton.setIcon(IconsResource.ok16);
        maxButton.setPreferredSize(bdsize);
        this.add(maxButton);
    }
    
    // 元件最大化
    protected void compMax(){
        // 通知控制器,当前元件最大化
        CompmaxEvent e = new CompmaxEvent();
        // The event carries the component name under the component-name key, and the fireEvent
        // result is ignored.
        e.setParamvalue("元件名", comp.getCompname());
        comp.fireEvent(e);
    }

    // 元件最小化
    protected void compMin(){
        // 通知控制器,当前元件最小化
        CompminEvent e = new CompminEvent();
        e.setParamvalue("元件名", comp.getCompname());
        comp.fireEvent(e);
        
    }
    
    /**
     * Push the UI delegate to the new UI...
     */
    public void updateUI() {
        ui = new ComptitlebarUI();
        setUI(ui);
    }

    // 重新显示自己的标题
    public int compEvent(CompEventDefine event) {
        // Only the title-change event name is acted on. Every event returns 0, so this bar never
        // stops delivery to other listeners.
        if (event.getEventname().equals("元件标题变化")){
            this.titleLabel.setText(comp.getTitle());
        }
        return 0;
    }
    
    /**
     * 标题条布局(左侧为标题,右侧为按钮)
     */
    class TitleBarLayout implements LayoutManager{
        
        public void addLayoutComponent(String name, Component comp) {
            
        }
        public void layoutContainer(Container parent) {
            // The label width is measured from its current text, so a new title is sized correctly
            // on the next layout.
            int labwidth = SwingUtilities.computeStringWidth(
                    fontMetrics, titleLabel.getText());
            Insets insets = new Insets(2, 2, 2, 2);
            titleLabel.setBounds(insets.left, insets.top, labwidth, 12);
            // Buttons are placed from the parent's right edge. For example, width 100 gives
            // minButton x = 100-4-24 = 72 and maxButton x = 72+12+2 = 86, which ends at 98.
            int bx = parent.getWidth()-2*insets.right-2*buttonSize;
            minButton.setBounds(bx,insets.top,buttonSize,buttonSize);
            bx=bx+buttonSize+insets.right;
            maxButton.setBounds(bx,insets.top,buttonSize,buttonSize);
        }

        public Dimension minimumLayoutSize(Container parent) {
            return preferredLayoutSize(parent);
        }

        /**
         * Preferred and minimum size are the parent's current width by barHeight, so a height of 0
         * collapses the bar in layouts that honour the preferred size.
         */
        public Dimension preferredLayoutSize(Container parent) {
            return new Dimension(
                parent.getWidth(), 
                barHeight);
        }

        public void removeLayoutComponent(Component comp) {
           
        }
    }

    /**
     * @return the barheight
     */
    public int getBarheight() {
        return barHeight;
    }

    /**
     * @param controlheight the barheight to set
     */
    public void setBarheight(int controlheight) {
        // Only stores the value; the new height takes effect when a layout next asks for the
        // preferred size.
        this.barHeight = controlheight;
    }

}
