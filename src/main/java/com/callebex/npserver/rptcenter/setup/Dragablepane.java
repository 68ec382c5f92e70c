/*
 * Builds a panel that shows one report parameter as a title label, an editor component and an
 * optional help label, or that holds a single button, and places them with its own layout manager.
 * In normal mode the parts sit in a row at preset sizes. In design mode the editor is placed
 * outside the panel, and DragPanelUI paints its image into the rectangle the layout computed.
 * buildParamsvalues reads the editor into a map keyed by parameter name, and bindParam2view writes
 * a map value back into the editor. Clicking the help label opens a date, classification or lookup
 * dialog, chosen from the parameter's settings.
 */
package com.callebex.npserver.rptcenter.setup;

import com.callebex.np.gui.control.CCheckBox;
import com.callebex.np.gui.control.CDatetimeTextField;
import com.callebex.np.gui.control.CFormatTextField;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SwingUtilities2;
import com.callebex.npclient.classx.Classhov;
import com.callebex.npserver.databridge.rptdatamodel.wrap.RptparamWrap;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicPanelUI;

/**
 * 可拖动的组件容器，用于在创建参数向
 * 导时把参数界面上拖动的组件显示在这个
 * Panel上
 */
public class Dragablepane extends JPanel {
	RptparamWrap rptParam=null;
	JLabel titleLabel = null;
	JComponent editComponent;
	/**
	 * Editor slot that design-mode layout fills and DragPanelUI.paint reads. Until the first
	 * design-mode layout it has zero size, so no editor image is painted.
	 */
	Rectangle layoutRect = new Rectangle();
	JLabel hovLabel = null;
	Rectangle boundsRect = new Rectangle();
	/**
	 * Chooses which layout branch runs and whether paint draws the editor image.
	 */
	boolean designMode = false;
	DBColumnDisplayInfo colInfo;
	Classhov classHov;
	public Dragablepane(RptparamWrap rptParam,DBColumnDisplayInfo colinfo) {
		this.rptParam = rptParam;
		this.colInfo = colinfo;
		setLayout(new ComponentLayout());
		setFocusable(true);
		// A "非空" row check adds a trailing "*" to the title. The null test must come first because
		// a column without a row check returns null here.
		if (colinfo.getRowcheck()!=null&&colinfo.getRowcheck().getChecktype().equals("非空")) {
			titleLabel = new JLabel(rptParam.paramname+"*");
		} else {
			titleLabel = new JLabel(rptParam.paramname);
		}		
		titleLabel.setOpaque(true);
		add(titleLabel);
		// For "combobox" editors a query-input component is created and stored by reflection into
		// colinfo's private "editorcomp" field, so colinfo holds the same component the panel
		// shows. Reflection errors are only printed; the panel still uses the new component.
		if (colinfo.getEditcomptype().equals("combobox")) {
			editComponent =colinfo.createQueryinComp();
			try {
				Field field = colinfo.getClass().getDeclaredField("editorcomp");
				field.setAccessible(true);
				field.set(colinfo, editComponent);				
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {				
				e.printStackTrace();
			} catch (IllegalArgumentException e) {				
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} else {
			editComponent = colinfo.getEditComponent();
		}
		// Number columns edited by a CNumberTextField accept commas in the input.
		if(colinfo.getColtype().equals("number")&&editComponent instanceof CNumberTextField){
			((CNumberTextField) editComponent).setAllowcomma(true);
		}
		
		//如果参数是分类编码模式，把它的编辑框设为只读
		if (rptParam.inputmethod.indexOf("分类")>0) {
			if (editComponent instanceof CFormatTextField) {
				((CFormatTextField)editComponent).setEditable(false);
			}
		}
		//为日期控件初始化空日期
		if(editComponent instanceof CDatetimeTextField){
			((CDatetimeTextField) editComponent).setValue("0000-00-00 00:00:00");
		}
		// Children are added in the order title, editor, help label.
		add(editComponent);
		
		// The help label is optional; when createHovlabel returns null, nothing is added and the
		// layout skips it.
		hovLabel = rptParam.createHovlabel();
		if (hovLabel!=null) {
			add(hovLabel);
			hovLabel.addMouseListener(new MouseClickHandler());
		}
		if (titleLabel != null) {
			// Normal-mode layout uses these preset sizes as they are, giving a row 120+1+120+1+20
			// = 262 pixels wide.
			titleLabel.setSize(new Dimension(120, 27));
		}
		editComponent.setSize(new Dimension(120, 27));
		if (hovLabel != null) {
			hovLabel.setSize(new Dimension(20, 27));
		}
		
	}
	/**
	 * Tests run in a fixed order and the first match wins: date parameters open the date dialog,
	 * classification input methods open showClasshov, a non-blank hovclassname opens the lookup
	 * dialog, and anything else falls back to combobox selection. A date parameter that also has a
	 * hovclassname still gets the date dialog.
	 */
	class MouseClickHandler extends MouseAdapter{

		@Override
		public void mouseClicked(MouseEvent e) {
			if (rptParam.paramtype.equals("date")) {
				
				colInfo.showDatedialog();
				return;
			}
			// indexOf > 0 requires "分类" after the first character: "货品分类" matches, but a method
			// that starts with "分类" does not.
			if(rptParam.inputmethod.indexOf("分类")>0)
			{
				showClasshov();
				return;
			}
			if((rptParam.hovclassname!=null)&&(rptParam.hovclassname.trim().length()>0))
			{
				colInfo.showHovDialog();
			}else{
				//如果没有对应的自定义帮助，那整过表的键值还是要选择的
				colInfo.selectComboboxData();
			}
		}
	}
	/**
	 * 显示分类编码选择窗口
	 */
	protected void showClasshov() {
		try {
			// The classification dialog is created once per panel from DefaultNPParam.classloader
			// and reused on later clicks. Only the four listed input methods map to a class; any
			// other leaves className empty, Class.forName throws, and the catch below shows the
			// message in an error dialog.
			if(classHov==null){
				String className = "";
				if(rptParam.inputmethod.equals("货品分类")){
					className ="com.callebex.npclient.classx.PubgoodsclassHov";
				}else if(rptParam.inputmethod.equals("供应商分类")){
					className="com.callebex.pubsrv.hov.pub_supplyer_hov.PubsupplyclassHov";
				}else if(rptParam.inputmethod.equals("客户分类")){
					className = "com.callebex.npclient.classx.PubcustomclassHov";
				}else if(rptParam.inputmethod.equals("门店分类")){
					className = "com.callebex.pubsrv.hov.gpcspointclass.GpcsplacepointclassHov";
				}
				Class<?> classhovclass = Class.forName(className,true,DefaultNPParam.classloader);
				classHov = (Classhov) classhovclass.newInstance();
			}
			classHov.pack();
			classHov.setVisible(true);
			// The editor must be a CFormatTextField; otherwise the cast throws and the error
			// dialog is shown.
			CFormatTextField edit = (CFormatTextField)editComponent;
			// On confirmation the editor receives the returned where text, or "" when it is blank.
			// Without confirmation the editor keeps its current value.
			if(classHov.isOk()){
				String wheres = classHov.getWheres();
				if (wheres!=null&&wheres.trim().length()>0) {
					edit.setValue(wheres);					
				}else {
					edit.setValue("");
				}				
			}						
		} catch (Exception e) {
			CMessageDialog.errorMessage((Frame) null, "错误", e.getMessage());
		}
		
	}

	/**
	 * Button-only panel: rptParam, colInfo and both labels stay null, so the layout places only
	 * the button and the two map methods do nothing.
	 */
	public Dragablepane(JButton button) {
		setLayout(new ComponentLayout());
		setFocusable(true);
		editComponent = button;
		add(editComponent);
	}

	/**
	 * 布局标题、编辑组件和帮助标签
	 */
	class ComponentLayout implements LayoutManager {

		@Override
		public void addLayoutComponent(String name, Component comp) {

		}

		@Override
		public void removeLayoutComponent(Component comp) {

		}

		/**
		 * The preferred and minimum size are a fixed 100x30, whatever the children are.
		 */
		@Override
		public Dimension preferredLayoutSize(Container parent) {

			return new Dimension(100, 30);

		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			return preferredLayoutSize(parent);
		}

		@Override
		public void layoutContainer(Container parent) {
			// Normal mode places the parts left to right at y=0 with 1-pixel gaps, keeping each
			// one's preset size.
			if (!designMode) {
				int x = 0;
				int y = 0;
				if (titleLabel != null) {
					titleLabel.setBounds(x, y, titleLabel.getSize().width,
							titleLabel.getSize().height);
					x += titleLabel.getSize().width + 1;
				}
				editComponent.setBounds(x, y, editComponent.getSize().width,
						editComponent.getSize().height);
				x += editComponent.getSize().width + 1;
				if (hovLabel != null) {
					hovLabel.setBounds(x, y, hovLabel.getSize().width,
							hovLabel.getSize().height);
				}
				return;
			}
			// Design mode sizes the title to its text width and font ascent. With no title it uses
			// width 0 and height 13.
			int title_width = 0;
			int title_height = 13;
			if (titleLabel != null) {
				FontMetrics fm = SwingUtilities2.getFontMetrics(
						Dragablepane.this, null, titleLabel.getFont());
				title_height = fm.getAscent();
				title_width = SwingUtilities2.stringWidth(Dragablepane.this,
						fm, titleLabel.getText());
			}
			// The editor gets the remaining width. Example: a 300-pixel panel, 60-pixel title and
			// 20-pixel help label give 300-60-2-2-20 = 216.
			int edit_width = parent.getSize().width - title_width - 2 - 2;
			if(hovLabel!=null){
				edit_width-=hovLabel.getPreferredSize().width;
			}
			int x_pos = 0;
			// Shifting right by one halves the spare height to center vertically; for example, a
			// 30-pixel panel with a 13-pixel ascent gives y = 8.
			int y_pos = (parent.getSize().height - title_height) >> 1;
			if (titleLabel != null) {
				titleLabel.setBounds(x_pos, y_pos, title_width,
						title_height + 2);
			}
			// Two of the four reserved pixels form the gap after the title; the other two stay
			// free at the right end.
			x_pos = x_pos + title_width + 2;
			int edit_height = 27;
			y_pos = (parent.getSize().height - edit_height) >> 1;
			layoutRect.x = x_pos;
			layoutRect.y = y_pos;
			layoutRect.width = edit_width;
			layoutRect.height = edit_height;
			// The editor is moved to -1000,-1000 with the slot's size, so it is not visible, and
			// its image appears only through DragPanelUI.
			if (designMode) {
				editComponent
						.setBounds(-1000, -1000, edit_width, edit_height);
			} else {
				editComponent
						.setBounds(x_pos, y_pos, edit_width, edit_height);
			}
			x_pos += edit_width;
			// The help label follows the editor directly, at its preferred size and centered
			// vertically.
			if (hovLabel != null) {
				y_pos = (parent.getSize().height - hovLabel
						.getPreferredSize().height) >> 1;
				hovLabel.setBounds(x_pos, y_pos,
						hovLabel.getPreferredSize().width,
						hovLabel.getPreferredSize().height);
			}

		}

	}

	/**
	 * Installs DragPanelUI in place of the look-and-feel panel UI, including after look-and-feel
	 * changes.
	 */
	@Override
	public void updateUI() {
		setUI(new DragPanelUI());
	}

	/**
	 * 定制UI
	 */
	class DragPanelUI extends BasicPanelUI {
		@Override
		public void paint(Graphics g, JComponent c) {
			// After normal painting, design mode paints the editor through a Graphics translated
			// and clipped to layoutRect, so it shows in its slot although its real bounds are
			// outside. The created Graphics is disposed after use.
			super.paint(g, c);
			if (designMode) {
				Graphics g2 = g.create(layoutRect.x, layoutRect.y,
						layoutRect.width, layoutRect.height);
				editComponent.paint(g2);
				g2.dispose();
			}
		}
	}

	/**
	 * 判断此拖动框是否设计模式
	 */
	public boolean isDesignmodel() {
		return designMode;
	}

	/**
	 * 设定设计模式
	 */
	public void setDesignmodel(boolean model) {
		designMode = model;
	}

	/**
	 * For a text editor, a non-blank varchar value outside classification mode is wrapped in
	 * percent signs, so "abc" becomes "%abc%". Blank or classification text is stored as is. For a
	 * check box, "1" is stored and every other value becomes null. A later panel with the same
	 * parameter name overwrites the entry.
	 */
	public void buildParamsvalues(HashMap<String, String> valuemap) {
		if(editComponent!=null&&(editComponent instanceof CFormatTextField)&&rptParam!=null){
			//这里的值使用text属性返回，不是value，因为可能好过click之后没选值，
			//这时value是空值
			//CDatetimeTextField的格式化值默认的时日期型值，并非字符串，所以这里值限定为 CFormatTextField
			String v = ((CFormatTextField)editComponent).getText();
			if (v!=null&&v.trim().length()!=0&&rptParam.inputmethod.indexOf("分类")<=0&&
					rptParam.paramtype.equals("varchar")) {
				v = "%"+v+"%";
			}
			valuemap.put(rptParam.paramname, v);
		}else if (editComponent!=null&&(editComponent instanceof CCheckBox)&&rptParam!=null) {
			String v = ((CCheckBox)editComponent).getValue();
			if(!"1".equals(v)){
				v=null;
			}
			valuemap.put(rptParam.paramname,v);//复选框直接将选中值的字符串传入
		}
		
	}

	/**
	 * A missing or null entry becomes "", which clears the editor. Only CFormatTextField editors
	 * are written; check boxes are left unchanged.
	 */
	public void bindParam2view(HashMap<String, String> valuemap) {
		if (rptParam==null) {
			return;
		}
		String v = valuemap.get(rptParam.paramname);
		if (v==null) {
			v = "";
		}
		if(editComponent!=null&&(editComponent instanceof CFormatTextField)&&rptParam!=null){
			((CFormatTextField)editComponent).setValue(v);
		}
		
	}
}
