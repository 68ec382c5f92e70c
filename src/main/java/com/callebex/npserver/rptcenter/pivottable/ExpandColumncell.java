/*
 * Shows one row or column header title as a label painted by its own CellLabelUI, which can add an
 * underline as wide as the text. setBounds keeps sizewidth and sizeheight equal to the last bounds
 * set. The underline position follows the label's horizontal alignment.
 */
package com.callebex.npserver.rptcenter.pivottable;

import com.callebex.np.util.DefaultNPParam;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicLabelUI;

import sun.swing.SwingUtilities2;

/**
 * 可以展开或收缩的行列头组件，类似Excel表支架的
 *
 */
@SuppressWarnings("serial")
public class ExpandColumncell extends JLabel {
	String colname;
	String title;
	int sizewidth = 100;
	int sizeheight = 22;
	boolean expanded = false;
	
	int padding = 10;
	
	/**
	 * Kept in a field so updateUI reinstalls this same UI object instead of the default label UI.
	 */
	CellLabelUI labelUi=null;
	
	boolean showExpaned = true; //是否显示展开/展合指示
	boolean showUnderline = false; //是否显示下划线
	
	public ExpandColumncell(String colname,String title){
		super(title);
		this.setHorizontalAlignment(JLabel.LEADING);
		this.setVerticalAlignment(JLabel.TOP);
		this.colname = colname;
		this.title = title;
		labelUi = new CellLabelUI();
		this.setTitle(title);

		// Four pixels of inset on the left and right; the underline's default x of 4 lines up with
		// the left inset.
		this.setBorder(new EmptyBorder(0,4,0,4));
	}
	
    public void updateUI(){
        setUI(labelUi);
    }
	public CellLabelUI getLabelui() {
		return labelUi;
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
		if (showExpaned){
			this.setText(title);
		}else{
			this.setText(title);
		}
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
	
	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	/**
	 * Keeps the size fields in step with whatever bounds the layout assigns.
	 */
	public void setBounds(int x,int y,int w,int h){
		super.setBounds(x, y, w, h);
		this.sizewidth = w;
		this.sizeheight = h;
	}
	class CellLabelUI extends BasicLabelUI{
		public void paint(Graphics g,JComponent c){
			super.paint(g, c);
			g.setColor(Color.black);
			//计算文字包络
			FontMetrics fm = SwingUtilities2.getFontMetrics(c, c.getFont());
			int w = SwingUtilities2.stringWidth(c, fm, ExpandColumncell.this.getText());
			int x0 = (ExpandColumncell.this.getWidth() - w) >> 1;
			if (showUnderline){
				//绘制下划线
				int x1 = 4;
				// Two pixels below the baseline of vertically centred text: height 22, font height
				// 16 and ascent 12 give (22-16)/2+12+2 = 17.
				int y1 = (ExpandColumncell.this.getHeight() - fm.getHeight())/2 + fm.getAscent()+2;
				if (ExpandColumncell.this.getHorizontalAlignment() == JLabel.RIGHT){
					// Right aligned: width 100 and text width 40 give x1 = 54; text wider than the
					// cell falls back to 4.
					x1 = ExpandColumncell.this.getWidth() - 6 - w;
					if (x1 < 0){
						x1 = 4;
					}
				}else if (ExpandColumncell.this.getHorizontalAlignment() == JLabel.CENTER){
					// Centred: width 100 and text width 40 give (100-2-40)>>1 = 29, again falling
					// back to 4 if negative.
					x1 = (ExpandColumncell.this.getWidth() - 2 - w) >> 1;
					if (x1 < 0){
						x1 = 4;
					}
				}			
				g.drawLine(x1, y1, x1+w, y1);
			}
			
		}
		
	}

	
	/**
	 * 要给UI锁住，不让JLabel的绘制机制来调用，所以要让这个函数不起作用！！
	 */
	public void update(Graphics g){
		
	}
	public boolean isShowexpaned() {
		return showExpaned;
	}

	public void setShowexpaned(boolean showexpaned) {
		this.showExpaned = showexpaned;
		
		// Re-applies the title so the text follows the flag.
		this.setTitle(title); //跟着联动
	}

	public boolean isShowunderline() {
		return showUnderline;
	}

	public void setShowunderline(boolean showunderline) {
		this.showUnderline = showunderline;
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
		ExpandColumncell dch = new ExpandColumncell("","客户名称");
		c.add(dch,BorderLayout.CENTER);
		dch.setSizewidth(20);
		dch.setSizeheight(20);		
		f.pack();
		f.setVisible(true);		
	}
}
