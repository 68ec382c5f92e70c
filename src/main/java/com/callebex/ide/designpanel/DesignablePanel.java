/*
 * Implements a form panel whose children are placed by a DesignpanelLayout from per-name Compinfo
 * records, and which binds edit components to one row of a DBTableModel. Each child added by name
 * gets a Compinfo, either read from a saved layout line or placed automatically after the previous
 * child, and write saves that layout back out. Values flow from the model into the editors through
 * dbmodel2form while settingvalue is raised. They flow back through form2dbmodel or the combo,
 * check box and formatted-field listeners, which end in fireValuechanged; it stores the value in
 * row dbmodelrow and notifies the change listeners. Hov lookups are wired through HovHelper and
 * HovEventHandler, and a hov result fills the mapped columns before being pushed to the model;
 * createFromDbmodelNew or initFromDbmodel must run before the model-dependent methods, and
 * freeMemory leaves the panel unusable.
 */
package com.callebex.ide.designpanel;

import com.callebex.np.gui.panedesign.Compinfo;
import com.callebex.np.gui.panedesign.Titleborderpane;
import com.callebex.ide.balloontip.BalloonTip;
import net.java.balloontip.styles.EdgedBalloonStyle;
import com.callebex.nfn.gui.editcomp.HovIconLabel;
import com.callebex.nfn.gui.skin.SkinFactory;
import com.callebex.nfn.gui.uimanager.UIProperties;
import com.callebex.np.gui.control.CCheckBox;
import com.callebex.np.gui.control.CComboBox;
import com.callebex.np.gui.control.CFormatTextField;
import com.callebex.np.gui.control.CFormatTextFieldListener;
import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.CMultiHov;
import com.callebex.np.gui.control.CTextArea;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.HovListener;
import com.callebex.np.gui.control.HovcondIF;
import com.callebex.np.gui.ste.Hovdefine;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npclient.splitpage.comp.ICompcaneditListener;
import com.callebex.npclient.splitpage.comp.ValueChangeListener;
import com.callebex.npclient.splitpage.pane.IDesignablepaneSave;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.apache.log4j.Category;

/**
 * 可自动布局的面板，基于{@link DesignpanelLayout}的布局。
 */
public class DesignablePanel extends JPanel implements CFormatTextFieldListener,HovcondIF{
	/**
	 * Receives the errors for unnamed or duplicate components and for unknown editor types.
	 */
	protected Category logger = Category.getInstance(DesignablePanel.class);
	/**
	 * 子组件信息向量表
	 */
	protected Vector<Compinfo> compinfos = new Vector<Compinfo>();
	/**
	 * 子组件对应map，记录已经被添加的组件
	 */
	protected HashMap<String,Compinfo> compmap = new HashMap<String,Compinfo>();
	/**
	 * 编辑监听器
	 */
	protected Vector<EditingListener> editinglisteners = new Vector<EditingListener>();
	/**
	 * 可否编辑
	 */
	protected Vector<ICompcaneditListener> caneditlisteners = new Vector<ICompcaneditListener>();

	/**
	 * Null until createFromDbmodelNew or initFromDbmodel sets it; lock, fireValuechanged and the
	 * hov methods use it without a null check.
	 */
	protected DBTableModel dbmodel = null;
	/**
	 * The row number binded with the design panel
	 */
	protected int dbmodelrow = 0;
	/**
	 * The one size returned as preferred, minimum and maximum size. readPanelsize changes this
	 * object's fields in place, while setPreferredSize replaces the reference.
	 */
	Dimension panelSize = new Dimension(320,240);
	/**
	 * Passed unchanged to the DesignpanelLayout constructor.
	 */
	String prefix;	//个性化前缀

	/**
	 * Positions the children and also runs the setup dialog and holds the save filter.
	 */
	protected DesignpanelLayout dplayout = null;
	/**
	 * Told by fireValuechanged and notifyValuechanged after a value reaches the model; set to null
	 * by freeMemory.
	 */
	Vector<DesignableformChanged> changeListeners = new Vector<DesignableformChanged>();
	
	/**
	 * Stored by the three-argument constructor and the setter, returned by the getter, and cleared
	 * by freeMemory.
	 */
	protected ValueChangeListener valueChangeListener;
	
	/**
	 *help tips object
	 */
	protected BalloonTip balloonTip;
	
	
	/**
	 * Flag indicating that values are being set from the model into the form
	 */
	protected boolean settingvalue=false;
	/**
	 * Created by the first add call and reused after that. registerHov relies on it, so at least
	 * one component must have been added before a hov is registered.
	 */
	protected HovHelper hovhelper = null;
	/**
	 * Written to and read from the <scale> line as T or F.
	 */
	protected boolean scale = false;
	/**
	 * Written to and read from the <fix> line; it stays true unless a saved layout says otherwise.
	 */
	protected boolean fix = true;

	protected boolean isdesign = false;
	/**
	 * 是否隐藏隐含字段项，默认一般不隐藏，但是个别场合可以设置隐藏
	 */
	protected boolean showhidden = false;
	/**
	 * Origin of the last placed component; together with nextX it gives the spot for the next
	 * automatically placed one.
	 */
	private int lastX = 0;
	private int lastY = 0;

    /**
     * 下拉框监听器
     */
    ComboBoxListener comboListener = new ComboBoxListener();
	/**
	 * One shared instance for all check box editors, so freeMemory can remove exactly the listener
	 * that was added.
	 */
	CheckBoxListener checkBoxListener = new CheckBoxListener();
	/**
	 * Width of the last placed component plus one pixel, added to lastX for the next automatic
	 * position.
	 */
	int nextX = 0;
	int nextY = 0;
	/**
	 * Guards against re-entrant broadcasting: a change made by a listener inside valueChanged
	 * still reaches the model, but no listener hears of it.
	 */
	boolean notifying = false;


    /**
     * 使用手工布局构建编辑面板
     * @param prefix
     */
    public DesignablePanel(String prefix) {

		this.prefix = prefix;
		dplayout = new DesignpanelLayout(prefix,this);
		setLayout(dplayout);
		
		// Only this constructor attaches the double-click setup listener; the save-filter
		// constructor does not.
		addMouseListener(new DoubleClickListener());
		setBackground(Color.WHITE);
		setBackground(SkinFactory.getDefault().getColor("designablepanel.background"));
	}
	public DesignablePanel(String prefix,IDesignablepaneSave savefitler) {
		this.prefix = prefix;
		dplayout = new DesignpanelLayout(prefix,this,savefitler);
		setLayout(dplayout);
		setBackground(SkinFactory.getDefault().getColor("designablepanel.background"));

	}
	public DesignablePanel(String prefix,ValueChangeListener valueChangeListener) {
		// Chains to the one-argument constructor, so the double-click listener and skin background
		// are set up as well.
		this(prefix);
		this.valueChangeListener = valueChangeListener;
	}

    /**
     * 获取当前组件信息
     * @param name 组件名称
     * @return
     */
	public Compinfo getCompinfo(String name) {
		// Linear search that returns the first entry with this name and skips unnamed entries.
		// After freeMemory compinfos is null, so the method returns null.
		if (compinfos == null) {
			return null;
		}
		for (Enumeration enumration=compinfos.elements(); enumration.hasMoreElements();) {
			Compinfo ci = (Compinfo) enumration.nextElement();
			if (ci.compname != null && ci.compname.equals(name)) {
				return ci;
			}
		}
		return null;
	}

	public Enumeration<Compinfo> getCompinfos() {
		return compinfos.elements();
	}
	
	/**
	 * Registers a child by its name. It reuses the Compinfo read from a saved layout or builds one
	 * at an automatic position, records it in compmap, and adds Enter-key focus traversal to
	 * editors. Returns the argument, or null for a null argument.
	 */
	public Component add(Component comp) {
		if (comp == null) {
			return null;
		}
		if (hovhelper == null){
			hovhelper = new HovHelper(this,new HovEventHandler(),this);
		}
		// Unnamed components all receive a single space as name, so they end up sharing one
		// Compinfo entry.
		if (comp.getName() == null) {
			logger.error("没有用setName( )设置名称," + comp + ". ");
			comp.setName(" ");
		}
		// A duplicate name is only logged; the existing Compinfo is then reused and its realcomp
		// replaced by the new component.
		if (compmap.get(comp.getName()) != null) {
			logger.error("元件名称必须唯一,\"" + comp.getName() + "\"有重名");
		}
		Compinfo ci = getCompinfo(comp.getName());
		if (ci == null) {
			// Automatic placement continues to the right of the last component and wraps past x
			// 600 to x 10, one 35-pixel row lower. Example: lastX 500 with nextX 121 gives x 621,
			// so the component goes to (10, lastY+35).
			int x = lastX + nextX;
			int y = lastY;
			if (x > 600) {
				x = 10;
				y += 35;
			}
			// 判断标签是否和图像标签配套
			boolean iconlabel = comp.getName().endsWith("_hoviconlabel");
			// For the name "amount_hoviconlabel" the partner looked up is "amount".
			Compinfo frontci = null;
			if (iconlabel) {
				frontci = getCompinfo(comp.getName().substring(0,
						comp.getName().length() - "_hoviconlabel".length()));
			}
			// An icon label sits right after its partner with a one-pixel gap; it is 16 wide and
			// as high as the partner. Example: a partner at x 100 with width 120 puts the label at
			// x 221.
			if (frontci != null) {
				ci = new Compinfo(comp.getName(), comp, new Rectangle(frontci.rect.x
						+ frontci.rect.width+1, frontci.rect.y, 16, frontci.rect.height));
				compinfos.add(ci);
				nextX = 16+1;
			} else {
				// Uses the component's preferred size plus one extra pixel of width.
				ci = new Compinfo(comp.getName(), comp, new Rectangle(x, y, comp.getPreferredSize().width+1,
						comp.getPreferredSize().height));
				compinfos.add(ci);
				nextX = comp.getPreferredSize().width+1;
			}
		}
		// Entries created by readCreateFromline have no component until this point.
		ci.realcomp = comp;
		compmap.put(comp.getName(), ci);
		comp.setVisible(true);
		
		// Icon labels, buttons and LableIF components get no Enter-key traversal. Every other
		// child is cast to JComponent, so a plain AWT component fails here.
		if(comp instanceof HovIconLabel || comp instanceof JButton || comp instanceof LableIF){
			
		}else {
			this.addEnterkeyTraver((JComponent)comp);
		}

		// Later automatic placements continue from this component, even when its position came
		// from a saved layout; this overrides the nextX set above.
		lastX = ci.rect.x;
		lastY = ci.rect.y;
		nextX = ci.rect.width+1;
		// super.add bypasses the JPanel-compatible overloads below, which all route back into this
		// method.
		super.add(comp);
		return comp;
	}
	
	
	/**
	 * Connects each display column's editor to the model. Formatted fields get their own
	 * FormatFieldListener, combos and check boxes get the shared listeners, and other editor types
	 * get nothing. Called once, at the end of createFromDbmodelNew.
	 */
	private void attachListeners(){
		for(DBColumnDisplayInfo displayinfo : this.dbmodel.getDisplaycolumninfos()){
			JComponent jCompEdit = displayinfo.getEditComponent();
			if(jCompEdit instanceof CFormatTextField){
				CFormatTextField tmptxt =(CFormatTextField) jCompEdit;
				tmptxt.setChangelistener(new FormatFieldListener(displayinfo));
			}else if(jCompEdit instanceof CComboBox){
				((CComboBox)jCompEdit).addItemListener(comboListener);
			}else if (jCompEdit instanceof JCheckBox){
				((JCheckBox)jCompEdit).addItemListener(checkBoxListener);
				if(jCompEdit instanceof CCheckBox){
				}
			}  
		}
		
		
	}
	/**
	 * Adds a child without creating a Compinfo, so the layout entry, name checks and Enter-key
	 * traversal are all skipped.
	 */
	public Component adddirect(Component comp) {

		super.add(comp);
		return comp;
	}

	/**
	 * Hands columns marked usehov to the helper created in add.
	 */
	private void registerHov(DBColumnDisplayInfo displayinfo){
		if(displayinfo == null){
			return;
		}
		if(displayinfo.isUsehov()){
			this.hovhelper.addHov(displayinfo);
		}
	}
	
	/**
	 * Forwards a combo selection to fireValuechanged under the combo's name, so that name has to
	 * be a model column name.
	 */
	class ComboBoxListener implements ItemListener{
		public void itemStateChanged(ItemEvent e) {
			
			// Selecting a new item also fires DESELECTED for the old one; ignoring that event
			// gives one update per change.
			if(e.getStateChange() == ItemEvent.DESELECTED){
				return ;
			}
			JComboBox tmpCb = (JComboBox)e.getSource();
			// A CComboBox reports its value through getValue. A plain combo only reports String
			// items, and selections of any other type are dropped.
			if (tmpCb instanceof CComboBox) {
                CComboBox tmpCCb = (CComboBox) tmpCb;
				fireValuechanged(tmpCb.getName(),
						tmpCCb.getValue());
			} else{
				Object selitem = tmpCb.getSelectedItem();
				if (selitem instanceof  String ){
					fireValuechanged(tmpCb.getName(),
							(String)selitem);
				}
			}
			
		}
	}
    class CheckBoxListener implements ItemListener{
		
		public void itemStateChanged(ItemEvent e) {
			JCheckBox tmpcb = (JCheckBox)e.getSource();
			// Check boxes map to the model as "1" for selected and "0" otherwise, the same
			// encoding dbmodel2form and form2dbmodel use.
			String strNewValue = tmpcb.isSelected()?"1":"0";
			fireValuechanged(tmpcb.getName(),
					strNewValue);
		}
	}
	

	// 为了兼容JPanel而实现的方法 ===============================================================
	public void add(Component paramComponent,Object obj, int paramInt) {
		// Constraint and index are dropped; the position comes only from the Compinfo.
		this.add(paramComponent);
	}
	public void add(Component paramComponent,Object obj) {
		this.add(paramComponent);
	}

	/**
	 * The name string is ignored; the component's own getName is used.
	 */
	public Component add(java.lang.String paramString, Component paramComponent) {
		this.add(paramComponent);
		return paramComponent;
	}

	/**
	 * A parent layout sees this one fixed size, whatever the children are.
	 */
	public Dimension getPreferredSize() {
		return panelSize;
	}

	/**
	 * Keeps the given object itself, so later changes to that Dimension also change the panel
	 * size.
	 */
	public void setPreferredSize(Dimension preferredsize){
		this.panelSize = preferredsize;
	}
	public Dimension getMaximumSize() {
		return panelSize;
	}
	public Dimension getMinimumSize() {
		return panelSize;
	}
	
	/**
	 * Writes three header lines using the tags that readPanelsize, readScale and readFix look for,
	 * then each Compinfo through its own write.
	 */
	public void write(PrintWriter pw) throws Exception {
		pw.println("<panelsize>" + this.panelSize.width + ":" + this.panelSize.height + "</panelsize>");
		pw.println("<scale>" + (this.scale?"T":"F") + "</scale>");
		pw.println("<fix>" + (this.fix?"T":"F") + "</fix>");
		// Holds the names already written, so only the first entry per name is saved.
		Set set = new HashSet();
		for (Enumeration e = this.compinfos.elements(); e.hasMoreElements();){
			Compinfo ci = (Compinfo) e.nextElement();
			//多次保存过的重复的组件要避免保存
			if(set.contains(ci.compname)){
				continue;
			}else
				set.add(ci.compname);
			ci.write(pw);
		}
	}


    /**
     * 读取编辑布局描述并创建子组件
     * @param strline 当前行信息
     * @param update
     */
    public void readCreateFromline(String strline,boolean update) {
		// Lines that do not start with <comp> are ignored, so every line of a saved layout can be
		// passed in.
		if (!strline.startsWith("<comp>")) {
			return;
		}
		// Takes the text between <comp> and the next "</" (the line must contain one, or substring
		// throws) and splits it on colons. The fields are name, x, y, width and height;
		// titleborder entries then have an optional caption, followed by the hidden, row, col and
		// hidden-title fields. Example: "<comp>name:10:20:100:22:F:1:2:F</comp>" gives rect
		// (10,20,100,22), hidden false, row 1 and col 2.
		int tag_pos = "<comp>".length();
		int line_pos = strline.indexOf("</", tag_pos);
		String strcomp = strline.substring(tag_pos, line_pos);
		String[] propitems = strcomp.split(":");
		//记录编辑组件的名称，位置及大小
		String strCompName = propitems[0];
		Rectangle rect = new Rectangle();
		// n advances even when a number fails to parse, so a bad field keeps its default 0 without
		// shifting the fields after it. A missing field throws ArrayIndexOutOfBounds, which is
		// caught the same way.
		int n = 1;
		try {
			rect.x = Integer.parseInt(propitems[n++]);
		} catch (Exception e) {
			;
		}
		try {
			rect.y = Integer.parseInt(propitems[n++]);
		} catch (Exception e) {
			;
		}
		try {
			rect.width = Integer.parseInt(propitems[n++]);
		} catch (Exception e) {
			;
		}
		try {
			rect.height = Integer.parseInt(propitems[n++]);
		} catch (Exception e) {
			;
		}
		Compinfo ci = new Compinfo(strCompName, null, rect);
		//向控制面板添加新标签：title border
		if (strCompName.startsWith("titleborder") && propitems.length >= n + 1) {
			String borderTitle = propitems[n++];
			//组件引用为整个borderpane；并且向设计板增加组件
			ci.realcomp = new Titleborderpane(borderTitle);
			ci.realcomp.setName(strCompName);
			super.add(ci.realcomp);
		}
		//增加对隐藏标识的判断
		if (propitems.length >= n + 1) {
			// Only the exact text T counts as true.
			ci.hidden = "T".equals(propitems[n++]);
		}
		//增加对表格排序位置
		if (propitems.length >= n + 1) {
			try {
				ci.row = Integer.parseInt(propitems[n++]);
			} catch (Exception e) {
				;
			}
		}
		if (propitems.length >= n + 1) {
			try {
				ci.col = Integer.parseInt(propitems[n++]);
			} catch (Exception e) {
				;
			}
		}
		//增加标题的隐藏标识
		if (propitems.length >= n + 1) {
			try {
				ci.hiddenTitle = "T".equals(propitems[n++]);
			} catch (Exception e) {
				;
			}
		}

		// In update mode the saved layout is copied into the existing entry of the same name; a
		// new title border pane replaces the entry's old one. If no such entry exists, the new one
		// is appended as in create mode.
		if (update) {
			// 从已经存在的表中找到组件，更新布局，然后就结束
			Enumeration ems = this.compinfos.elements();
			while (ems.hasMoreElements()) {
				Compinfo theoldci = (Compinfo) ems.nextElement();
				if (theoldci.compname.equals(ci.compname)) {
					theoldci.rect.x = ci.rect.x;
					theoldci.rect.y = ci.rect.y;
					theoldci.rect.width = ci.rect.width;
					theoldci.rect.height = ci.rect.height;
					theoldci.col = ci.col;
					//对隐藏和排序的标签复制
					theoldci.hidden = ci.hidden;
					theoldci.row = ci.row;
					theoldci.hiddenTitle = ci.hiddenTitle;
					if (ci.realcomp != null) {
						if (theoldci.realcomp != null) {
							remove(theoldci.realcomp);
						}
						theoldci.realcomp = ci.realcomp;
					}

					// Returning here keeps a second entry with the same name out of the list.
					return;
				}
			}
		}
		// Create mode, or update mode with no match, appends. In create mode a repeated name gives
		// two entries, and write saves only the first of them.
		this.compinfos.add(ci);
	}



	/**
	 * 更新组件
	 * 
	 * @param newci
	 */
	public void updateCompinfo(Compinfo newci) {
		if (newci == null) {
			return;
		}
		// Copies geometry and the hidden, row, col and hiddenTitle fields into the first entry
		// with the same name. realcomp is left alone, and an unknown name changes nothing.
		Enumeration ems = this.compinfos.elements();
		while (ems.hasMoreElements()) {
			Compinfo ci = (Compinfo) ems.nextElement();
			if (ci.compname.equals(newci.compname)) {
				ci.rect.x = newci.rect.x;
				ci.rect.y = newci.rect.y;
				ci.rect.width = newci.rect.width;
				ci.rect.height = newci.rect.height;
				ci.col = newci.col;
				//对隐藏和排序的标签复制
				ci.hidden = newci.hidden;
				ci.row = newci.row;
				ci.hiddenTitle = newci.hiddenTitle;

				return;
			}
		}
	}

	public void addPanel(JPanel panel) {
		// Moves the supported children of a hand-built panel into this one and keeps their
		// positions.
		addPanelComponents(0,0,panel);
	}
	/**
	 * Recurses into nested JPanels, adding each nested panel's origin to the offset so children
	 * keep their position on screen. Example: a field at (5,5) inside a sub-panel at (100,40) is
	 * added at (105,45).
	 */
	void addPanelComponents(int offsetX,int offsetY,JPanel panel){
		for (int i = 0; i < panel.getComponentCount(); i++) {
			Component comp = panel.getComponent(i);
			// Icon labels named lbicon are skipped.
			if (comp instanceof JLabel && comp.getName() != null && comp.getName().equals("lbicon")) {
				continue;
			}
			if (comp instanceof JTextArea || comp instanceof CTextArea
				|| comp instanceof JComboBox || comp instanceof JComboBox
				|| comp instanceof JLabel || comp instanceof JTextField
				|| comp instanceof JButton || comp instanceof Titleborderpane
				|| comp instanceof JRadioButton || comp instanceof JCheckBox 
				|| comp instanceof JScrollPane) {
				// getBounds returns a copy, so the shifted rectangle has to be set back onto the
				// component.
				Rectangle rect = comp.getBounds();
				
				//可能是带偏移的布局，需要通过偏移调整
				rect.x += offsetX;
				rect.y += offsetY;
				
				comp.setBounds(rect);
				DesignablePanel.this.add(comp);
			} else if (comp instanceof JPanel) {
				Rectangle rect = comp.getBounds();
				addPanelComponents(offsetX+rect.x,offsetY+rect.y,(JPanel) comp);
			} else {
				logger.error("cann't add " + comp.getClass().getName());
			}
		}
	}
	
	
	/**
	 * 获取所有的层级边框对象
	 * 
	 * @return
	 */
	public Vector<Compinfo> getTitleborderpanes() {
		// Selects entries by the titleborder name prefix that readCreateFromline also checks.
		Vector<Compinfo> v = new Vector<Compinfo>();
		for (Enumeration ems = this.compinfos.elements(); ems.hasMoreElements();) {
			Compinfo ci = (Compinfo) ems.nextElement();
			if (ci.compname.startsWith("titleborder")) {
				v.add(ci);
			}
		}
		return v;
	}

	public void readPanelsize(String strline) {
		// Parses "<panelsize>w:h</...>" anywhere in the line; for example
		// "<panelsize>640:480</panelsize>" gives 640 by 480.
		String tag= "<panelsize>";
		int tag_pos = strline.indexOf(tag);
		if (tag_pos < 0) {
			return;
		}
		tag_pos += tag.length();
		int line_pos = strline.indexOf("</", tag_pos);
		String strcomp = strline.substring(tag_pos, line_pos);
		String[] mes = strcomp.split(":");

		// Width is assigned before height is parsed, so a bad height still leaves the new width in
		// place.
		try {
			this.panelSize.width = Integer.parseInt(mes[0]);
			this.panelSize.height = Integer.parseInt(mes[1]);
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Any text other than T, including F, clears the flag.
	 */
	public void readScale(String strline) {
		String tag= "<scale>";
		int tag_pos = strline.indexOf(tag);
		if (tag_pos < 0) {
			return;
		}
		tag_pos += tag.length();
		int line_pos = strline.indexOf("</", tag_pos);

		String strscale = strline.substring(tag_pos, line_pos);
		this.scale = "T".equals(strscale);
	}

	/**
	 * Any text other than T clears the flag.
	 */
	public void readFix(String strline) {
		String tag= "<fix>";
		int tag_pos = strline.indexOf(tag);
		if (tag_pos < 0) {
			return;
		}
		tag_pos += tag.length();
		int line_pos = strline.indexOf("</", tag_pos);

		String strscale = strline.substring(tag_pos, line_pos);
		this.fix = "T".equals(strscale);

	}

	class DoubleClickListener extends MouseAdapter {
		/**
		 * Opens the layout setup dialog on a double click, but only when DefaultNPParam.develop
		 * equals 1.
		 */
		public void mouseClicked(MouseEvent e) {
			if (DefaultNPParam.develop == 1){
				if (e.getClickCount() > 1) {
                    // 双击，开启设置窗口
					openSetupDlg();
				}
			}
		}
	}

	/**
	 * Lets the layout's dialog edit the entries, then revalidates and repaints so the new bounds
	 * take effect.
	 */
	public void openSetupDlg() {

		// 开启对话框
		this.dplayout.openSetupDlg();
		// 刷新布局
		this.invalidate();
		this.validate();
		this.repaint();
	}
	
	/**
	 * Copies row dbmodelrow of the model, in formatted form, into each column's editor.
	 */
	public void dbmodel2form(){
		if (dbmodel == null)
			return;
		// While settingvalue is set, fireValuechanged ignores the listener events raised by
		// setValue and setSelected here, so loading a row does not write back into the model. The
		// finally block resets the flag even when an exception is thrown.
		this.settingvalue = true;
		try{
			for(Enumeration dbcolumns = dbmodel.getDisplaycolumninfos().elements();dbcolumns.hasMoreElements();){
				DBColumnDisplayInfo columninfo = (DBColumnDisplayInfo) dbcolumns.nextElement();
				String colname = columninfo.getColname();
				String strcolvalue = dbmodel.getItemValueWithformat(dbmodelrow, colname);
				JComponent editcomp = columninfo.getEditComponent();
				if(editcomp instanceof JFormattedTextField){
					Object value = ((JFormattedTextField) editcomp).getValue();
					// Formatted fields and combos are only updated when their current value
					// differs.
					if (!strcolvalue.equals(value)){
						((JFormattedTextField) editcomp).setValue(strcolvalue);
					}
				}else if(editcomp instanceof JCheckBox){
					((JCheckBox) editcomp).setSelected(strcolvalue.equals("1")?true:false);
				}else if(editcomp instanceof CComboBox){
					String value = ((CComboBox) editcomp).getValue();
					if( !strcolvalue.equals( value))
						((CComboBox) editcomp).setValue(strcolvalue);
				}else if (editcomp instanceof CTextArea){
					((CTextArea)editcomp).setText(strcolvalue);
				}else if (editcomp instanceof JPasswordField){
					((JPasswordField)editcomp).setText(strcolvalue);
				}else{
					logger.error("unkown editcomp type=" + editcomp.getClass().getName());
				}
			}
		}finally{
			this.settingvalue = false;
		}		
		this.invalidate();
		this.validate();
		this.repaint();
	}
	public void form2dbmodel(){
		if (dbmodel == null)
			return;
		// Runs input verification on the focused formatted field first, so its pending text is
		// checked before it is read.
		this.stopEdit();
		for(Enumeration dbcolumns = dbmodel.getDisplaycolumninfos().elements();dbcolumns.hasMoreElements();){
			DBColumnDisplayInfo columninfo = (DBColumnDisplayInfo) dbcolumns.nextElement();
			String colname = columninfo.getColname();
			JComponent editcomp = columninfo.getEditComponent();
			String strcolvalue = "";
			if(editcomp instanceof JFormattedTextField){
				try {
					((JFormattedTextField)editcomp).commitEdit();
				} catch (ParseException e1) {
					// A parse failure is only printed, and the field's last committed value is
					// used.
					e1.printStackTrace();
				}
				Object value =((JFormattedTextField)editcomp).getValue();
				// Numbers are written in plain notation; for example 1E+3 becomes "1000". Any
				// other value is cast to String.
				if( value instanceof BigDecimal){
					strcolvalue = ((BigDecimal)value).toPlainString();
				}else{
					strcolvalue = (String) value;
				}
				
			}else if(editcomp instanceof JCheckBox){
				strcolvalue = ((JCheckBox)editcomp).isSelected()?"1":"0";
			}else if(editcomp instanceof CComboBox){
				strcolvalue = ((CComboBox)editcomp).getValue();
			}else if (editcomp instanceof CTextArea){
				strcolvalue = ((CTextArea)editcomp).getText();
			}else if (editcomp instanceof JTextField){
				strcolvalue = ((JTextField)editcomp).getText();
			}else{
				logger.error("unkown editcomp type=" + editcomp.getClass().getName());
			}
			// The editor value is formatted the same way as the stored value before comparing, so
			// only real changes reach fireValuechanged; a null value is skipped.
			String strOldValue = dbmodel.getItemValueWithformat(dbmodelrow, colname);
			//格式化以后再与原值比较
			if(strcolvalue != null && !columninfo.getFormatvalue(strcolvalue).equals(strOldValue)){
				fireValuechanged(columninfo.getColname(), strcolvalue);
			}
		}
	}
	

	/**
	 * 行号有效时把数据刷新到表单
	 * @param srcdm
	 * @param row
	 */
    public void bindDbmodel(DBTableModel srcdm,int row) {
		// Refreshes only when row is inside srcdm's range; the editors are filled from the panel's
		// own dbmodel and dbmodelrow.
		if (row >= 0 && row < srcdm.getRowCount()){
			dbmodel2form();
		}
	}

	public DBTableModel getDbmodel() {
		return dbmodel;
	}

	public int getDbmodelrow() {
		return dbmodelrow;
	}
	/**
	 * Changes the bound row without refreshing the editors; dbmodel2form shows the new row.
	 */
	public void setDbmodelrow(int dbmodelrow) {
		this.dbmodelrow = dbmodelrow;
	}
	class FocusNextAction extends AbstractAction {
		JComponent comp;

		public FocusNextAction(JComponent comp) {
			this.comp = comp;
		}

		public void actionPerformed(ActionEvent e) {
			// Moves focus to the next component in the current focus cycle.
			KeyboardFocusManager.getCurrentKeyboardFocusManager()
					.focusNextComponent();
		}
	}
	/**
	 * Wraps the component's focused input map in a child map that sends Enter to transferFocus, so
	 * all other key bindings still fall through to the original map.
	 */
	public void addEnterkeyTraver(JComponent comp){
		InputMap map = comp.getInputMap(JComponent.WHEN_FOCUSED);

		InputMap im = new InputMap();
		im.setParent(map);
		// 回车键移到下一个组件
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "transferFocus");
		comp.setInputMap(JComponent.WHEN_FOCUSED, im);
		comp.getActionMap().put("transferFocus", new FocusNextAction(comp));

	}

	public void addDesignableformChangeListener(DesignableformChanged l){
		changeListeners.add(l);
	}
	public Vector<DesignableformChanged> getChangeListeners(){
		return changeListeners;
	}
	/**
	 * Central path for edits. The value is ignored while the form is loading and dropped when it
	 * equals the model's raw value. Otherwise it is stored in row dbmodelrow and broadcast to the
	 * change listeners, unless a broadcast is already running.
	 */
	protected void fireValuechanged(String colname,String value){
			
		//如果来源于设置数据，则不在顾虑其他
		if( settingvalue)
			return;
		if(colname.equals("employeeid")){
			int k = 3;
		}
		// Compares against the raw item value, while form2dbmodel compares formatted values; a
		// null value throws here.
		if( value.equals( dbmodel.getItemValue(dbmodelrow, colname)))
			return;
		dbmodel.setItemValue(dbmodelrow, colname, value);
		if(changeListeners == null)
			return;

		// A listener that edits another field inside valueChanged still updates the model, but
		// that nested change is not broadcast.
		if(notifying)
			return;
		try{
			notifying = true;
			for(Enumeration e = changeListeners.elements();e.hasMoreElements();){
				DesignableformChanged dl = (DesignableformChanged) e.nextElement();
				dl.valueChanged(colname,value);
			}
		}finally{
			notifying = false;
		}
	}

	
	/**
	 * On success the method only closes the current error balloon.
	 */
	public void showSuccess(JComponent comp) {
		if(balloonTip != null){
			balloonTip.closeBalloon();
		}
	}
	/**
	 * At most one balloon is kept: the old one is closed before a new one is attached to comp.
	 */
	public void showError(JComponent comp, String errorMessage) {
		if(balloonTip != null){
			balloonTip.closeBalloon();
		}
		EdgedBalloonStyle style = new EdgedBalloonStyle(Color.WHITE, Color.RED);
		balloonTip = new BalloonTip(comp,"<html><font color=\"#000000\">"+errorMessage+"</font></html>", style,BalloonTip.Orientation.LEFT_ABOVE, BalloonTip.AttachLocation.ALIGNED, 30, 10, true);
		balloonTip.setCloseButtonActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The close button only hides the balloon; showSuccess or the next showError
				// closes it.
				balloonTip.setVisible(false);
			}
		});
		balloonTip.setVisible(true);
		// Focus returns to the field the balloon points at.
		comp.requestFocusInWindow();
	}
	public ValueChangeListener getValueChangeListener() {
		return valueChangeListener;
	}
	public void setValueChangeListener(
			ValueChangeListener valueChangeListener) {
		this.valueChangeListener = valueChangeListener;
	}
	
	

	/**
	 * Calls setEnabled on every column editor, whatever its read-only flag.
	 */
	public void lock(boolean locked) {
		for(Enumeration dbcolumns = dbmodel.getDisplaycolumninfos().elements();dbcolumns.hasMoreElements();){
			DBColumnDisplayInfo columninfo = (DBColumnDisplayInfo) dbcolumns.nextElement();
			columninfo.getEditComponent().setEnabled(!locked);
		}
	}

	
	/**
	 * Builds the form from createDbmodel, which returns null here, so the method only works where
	 * createDbmodel is overridden. It appends one row and adds each column's label and editor as
	 * separate children.
	 */
	protected void initFromDbmodel() {
		dbmodel = createDbmodel();
		dbmodel.appendRow();
		Border tmpborder = BorderFactory.createLineBorder(UIProperties.getInstance().getColor("table.grid.color"));
		
		for(Enumeration dbcolumns = dbmodel.getDisplaycolumninfos().elements();dbcolumns.hasMoreElements();){
			DBColumnDisplayInfo columninfo = (DBColumnDisplayInfo) dbcolumns.nextElement();
			this.add(columninfo.getLabel());
			JComponent jCompEdit = columninfo.getEditComponent();
			//设置字框线
			jCompEdit.setBorder(tmpborder);
			this.add(jCompEdit);
			
			// Read-only formatted fields stay enabled but cannot be edited; other read-only
			// editors are disabled.
			if(columninfo.isReadonly()){
				if(jCompEdit instanceof CFormatTextField){
					((CFormatTextField)jCompEdit).setCanedit(false);
				}else{
					jCompEdit.setEnabled(false);
				}
			}
		}
		
		
	}
	/**
	 * Returns null here, so initFromDbmodel and initFromDbmodelNew fail unless this method is
	 * overridden.
	 */
	protected DBTableModel createDbmodel(){return null ;}

	@Override
	public void cancelHov(String colname, String text, String strinput) {
		// Only a field emptied while visible clears its mapped columns and hides the popup;
		// cancelling with text left keeps the current values.
		DBColumnDisplayInfo findedinfo =this.dbmodel.getDBColumnDisplayInfo(colname);	
		//实体对象有可能还没有传过来，所以避免空指针
		if(text.length()==0 && null!=findedinfo && findedinfo.getEditComponent().isVisible()){
			clearHovFields(findedinfo);
			findedinfo.getHov().hide();
		}

	}
	@Override
	public boolean confirmHov(String colname, String text, String strinput) {
		// Delegates to the column info; an unknown column name throws.
		DBColumnDisplayInfo findedinfo =this.dbmodel.getDBColumnDisplayInfo(colname);	
		return findedinfo.confirmHov();
	}
	
	@Override
	public void invokeHov(String colname, String text, String strinput) {
		// Empty text clears the mapped columns and hides the popup. Other text starts a lookup
		// filtered by getHovOtherWheres.
		DBColumnDisplayInfo columninfo = this.dbmodel.getDBColumnDisplayInfo(colname);
		if(text.length()==0){
			if(null!=columninfo){
				clearHovFields(columninfo);
				columninfo.getHov().hide();
			}
		}
		else{
			columninfo.invokeHov(text, strinput, this.getHovOtherWheres(colname));
		}	
	}
	

	/**
	 * Blocks re-entrant calls to clearHovFields while one is running.
	 */
	boolean clearingHov = false;
	Timer hovTimer;
	/**
	 * Makes two passes over the hov column map. The first pass blanks each target column in the
	 * model and in its editor, recording which columns were non-empty; the second notifies
	 * listeners only for those. Listeners therefore see the whole set already cleared.
	 */
	private void clearHovFields(DBColumnDisplayInfo columninfo){
			
		if(clearingHov)
			return;
		clearingHov = true;
		try{
			Hovdefine define = columninfo.getHovdefine();
			Set<String> changedcols = new HashSet<String>();
			// Returning inside try still runs the finally block, so clearingHov is reset.
			if( define == null )
				return;
			for(String v : define.getColpairmap().keySet()){
				String k = define.getColpairmap().get(v);
				// An empty target name means that hov column fills no form column.
				if(k.length() == 0){
					continue;	
				}
				if(!"".equals(dbmodel.getItemValue(dbmodelrow, k)))
					changedcols.add(k);
				// setItemValue writes the model directly and bypasses fireValuechanged.
				dbmodel.setItemValue(dbmodelrow, k, "");
				JComponent editcomp = dbmodel.getDBColumnDisplayInfo(k).getEditComponent();
				if(editcomp instanceof JFormattedTextField){
					if( !"".equals(((JFormattedTextField) editcomp).getValue()))
						((JFormattedTextField) editcomp).setValue("");
				}else if(editcomp instanceof JCheckBox){
					((JCheckBox) editcomp).setSelected("".equals("1")?true:false);
				}else if(editcomp instanceof CComboBox){
					if( !"".equals(((CComboBox) editcomp).getValue()))
						((CComboBox) editcomp).setValue("");
				}else if (editcomp instanceof CTextArea){
					((CTextArea)editcomp).setText("");
				}else{
					logger.error("unkown editcomp type=" + editcomp.getClass().getName());
				}
			}
			for(String v : define.getColpairmap().keySet()){
				String k = define.getColpairmap().get(v);
				if(k.length() == 0){
					continue;	
				}
				// notifyValuechanged is used here because the model already holds "", so
				// fireValuechanged would drop the event as unchanged.
				if(changedcols.contains(k))
					notifyValuechanged(k, "");
			}	
		}finally{
			clearingHov = false;
		}
	}
	/**
	 * Broadcast-only counterpart of fireValuechanged, with the same settingvalue and notifying
	 * guards but no model write.
	 */
	private void notifyValuechanged(String colname,String value){
		if(settingvalue || changeListeners == null || notifying)
			return;
		try{
			notifying = true;
			for(DesignableformChanged dl : changeListeners){
				dl.valueChanged(colname,value);
			}
		}finally{
			notifying = false;
		}
	}
	/**
	 * Returns false for a missing model or an unknown column instead of throwing.
	 */
	public boolean isHov(String colname) {
		if( this.dbmodel == null)
			return false;
		DBColumnDisplayInfo columninfo = dbmodel .getDBColumnDisplayInfo(colname);
		if (columninfo == null)
			return false;
		return columninfo.isUsehov();
	}
	
	
	/**
	 * Does nothing on the panel itself; edits of formatted fields are reported through
	 * FormatFieldListener.onchanged.
	 */
	@Override
	public void onchanged(CFormatTextField comp, String newvalue,String originvalue) {

	}
	@Override
	public boolean canInvokehov(String colname) {
		//增加一些触发hov检测的判断，默认都需要检测
		return true;
	}
	
	/**
	 * The default extra condition is empty; this value is passed to invokeHov for the column.
	 */
	@Override
	public String getHovOtherWheres(String colname) {
		return "";
	}
	
	
	
	/**
	 * 多选hov由invokeMultimdehov处理,在输入事件之后(它要改编辑框);不是多选hov时返回false
	 */
	boolean invokeMultihov(final String colname) {
		// For a CMultiHov column, the method defers invokeMultimdehov to the event queue so it
		// runs after the current input event has changed the field, and returns true. false tells
		// the caller to run the normal lookup.
		DBColumnDisplayInfo info = dbmodel.getDBColumnDisplayInfo(colname);
		if (info == null || !(info.getHov() instanceof CMultiHov))
			return false;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				invokeMultimdehov(colname);
			}
		});
		return true;
	}

	@Override
	public void invokeMultimdehov(String colname) {
		int j = 3;
	}
	
	/**
	 * 获取hov返回的数据表
	 */
	public void onHov(String hovcolname,DBTableModel hovmodel){
		// Only row 0 of the hov result is used, and a null or empty result changes nothing.
		if (hovmodel == null || hovmodel.getRowCount() == 0)
			return;
		DBColumnDisplayInfo findererinfo =this.dbmodel.getDBColumnDisplayInfo(hovcolname);	
		if(findererinfo== null)
			return ;
		
		Hovdefine define = findererinfo.getHovdefine();
		if( define == null )
			return;
		// Each key is a column in the hov result and its value the form column it fills. For
		// example, a pair code→partcode copies row 0's code into the partcode editor.
		for(String v : define.getColpairmap().keySet()){
			String k = define.getColpairmap().get(v);
			if(k.length() == 0){
				continue;	
			}
			String value = hovmodel.getItemValue(0, v);
			DBColumnDisplayInfo columninfo = dbmodel.getColumninfo(k);
			if( columninfo == null)
				continue;
			JComponent comp = columninfo.getEditComponent();
			// Only CFormatTextField editors can receive hov values; others are logged.
			if (comp instanceof CFormatTextField) {
				((CFormatTextField) comp).setValue(value);
			}else
				logger.error("不能处理hov列编辑控件" + comp + "，列名" + k);
		}
		// Values were set only in the editors, so form2dbmodel copies them into the model and
		// fires the changes.
		this.form2dbmodel();
	}
	/**
	 * Tracks which empty hov field has focus; when an action event arrives and that field's popup
	 * is hidden, it opens the multi-select lookup or the hov dialog.
	 */
	class HovEventHandler implements HovListener, ActionListener{
		boolean focused = false;
		DBColumnDisplayInfo focusedInfo = null;

		@Override
		public void on_hov(DBColumnDisplayInfo dispinfo,DBTableModel resultmodel) {
			DesignablePanel.this.onHov(dispinfo.getColname(),resultmodel);
		}

		@Override
		public void gainFocus(DBColumnDisplayInfo dispinfo) {
			// Keeps a single popup open: each other hov column's popup is hidden when a field
			// gains focus.
			for(Enumeration e=DesignablePanel.this.dbmodel.getDisplaycolumninfos().elements();e.hasMoreElements();){
				DBColumnDisplayInfo dispinfo_other = (DBColumnDisplayInfo)e.nextElement();
				if(dispinfo_other.isUsehov() && dispinfo_other != dispinfo){
					dispinfo_other.getHov().hide();
				}
			}
			// focusedInfo is set only for an empty formatted hov field, so the action opens a
			// lookup only for a field with no value yet.
			this.focused = true;
			this.focusedInfo = null;
			JComponent editcomp = dispinfo.getEditComponent();
			if(dispinfo.isUsehov() && editcomp instanceof CFormatTextField){
				CFormatTextField hvtxt = (CFormatTextField)editcomp;
				if(hvtxt.getText() == null || hvtxt.getText().length() == 0){
					this.focusedInfo = dispinfo;
				}
			}
		}

		@Override
		public void lostFocus(DBColumnDisplayInfo dispinfo) {
			// Losing focus disables the action until the next gainFocus.
			this.focused = false;
			dispinfo = null;
		}

		@Override
		public void actionPerformed(ActionEvent e1) {
			if(this.focused && this.focusedInfo != null && focusedInfo.isUsehov() && !focusedInfo.getHov().isVisible()){
				if(!invokeMultihov(focusedInfo.getColname()))
					focusedInfo.showHovDialog();
			}
			if(DesignablePanel.this.hovTimer != null){
				
			}
		}
		
	}
	boolean stopping = false;
	public void stopEdit(){
		// Walks all children, including nested panels and EditField wrappers, and verifies the
		// focused formatted field; the stopping flag blocks re-entry during verification.
		if(stopping)
			return ;
		stopping = true;
		try{
			for(int i=0;i<this.getComponentCount();i++){
				commitFocusedEdit(this.getComponent(i));
			}
		}finally{
			stopping = false;
		}
	}
	private void commitFocusedEdit(Component comp){
		// EditField children are unwrapped to their edit component.
		if(comp instanceof EditField){
			comp = ((EditField)comp).getEditcomp();
		}
		// Only the focus owner is verified, so its input verifier handles the pending text; other
		// fields are left as they are.
		if(comp instanceof CFormatTextField){
			CFormatTextField txt = (CFormatTextField)comp;
			//对正在编辑的输入框执行输入验证
			if(txt.isFocusOwner())
				txt.getInputVerifier().verify(txt);
		}else if(comp instanceof JPanel){
			JPanel panel = (JPanel)comp;
			for(int i=0;i<panel.getComponentCount();i++){
				commitFocusedEdit(panel.getComponent(i));
			}
		}
	}
	/**
	 * Returns the live map, not a copy; it is null after freeMemory.
	 */
	public HashMap<String, Compinfo> getCompMap() {
		return compmap;
	}
	public Component getFirstcomp() {
		if(compinfos == null || compinfos.size()==0)
			return null;
		// Returns the first component in Compinfo order that lies fully inside the panel's current
		// size and is bound to a model column that is not read-only.
		Rectangle boundrect = new Rectangle(this.getSize());
		for(Compinfo cinfo : compinfos){
			if(cinfo.realcomp == null)
				continue;
			Rectangle rect = cinfo.realcomp.getBounds();
			// Before the panel is sized, boundrect is empty, and a component with any area fails
			// this test.
			if(rect != null && ! boundrect.contains(rect))
				continue;
			String compname = cinfo.compname;
			DBColumnDisplayInfo columninfo = dbmodel.getDBColumnDisplayInfo(compname);
			if(columninfo == null)
				continue;
			
			if(columninfo.isReadonly()){
				continue;
			}
			return cinfo.realcomp;
		}
		return null;
	}
	
	public void freeMemory(){
		JComponent jc;
		// Removes children from last to first so the indexes stay valid while removing, and
		// detaches the shared listeners first. Every child is cast to JComponent.
		for( int i=this.getComponentCount()-1; i>=0; i--){
			jc = (JComponent)this.getComponent(i);
			if( jc instanceof CFormatTextField){
				((CFormatTextField)jc).freeMemory();
			}else if( jc instanceof JComboBox){
				((JComboBox)jc).removeItemListener(comboListener);
			}else if( jc instanceof JCheckBox){
				((JCheckBox)jc).removeItemListener(checkBoxListener);
			}
			this.remove(jc);
		}
		// After this call dbmodel, compinfos, compmap and changeListeners are null, so the panel
		// cannot be used again.
		if( this.dbmodel != null){
			dbmodel.freeMemory();
		}
		this.dbmodel = null;
		
		if(compinfos != null){
			for(Compinfo ci:this.compinfos) ci.freeMemory(); 
			this.compinfos.clear();
			this.compinfos = null;
		}
		
		if(compmap != null){
			// The same Compinfo objects are held in both collections, so an entry in both gets
			// freeMemory twice.
			for(Compinfo ci:this.compmap.values()) ci.freeMemory(); 
			this.compmap.clear();
			this.compmap = null;		
		}
		this.valueChangeListener = null;
		
		if( changeListeners !=null ){
			this.changeListeners.clear();
			this.changeListeners = null;
		}
	}
	protected void initFromDbmodelNew() {
		// Uses the overridden model with EditField wrappers instead of separate label and editor
		// children.
		this.createFromDbmodelNew(createDbmodel());
		

	}
	public void createFromDbmodelNew(DBTableModel dm) {
		// The first pass prepares each editor: caption for check boxes, a minimum width of 160,
		// border and read-only state. The second pass wraps it in an EditField, adds it and wires
		// Enter-key traversal and hov; attachListeners then connects the editors to the model.
		dbmodel = dm;
		dbmodel.appendRow();
		Border tmpborder = BorderFactory.createLineBorder(UIProperties.getInstance().getColor("table.grid.color"));
		CFormlayout layout = new CFormlayout(1,1);
		Enumeration dbcolumns = dbmodel.getDisplaycolumninfos().elements();
		while(dbcolumns.hasMoreElements()){
			DBColumnDisplayInfo columninfo = (DBColumnDisplayInfo) dbcolumns.nextElement();
			JComponent jCompEdit = columninfo.getEditComponent();
			// A check box carries its title as its own text, which is why its EditField gets an
			// empty title below.
			if (jCompEdit instanceof CCheckBox){				
				((CCheckBox)jCompEdit).setText(columninfo.getTitle());
			}else{
				//编辑框至少160宽
				Dimension d = jCompEdit.getPreferredSize();
				// Example: a preferred width of 90 becomes 160, while 200 stays 200.
				jCompEdit.setPreferredSize(new Dimension(Math.max(d.width, 160), d.height));
			}
			//设置字框线
			jCompEdit.setBorder(tmpborder);
			
			if(columninfo.isReadonly()){
				if(jCompEdit instanceof CFormatTextField){
					((CFormatTextField)jCompEdit).setCanedit(false);
				}else{
					jCompEdit.setEnabled(false);
				}
			}
		}

		Enumeration dbcolumns2 = dbmodel.getDisplaycolumninfos().elements();
		while(dbcolumns2.hasMoreElements()) {
			DBColumnDisplayInfo columninfo2 = (DBColumnDisplayInfo) dbcolumns2.nextElement();
			EditField edflab =null;
			if(columninfo2.getEditComponent() instanceof CCheckBox){
				edflab = new EditField("", columninfo2);
			}else{
				edflab= new EditField( columninfo2);
			}
			add(edflab);
			// The inner editor gets its own Enter binding, because a WHEN_FOCUSED binding only
			// applies to the component that has focus.
			addEnterkeyTraver(edflab.getEditcomp());

			// Registration follows add because add creates the hov helper.
			if(columninfo2.isUsehov()){
				this.registerHov(columninfo2);
			}
			
		}
		attachListeners();
	}

	public boolean isFix() {
		return fix;
	}

	public void setFix(boolean fix) {
		this.fix = fix;
	}

	public void addEditinglistener(EditingListener l) {
		this.editinglisteners.add(l);
		
	}

	public void setEditable(String colname,boolean isediting) {
		// Sets editability per column: formatted fields and combos use their own editable flag,
		// and other editors are enabled or disabled. An unknown column is ignored.
		DBColumnDisplayInfo info = dbmodel.getDBColumnDisplayInfo(colname);
		if(info == null)
			return;
		JComponent comp = info.getEditComponent();
		if (comp instanceof CFormatTextField) {
			((CFormatTextField) comp).setCanedit(isediting);
		} else if (comp instanceof CComboBox) {
			((CComboBox) comp).setEditable(isediting);
		} else {
			comp.setEnabled(isediting);
		}
	}
	
	/**
	 * Only stored and reported by isFormeditable; setEditable(boolean) does not change any editor.
	 */
	protected boolean formeditable = true;
	public void setEditable(boolean isediting){
		this.formeditable = isediting;
	}
	public boolean isFormeditable() {
		return formeditable;
	}
	public void setSavefilter(IDesignablepaneSave savefitler) {
		// Forwarded to the layout.
		dplayout.setSavefitler(savefitler);
	}
	public void addCaneditlistener(ICompcaneditListener l) {
		caneditlisteners.add(l);
	}
	
	
    /**
     * Per-column listener set on each formatted editor by attachListeners; it routes hov actions
     * and value changes for that one column.
     */
    class FormatFieldListener implements CFormatTextFieldListener {

        DBColumnDisplayInfo info ;
		public FormatFieldListener(DBColumnDisplayInfo info){
			this.info = info;
		}

		/* (non-Javadoc)
		 * @see com.callebex.np.gui.control.CFormatTextFieldListener#cancelHov(java.lang.String, java.lang.String, java.lang.String)
		 */
		public void cancelHov(String editorname, String regexprsion,
				String newvalue) {					
		}

		/**
		 * 确认hov选择；hov弹出时根据选择结果决定是否确认。<br>
		 */
		public boolean confirmHov(String editorname, String regexprsion,
				String oldvalue) {
			// With the popup visible, it confirms and returns true if the popup produced a result
			// for a formatted editor or the typed text is empty, and false otherwise. With the
			// popup hidden it confirms and returns true.
			DesignablePanel dspanel = DesignablePanel.this;
			DBColumnDisplayInfo firstinfo = dspanel.dbmodel.getColumninfo(editorname);
			CHovBase hov = firstinfo.getHov();
			if(hov.isVisible()){
				firstinfo.confirmHov();
				DBTableModel hovselecteddm = hov.getResult();
				if(hovselecteddm != null){
					String returncolname = firstinfo.getHovdefine().getHovcolname(editorname);
					String value = hovselecteddm.getItemValue(0, returncolname);
					JComponent comp = firstinfo.getEditComponent();
					if(comp instanceof CFormatTextField){
						CFormatTextField hovtxt = (CFormatTextField)comp;
						return true;
					}
				}
				if(regexprsion.length() == 0)
					return true;
				return false;
			}else{
				firstinfo.confirmHov();
				return true;
			}
		}

		/**
		 * 输入为空时清空hov关联列，否则调用hov查询<br>
		 */
		public void invokeHov(String editorname, String regexprsion,
				String newvalue) {
			if( !this.info.isUsehov()){
				return ;
			}
			// Whitespace-only input clears each mapped column through its column info, then
			// form2dbmodel reads all editors back into the model.
			if( regexprsion.trim().length() == 0){
				Hovdefine define = info.getHovdefine();
				if( define == null )
					return;
				for(String v : define.getColpairmap().keySet()){
					String k = define.getColpairmap().get(v);
					if(k != null && k.length() > 0){
						DesignablePanel.this.dbmodel.getColumninfo(k).setValue("");
					}
				}
				DesignablePanel.this.form2dbmodel();
			}else if(!invokeMultihov(editorname))
				info.invokeHov(regexprsion, newvalue, DesignablePanel.this.getHovOtherWheres(editorname));
		}

		/* (non-Javadoc)
		 * @see com.callebex.np.gui.control.CFormatTextFieldListener#isHov(java.lang.String)
		 */
		public boolean isHov(String editorname) {
			return info.isUsehov();
		}

		/* (non-Javadoc)
		 * @see com.callebex.np.gui.control.CFormatTextFieldListener#onchanged(com.callebex.np.gui.control.CFormatTextField, java.lang.String, java.lang.String)
		 */
		public void onchanged(CFormatTextField comp, String newvalue,
				String oldvalue) {
			// Every edit of this field goes through fireValuechanged under the column name, so
			// settingvalue suppresses it during dbmodel2form.
			fireValuechanged(info.getColname(),newvalue);	
		}
    }
}
