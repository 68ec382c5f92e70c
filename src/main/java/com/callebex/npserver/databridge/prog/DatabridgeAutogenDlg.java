/*
 * Shows a modal dialog that asks for a package name and a class name. From them it writes a Java
 * executor source file and a .model file for the given data bridge under a 自动生成 directory tree.
 * The constructor builds the layout first, which creates tableModel and designPanel. It then loads
 * conf/databridge.properties and puts the remembered names into row 0 of the model and onto the
 * form. Pressing OK runs generateCode, which copies the form back into the model, checks both
 * names, saves them, writes both files and opens a file explorer on the source file.
 */
package com.callebex.npserver.databridge.prog;

import com.callebex.ide.designpanel.DesignablePanel;
import com.callebex.np.env.Configer;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.JLabel;

/**
 * 数据桥程序自动生成内容
 */
public class DatabridgeAutogenDlg extends CDialogOkcancel {
	/**
	 * Supplies the name, the source and target tables and the JSON written to the .model file;
	 * buildLayout tolerates null, but generateCode and writeSource read its fields.
	 */
	Databridgewrap databridge;
	private DesignablePanel designPanel;
	/**
	 * Holds one row with the packagename and classname columns; designPanel keeps the form in step
	 * with it through dbmodel2form and form2dbmodel.
	 */
	private DBTableModel tableModel;
	/**
	 * Loaded after buildLayout; the autogen.packagename and autogen.classname keys carry the last
	 * names used into the next opening of the dialog.
	 */
	Configer config = null;

	public DatabridgeAutogenDlg(Frame owner, String title, Databridgewrap databridge) {
		super(owner, title, true);
		this.databridge = databridge;
		// Must come before the config block, because it creates the tableModel and designPanel
		// that the setItemValue and dbmodel2form calls below use.
		buildLayout();
		this.config = new Configer(new File("conf/databridge.properties"));
		String s = config.get("autogen.packagename");
		if (s != null && s.length() > 0) {
			// Missing or empty saved values are skipped, so the form keeps its blank row.
			this.tableModel.setItemValue(0, "packagename", s);
			// Pushes the model value into the form widgets; without it the saved name would sit in
			// the model but not show.
			this.designPanel.dbmodel2form();
		}
		String c = config.get("autogen.classname");
		if (c != null && c.length() > 0) {
			this.tableModel.setItemValue(0, "classname", c);
			this.designPanel.dbmodel2form();
		}
	}

	void buildLayout() {
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		if (databridge != null) {
			cp.add(new JLabel(databridge.databridgename + "代码生成"), BorderLayout.NORTH);
		}
		designPanel = createFormPanel();
		cp.add(designPanel, BorderLayout.CENTER);
		cp.add(createOkcancelPane(), BorderLayout.SOUTH);
	}

	DesignablePanel createFormPanel() {
		Vector displaycols = new Vector();
		displaycols.add(new DBColumnDisplayInfo("packagename", "varchar", "包名"));
		displaycols.add(new DBColumnDisplayInfo("classname", "varchar", "类名"));
		tableModel = new DBTableModel(displaycols);
		// Adds row 0, the only row, which every getItemValue and setItemValue call in this class
		// addresses.
		tableModel.appendRow();
		DesignablePanel tempPanel = new DesignablePanel("databridgeautogen");
		tempPanel.createFromDbmodelNew(tableModel);

		return tempPanel;
	}
	
	void generateCode(){
		// Ends any cell edit still in progress and copies the form into the model, so a value
		// still being typed is included.
		this.designPanel.stopEdit();
		this.designPanel.form2dbmodel();
		// Trimming makes input that is only whitespace count as empty in the checks below.
		String packagename = tableModel.getItemValue(0, "packagename").trim();
		String classname = tableModel.getItemValue(0, "classname").trim();
		if(packagename.length()==0){
			errorMessage("错误", "输入包名");
			return;
		}
		if(classname.length()==0){
			errorMessage("错误", "输入类名");
			return;
		}
		
		// The names are saved only after both pass the checks, so a rejected attempt leaves the
		// remembered values unchanged.
		config.put("autogen.packagename", packagename);
		config.put("autogen.classname", classname);
		config.saveConfigfile();
		
		// Example: package a.b.c gives the directory 自动生成/a/b/c, relative to the working
		// directory.
		String packagepath = packagename.replace('.', '/');
		String  dirname = "自动生成/" + packagepath;
		File f = new File(dirname);
		if(!f.exists()){
			f.mkdirs();
		}
		
		File javaf = new File(f, classname + ".java");
		String filename = javaf.getAbsolutePath();
		PrintWriter output = null;
		try {
			output = new PrintWriter(javaf);
			writeSource(output,packagename,classname);
			// If the source file cannot be opened, the method returns before it writes the .model
			// file or opens the explorer.
			output.close();
		} catch (FileNotFoundException e) {
			errorMessage("错误", e.getMessage());
			return;
		}
		
		File modelf = new File(f, classname + ".model");
		try {
			output = new PrintWriter(modelf);
			// The bridge's JSON is written beside the source file under the same base name.
			output.println(databridge.toGson());
			output.close();
		} catch (FileNotFoundException e) {
			errorMessage("错误", e.getMessage());
			return;
		}

		// Opens Windows Explorer with the new source file selected; if this fails, only a stack
		// trace is printed.
		String command = "explorer /e,/select, " + filename;
		try {
			Runtime.getRuntime().exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the generated class. Its header lists the source tables and the target tables of the
	 * first transfer, plus that transfer's relation table when relatetype is 1. The class has a
	 * constructor that calls loadDatabridge and a main that sets debug parameters, runs
	 * doDatabridge once and commits.
	 */
	private void writeSource(PrintWriter output, String packagename,	String classname) {
		output.println("package "+packagename+";");
		output.println("import org.apache.log4j.Category;");
		output.println("import com.callebex.np.util.DefaultNPParam;");
		output.println("import com.callebex.npserver.databridge.executor.DatabridgeExecutor;");
		output.println();
		
		output.println("/**");
		output.println(" *数据桥:"+databridge.databridgename);
		StringBuffer s = new StringBuffer();
		// Table names are joined with commas and no spaces; for example, tables A and B give
		// "A,B".
		for(int i=0;i<databridge.srclogictable.dbtables.size();i++){
			Dbtablewrap tw = databridge.srclogictable.dbtables.get(i);
			if(i>0)s.append(",");
			s.append(tw.tablename);
		}
		output.println(" *源  表:"+s.toString());
		
		s = new StringBuffer();
		// Only the first entry of ltrans is described; when there are no entries, the target line
		// is left out.
		if(databridge.ltrans.size()>0){
			Ltranwrap lt = databridge.ltrans.get(0);
			Logictablewrap lw= lt.targetlogictable;
			for(int i=0;i<lw.dbtables.size();i++){
				Dbtablewrap tw = lw.dbtables.get(i);
				if(i>0)s.append(",");
				s.append(tw.tablename);
			}
			output.println(" *目标表:"+s.toString());
			if(lt.relatetype == 1){
				output.println(" *关系表:"+lt.relatetable.tablename);
			}
		}
		output.println(" */");
		
		output.println("public class "+classname+" extends DatabridgeExecutor{");
		output.println("	Category logger=Category.getInstance("+classname+".class);");
		output.println("	public "+classname+" (){");
		output.println("		super();");
		output.println("		//加载同名.databridge文件");
		output.println("		loadDatabridge();");
		output.println("	}");
		output.println();
		
		output.println("	public static void main(String[] args) {");
		output.println("		DefaultNPParam.debug = 1;");
		output.println("		DefaultNPParam.develop = 1;");
		output.println("		DefaultNPParam.databridgeresultshow = 1;");
		output.println("		DefaultNPParam.debugdbsid = \"orcl\";");
		output.println("		DefaultNPParam.debugdbip = \"203.0.113.10\";");
		output.println("		DefaultNPParam.debugdbusrname = \"erpuser\";");
		output.println("		DefaultNPParam.debugdbpasswd = \"changeme\";");
		output.println("		"+classname+" t="+"new "+classname+"();");
		output.println("		try{");
		// The test call filters on the first primary-key column of the first source table with the
		// value 1. For example, table T with key ID gives doDatabridge("T.ID=1"). With no source
		// tables or no key columns, the condition is empty.
		if(databridge.srclogictable.dbtables.size()>0){
			Dbtablewrap tw = databridge.srclogictable.dbtables.get(0);
			if(tw.pkcolnames.length>0){
				String colname=tw.pkcolnames[0];
				output.println("			t.doDatabridge(\""+tw.tablename+"."+colname+"=1\");");
			}else{
				output.println("			t.doDatabridge(\"\");");
			}
		}else{
			output.println("			t.doDatabridge(\"\");");
		}
		output.println("			t.commit();");
		output.println("		} catch (Exception e) {");
		output.println("			e.printStackTrace();");
		output.println("		}");
		output.println("	}");
		output.println("}");
	}

	@Override
	protected void onOk() {
		generateCode();
		super.onOk();
	}
}
