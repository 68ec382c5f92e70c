/*
 * Shows a read-only two-column table of file names and download progress. Column 1 is drawn as a
 * progress bar by a renderer that reuses one JProgressBar for every cell. createTable defines the
 * columns in the order that renderer index expects.
 */
package com.callebex.efiles.browser;

import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class DownloadprogTable extends CEditableTable {
	public DownloadprogTable(TableModel dm) {
		super(dm);
		setReadonly(true);
		TableColumnModel columnModel = this.getColumnModel();
		// Index 1 is "downloadstatus", because createTable adds it second.
		columnModel.getColumn(1).setCellRenderer(new ProgressCellRenderer());
	}

    /**
     * The single shared bar follows the usual Swing renderer approach: it is reconfigured and
     * returned for each cell and is never held per row.
     */
    class ProgressCellRenderer extends DefaultTableCellRenderer {
            JProgressBar progressBar;

            public ProgressCellRenderer() {
                    super();
                    progressBar = new FixedHeightProgressBar();
                    // A maximum of 100 lets the parsed cell value be used directly as a
                    // percentage.
                    progressBar.setMaximum(100);
                    progressBar.setPreferredSize(new Dimension(75, 20));
                    progressBar.setStringPainted(true);
            }

            public Component getTableCellRendererComponent(JTable table,
                            Object value, boolean isSelected, boolean hasFocus, int row,
                            int column) {
            	try{
                // An empty string falls back to the default label rendering. A non-String value
                // throws ClassCastException here, and the exception is caught below.
                if(((String)value).length()==0)
                	return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            	// For example, "42" sets the bar to 42 and its text to "42%". Text that does not
            	// parse leaves the bar showing whatever value the last cell set.
            	int progress = Integer.parseInt((String)value);
                progressBar.setValue(progress);
                progressBar.setString(progress+"%");
            	}catch(Exception ee){
            		ee.printStackTrace();
            	}
                return progressBar;
            }
    }

    class FixedHeightProgressBar extends JProgressBar {
            public FixedHeightProgressBar() {
                    super();
            }

            @Override
            public void setBounds(int x, int y, int w, int h) {
                    // Heights below 18 pass through unchanged. Taller cells get an 18-pixel bar
                    // centered vertically, so h=30 gives y=(30-18)/2=6. The incoming y is
                    // replaced.
                    final int fixed_height = 18;
                    if (h < fixed_height) {
                            super.setBounds(x, y, w, h);
                    } else {
                            super.setBounds(x, (h - fixed_height) / 2, w, fixed_height);
                    }
            }
    }
    
    public static DownloadprogTable createTable(){
    	Vector<DBColumnDisplayInfo> headers = new Vector<DBColumnDisplayInfo>();

		DBColumnDisplayInfo dci = new DBColumnDisplayInfo("filename",
				"varchar", "文件名");
		dci.setTablecolumnwidth(300);
		headers.add(dci);
		
		dci = new DBColumnDisplayInfo("downloadstatus",
				"number", "下载进度");
		dci.setTablecolumnwidth(100);
		headers.add(dci);
		
		DBTableModel dbtm = new DBTableModel(headers);
		return new DownloadprogTable(dbtm);
    }
    
}
