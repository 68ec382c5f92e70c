/*
 * Builds one report-style tile: a header strip with the style name, an edit button and, in design
 * mode, two move buttons, above a shrunken preview of a pivot table made from the style's pivot
 * model. The real Pivottable is a child placed outside the visible area at its enlarged logical
 * size, and ThumbPaneUI paints it again into previewBounds under a scale transform. ThumbLayout
 * fills previewBounds, so the preview only appears after the first layout. propertyChange rebuilds
 * the table when the creator's model fires, and freeMemory releases the creator.
 */
package com.callebex.npserver.rptcenter.setup;

import com.callebex.np.gui.control.CProgressIF;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.rptcenter.pivottable.Pivottable;
import com.callebex.npserver.rptcenter.pivottable.PivottableCreator;
import com.callebex.npserver.rptcenter.pivottable.model.Pivottablemodel;
import com.callebex.npserver.rptcenter.wrap.RptstyleWrap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicPanelUI;

/**
 * 报表样式预览panel，同步适应设计和使用情况。
 */
public class RptstylethumbPane extends JPanel implements PropertyChangeListener {
	
	RptstyleWrap style;
	PivottableCreator pivotcreator;
	Pivottable pivottable;
	private JLabel nameLabel;
	
	CProgressIF progif;	
	/**
	 * Height of the header strip for the label and buttons; the preview gets the remaining height.
	 */
	int thumbHeight=30;
		
	private JButton editButton;
	private JButton upButton;
	private JButton downButton;
	/**
	 * Written by ThumbLayout.layoutContainer and read by ThumbPaneUI.paint; it stays an empty
	 * rectangle until the first layout.
	 */
	Rectangle previewBounds=new Rectangle();
	
	/**
	 * The table is laid out at preview size divided by this factor and painted multiplied by it,
	 * so the two must use the same value.
	 */
	double scaleRate=0.95;

	private boolean designMode=false;

	public RptstylethumbPane(DatabridgerptdatamodelWrap rptdatamodel, RptstyleWrap rptstyle,boolean designmodel) {
		super();
		this.style=rptstyle;		
		this.designMode=designmodel;
		// The same creator is kept for the tile's lifetime and reused when propertyChange rebuilds
		// the table.
		this.pivotcreator=new PivottableCreator(rptstyle.createPivotemodel(rptdatamodel));
				
		this.setLayout(new ThumbLayout());

		this.pivottable=new Pivottable(this.pivotcreator);
		this.pivottable.setThumbmode(true);
		this.add(this.pivottable);		
				
		this.nameLabel=new JLabel(rptstyle.stylename);		
		this.nameLabel.setHorizontalAlignment(JLabel.LEFT);
		this.nameLabel.setVerticalAlignment(SwingConstants.CENTER);		
		this.nameLabel.setForeground(Color.blue);		
		this.add(this.nameLabel);
		// RptstylethumblistPane replaces this action through setEditaction.
		this.editButton=new JButton(new AbstractAction("打开") {
			public void actionPerformed(ActionEvent e) {
				int count=3;
			}			
		});		
		this.add(this.editButton);	
		
		// The move buttons exist only in design mode; setUpaction, setDownaction and the layout
		// must only touch them when designMode is true.
		if(designmodel) {
			this.upButton=new JButton(new AbstractAction("<<") {
				public void actionPerformed(ActionEvent e) {				
				}			
			});		
			this.add(this.upButton);	
			
			this.downButton=new JButton(new AbstractAction(">>") {
				public void actionPerformed(ActionEvent e) {				
				}			
			});		
			this.add(this.downButton);
		}
		
	}
	class ThumbLayout implements LayoutManager{
		public void addLayoutComponent(String name, Component comp) {}
		public void removeLayoutComponent(Component comp) {}

		public Dimension preferredLayoutSize(Container parent) {
			return new Dimension(1280,1024); 
		}
		public Dimension minimumLayoutSize(Container parent) {
			return new Dimension(300,300); 
		}
		public void layoutContainer(Container parent) {
			// Only the border's insets are subtracted, not those of any other source.
			Insets insets=new Insets(0,0,0,0);
			Border border=RptstylethumbPane.this.getBorder();
			if(border!=null)
				insets=border.getBorderInsets(parent);				

			Dimension sz=parent.getSize();	
			int iw=sz.width-insets.left-insets.right;
			int ih=sz.height-insets.top-insets.bottom;

			int saveaswidth=0;
			int buttonwidth=60;
			// The label gets the width left after one 60-pixel button column, or three in design
			// mode, e.g. 400 wide gives 220 in design mode and buttons at x 220, 280 and 340.
			int openwidth=iw-saveaswidth-buttonwidth*1;
			if(RptstylethumbPane.this.designMode)
				openwidth=iw-saveaswidth-buttonwidth*3;
			int startx=insets.left;
			int starty=insets.top;
			RptstylethumbPane.this.nameLabel.setBounds(startx+2,starty-2,openwidth,RptstylethumbPane.this.thumbHeight);

			int all_button_height=25;			
			int startx1=startx+openwidth;
			// Centres the 25-pixel buttons in the 30-pixel header: (30-25)>>1 = 2.
			int y=(RptstylethumbPane.this.thumbHeight-all_button_height)>>1;
			RptstylethumbPane.this.editButton.setBounds(startx1,y,buttonwidth-2,all_button_height);
			startx1+=buttonwidth;
			if(RptstylethumbPane.this.designMode) {
				RptstylethumbPane.this.upButton.setBounds(startx1,y,buttonwidth-2,all_button_height);
				startx1+=buttonwidth;
				RptstylethumbPane.this.downButton.setBounds(startx1,y,buttonwidth-2,all_button_height);
				startx1+=buttonwidth;
			}

			int pivotheight=ih-RptstylethumbPane.this.thumbHeight;
			//Bounds为样式逻辑长宽（调整后自动适应预览区域），算法按此Bounds进行计算
			RptstylethumbPane.this.previewBounds.x=insets.left;
			RptstylethumbPane.this.previewBounds.y=insets.top+all_button_height;
			RptstylethumbPane.this.previewBounds.width=iw;
			RptstylethumbPane.this.previewBounds.height=pivotheight;
			// Width 400 at scale 0.95 gives a 421-pixel logical table that fills about 400 pixels
			// once painted scaled; the negative origin keeps the real child off the visible area,
			// so only the scaled copy shows.
			RptstylethumbPane.this.pivottable.setBounds(-(int)(iw/RptstylethumbPane.this.scaleRate),
					-(int)((pivotheight)/RptstylethumbPane.this.scaleRate),
					(int)(iw/RptstylethumbPane.this.scaleRate),(int)(pivotheight/RptstylethumbPane.this.scaleRate));			
					
		}		
	}

	
	/**
	 * Installs ThumbPaneUI in place of the look-and-feel panel UI whenever the UI is refreshed.
	 */
	public void updateUI() {
		this.setUI(new ThumbPaneUI());
	}

	class ThumbPaneUI extends BasicPanelUI{
		public void paint(Graphics g, JComponent c) {
			super.paint(g,c);
			// The copy is translated to previewBounds and clipped to it, so the scale below
			// shrinks toward the preview's top-left corner.
			final Graphics2D g2d=(Graphics2D)g.create(RptstylethumbPane.this.previewBounds.x,RptstylethumbPane.this.previewBounds.y,RptstylethumbPane.this.previewBounds.width,RptstylethumbPane.this.previewBounds.height );
			try {
						
				g2d.scale(RptstylethumbPane.this.scaleRate,RptstylethumbPane.this.scaleRate);
				// Painting through the table's UI delegate ignores the table's own off-screen
				// bounds.
				RptstylethumbPane.this.pivottable.getUI().paint(g2d,RptstylethumbPane.this.pivottable);
			} finally {
				g2d.dispose();		
			}
		}
		/**
		 * Calls paint directly, skipping the background fill ComponentUI.update does for opaque
		 * components.
		 */
		public void update(Graphics g, JComponent c) {
			this.paint(g,c);
		}		
	}
	
	public void setEditaction(AbstractAction action) {
		this.editButton.setAction(action);
	}
	public void setUpaction(AbstractAction action) {
		this.upButton.setAction(action);		
	}
	public void setDownaction(AbstractAction action) {
		this.downButton.setAction(action);
	}
	
	public PivottableCreator getPivotcreator() {
		return this.pivotcreator;
	}	
	public double getScalerate() {
		return this.scaleRate;
	}
	public void setScalerate(double scalerate) {
		this.scaleRate=scalerate;
	}

	/**
	 * Only events from the model held by this tile's creator trigger a rebuild; the old table is
	 * removed and freed, a new one is added, and validate reruns ThumbLayout to size it.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		Pivottablemodel source=(Pivottablemodel)evt.getSource();
		if(source==this.pivotcreator.getPivotmodel()) {
			this.remove(this.pivottable);
			this.pivottable.freeMemory();
			this.pivottable=new Pivottable(this.pivotcreator);
			this.pivottable.setThumbmode(true);
			this.add(this.pivottable);
			this.validate();
			this.repaint();
		}		
	}
	/**
	 * The style object is the same instance held in the list pane's styles vector, so the new name
	 * is visible there too.
	 */
	public void setNewstylename(String newstylename) {
		this.style.stylename=newstylename;
		this.nameLabel.setText(newstylename);
	}
	public RptstyleWrap getRptstyle() {
		return this.style;
	}
	
	public void setRptstyle(RptstyleWrap rptstyle) {
		this.style=rptstyle;
	}
	public void setProgif(CProgressIF progif) {
		this.progif=progif;
		this.pivotcreator.setProgif(progif);
	}
	
	/**
	 * The null check makes a second call do nothing.
	 */
	public void freeMemory() {
		if(this.pivotcreator!=null) {
			this.pivotcreator.freeMemory();	
			this.pivotcreator=null;
		}
	}
	public Pivottable getPivottable() {
		return this.pivottable;
	}
}
