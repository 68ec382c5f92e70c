/*
 * Shows a column header as a panel holding a centred title label and a small arrow button at its
 * right edge; the button is visible only while the pointer is over the header or the button.
 * HeaderLayout places both children by hand from sizewidth, sizeheight and iconSize, which also
 * give the preferred size. A click on the arrow goes through actionPerformed to the AbstractAction
 * the caller set with setButtonaction. For the column names 行号 and 交叉列 the button is never added
 * to the panel.
 */
package com.callebex.npserver.rptcenter.pivottable;

import com.callebex.np.util.DefaultNPParam;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicLabelUI;

import sun.swing.SwingUtilities2;

@SuppressWarnings("serial")
public class DropdownColumnhead extends JPanel implements ActionListener{

	String colname;
	String title;
	String sortOrder = "asc"; //排序方式，asc(默认)/desc
	HeaderTitleLabel titleLabel;
	HeaderDropdownButton dropdownButton;
	/**
	 * Preferred size in pixels; sizeheight is also the title label's height in the layout.
	 */
	int sizewidth = 100;
	int sizeheight = 16;
	/**
	 * Side of the square arrow image and the base width of the button column.
	 */
	int iconSize = 9;
	Color arrowColor = Color.gray;
	
	AbstractAction buttonAction = null; //按钮要响应的事件监听器，在下层构建
	
	public DropdownColumnhead(String colname,String title) {
		super();
		this.colname = colname;
		this.title = title;
		this.setLayout(new HeaderLayout());
        titleLabel = new HeaderTitleLabel(title);
        this.add(titleLabel);
        // createArrowIcon reads the title label's background, so the label must exist before this
        // call.
        dropdownButton = new HeaderDropdownButton(createArrowIcon());
        // Hidden until the pointer enters the header; see HeaderMouseHandler.
        dropdownButton.setVisible(false);
        //如果是行号和交叉列，就不做下拉按钮
        if (!(colname.equals("行号") || colname.equals("交叉列"))){
        	this.add(dropdownButton);
        }
        dropdownButton.addActionListener(this);
        // Both the panel and the button listen: moving onto the button makes the panel report an
        // exit, and the button's own enter event shows it again.
        this.addMouseListener(new HeaderMouseHandler());
        dropdownButton.addMouseListener(new HeaderMouseHandler());
	}

	class HeaderMouseHandler extends MouseAdapter{
		public void mouseEntered(MouseEvent me){
			dropdownButton.setVisible(true);
		}
		public void mouseExited(MouseEvent me){
			dropdownButton.setVisible(false);
		}
	}
	
	public String getColname() {
		return colname;
	}

	public void setColname(String colname) {
		this.colname = colname;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getSizewidth() {
		return sizewidth;
	}

	public void setSizewidth(int sizewidth) {
		this.sizewidth = sizewidth;
	}

	public int getSizeheight() {
		return sizeheight;
	}

	public void setSizeheight(int sizeheight) {
		this.sizeheight = sizeheight;
	}
	
	/**
	 * Fixed by the size fields, not computed from the children.
	 */
	public Dimension getPreferredSize(){
		return new Dimension(sizewidth,sizeheight);
	}


	class HeaderTitleLabel extends JLabel{
        public HeaderTitleLabel(String title){
            super(title);
            setHorizontalAlignment(CENTER);
            setVerticalAlignment(CENTER);
            
        }
        public void updateUI(){
            setUI(new HeaderTitleLabelUI());
        }
    }
	
	class HeaderButtonUI extends BasicButtonUI{
        protected void paintFocus(Graphics g,AbstractButton b,Rectangle viewRect,Rectangle textRect,Rectangle iconRect){
            //no thing
        }
    }
	
	class HeaderTitleLabelUI extends BasicLabelUI{
		public void paint(Graphics g,JComponent c){
			super.paint(g, c);
			Dimension size = c.getSize();
			g.setColor(Color.black);
			int x0 = size.width - 1;
			
	        String title = titleLabel.getText();
	        int w = SwingUtilities2.stringWidth(c, SwingUtilities2.getFontMetrics(c, c.getFont()), title);
	        
	        int x1 =( size.width - w) >> 1;
	        int x2 = size.width -x1 + 10;
		}
	}
	/**
	 * 构建下拉箭头的矢量图标
	 * @return
	 */
	ImageIcon createArrowIcon(){
		int w = iconSize;
		int h = iconSize;
		// An RGB image has no transparency, so it is first filled with the label's background to
		// blend in.
		BufferedImage im = new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		//设为标题背景色
		g.setColor(this.titleLabel.getBackground());
		g.fillRect(0, 0, w, h);
		g.setColor(Color.black);
		int x0 = 0;
		int x1 = w - 1;
		// Each row is drawn across x0..x1, and the span shrinks by one pixel on each side after
		// every odd row; with size 9 the spans are 0..8, 0..8, 1..7, 1..7, 2..6, 2..6, 3..5, 3..5,
		// 4..4, a downward triangle.
		for (int i=0;i<h;i++){
			g.drawLine(x0, i, x1, i);
			if (i % 2 != 0){
				x0 ++;
				x1 --;
			}
		}
		ImageIcon imi = new ImageIcon(im);	
		return imi;
	}
	
	class HeaderDropdownButton extends JButton{
		public HeaderDropdownButton(Icon icon){
			super(icon);
			this.setBorder(BorderFactory.createEmptyBorder());
		}
		public void updateUI(){
			this.setUI(new HeaderButtonUI());
		}
		
	}
	
	/**
	 * Ignores added components and places the title label and the arrow button by hand.
	 */
	class HeaderLayout implements LayoutManager{

		@Override
		public void addLayoutComponent(String name, Component comp) {
			return;
		}

		@Override
		public void removeLayoutComponent(Component comp) {
			return;
		}

		@Override
		public Dimension preferredLayoutSize(Container parent) {
			return new Dimension(sizewidth,sizeheight);
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			return new Dimension(30,13);
		}

		@Override
		public void layoutContainer(Container parent) {

			int x0 = 2;
			// With a 100 pixel wide header and iconSize 9, the label gets width 100-9-4 = 87 and
			// the button starts at x 87 with width 11.
			int w = parent.getSize().width - iconSize - x0*2;
			// Spare height, halved below to centre the label: a 20 pixel header with sizeheight 16
			// gives y 4 and a label top of 2.
			int y = parent.getSize().height - sizeheight;
			titleLabel.setBounds(0,y>>1, w, sizeheight);
			dropdownButton.setBounds(w,x0,iconSize+2,parent.getSize().height-x0);
		}
		
	}
	
	/**
	 * 设置按钮要响应的事件监听器，在下层构建
	 * @param alistener
	 */
	public void setButtonaction(AbstractAction alistener){
		this.buttonAction = alistener;
	}
	
	/**
	 * 测试例程
	 * @param args
	 */
	public static void main(String[] args){
		DefaultNPParam.debug = 1;
		JFrame f = new JFrame();
		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		Container c = f.getContentPane();
		c.setLayout(new BorderLayout());
		DropdownColumnhead dch = new DropdownColumnhead("goodsid","货品ID");
		c.add(dch,BorderLayout.CENTER);
		dch.setSizewidth(20);
		dch.setSizeheight(20);		
		f.pack();
		f.setVisible(true);		
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// With no action set, a click on the arrow is ignored.
		if (this.buttonAction != null){
			buttonAction.actionPerformed(e);
		}
	}
}
