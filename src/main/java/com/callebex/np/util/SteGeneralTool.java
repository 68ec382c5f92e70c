/*
 * A Swing window that turns form values into Java source for a screen. The constructor builds one
 * text field per label. "生成" runs showSources, which checks that every field is filled, calls
 * generate and shows each file in an editable tab. "保存到目录" runs saveSources, which writes each
 * tab's text, under the tab's title, into a chosen directory. Subclasses pass their own labels to
 * the protected constructor and override generate, reusing value, savecommand and frame.
 */
package com.callebex.np.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * 开发工具: 生成单表功能的源代码 (名称_ste, 名称_frame, 名称_dbprocess), shown in tabs and saved
 * as .java files into a chosen directory. The save command still has to be entered in np_service
 * and the frame in np_op.
 */
public class SteGeneralTool extends JFrame {
	/**
	 * Has the same indices as the labels array; value(i) reads entry i.
	 */
	protected JTextField[] fields;
	/**
	 * The tab titles are the file names used when saving.
	 */
	protected JTabbedPane tabs = new JTabbedPane();

	public SteGeneralTool() {
		// The indices generate reads are 0 package, 1 class prefix, 2 title, 3 table.
		this("生成单表功能代码", new String[] { "包名", "类名前缀", "功能标题", "表名" });
	}

	protected SteGeneralTool(String title, String[] labels) {
		super(title);
		// Dispose rather than exit, so closing the tool does not end the JVM it runs in.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// Each row holds a label followed by its field.
		JPanel form = new JPanel(new GridLayout(labels.length, 2));
		fields = new JTextField[labels.length];
		for (int i = 0; i < labels.length; i++) {
			form.add(new JLabel(labels[i]));
			form.add(fields[i] = new JTextField(30));
		}
		JPanel buttons = new JPanel();
		buttons.add(new JButton(new AbstractAction("生成") {
			public void actionPerformed(ActionEvent e) {
				showSources();
			}
		}));
		buttons.add(new JButton(new AbstractAction("保存到目录") {
			public void actionPerformed(ActionEvent e) {
				saveSources();
			}
		}));
		JPanel north = new JPanel(new BorderLayout());
		north.add(form, BorderLayout.CENTER);
		north.add(buttons, BorderLayout.SOUTH);
		getContentPane().add(north, BorderLayout.NORTH);
		// Gives the tabs a size before any source exists, which matters when the window is sized
		// by pack.
		tabs.setPreferredSize(new Dimension(700, 450));
		getContentPane().add(tabs, BorderLayout.CENTER);
	}

	protected String value(int i) {
		// The text is trimmed, so a field of only spaces counts as empty in showSources.
		return fields[i].getText().trim();
	}

	/**
	 * File name -> source text, from the values of the form.
	 */
	protected Map<String, String> generate() {
		String pkg = value(0), name = value(1), title = value(2), table = value(3);
		Map<String, String> m = new LinkedHashMap<String, String>();
		// Package "a.b", prefix "x" and title "T" give the class a.b.x_ste with save command
		// "a.b.x_ste.保存T".
		m.put(name + "_ste.java", "package " + pkg + ";\n\n"
				+ "import com.callebex.np.gui.control.CFrame;\n"
				+ "import com.callebex.npx.ste.CSteModelAp;\n\n"
				+ "import java.awt.HeadlessException;\n\n"
				+ "public class " + name + "_ste extends CSteModelAp {\n\n"
				+ "\tpublic " + name + "_ste(CFrame frame) throws HeadlessException {\n"
				+ "\t\tsuper(frame, \"" + title + "\");\n\t}\n\n"
				+ "\tpublic String getTablename() {\n\t\treturn \"" + table + "\";\n\t}\n\n"
				+ "\tpublic String getSaveCommandString() {\n\t\treturn \"" + savecommand(pkg, name + "_ste", title)
				+ "\";\n\t}\n}\n");
		// The frame's model getter builds the ste with the frame as its argument.
		m.put(name + "_frame.java", frame(pkg, name + "_frame", "Steframe", "com.callebex.np.gui.ste.Steframe",
				"CSteModel getStemodel", "com.callebex.np.gui.ste.CSteModel", "new " + name + "_ste(this)", title));
		// The javadoc pairs the save command with this processor class for entry in np_service,
		// and getSteModel builds the ste with a null frame.
		m.put(name + "_dbprocess.java", "package " + pkg + ";\n\n"
				+ "import com.callebex.np.gui.ste.CSteModel;\n"
				+ "import com.callebex.np.server.process.SteProcessor;\n\n"
				+ "/**\n * np_service: " + savecommand(pkg, name + "_ste", title) + " -> " + pkg + "." + name
				+ "_dbprocess\n */\n"
				+ "public class " + name + "_dbprocess extends SteProcessor {\n\n"
				+ "\tprotected CSteModel getSteModel() {\n\t\treturn new " + name + "_ste(null);\n\t}\n\n"
				+ "\tprotected String getTablename() {\n\t\treturn \"" + table + "\";\n\t}\n}\n");
		return m;
	}

	protected String savecommand(String pkg, String cls, String title) {
		// The same string goes into the model's getSaveCommandString and the dbprocess javadoc, so
		// the two always agree.
		return pkg + "." + cls + ".保存" + title;
	}

	/**
	 * Source of a frame class whose main runs it in debug mode (database from the debug settings).
	 */
	protected String frame(String pkg, String cls, String base, String baseimport, String getter,
			String modelimport, String newmodel, String title) {
		// getter holds the return type and method name together, such as "CSteModel getStemodel".
		// The generated main sets debug and develop to 1, so per DefaultNPParam the server runs in
		// the same JVM.
		return "package " + pkg + ";\n\n"
				+ "import " + modelimport + ";\n"
				+ "import " + baseimport + ";\n"
				+ "import com.callebex.np.util.DefaultNPParam;\n\n"
				+ "import java.awt.HeadlessException;\n\n"
				+ "public class " + cls + " extends " + base + " {\n\n"
				+ "\tpublic " + cls + "() throws HeadlessException {\n\t\tsuper(\"" + title + "\");\n\t}\n\n"
				+ "\tprotected " + getter + "() {\n\t\treturn " + newmodel + ";\n\t}\n\n"
				+ "\tpublic static void main(String[] argv) {\n"
				+ "\t\tDefaultNPParam.debug = 1;\n\t\tDefaultNPParam.develop = 1;\n"
				+ "\t\tDefaultNPParam.prodcontext = \"npserver\";\n"
				+ "\t\t" + cls + " frame = new " + cls + "();\n"
				+ "\t\tframe.pack();\n\t\tframe.setVisible(true);\n\t}\n}\n";
	}

	void showSources() {
		for (int i = 0; i < fields.length; i++) {
			// Any empty field stops generation with a message and leaves the existing tabs
			// untouched.
			if (value(i).length() == 0) {
				JOptionPane.showMessageDialog(this, "请输入全部内容");
				return;
			}
		}
		// The old tabs are removed first, so each run replaces the whole set of files.
		tabs.removeAll();
		for (Map.Entry<String, String> e : generate().entrySet()) {
			JTextArea ta = new JTextArea(e.getValue());
			ta.setTabSize(4);
			tabs.add(e.getKey(), new JScrollPane(ta));
		}
	}

	/**
	 * Writes the (possibly edited) text of every tab as UTF-8 into the chosen directory.
	 */
	void saveSources() {
		// Nothing is saved before a successful generate.
		if (tabs.getTabCount() == 0)
			return;
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		try {
			for (int i = 0; i < tabs.getTabCount(); i++) {
				// Every tab is a JScrollPane around a JTextArea, as showSources builds them, so
				// text edited in a tab is what gets saved.
				JTextArea ta = (JTextArea) ((JScrollPane) tabs.getComponentAt(i)).getViewport().getView();
				// Files.write with default options creates the file or truncates an existing one
				// of the same name.
				Files.write(new File(fc.getSelectedFile(), tabs.getTitleAt(i)).toPath(),
						ta.getText().getBytes(StandardCharsets.UTF_8));
			}
			JOptionPane.showMessageDialog(this, "已保存到" + fc.getSelectedFile().getAbsolutePath());
		} catch (Exception ex) {
			// A failure stops at that tab; files written before it remain.
			JOptionPane.showMessageDialog(this, "保存失败:" + ex.getMessage());
		}
	}
}
