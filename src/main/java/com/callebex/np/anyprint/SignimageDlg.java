/*
 * A modal OK/Cancel dialog that edits a SignimagePlan in place. The user picks an electronic-file
 * operation through a lookup dialog, an image class fetched by a remote query for that operation,
 * a numeric column from the supplied column list and one of two placement options. The constructor
 * builds the widgets, loads the classes, then copies the plan's values into them. On OK the
 * selections are checked and written back to the plan, and the dialog closes only when the check
 * passes.
 */
package com.callebex.np.anyprint;

import com.callebex.efiles.opefiles.EfileopHov;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npclient.system.Clientframe;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.log4j.Category;

public class SignimageDlg  extends CDialogOkcancel {
	private CPlainTextField  opNameField;
	private JComboBox classCombo;
	private JComboBox placeCombo;
	/**
	 * Shared with the caller and changed directly: chooseOperation writes the operation id and
	 * name as soon as one is picked, before OK.
	 */
	SignimagePlan plan;
	private JComboBox colCombo;
	Category logger = Category.getInstance(getClass());
	/**
	 * Column descriptions supplied by the caller; only those whose type is "number" become choices
	 * in colCombo.
	 */
	private Vector<DBColumnDisplayInfo> columns = null;
	
	public SignimageDlg(Frame owner,SignimagePlan plan,Vector<DBColumnDisplayInfo> opcols) throws HeadlessException {
		super(owner, "签名图片设置", true);
		this.plan = plan;
		columns = opcols;
		// Must run first, because loadClassNames and fillFromPlan use the combo boxes and text
		// field it creates. Class names are loaded before fillFromPlan so that the plan's class
		// name can be selected among them.
		buildLayout();
		loadClassNames();
		fillFromPlan();
		this.localCenter();
	}
	
	void fillFromPlan(){
		opNameField.setText(plan.signopname);
		// A non-editable JComboBox ignores an item that is not in its list, so a class name
		// missing from the loaded classes leaves the selection unchanged.
		classCombo.setSelectedItem(plan.getSignclassname());
		ArrayList l = new ArrayList();
		for(DBColumnDisplayInfo ci:columns) {
			// Example: columns inputmanid (number) and remark (another type) leave only inputmanid
			// as a choice.
			if(!ci.getColtype().equals("number"))continue;
			l.add(ci.getColname());
		}
		String strs[] = new String[l.size()];
		l.toArray(strs);
		DefaultComboBoxModel dm = new DefaultComboBoxModel(strs);
		colCombo.setModel(dm);
		colCombo.setSelectedItem(plan.getSigncolname());
		placeCombo.setSelectedItem(plan.getPlacepart());
	}
	
	void buildLayout(){
		Container con = getContentPane();
		con.setLayout(new BorderLayout());
		JPanel fp = createFormPanel();
		con.add(fp, BorderLayout.CENTER);
		con.add(createOkcancelPane(),BorderLayout.SOUTH);
	}

	JPanel createFormPanel(){
		
		JPanel fp = new JPanel();
		fp.setLayout(new CFormlayout(2, 2));
		
		
		fp.add(new JLabel("签名功能"));
		opNameField = new CPlainTextField();
		opNameField.setPreferredSize(new Dimension(120,30));
		opNameField.setEditable(false);
		fp.add(opNameField);
		fp.add(new JButton(new AbstractAction("选功能"){
			public void actionPerformed(ActionEvent e) {
				chooseOperation();
			}
		}),new CFormlineBreak());
		
		fp.add(new JLabel("图片分类"));
		classCombo = new JComboBox(new String[0]);
		classCombo.setPreferredSize(new Dimension(120,30));
		fp.add(classCombo,new CFormlineBreak());
		
		fp.add(new JLabel("关联列名"));
		colCombo = new JComboBox(new String[0]);
		colCombo.setPreferredSize(new Dimension(120,30));
		fp.add(colCombo,new CFormlineBreak());
		
		fp.add(new JLabel("放置位置"));
		placeCombo = new JComboBox(new String[]{"页头","页尾"});
		placeCombo.setPreferredSize(new Dimension(120,30));
		fp.add(placeCombo,new CFormlineBreak());
		
		return fp;
	}
	
	/**
	 * Takes row 0 of the lookup result as the plan's operation and reloads the classes for it,
	 * which swaps in a new class model and drops the earlier class selection; a null result
	 * changes nothing.
	 */
	void chooseOperation(){
		EfileopHov hov = new EfileopHov();
		DBTableModel model = hov.showDialog(Clientframe.getClientframe(), "选择电子档案功能");
		if(model==null)return;
		plan.signopid = model.getItemValue(0, "opid");
		plan.signopname = model.getItemValue(0, "opname");
		opNameField.setText(plan.signopname);
		loadClassNames();
	}
	
	void loadClassNames(){
		// An empty operation id, the plan's default, skips the query and leaves the class combo as
		// it was.
		if(plan.getSignopid().length()==0)return;
		// Single quotes in the id are doubled so that the value stays inside the SQL string
		// literal.
		String sql = "select classname from np_efiles_op_class where opid='"+plan.getSignopid().replace("'", "''")+"' order by classname";
		try {
			RemotesqlHelper sqlHelper = new RemotesqlHelper();
			DBTableModel model = sqlHelper.doSelect(sql, 0, 1000);
			ArrayList l = new ArrayList();
			for(int i=0;i<model.getRowCount();i++){
				l.add(model.getItemValue(i, "classname"));
			}
			String strs[] = new String[l.size()];
			l.toArray(strs);
			DefaultComboBoxModel cm = new DefaultComboBoxModel(strs);
			classCombo.setModel(cm);
			// keep the plan's class name in step with the combo selection
			cm.addListDataListener(new ListDataListener(){
				// DefaultComboBoxModel reports selection changes through contentsChanged. The
				// first item, which the model's constructor selects, fires nothing, so the plan is
				// only updated on a later change or in validateAndSave.
				public void contentsChanged(ListDataEvent e) {
					String s = (String) cm.getSelectedItem();
					plan.setSignclassname(s);
				}

				public void intervalAdded(ListDataEvent e) {
				}

				public void intervalRemoved(ListDataEvent e) {
				}
			});
		}catch (Exception e) {
			// A failed query is only logged, and the class combo keeps its previous model.
			logger.error("error",e);
		}
	}
	
	/**
	 * Class and column are required; the placement is taken as selected. The class name is stored
	 * before the column is checked, so a missing column still leaves the new class in the plan.
	 */
	boolean validateAndSave(){
		String s = (String)classCombo.getSelectedItem();
		if(s==null || s.length()==0){
			this.errorMessage("错误", "必须选择图片分类");
			return false;
		}
		plan.setSignclassname(s);
		s = (String)colCombo.getSelectedItem();
		if(s==null || s.length()==0){
			this.errorMessage("错误", "必须选择关联列");
			return false;
		}
		plan.setSigncolname(s);
		s = (String)placeCombo.getSelectedItem();
		plan.setPlaceparts(s);
		return true;
	}
	
	protected void onOk(){
		// Returning without calling super.onOk keeps the dialog open so that the user can correct
		// the input.
		if(!validateAndSave())return;
		super.onOk();
	}
	
	/**
	 * Sets the static debug and development connection settings, then fills a sample plan with an
	 * operation, a column and a class name.
	 */
	public static void main(String[] args) {
		DefaultNPParam.debug=1;
		DefaultNPParam.develop=1;
		DefaultNPParam.debugdbsid="orcl";
		DefaultNPParam.debugdbip = "203.0.113.10";
		DefaultNPParam.debugdbusrname = "demo_user";
		DefaultNPParam.debugdbpasswd  = "<password>";
		DefaultNPParam.prodcontext = "npserver";
		
		SignimagePlan plan = new SignimagePlan();
		plan.setSignopid("3");
		plan.setSignopname("功能管理");
		plan.setSigncolname("inputmanid");
		plan.setSignclassname("签名");
		
	}
}
