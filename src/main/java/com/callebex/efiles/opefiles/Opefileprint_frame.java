/*
 * Builds a window for designing and running an image print plan that binds an electronic-file
 * function to the images attached to its records, previews one record's image attachments with
 * computed text items and an optional signature image, and sends the result to a printer. A new or
 * opened plan goes through loadOp, which runs the bound function to get its table model, fills the
 * category and signature-column combos and hands the model to the design panel; firePlanchanged
 * then pushes the plan into the fields, design panel and preview pane. previewQuery and
 * doPrintimagefile both fill attachModel and signImageModel, evaluate text items and draw the
 * preview, and sendPrinter needs that step first. Combo listeners write selections back into
 * printPlan and re-run the query whenever pkValue is non-empty.
 */
package com.callebex.efiles.opefiles;

import com.callebex.np.anyprint.Printplan;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CComboBox;
import com.callebex.np.gui.control.CComboBoxModel;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.MMdeFrame;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.MultisteFrame;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.gui.tbar.TButton;
import com.callebex.np.print.printer.PrintsetupDialog;
import com.callebex.np.rule.define.ExprCalcer;
import com.callebex.npclient.system.Clientframe;
import com.callebex.npclient.system.OpRunHepler;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.PageRanges;
import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Category;

/**
 * 功能id附件图片打印
 * 
 */
public class Opefileprint_frame extends COpframe {
	Category logger = Category.getInstance(getClass());
	

	private CPlainTextField opidField;
	private CPlainTextField signOpidField;
	
	/**
	 * Starts as an empty plan so chooseSignOp and the listeners always have a plan; newPlan,
	 * openPlan and doPrintimagefile replace it.
	 */
	EImagePrintPlan printPlan=new EImagePrintPlan();
	/**
	 * Null means the plan has no file yet, so the save button routes through savePlanAs.
	 */
	File printPlanFile=null;
	
	/**
	 * One chooser is shared by open, save and upload, so the directory last browsed carries over
	 * between them.
	 */
	JFileChooser fileChooser = new JFileChooser(new File("."));
	/**
	 * Appended on save when missing and matched case-insensitively by ImageFileFilter.
	 */
	public static final String postfix=".imageprintplan";

	EfileDesignPanel designPanel=new EfileDesignPanel();
	EImagePreviewPane previewPane=new EImagePreviewPane();
	
	/**
	 * Table model of the bound function's form; queryRecord reads the queried record from its row
	 * 0.
	 */
	DBTableModel opDbModel=null;
	/**
	 * Image attachment rows from the last attachment query; null after a failed query or before
	 * any query, which sendPrinter rejects.
	 */
	DBTableModel attachModel=null;
	CSteModel opStemodel=null;
	/**
	 * Read only while the layout is built, so setPreviewmode has effect only when called before
	 * pack.
	 */
	boolean previewFlag=false;
	
	
	
	public boolean isPreviewmode() {
		return previewFlag;
	}

	public void setPreviewmode(boolean previewmode) {
		this.previewFlag = previewmode;
	}

	public Opefileprint_frame() {
		super("\u9644\u4ef6\u56fe\u7247\u6253\u5370");
	}

	/**
	 * The layout is built here rather than in the constructor, so preview mode must be set before
	 * the first pack.
	 */
	public void pack() {
		buildLayout();
		super.pack();
	}


	void buildLayout() {
		
		Container contentPane = this.getContentPane();
		contentPane.setLayout(new BorderLayout());
		
		contentPane.add(createTopPanel(), BorderLayout.NORTH);
		
		JTabbedPane tabpane=new JTabbedPane();
		JScrollPane scrollpane=new JScrollPane(designPanel);
		// In preview mode the design tab is left out and only the preview tab is shown.
		if(!this.isPreviewmode()){
			tabpane.addTab("\u5e03\u5c40", scrollpane);
		}
		tabpane.addTab("\u9884\u89c8",previewPane);
		previewPane.setPreferredSize(new Dimension(600, 800));
		
		contentPane.add(tabpane, BorderLayout.CENTER);
	}

	private JComboBox classCombo;
	private CComboBox signColCombo;
	private JComboBox signClassCombo;
	
	private JPanel createTopPanel() {
		JPanel jpanel = new JPanel();
		jpanel.setLayout(new FlowLayout(FlowLayout.LEADING, 5, 2));
		jpanel.add(new JLabel("\u529f\u80fdID"));
		opidField = new CPlainTextField();
		jpanel.add(opidField);
		opidField.setPreferredSize(new Dimension(300, 30));
		opidField.setEditable(false);
		
		jpanel.add(new JLabel("\u5206\u7c7b"));
		// Starts empty; loadOp or doPrintimagefile installs the real category model later.
		classCombo=new JComboBox(new String[]{});
		jpanel.add(classCombo);
		classCombo.setPreferredSize(new Dimension(100, 30));
		
		jpanel.add(new JLabel("\u7b7e\u540d\u5173\u8054\u5217"));
		// Later holds a CComboBoxModel whose keys are column names and whose displayed values are
		// titles.
		signColCombo=new CComboBox(new String[]{});
		jpanel.add(signColCombo);
		signColCombo.setPreferredSize(new Dimension(160, 30));
		TButton newbtn = new TButton(
				new AbstractAction("\u65b0\u5efa") {
					public void actionPerformed(ActionEvent evt) {
						newPlan();	
					}
				});
		newbtn.setFocusable(false);
		// In preview mode only the paper size, print and exit buttons stay on this row; the
		// signature row below is always shown.
		if(!isPreviewmode()){
			jpanel.add(newbtn);
		}
		
		TButton openbtn = new TButton(
				new AbstractAction("\u6253\u5f00") {
					public void actionPerformed(ActionEvent evt) {
						openPlan();
					}
				});
		openbtn.setFocusable(false);
		if(!isPreviewmode()){
			jpanel.add(openbtn);
		}
		
		TButton paperbtn = new TButton(
				new AbstractAction("\u7eb8\u9762\u5927\u5c0f") {
					public void actionPerformed(ActionEvent evt) {
						editPaperSize();
					}
				});
		paperbtn.setFocusable(false);
		jpanel.add(paperbtn);
	
		TButton previewquerybtn = new TButton(
				new AbstractAction("\u9884\u89c8\u67e5\u8be2") {
					public void actionPerformed(ActionEvent evt) {
						previewQuery();
					}
				});
		previewquerybtn.setFocusable(false);
		if(!isPreviewmode()){
			jpanel.add(previewquerybtn);
		}
		
		TButton savebtn = new TButton(
				new AbstractAction("\u4fdd\u5b58") {
					public void actionPerformed(ActionEvent evt) {
						// Save writes to the known file, otherwise it asks for a name first.
						if(printPlanFile==null){
							savePlanAs();
						}else{
							savePlan();
						}
					}
				});
		savebtn.setFocusable(false);
		if(!isPreviewmode()){
			jpanel.add(savebtn);
		}
		
	
		TButton saveasbtn = new TButton(
				new AbstractAction("\u53e6\u5b58\u4e3a") {
					public void actionPerformed(ActionEvent evt) {
						savePlanAs();
					}
				});
		saveasbtn.setFocusable(false);
		if(!isPreviewmode()){
			jpanel.add(saveasbtn);
		}
		
	
		TButton printbtn = new TButton(
				new AbstractAction("\u6253\u5370") {
					public void actionPerformed(ActionEvent evt) {
						// Print failures are logged and shown in a dialog so the exception does
						// not escape the Swing action.
						try{
							sendPrinter();
						}catch(Exception ex){
							logger.error("error", ex);
							errorMessage("\u9519\u8bef", ex.getMessage());
						}
					}
				});
		printbtn.setFocusable(false);
		jpanel.add(printbtn);

		TButton uploadbtn = new TButton(
				new AbstractAction("\u4e0a\u4f20") {
					public void actionPerformed(ActionEvent evt) {
						try{
							uploadPlan();
						}catch(Exception ex){
							logger.error("error", ex);
							errorMessage("\u9519\u8bef", ex.getMessage());
						}
					}
				});
		uploadbtn.setFocusable(false);
		if(!isPreviewmode()){
			jpanel.add(uploadbtn);
		}
		
		TButton exitbtn = new TButton(
				new AbstractAction("\u9000\u51fa") {
					public void actionPerformed(ActionEvent evt) {
						closeWindow();	
					}
				});
		exitbtn.setFocusable(false);
		jpanel.add(exitbtn);
	
		
		// Stacks the button row and the signature row vertically.
		JPanel secondPanel=new JPanel();
		secondPanel.setLayout(new BoxLayout(secondPanel, BoxLayout.Y_AXIS));
		secondPanel.add(jpanel);
		
		
		JPanel thirdPanel=new JPanel();
		thirdPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 5, 2));
		secondPanel.add(thirdPanel);
		
		thirdPanel.add(new JLabel("\u7b7e\u540d\u529f\u80fd"));
		signOpidField = new CPlainTextField();
		thirdPanel.add(signOpidField);
		signOpidField.setPreferredSize(new Dimension(300, 30));
		signOpidField.setEditable(false);
		
		// The signature-function select button is added in both modes.
		thirdPanel.add(new TButton(
				new AbstractAction("\u9009\u62e9") {
					public void actionPerformed(ActionEvent evt) {
						chooseSignOp();
					}
				}));
		
		thirdPanel.add(new JLabel("\u5206\u7c7b"));
		signClassCombo=new JComboBox(new String[]{});
		thirdPanel.add(signClassCombo);
		signClassCombo.setPreferredSize(new Dimension(100, 30));
		
		
		return secondPanel;
	}


	

	/**
	 * 新建
	 *
	 */
	void newPlan(){
		// Cancelling clears the function field but keeps the old plan; only row 0 of the chosen
		// rows is used.
		DBTableModel selectedModel = new EfileopHov()
		.showDialog(Clientframe.getClientframe(), "\u9009\u62e9\u7535\u5b50\u6863\u6848\u529f\u80fd");
		if(selectedModel==null){
			opidField.setText("");
return;
		}
		// A fresh plan drops all earlier items, and printPlanFile is reset so the next save asks
		// for a file name.
		printPlan=new EImagePrintPlan();
		String opid=selectedModel.getItemValue(0,"opid");
		printPlan.opid=opid;
		String opname=selectedModel.getItemValue(0,"opname");
		printPlan.opname=opname;
		loadOp();
		printPlanFile=null;
		
		this.firePlanchanged();
		
	}

	/**
	 * Cancelling leaves printPlanFile unchanged; a name without the suffix gets it appended, e.g.
	 * "plan.txt" becomes "plan.txt.imageprintplan".
	 */
	void savePlanAs(){
		fileChooser.setFileFilter(new ImageFileFilter());
		int res = fileChooser.showSaveDialog(this);
		if (res != JFileChooser.APPROVE_OPTION)
			return;

		printPlanFile = fileChooser.getSelectedFile();
		if (!printPlanFile.getName().toLowerCase().endsWith(postfix)) {
			printPlanFile = new File(printPlanFile.getParentFile(),
					printPlanFile.getName() + postfix);			
		}
		
		savePlan();
	}
	void savePlan(){
		try{
			//先关联
			this.designPanel.revbind();
			
			
			File f=printPlanFile;
			// Any failure, including from revbind, is logged and shown, and the plan file may be
			// left partly written.
			PrintWriter out = new PrintWriter(new FileWriter(f));
			printPlan.write(out);
			out.close();
		}catch(Exception ex){
			logger.error("error", ex);
			JOptionPane.showMessageDialog(this, "\u4fdd\u5b58\u5931\u8d25"+ex.getMessage());
			return;
		}
	}

	
	/**
	 * Accepts directories so the user can navigate, plus files whose lower-cased name ends with
	 * postfix.
	 */
	class ImageFileFilter extends FileFilter{

		
		public boolean accept(File f) {
			if(f.isDirectory()){
				return true;
			}
			if(f.getName().toLowerCase().endsWith(postfix)){
				return true;
			}
			return false;
		}
		

		public String getDescription() {
			return "\u7535\u5b50\u6863\u6848\u56fe\u7247\u6253\u5370\u65b9\u6848 *"+postfix;
		}
		
		
	}


	/**
	 * 纸面大小
	 *
	 */
	void editPaperSize(){
		// The dialog receives the plan object itself; on cancel nothing is refreshed.
		PapersizeDlg dlg=new PapersizeDlg(Clientframe.getClientframe(), printPlan);
		dlg.pack();
		dlg.setVisible(true);
		if(!dlg.isOk()){
			return;
		}
		
		this.firePlanchanged();
		// The preview is relaid out and repainted so the new paper size shows at once.
		this.previewPane.invalidate();
		this.previewPane.validate();
		this.previewPane.repaint();
	}
	


	

	/**
	 * 打开
	 *
	 */
	void openPlan(){
		fileChooser.setFileFilter(new ImageFileFilter());
		int res = fileChooser.showOpenDialog(this);
		if (res != JFileChooser.APPROVE_OPTION)
			return;

		File f = fileChooser.getSelectedFile();
		try{
			// The combos are rebuilt by loadOp and loadSignClasses before the saved category,
			// signature column and signature category are selected, since selecting into the old
			// models would be lost.
			printPlan=EImagePrintPlan.read(f);
			printPlan.createDefaultsignimage();
			printPlanFile=f;
			// Cleared to "" so the listeners fired by the selections below do not re-run a query
			// for a record from the previous plan.
			pkValue="";
			loadOp();
			loadSignClasses();
			classCombo.setSelectedItem(printPlan.getClassname());
			CComboBoxModel signcolModel=(CComboBoxModel)this.signColCombo.getModel();
			// The combo shows titles, so the saved column name is mapped to its row by key; -1
			// (column gone or not numeric) leaves the selection as it is.
			int signcolrow=signcolModel.getKeyIndex(printPlan.getOpsigncolname());
			if(signcolrow>=0){
				String signcolvalue=(String)signcolModel.getElementAt(signcolrow);
				signColCombo.setSelectedItem(signcolvalue);
			}
			signClassCombo.setSelectedItem(printPlan.getSignclassname());
		}catch(Exception ex){
			logger.error("error", ex);
			JOptionPane.showMessageDialog(this, "\u8bfb\u53d6\u5931\u8d25"+ex.getMessage());
			return;
		}
		this.firePlanchanged();
		

	}


	

	/**
	 * 打开方案之后，更新各个面板
	 *
	 */
	protected void firePlanchanged() {
		//1基本信息
		this.opidField.setText(printPlan.getOpname()+"("+printPlan.getOpid()+")");
		this.signOpidField.setText(printPlan.getSignopname()+"("+printPlan.getSignopid()+")");
		//2布局
		this.designPanel.setPrintplan(this.printPlan);
		//3预览
		this.previewPane.setPrintplan(printPlan);
		
	}

	/**
	 * Runs the plan's function through OpRunHepler to get its model; a null frame is reported and
	 * the method stops, leaving models from any earlier plan in place.
	 */
	void loadOp(){
		OpRunHepler helper=new OpRunHepler();
		COpframe opframe = helper.runOp(printPlan.getOpid(), true, true);
		if(opframe==null){
			errorMessage("\u9519\u8bef", "\u4f60\u65e0\u6743\u8fd0\u884c\u529f\u80fdopid="+printPlan.getOpid());
			return;
		}
		String opversion="";
		
		// Each frame kind exposes its model differently; for MdeFrame the master model is used.
		if(opframe instanceof Steframe){
			this.opStemodel=((Steframe)opframe).getCreatedStemodel();
			
		}else if(opframe instanceof MdeFrame){
			this.opStemodel=((MdeFrame)opframe).getCreatedMdemodel().getMasterModel();
			
		}else if(opframe instanceof MMdeFrame){
			this.opStemodel=((MMdeFrame)opframe).getCreatedStemodel();
			
		}else if(opframe instanceof MultisteFrame){
			this.opStemodel=((MultisteFrame)opframe).getCreatedStemodel();
			
		}
		
		//分类
		String sql="select classname from np_efiles_op_class where opid="+printPlan.getOpid()+" order by classname";
		try{
			DBTableModel classModel=new RemotesqlHelper().doSelect(sql, 0, 1000);
			ArrayList list=new ArrayList();
			for(int i=0;i<classModel.getRowCount();i++){
				list.add(classModel.getItemValue(i,"classname") );
			}
			
			String[] arr=new String[list.size()];
			list.toArray(arr);
			
			DefaultComboBoxModel boxModel=new DefaultComboBoxModel(arr);
			classCombo.setModel(boxModel);
			
			// The listener is attached after the model is built, so the first item that
			// DefaultComboBoxModel selects on construction is not copied into the plan; only later
			// selections are.
			boxModel.addListDataListener(new ListDataListener() {
				
				
				public void intervalRemoved(ListDataEvent e) {}
				
				
				public void intervalAdded(ListDataEvent e) {}
				
				public void contentsChanged(ListDataEvent e) {
					String sel=(String)boxModel.getSelectedItem();
					printPlan.setClassname(sel);
					// Re-queries only after a key value was entered, so changing the category
					// refreshes the preview of that record.
					if(pkValue!=null && pkValue.length()>0){
						queryRecord(pkValue);
						
					}
				}
			});
		}catch(Exception ex){
			logger.error("error", ex);
		}
		
		// The function id is set and getRootpanel is called before the table model is read; the
		// panel returned is not kept.
		this.opStemodel.setOpid(this.printPlan.getOpid());
		this.opStemodel.getRootpanel();
		//用createdmdemodel就不适用了，因为可能不是mdeframe
		this.opDbModel=this.opStemodel.getDBtableModel();
		
		//opdbmodel的key为列名，value为列title
		Vector vector=new Vector();
		vector.add(new DBColumnDisplayInfo("key", "varchar"));
		vector.add(new DBColumnDisplayInfo("value", "varchar"));
		DBTableModel model=new DBTableModel(vector);
		Iterator itt=opDbModel.getDisplaycolumninfos().iterator();
		while(itt.hasNext()){
			DBColumnDisplayInfo itemdi=(DBColumnDisplayInfo)itt.next();
			//仅数字
			if(!itemdi.getColtype().equals("number")){
				continue;
			}
			int rownum=model.getRowCount();
			model.appendRow();
			model.setItemValue(rownum, "key", itemdi.getColname());
			model.setItemValue(rownum, "value", itemdi.getTitle()+"("+itemdi.getColname()+")");
			
		}
		
		CComboBoxModel boxModel=new CComboBoxModel(model, "key", "value");
		signColCombo.setModel(boxModel);
		
		boxModel.addListDataListener(new ListDataListener() {
			public void intervalRemoved(ListDataEvent e) {}			
			public void intervalAdded(ListDataEvent e) {}
			public void contentsChanged(ListDataEvent e) {
				// Maps the selected row back to its key so the plan stores the column name, not
				// the displayed title.
				int selrow=signColCombo.getSelectedIndex();
				String colname=model.getItemValue(selrow,"key");
				printPlan.setOpsigncolname(colname);
				if(pkValue!=null && pkValue.length()>0){
					queryRecord(pkValue);
				}
			}
		});
		
		this.designPanel.setOpdbmodel(opDbModel);
		
	}
	/**
	 * Last key value entered; null after a cancelled prompt and "" after opening a plan, and the
	 * listeners re-query only when it is non-empty.
	 */
	String pkValue;
	/**
	 * Needs a primary-key column; the entered value is stored before the null check, so cancelling
	 * also stops later automatic re-queries.
	 */
	void previewQuery(){
		
		String pkcolname=this.opDbModel.getPkcolname();
		if(pkcolname==null || pkcolname.length()==0){
			this.errorMessage("\u9519\u8bef", "\u6ca1\u6709\u4e3b\u952e\u5217\u65e0\u6cd5\u8fd0\u884c");
			return;
		}
		DBColumnDisplayInfo pkdi=this.opDbModel.getDBColumnDisplayInfo(pkcolname);
		
		String pkvalue=JOptionPane.showInputDialog("\u8f93\u5165\u4e3b\u952e\u5217"+pkdi.getTitle()+"\u7684\u503c");
		pkValue=pkvalue;
		if(pkvalue==null){
			return;
		}
		this.queryRecord(pkvalue);
		
	}
	
	/**
	 * 查询
	 * @param pkvalue
	 */
	void queryRecord(String pkvalue){
		String pkcolname=this.opDbModel.getPkcolname();
		
		
		
		// The query runs without a background thread so opDbModel already holds the result when
		// its row count is checked just below.
		this.opStemodel.setUsequerythread(false);
		// Single quotes are doubled, e.g. O'Brien gives the condition pk='O''Brien'.
		this.opStemodel.doQuery(pkcolname+"='"+pkvalue.replace("'", "''")+"'");
		if(opDbModel.getRowCount()==0){
			this.errorMessage("\u9519\u8bef", "\u6ca1\u6709\u67e5\u8be2\u5230\u8bb0\u5f55");
			return;
		}
		queryAttachments(pkvalue);
		if(attachModel==null || attachModel.getRowCount()==0){
			this.errorMessage("\u9519\u8bef", "\u8be5\u8bb0\u5f55\u6ca1\u6709\u56fe\u7247\u9644\u4ef6,\u65e0\u6cd5\u8fd0\u884c");
			return;
		}
		
		//签名
		String signcolname=printPlan.getOpsigncolname();
		
		// An empty signature column means no signature, and the preview gets null; if
		// querySignImage fails it also passes null.
		if(signcolname.length()>0){
			logger.info("\u7b7e\u540d\u5173\u8054\u5217\u540d(printplan.getOpsigncolname()="+signcolname);
			
			String pkidValue=opDbModel.getItemValue(0, signcolname);
			
			
			logger.info("\u7b7e\u540d\u5173\u8054\u5217\u540d(printplan.getOpsigncolname()="+signcolname+"="+pkidValue);
			
			this.querySignImage(pkidValue);
			this.previewPane.setDmsignimage(this.signImageModel);
			
		}else{
			
			this.previewPane.setDmsignimage(null);
		}
		
		
		
		//先计算文本
		ExprCalcer calcer=new ExprCalcer(opDbModel);
		// i stays 0, so every text item is evaluated against row 0, the same row drawn below; an
		// item that fails to evaluate keeps its previous value.
		int i=0;
		for(EImageItem itemi: printPlan.getImageitems()){
			if(!itemi.getType().equals("text")){
				continue;
			}
			try{
			String res=calcer.calc(i, itemi.getText());
			itemi.setValue(res);
			}catch(Exception ex){
				logger.error("Error", ex);
				continue;
			}
		}
		
		previewPane.draw(opDbModel,0,attachModel);
	}

	DBTableModel signImageModel;
	/**
	 * 查询签名图片
	 *
	 */
	void querySignImage(String pkvalue){
		if(printPlan.getSignopid().length()==0){
		}
		String sql="select * from np_efiles_op_file t where t.opid="+printPlan.getSignopid()+" and t.pkid="+pkvalue;
		if(printPlan.getSignclassname().length()>0){
			sql+=" and t.classname='"+printPlan.getSignclassname()+"'\n";
		}
		sql+=" and (lower(filename) like '%.jpg' " +
		"or lower(filename) like '%.jpeg'\n"+ 
		" or lower(filename) like '%.bmp'\n"+
		" or lower(filename) like '%.gif' " +
		"or lower(filename) like '%.png')";
		sql+=" order by filename";
		RemotesqlHelper helper=new RemotesqlHelper();
		try{
			
			this.signImageModel=helper.doSelect(sql,0,1);
			if(this.signImageModel.getRowCount()==0){
				throw new Exception("\u9519\u8bef\uff0c\u627e\u4e0d\u5230\u529f\u80fd"+printPlan.getSignopid()
						+"\u5206\u7c7b"+printPlan.getSignclassname()+"\u4e0b\u7684\u56fe\u7247\u65e0\u6cd5\u7b7e\u540d\uff0c\u4e3b\u952e="+pkvalue);
			}
		}catch(Exception ex){
			this.signImageModel=null;
			errorMessage("\u9519\u8bef", ex.getMessage());
			return;
		}
	}
	/**
	 * 查询图片附件
	 * @param pkvalue
	 */
	void queryAttachments(String pkvalue){
		String sql="select * from np_efiles_op_file t where t.opid="+printPlan.getOpid()+" and t.pkid='"+pkvalue.replace("'", "''")+"'";
		if(printPlan.getClassname().length()>0){
			sql+=" and t.classname='"+printPlan.getClassname()+"'\n";
		}
		sql+=" and (lower(filename) like '%.jpg' " +
		"or lower(filename) like '%.jpeg'\n"+ 
		" or lower(filename) like '%.bmp'\n"+
		" or lower(filename) like '%.gif' " +
		"or lower(filename) like '%.png')";
		sql+=" order by filename";
		RemotesqlHelper helper=new RemotesqlHelper();
		try{
			attachModel=helper.doSelect(sql,0,1000);
		}catch(Exception ex){
			attachModel=null;
			errorMessage("\u9519\u8bef", ex.getMessage());
			return;
		}
	}
	

	/**
	 * 打印
	 */
	public void sendPrinter() throws Exception{
		PrinterJob pj = PrinterJob.getPrinterJob();
		
		if(this.attachModel==null){
			CMessageDialog.errorMessage(Clientframe.getClientframe(), "\u9519\u8bef", "\u5148\u7528\u9884\u89c8\u67e5\u8be2\u94ae\u67e5\u8be2\u6709\u56fe\u7247\u9644\u4ef6\u7684\u8bb0\u5f55\u518d\u6253\u5370");
			return;
		}
		int attachcount=this.attachModel.getRowCount();
		if(attachcount<=0){
			CMessageDialog.errorMessage(Clientframe.getClientframe(), "\u9519\u8bef", "\u6ca1\u6709\u9644\u4ef6");
			return;
		}
		String titlestr=this.printPlan.getOpname()+"\u6253\u5370\u56fe\u7247";
		PrintsetupDialog printsetdlg=new PrintsetupDialog((Frame)null,pj,titlestr,attachcount);
		printsetdlg.pack();
		printsetdlg.setVisible(true);
		if(!printsetdlg.getOk()){
			return;
		}
		String printername=printsetdlg.getPrintername();
		PrintService prnsrv=null;
		PrintService[] pservlist = PrintServiceLookup.lookupPrintServices(
				null, null); // 获取所有打印机，第一个参数表示打印文档类型
		// The printer is picked by exact name; with no match the job keeps its default service,
		// and a failure to set it is only printed.
		for (int i = 0; i < pservlist.length; i++) {
			
			if(!pservlist[i].getName().equals(printername)){
				continue;
			}
			
				try {
					pj.setPrintService( pservlist[i]);
				} catch (PrinterException e) {
					e.printStackTrace();
				}
				break;
		}
		HashPrintRequestAttributeSet attr=new  HashPrintRequestAttributeSet();
		
		//先设个纸面大小
		double paperwidth=printsetdlg.getPaperwidth();
		double paperheight=printsetdlg.getPaperheight();
		double topmargin = 0;
		double leftmargin = 0;
		double bottommargin = 0;
		double rightmargin = 0;

		
		// Margins are zero, so the printable area is the whole sheet; millimetres become points by
		// /25.4*72, e.g. 210 x 297 mm gives about 595.3 x 841.9 pt.
		double imageableXpt=leftmargin/25.4*72;
		double imageableYpt=topmargin/25.4*72;
	double imageableWidthpt=(paperwidth)/25.4*72;
		double imageableHeightpt=(paperheight)/25.4*72;
		Paper paper = new Paper();
	paper.setImageableArea(imageableXpt,imageableYpt,imageableWidthpt,imageableHeightpt);
		paper.setSize(imageableWidthpt,imageableHeightpt);
		
		PageFormat pagef = pj.defaultPage();
		Paper old=pagef.getPaper();
		
		pagef.setPaper(paper);
		// Pages are limited either to a start-end range or to the page-number text from the
		// dialog.
		if(printsetdlg.getPagenomode()==PrintsetupDialog.PAGENOMODE_RANGE){
			attr.add(new PageRanges(printsetdlg.getStartpage(),printsetdlg.getEndpage()));
		}
		else{
			attr.add(new PageRanges(printsetdlg.getPagenums()));
		
			
		}
		int compagnum = 0;
		int postpagenum =0;

		// Mode 0 loops from 1 to the copy count, e.g. 3 copies give passes 1, 2 and 3; the other
		// mode loops from copies1 to copies2, e.g. 2 to 4 is also three passes.
		if(printsetdlg.getCopymode()==0){
			compagnum=1;
			postpagenum = printsetdlg.getCopies();
		}
		else{ //按复印打印
			
			compagnum=printsetdlg.getCopies1();
			
				postpagenum = printsetdlg.getCopies2();
		}
		this.printCopies(pj,pagef,attr,compagnum,postpagenum);
	
	}
	
		/**
	 * 真正打印多复印参数为多次单复印
	 * @param pj
	 * @param pagef
	 * @param attr
	 * @param compagnum
	 * @param postpagenum
	 * @throws Exception
	 */
	void printCopies(PrinterJob pj,PageFormat pagef,HashPrintRequestAttributeSet attr,
			int compagnum,int postpagenum)  throws Exception{
			// Each pass sets the page format on the preview pane and submits the whole job again
			// with the same attributes, so several copies mean several separate print jobs.
			for(int j=compagnum;j<=postpagenum;j++){
				
				
				
			this.previewPane.pageFormat=pagef;
		pj.setPrintable(this.previewPane);
		pj.setPageable(this.previewPane);
		pj.print(attr);
	}
	}
	
	protected Integer readDpiconfig() {		
		return 300;
	}

	/**
	 * 上传
	 *
	 */
	void uploadPlan()throws Exception{
		fileChooser.setFileFilter(new ImageFileFilter());
		int res = fileChooser.showOpenDialog(this);
		if (res != JFileChooser.APPROVE_OPTION)
			return;
		File f=fileChooser.getSelectedFile();
		Printplan.uploadPrintplan(f);
	}


	/**
	 * 直接打印图片
	 * @param configfile
	 * @param sendprinter 不发打印机用来预览，如果发打印机则模拟sendprinter
	 * @throws Exception
	 */
	public void doPrintimagefile(File configfile,CSteModel ste,DBTableModel opdbmodel,int selectedrow,boolean sendprinter)throws Exception{
		printPlan=EImagePrintPlan.read(configfile);
		printPlanFile=configfile;
		this.opStemodel=ste;
		opDbModel=opdbmodel;
		
		String sql="select classname from np_efiles_op_class where opid="+printPlan.getOpid()+" order by classname";
		DBTableModel classModel=new RemotesqlHelper().doSelect(sql, 0, 1000);
		ArrayList list=new ArrayList();
		for(int i=0;i<classModel.getRowCount();i++){
			list.add(classModel.getItemValue(i,"classname") );
		}
		
		String[] arr=new String[list.size()];
		list.toArray(arr);
		
		DefaultComboBoxModel boxModel=new DefaultComboBoxModel(arr);
		classCombo.setModel(boxModel);
		// No listener is attached to these models, so these selections neither write back into the
		// plan nor trigger a query.
		classCombo.setSelectedItem(printPlan.getClassname());
		classCombo.setEnabled(false);
		//界面布局运行所需模型
		this.designPanel.setOpdbmodel(opdbmodel);
		this.loadSignClasses();
		//opdbmodel的key为列名，value为列title
		Vector vector=new Vector();
		vector.add(new DBColumnDisplayInfo("key", "varchar"));
		vector.add(new DBColumnDisplayInfo("value", "varchar"));
		DBTableModel model=new DBTableModel(vector);
		Iterator itt=opdbmodel.getDisplaycolumninfos().iterator();
		while(itt.hasNext()){
			DBColumnDisplayInfo itemdi=(DBColumnDisplayInfo)itt.next();
			//仅数字
			if(!itemdi.getColtype().equals("number")){
				continue;
			}
			int rownum=model.getRowCount();
			model.appendRow();
			model.setItemValue(rownum, "key", itemdi.getColname());
			model.setItemValue(rownum, "value", itemdi.getTitle()+"("+itemdi.getColname()+")");
			
		}
		
		CComboBoxModel boxModel2=new CComboBoxModel(model, "key", "value");
		signColCombo.setModel(boxModel2);
		signColCombo.setEnabled(false);
		
		
		String signcolname=this.printPlan.getOpsigncolname();
		int signcolrow=boxModel2.getKeyIndex(signcolname);
		if(signcolrow>=0){
			String signcolvalue=(String)boxModel2.getElementAt(signcolrow);
			this.signColCombo.setSelectedItem(signcolvalue);
		}
		signClassCombo.setSelectedItem(printPlan.getSignclassname());
		signClassCombo.setEnabled(false);
		
		this.firePlanchanged();
		
		//数据库查询
	
	String pkvalue=opdbmodel.getItemValue(selectedrow,opdbmodel.getPkcolname());
	
	queryAttachments(pkvalue);

	//先计算文本
	if(attachModel==null){
		return;
	}
	// Unlike queryRecord, text items here are evaluated against selectedrow and before the
	// signature lookup.
	ExprCalcer calcer=new ExprCalcer(opdbmodel);
	
	for(EImageItem itemi: printPlan.getImageitems()){
		if(!itemi.getType().equals("text")){
			continue;
		}
		try{
			String res=calcer.calc(selectedrow, itemi.getText());
			itemi.setValue(res);
		}catch(Exception ex){
			logger.error("Error", ex);
			continue;
		}
	}
	//签名
	String signcolname2=printPlan.getOpsigncolname();
	
	if(signcolname2.length()>0){
		
		String pkidValue=opdbmodel.getItemValue(selectedrow, signcolname2);
		logger.info("\u7b7e\u540d"+"opsigncolname="+signcolname2+"="+pkidValue);
		
		this.querySignImage(pkidValue);
		this.previewPane.setDmsignimage(this.signImageModel);
		
	}else{
		
		this.previewPane.setDmsignimage(null);
	}
	
	
	
		previewPane.draw(opdbmodel,selectedrow,attachModel);
	// Printing relies on the attachModel filled above.
	if(sendprinter){
		sendPrinter();
	}
	
	}


	public void closeWindow() {
		super.closeWindow();
		this.dispose();
	}

	/**
	 * 选择签名功能
	 *
	 */
	void chooseSignOp(){
		if(printPlan==null){
			return;
		}
		DBTableModel selectedModel = new EfileopHov()
		.showDialog(Clientframe.getClientframe(), "\u9009\u62e9\u7535\u5b50\u6863\u6848\u529f\u80fd");
		if(selectedModel==null){
			
			return;
		}
		String signopid=selectedModel.getItemValue(0,"opid");
		printPlan.signopid=signopid;
		String signopname=selectedModel.getItemValue(0,"opname");
		printPlan.signopname=signopname;
		signOpidField.setText(signopname);
		
		loadSignClasses();
		
		
	}
	
	/**
	 * Skipped when no signature function is set; the listener copies later category selections
	 * into the plan without re-querying, and query failures are only logged.
	 */
	void loadSignClasses(){
		if(printPlan.getSignopid()==null || printPlan.getSignopid().length()==0){
			return  ;
		}
		//分类
		String sql="select classname from np_efiles_op_class where opid="+printPlan.getSignopid()+" order by classname";
		try{
			DBTableModel classModel=new RemotesqlHelper().doSelect(sql, 0, 1000);
			ArrayList list=new ArrayList();
			for(int i=0;i<classModel.getRowCount();i++){
				list.add(classModel.getItemValue(i,"classname") );
				
			}
			
			String[] arr=new String[list.size()];
			list.toArray(arr);
			
			DefaultComboBoxModel boxModel=new DefaultComboBoxModel(arr);
			signClassCombo.setModel(boxModel);
			
			boxModel.addListDataListener(new ListDataListener() {
				
				
				public void intervalRemoved(ListDataEvent e) {}
				
				
				public void intervalAdded(ListDataEvent e) {}
				
				public void contentsChanged(ListDataEvent e) {
					String sel=(String)boxModel.getSelectedItem();
					printPlan.setSignclassname(sel);
					
				}
			});
		}catch(Exception ex){
			logger.error("error", ex);
		}
	}
	
}
