/*
 * Fills a given POI sheet from a pivot table, asks for a target file with a Swing save dialog,
 * forces an .xlsx name, writes the workbook and then offers to open the file or its folder. The
 * file chooser is created on first export and kept, so later exports start in the last directory
 * used. Opening relies on the Windows commands explorer and cmd start.
 */
package com.callebex.npserver.rptcenter.setup;

import com.callebex.np.gui.control.CDialog;
import com.callebex.npserver.rptcenter.pivottable.PivottableCreator;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Category;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 数据透视表本地导出帮助类
 *
 */
public class Exporthelper {
	JFileChooser fileChooser = null;
	Category logger = Category.getInstance(Exporthelper.class);
	/**
	 * excel文件类型过滤器
	 */
	class ExcelFileFilter extends FileFilter{

		@Override
		public boolean accept(File f) {
			// Directories are accepted so the user can navigate; extensions are compared
			// case-insensitively.
			if(f.isDirectory()) return true;
			if(f.getName().toLowerCase().endsWith(".xls")) return true;
			if (f.getName().toLowerCase().endsWith(".xlsx")) return true;
			return false;
		}

		@Override
		public String getDescription() {
			return "excel文件(*.xls,*.xlsx)";
		}
		
	}
	

	/**
	 * 将数据透视表导出到excel文件中
	 * @param outname 打开文件保存中建议的文件名称
	 */
	protected void exportExcel(PivottableCreator pivottablecreator,XSSFWorkbook wk,XSSFSheet sheet, String outname,boolean mergecell) throws Exception {
		// The sheet is filled before the dialog opens, so cancelling leaves the workbook filled
		// but writes no file.
		pivottablecreator.exportExcel(wk, sheet,mergecell);
		if (fileChooser == null) {
			fileChooser = new JFileChooser();
			fileChooser.setFileFilter(new ExcelFileFilter());
			// The first export starts in the process working directory.
			File curdir = new File(".");
			fileChooser.setCurrentDirectory(curdir);
		}
		File dir = fileChooser.getCurrentDirectory();
		// The suggested name is outname plus ".xlsx".
		File src = new File(dir, outname+".xlsx");
		fileChooser.setSelectedFile(src);
		int option = fileChooser.showSaveDialog(null);
		if (option!=JFileChooser.APPROVE_OPTION) {
			return;
		}
		File dstFile = fileChooser.getSelectedFile();
		
		// Normalizes the name to .xlsx because XSSF writes that format: "a.xls" becomes "a.xlsx",
		// "a.XLSX" is kept, and "a" becomes "a.xlsx".
		String dstName = dstFile.getName();
		if (dstFile.getName().toLowerCase().endsWith(".xls")) {
			dstName = dstName.substring(0, dstName.length()-4)+".xlsx";
		}else if (dstFile.getName().toLowerCase().endsWith(".xlsx")) {
		}else {
			dstName += ".xlsx";
		}
		File filesave = new File(dstFile.getParentFile(), dstName);
		// Exceptions from opening or writing the file propagate to the caller, and no result
		// dialog is shown.
		FileOutputStream fo = new FileOutputStream(filesave);
		wk.write(fo);
		fo.close();
		SaveResultDialog dlg = new SaveResultDialog((Frame)null,filesave);
		dlg.pack();
		dlg.setVisible(true);

	}

	class SaveResultDialog extends CDialog{
		File savedFile =null;
		SaveResultDialog(Frame frm,File file){
			super(frm,"保存成功",true);
			savedFile = file;
			buildButtons();
			localCenter();
		}
		void buildButtons(){
			Container contentpane = getContentPane();
			contentpane.setLayout(new BorderLayout());
			JPanel panel = new JPanel();
			contentpane.add(panel, BorderLayout.CENTER);
			panel.add(new JButton(new AbstractAction("打开文件"){
				@Override
				public void actionPerformed(ActionEvent e) {
					openFile(savedFile.getPath());		
					dispose();
				}
			}));
			panel.add(new JButton(new AbstractAction("打开目录"){
				@Override
				public void actionPerformed(ActionEvent e) {
					openExplorer(savedFile.getPath());
					dispose();
				}
			}));
			panel.add(new JButton(new AbstractAction("关闭"){
				@Override
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			}));
		}
	}
	
	/**
	 * 打开目录
	 * @param path
	 */
	void openExplorer(String path) {
		StringBuffer sb = new StringBuffer();
		// "/e,/select," opens the folder in explorer with the saved file selected.
		sb.append("explorer /e,/select,\"");
		sb.append(path);
		sb.append("\"");
		try {
			String command = sb.toString();
			Process process = Runtime.getRuntime().exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 打开文件
	 * @param path
	 */
	void openFile(String path){
		StringBuffer sb = new StringBuffer();
		// start treats its first quoted argument as a window title, so the dummy "title" lets the
		// quoted path be opened as the file.
		sb.append("cmd /c start \"title\" \"");
		sb.append(path);
		sb.append("\"");		
		File parentdir = new File(path).getParentFile();
		try {
			String command = sb.toString();
			Process process = Runtime.getRuntime().exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
}
