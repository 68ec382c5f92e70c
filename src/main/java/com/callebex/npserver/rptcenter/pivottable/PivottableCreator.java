/*
 * Builds a pivot table from the source table held by a Pivottablemodel. Source rows are grouped by
 * the row-area and column-area fields into a summary table, and each group gets the statistic set
 * for each data column. The summary rows then feed a row tree and a column tree of Expandrowcol
 * nodes, which calc sorts, numbers and totals. The creator recalculates whenever the model fires a
 * change and then forwards the event to its own listeners. The same trees are drawn with
 * Graphics2D or exported to an XSSF sheet, and the temp directories behind their file caches are
 * deleted in freeMemory.
 */
package com.callebex.npserver.rptcenter.pivottable;

import com.callebex.np.gui.control.CProgressIF;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.FileUtils;
import com.callebex.np.util.StringUtil;
import com.callebex.npclient.sort.PinyinComparator;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.rptcenter.pivottable.model.Expandrowcol;
import com.callebex.npserver.rptcenter.pivottable.model.Linenoobject;
import com.callebex.npserver.rptcenter.pivottable.model.PivottableEvent;
import com.callebex.npserver.rptcenter.pivottable.model.Pivottablemodel;
import com.callebex.npserver.rptcenter.pivottable.model.RowcolInfo;
import com.callebex.npserver.rptcenter.pivottable.model.Rowcolpath;
import com.callebex.npserver.rptcenter.pivottable.model.RptExprCalcer;
import com.callebex.npserver.rptcenter.vectorcache.Vectorfilecache;

import java.awt.Graphics2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Category;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The creator registers on the model it is built for, so every model change runs calc() and then
 * re-fires the event to listeners added through addProplistener. Call freeMemory() when done so
 * the creator detaches from the model and its temp directories are removed.
 */
public class PivottableCreator implements PropertyChangeListener
{
    Category logger = Category.getInstance(PivottableCreator.class);
    
    public static final String KEYSUM = "sum";
    public static final String KEYAVG = "avg";
    public static final String KEYMAX = "max";
    public static final String KEYMIN = "min";
    public static final String KEYCOUNT = "ct";
    public static final String KEYPERCENT = "percent";
    
    /**
     * Both roots use level -1 and path string "-1". Every tree walk in this class starts by
     * passing -1 as the parent level.
     */
    Expandrowcol rootrow = null;  //根横向展开逻辑
    Expandrowcol rootcol = null;  //根纵向展开逻辑
    Pivottablemodel pivotmodel; 
    int rowSeq = 0;
    CProgressIF progress = null;
    /**
     * Holds every temp directory created for the file-backed caches so that freeMemory can delete
     * them. Each calc run adds two.
     */
    Vector<File> tempFiles = new Vector<File>();

    private Vector <PropertyChangeListener> proplisteners = new Vector<PropertyChangeListener>();
    /**
     * Static, so all instances share one style cache. exportExcel clears it at the start of each
     * export.
     */
    public static HashMap<String,XSSFCellStyle> cellstylemap = new HashMap();
    XSSFWorkbook workbook;
    XSSFSheet sheet;

    private XSSFCellStyle dateCellStyle;
    private XSSFCellStyle headerCellStyle;
    private XSSFFont boldFont;

    /**
     * Empty roots exist from the start so the getters and drawing have something to walk before
     * the first calc. calc replaces both roots.
     */
    public PivottableCreator(Pivottablemodel _pivotmodel)
    {
        pivotmodel = _pivotmodel;
        pivotmodel.addProplistener(this);
        rootrow = new Expandrowcol(-1);
        rootrow.rowcolpathstring = "-1";
        rootcol = new Expandrowcol(-1);   
        rootcol.rowcolpathstring = "-1";
    }

    //表格模型计算
    public void calc() throws Exception
    {
        // With no source data there is nothing to build, and the trees from the previous run stay
        // as they are.
        if(pivotmodel.getOrgdm() == null)
            return;
        // buildPivotModel returns the grouped summary table, or the source table itself when no
        // row field or data column is set. Every row of the result is inserted into the row tree
        // below.
        DBTableModel model = buildPivotModel(pivotmodel.getOrgdm());
        // Fresh roots drop the previous result, so repeated calls do not pile rows onto old trees.
        rootrow = new Expandrowcol(-1);   
        rootrow.rowcolpathstring ="-1";
        rootcol = new Expandrowcol(-1);
        rootcol.rowcolpathstring ="-1";
        File tempdir = this.createTempDir();
        tempFiles.add(tempdir);
        rootrow.expandrowcols = new Vectorfilecache(tempdir,100); //内存中第一次行横向展开缓存最多不超过100行
        // Row and column caches each get their own directory, so their spilled files never mix.
        tempdir = this.createTempDir();
        tempFiles.add(tempdir);
        rootcol.expandrowcols = new Vectorfilecache(tempdir,100); //内存中第一次列纵向展开缓存最多不超过100列
        logger.debug("开始生成pivot table,原始记录行=" + model.getRowCount());
        // Each record starts at level 0 with its own Rowcolpath, and rootcol is handed along with
        // the row tree.
        for(int i=0;i<model.getRowCount();i++)
        {
            Rowcolpath rowcolpath = new Rowcolpath();
            rootrow.addRow(model,i,0,pivotmodel,rootcol, rowcolpath);
        }
        logger.debug("开始结果排序");
        // Sorting comes before setLineno, so line numbers follow the sorted order.
        sortRows();
        
        // Once insertion and sorting are done, both trees free their row/column maps. A GC is then
        // requested so the logged usage reflects the release.
        this.rootrow.freeRowcolmap(this.pivotmodel,-1);
        this.rootcol.freeRowcolmap(this.pivotmodel,-1);
        System.gc();
        logMemoryUsage();
        
        // A single Linenoobject is threaded through the whole row tree by setLineno.
        Linenoobject noobj = new Linenoobject();
        rootrow.setLineno(pivotmodel,noobj,-1);
        logger.debug("数据已生成");
        //计算单元格行高：行计算合计项
        logger.debug("开始计算行高，计算合计");
        // The order is fixed: row heights and row totals first, then horizontal totals along the
        // columns, then sums where total rows meet total columns, then their max/min. calc passes
        // true here, while validate passes false.
        rootrow.calcRectheightsum(pivotmodel,rootcol,-1,true,0);

        logger.debug("开始计算按行水平合计");
        rootcol.calcHorizontalsum(pivotmodel, -1,rootrow);

        logger.debug("开始计算汇总行与汇总列求和");
        rootrow.calcInterrowsum(pivotmodel, -1,rootcol);
        
        logger.debug("开始计算汇总行与汇总列求最大最小");
        rootrow.calcInterrowsummaxmin(pivotmodel, -1,rootcol);
        logger.debug("结束");
        
        ((Vectorfilecache)rootrow.expandrowcols).pressMemory();
        System.gc();
        logMemoryUsage();
    }

    /**
     * Used memory is total minus free. For example, 512 MB total with 200 MB free is logged as 312
     * MB used.
     */
    private void logMemoryUsage()
    {
        long totalmemory = Runtime.getRuntime().totalMemory();
        long freememory = Runtime.getRuntime().freeMemory();
        logger.info("memory=" + StringUtil.long2string(totalmemory - freememory) 
        + ",total memory=" + StringUtil.long2string(totalmemory)
        + ",free memory=" + StringUtil.long2string(freememory)
        );
    }

    /**
     * Recomputes cell rectangles with the false flag and without rebuilding data. The expand
     * methods call it after changing the expand state.
     */
    public void validate()
    {
        rootrow.calcRectheightsum(pivotmodel, rootcol, -1 ,false,0);
    }

    //取得当前表格模型数据
    public Pivottablemodel getPivotmodel()
    {
        return pivotmodel;
    }

    //取得行层次列队
    public Vector<Expandrowcol> getExpandrows()
    {
        // Returns the root's own vector, so anything a caller changes in it changes the tree.
        return rootrow.expandrowcols;
    }

    //取得列层次列队
    public Vector<Expandrowcol> getExpandcols()
    {
        return rootcol.expandrowcols;
    }

    //取得行层次列队，从根部到最底层的路径
    public Vector<String> getAllrowpaths()
    {
        // Each top-level node writes its paths into its own vector, which is then appended. The
        // result keeps top-level order, and within it each node's own order.
        Vector<String> paths = new Vector<String>();
        for(Expandrowcol rowinfo : getExpandrows())
        {
            Vector<String> rowpaths = new Vector<String>();
            rowinfo.getLevelDatarowcolpaths(rowpaths);
            paths.addAll(rowpaths);
        }
        return paths;
    }

    //取得列层次列队，从根部到最底层的路径
    public Vector<String> getAllcolpaths()
    {
        Vector<String> paths = new Vector<String>();
        for(Expandrowcol rowinfo : getExpandcols())
        {
            Vector<String> colpaths = new Vector<String>();
            rowinfo.getLevelDatarowcolpaths(colpaths);
            paths.addAll(colpaths);
        }
        return paths;
    }

    //取得行横向桔构，从上到下，从左到右
    public Expandrowcol getRootrow()
    {
        return rootrow;
    }

    //取得列纵向桔构，从左到右，从上到下
    public Expandrowcol getRootcol()
    {
        return rootcol;
    }

    /**
     * Drawing order is row cells, then the cross totals, then the vertical lines on top. The same
     * four view bounds go to each tree unchanged.
     */
    public void drawRowcell(Graphics2D g,int groupx,int groupy,int viewrowy1,int viewrowy2,int viewcolx1,int viewcolx2)
    {
        //输出分组行列树
        rootrow.drawRowcell(g,groupx, groupy,pivotmodel,rootcol,-1,viewrowy1,viewrowy2,viewcolx1,viewcolx2);
        rootrow.drawInterrowsum(g,groupx, groupy,pivotmodel,-1,rootcol,viewrowy1,viewrowy2,viewcolx1,viewcolx2);
        rootcol.drawVerticalline(g,groupx, groupy,pivotmodel,-1,rootrow,viewcolx1,viewcolx2);
    }

    /**
     * Distinct values are collected as HashMap keys, so duplicates collapse and the order is lost.
     * The PinyinComparator sort then gives a stable order that does not depend on row order.
     */
    public Vector<String> getItemdistinctvalues(String colname)
    {
        DBTableModel dm = pivotmodel.getOrgdm();
        HashMap<String,String> hm = new HashMap<String,String>();
        for(int i=0;i<dm.getRowCount();i++)
        {
            String colvalue = dm.getItemValue(i, colname);
            if(hm.get(colvalue) == null)
                hm.put(colvalue, colvalue);
        }
        Vector<String> vct = new Vector<String>();
        for(String key : hm.keySet())
            vct.add(key);
        Collections.sort(vct,new PinyinComparator());
        return vct;
    }
    


    /**
     * Any model change triggers a full recalculation. If calc throws, the error is logged and
     * listeners are not told. The cast means the event must be a PivottableEvent.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        try
        {
            calc();
        }
        catch(Exception ee)
        {
            this.logger.error("Error",ee);
            return;
        }
        firePropchanged((PivottableEvent)evt);
    }
    
    /**
     * Steps run in this order: drop the roots, detach from the model, delete every recorded temp
     * directory, then free the model and clear the reference.
     */
    public void freeMemory()
    {
        rootrow = null;
        rootcol = null;
        pivotmodel.removeProplistener(this);
        for(File tempdir:this.tempFiles)
        {
            FileUtils.deleteDir(tempdir);
        }
        if(pivotmodel != null)
        {
            pivotmodel.freeMemory();
            pivotmodel = null;
        }
    }

    
    public void setProgif(CProgressIF progif)
    {
    }


    //行或列数据格式类型发生变化
    public void formatChanged()
    {
        // Both trees are reformatted from the root level -1 without recomputing data.
        rootrow.reformat(pivotmodel, -1);
        rootcol.reformat(pivotmodel, -1);
    }


    public void expandAllrow(boolean expandState)
    {
    	// Expanding or collapsing changes which rows are visible, so validate recomputes the
    	// layout afterwards.
    	this.rootrow.expandAllrow(pivotmodel,expandState, -1);
    	this.validate();
    }

    public void expandAllcol(boolean expandState)
    {
    	this.rootcol.expandAllcol(pivotmodel, expandState, -1);
    	this.validate();
    }

    
    File createTempDir()
    {
        try
        {
            // createTempFile reserves a unique name in the system temp directory. The file is
            // deleted and a directory with the same name is made in its place. On failure the
            // error is logged and null is returned.
            File tempfile = File.createTempFile("cachedir",".temp");
            File tempdir = tempfile.getParentFile();
            tempfile.delete(); //删除文件生成目录
            tempdir = new File(tempdir,tempfile.getName());
            tempdir.mkdirs();
            return tempdir;            
        }
        catch(Exception ee)
        {
            logger.error("error", ee);
            return null;
        }
    }

    //导出到Excel表格
    public void exportExcel(XSSFWorkbook wk,XSSFSheet sht,boolean mergecell)
    {
    	// exportColTitle reads these fields, so they must be set before it runs.
    	this.workbook = wk;
    	this.sheet = sht;
    	cellstylemap.clear();
    	//日期型单元显示一般样式
    	dateCellStyle = wk.createCellStyle();
    	// This style applies a year-month-day display format to date cells.
    	short df = wk.createDataFormat().getFormat("yyyy-mm-dd");   //日期型显示样式
    	dateCellStyle.setDataFormat(df);
    	
    	//大标题单元显示样式
    	this.headerCellStyle = wk.createCellStyle();
    	XSSFFont font = wk.createFont();
    	font.setBoldweight((short)700);
    	font.setFontName("宋体");
    	font.setFontHeightInPoints((short)11);
    	headerCellStyle.setFont(font);
    	
    	boldFont = wk.createFont();
    	boldFont.setBoldweight((short)700);
    	boldFont.setFontHeightInPoints((short)9);
    	XSSFCellStyle titleCellStyle = wk.createCellStyle();
    	titleCellStyle.setFont(boldFont);
    	
    	
    	// Titles are written first. Data rows then start at row areacols.size()+1. For example,
    	// with 2 column fields the column titles take rows 0 and 1, the row-field titles take row
    	// 2, and the data starts at row 3.
    	exportColTitle(mergecell);
    	XSSFCellStyle cellstyle = wk.createCellStyle();
    	// The bold style goes to the cross cells; the plain style is used for the rest.
    	XSSFCellStyle corsscellstyle = wk.createCellStyle();
    	font = wk.createFont();
    	font.setBoldweight((short)700);
    	corsscellstyle.setFont(font);
    	RowcolInfo rowcolinfo = new RowcolInfo();
    	rowcolinfo.row = pivotmodel.areacols.size() + 1;
    	rootrow.exportExcelrow(pivotmodel,wk,sht,rowcolinfo,-1,cellstyle,corsscellstyle,rootcol, mergecell);

    }
    
    private void exportColTitle(boolean mergecell)
    {
    	// rowidx ends at areacols.size()+1, so the row-field titles land on row areacols.size(),
    	// directly below the column titles. With no column fields they go on row 0.
    	int rowidx = 0;
    	rowidx++;
    	if(pivotmodel.areacols.size() > 0)
    		rowidx += pivotmodel.areacols.size();

    	XSSFRow excelrow = this.sheet.createRow(rowidx-1);
    	for(int i=0;i<this.pivotmodel.arearows.size();i++)
    	{
    		PivotcolumnWrap wrap = this.pivotmodel.arearows.get(i);
    		XSSFCell excelcell = excelrow.createCell(i);
    		excelcell.setCellType(XSSFCell.CELL_TYPE_STRING);
    		excelcell.setCellValue(new XSSFRichTextString(wrap.title));
    		excelcell.setCellStyle(this.headerCellStyle);
    	}
    	// Column-area titles start at row 0, just to the right of the row-field title columns.
    	RowcolInfo rowcolinfo = new RowcolInfo();
    	rowcolinfo.row = 0;
    	rowcolinfo.col = this.pivotmodel.arearows.size();
    	rootcol.exportAreacoltitle(pivotmodel,this.workbook,this.sheet,this.headerCellStyle, rowcolinfo,-1,mergecell);
    }
    
    public void addProplistener(PropertyChangeListener lsnr)
    {
        proplisteners.add(lsnr);
    }
    
    public void removeProplistener(PropertyChangeListener lsnr)
    {
        proplisteners.remove(lsnr);
    }

    public void firePropchanged(PivottableEvent evt)
    {
        // Listeners are called in the order they were added, on the caller's thread.
        for(int i=0;i<proplisteners.size();i++)
            proplisteners.get(i).propertyChange(evt);
    }
    
    //结果排序
    private void sortRows()
    {
    	// Each row-area level contributes its column type and sort method, so entry i matches tree
    	// level i.
    	Vector<String> coltypes = new Vector<String>();
    	Vector<String> methods = new Vector<String>();
        for(int i=0;i<pivotmodel.arearows.size();i++)
        {
        	PivotcolumnWrap colwrap = pivotmodel.arearows.get(i);
        	coltypes.add(colwrap.coltype);
        	methods.add(colwrap.sortmethod);
        }        
        rootrow.sort(coltypes,methods,-1);
    }

    //生成数据透视表数据模型，将分类变量名称加入模型并创建索引
    private DBTableModel buildPivotModel(DBTableModel dm)
    {
    	// A null source is passed straight back, and calc has already returned before reaching
    	// here in that case.
    	if(dm == null)
    		return dm;
    	
    	//清除已经不在原始模型中的要素
    	removeMissingColumns(dm,pivotmodel.arearows);
    	removeMissingColumns(dm,pivotmodel.areacols);
    	logger.debug("开始计算------------------------------");
    	// Without a row field or a data column no grouping is done. The raw source rows go to calc
    	// instead.
    	if(pivotmodel.arearows.size() <= 0 || pivotmodel.datacols.size() <= 0)
    	{
    		return dm;
    	}
        logger.error("计算分类开始------------------------------");
    	//计算分类要素
    	DBTableModel pivotdm = buildClassColumns(dm);
        logger.debug("计算分类结束------------------------------");
    	//去除行列中已不存在的分类要素
    	for(int i=pivotmodel.arearows.size() - 1;i>=0;i--)
    	{
    		if(pivotmodel.arearows.get(i).columnname.indexOf("分类-") > 0)
    		{//只处理分类要素
    			boolean find = false;
    			for(DBColumnInfo info : pivotmodel.rptdatamodel.classcolumns)
    			{
    				if(pivotmodel.arearows.get(i).columnname.equals(info.getColumnname()))
    				{
    					find = true;
    					break;
    				}
    			}
    			if(!find)
    				pivotmodel.arearows.remove(i);
    		}
    	}
    	for(int i=pivotmodel.areacols.size() - 1;i>=0;i--)
    	{
    		if(pivotmodel.areacols.get(i).columnname.indexOf("分类-") > 0)
    		{//只处理分类要素
    			boolean find = false;
    			for(DBColumnInfo info : pivotmodel.rptdatamodel.classcolumns)
    			{
    				if(pivotmodel.areacols.get(i).columnname.equals(info.getColumnname()))
    				{
    					find = true;
    					break;
    				}
    			}
    			if(!find)
    				pivotmodel.areacols.remove(i);
    		}
    	}
    	//将新加分类要素加入，非新加入的分类要素不处理
    	for(DBColumnInfo info : pivotmodel.rptdatamodel.classcolumns)
    	{
    		boolean find = false;
    		for(int i=pivotmodel.arearows.size() - 1;i>=0;i--)
    		{
    			if(pivotmodel.arearows.get(i).columnname.equals(info.getColumnname()))
    			{
    				find = true;
    				break;
    			}
    		}
    		for(int i=pivotmodel.areacols.size() - 1;i>=0;i--)
    		{
    			if(pivotmodel.areacols.get(i).columnname.equals(info.getColumnname()))
    			{
    				find = true;
    				break;
    			}
    		}
    		if(!find)
    		{
    			PivotcolumnWrap wrap = new PivotcolumnWrap();
    			wrap.columnname = info.getColumnname();
    			wrap.coltype = "varchar";
    			wrap.title = info.getCnname();
    			pivotmodel.arearows.add(wrap);
    		}
    	}
    	//创建行列汇总的列信息
    	{
    		// The grouping key is the row fields, then the column fields, plus the sort column of
    		// any column field that sorts by another field, added once. Display infos follow the
    		// same order and then the data columns.
    		Vector<DBColumnDisplayInfo> dispsplaycolumninfos = new Vector<DBColumnDisplayInfo>();
    		Vector<String> rowcolcols = new Vector<String>();
    		for(int i=0;i<pivotmodel.arearows.size();i++)
    		{
    			rowcolcols.add(pivotmodel.arearows.get(i).columnname);
    			dispsplaycolumninfos.add(pivotdm.getDBColumnDisplayInfo(pivotmodel.arearows.get(i).columnname));
    		}
    		for(int i=0;i<pivotmodel.areacols.size();i++)
    		{
    			rowcolcols.add(pivotmodel.areacols.get(i).columnname);
    			dispsplaycolumninfos.add(pivotdm.getDBColumnDisplayInfo(pivotmodel.areacols.get(i).columnname));
    			if(pivotmodel.areacols.get(i).sortmethod != null && pivotmodel.areacols.get(i).sortmethod.length() > 0 && !pivotmodel.areacols.get(i).columnname.equals(pivotmodel.areacols.get(i).sortcolname))
    			{//存在基于其它字段排序，将排序字段也加入到汇总分组要素中
    				if(!rowcolcols.contains(pivotmodel.areacols.get(i).sortcolname))
    				{
    					rowcolcols.add(pivotmodel.areacols.get(i).sortcolname);
    					dispsplaycolumninfos.add(pivotdm.getDBColumnDisplayInfo(pivotmodel.areacols.get(i).sortcolname));
    				}
    			}
    		}

    		// The data column definitions come from rptdatamodel because they carry the statistic
    		// type and expression.
    		DBColumnInfo[] datacolvalues = new DBColumnInfo[pivotmodel.datacols.size()];
    		for(int i=0;i<pivotmodel.datacols.size();i++)
    		{
    			datacolvalues[i] = this.pivotmodel.rptdatamodel.getColumn(pivotmodel.datacols.get(i).columnname);
    			dispsplaycolumninfos.add(pivotdm.getDBColumnDisplayInfo(pivotmodel.datacols.get(i).columnname));
    		}
    		//创建汇总表，并将行列分组要素复制
    		HashMap<Integer,Vector<Integer>> originrows = new HashMap<Integer,Vector<Integer>>();  //管理每个汇总行方表记录对应原始表格行
    		// Maps each summary row index to the source row indexes grouped into it.
    		DBTableModel rowcoldtm = new DBTableModel(dispsplaycolumninfos);
    		String rowcolcolsnames[] = new String[rowcolcols.size()];
    		for(int i=0;i<rowcolcols.size();i++)
    			rowcolcolsnames[i] = rowcolcols.get(i);
    		String keys[] = new String[rowcolcols.size()];
    		// The index covers all grouping columns. Each new summary row is indexed right after
    		// it is filled, so later source rows with the same key find it.
    		rowcoldtm.createIndex(rowcolcolsnames);
    		
    		for(int i=0;i<pivotdm.getRowCount();i++)
    		{
    			// Example: source rows with keys (A,X), (B,X), (A,X). Row 0 creates summary row 0
    			// -> [0]. Row 1 creates summary row 1 -> [1]. Row 2 finds summary row 0, which
    			// becomes [0,2].
    			int wrdidx[] = rowcoldtm.searchByindex(pivotdm.createKeyvalue(i,rowcolcolsnames));
    			Vector<Integer> rowIndexs;
    			if(wrdidx != null)
    			{//汇总表中找到此记录
    				rowIndexs = originrows.get(wrdidx[0]);
    			}
    			else
    			{//汇总表中未找到记录
    				// r is read before appendRow, so it is the new row's index.
    				int r = rowcoldtm.getRowCount();
    				rowIndexs = new Vector<Integer>();
        			originrows.put(r,rowIndexs);
    				rowcoldtm.appendRow();
    				for(int j=0;j<rowcolcols.size();j++)
    					rowcoldtm.setItemValue(r, rowcolcols.get(j), pivotdm.getItemValue(i,rowcolcols.get(j)));
    				rowcoldtm.createIndex(rowcolcolsnames, r);
    			}
    			rowIndexs.add(i);   			
    		}
            logger.debug("计算一般统计开始------------------------------");
    		this.computeStatistics(pivotdm,rowcoldtm, datacolvalues, originrows);
            logger.debug("计算一般统计结束------------------------------");
            logger.debug("计算占比开始------------------------------");
    		this.computeExprColumns(rowcoldtm, datacolvalues);
            logger.debug("计算占比结束------------------------------");
            logger.debug("结束计算------------------------------");
            // Builds a spec of the form "col:method:col:method". Row and column fields sort by
            // sortcolname when it is set. For fields a asc and b desc it becomes "a:asc:b:desc"
            // once the trailing colon is cut. If sorting fails, the trace is printed and the table
            // is returned unsorted.
            String sorts = "";
            for(PivotcolumnWrap wrap : pivotmodel.arearows)
            {
        		if(wrap.sortmethod != null && wrap.sortmethod.length() > 0)
        		{
        			String colname = wrap.columnname;
        			if(wrap.sortcolname != null && wrap.sortcolname.length() > 0)
        				colname = wrap.sortcolname;
        			sorts += colname + ":" + wrap.sortmethod + ":";
        		}
            }
            for(PivotcolumnWrap wrap : pivotmodel.areacols)
            {
        		if(wrap.sortmethod != null && wrap.sortmethod.length() > 0)
        		{
        			String colname = wrap.columnname;
        			if(wrap.sortcolname != null && wrap.sortcolname.length() > 0)
        				colname = wrap.sortcolname;
        			sorts += colname + ":" + wrap.sortmethod + ":";
        		}
            }
            for(PivotcolumnWrap wrap : pivotmodel.datacols)
            {
        		if(wrap.sortmethod != null && wrap.sortmethod.length() > 0)
        			sorts += wrap.columnname + ":" + wrap.sortmethod + ":";
            }
            if(sorts.length() > 0)
            {
            	sorts = sorts.substring(0, sorts.length() - 1);
            	try
            	{
            		rowcoldtm.sort(sorts);
            	}
            	catch(Exception ee)
            	{
            		ee.printStackTrace();
            	}
            }
            return rowcoldtm;
    	}
    }
    
    private void removeMissingColumns(DBTableModel dm,Vector<PivotcolumnWrap> columns)
    {
    	for(int i=0;i<columns.size();i++)
    	{
    		int col = dm.getColumnindex(columns.get(i).columnname);
    		if(col < 0)
    		{
    			// i-- after removing keeps the index on the element that shifted into the freed
    			// slot.
    			columns.remove(i--);
    		}
    	}
    }
    
    //计算分类要素，并创建新的数据表
    private DBTableModel buildClassColumns(DBTableModel dm)
    {
    	// Class columns are rebuilt from classDisplayMap on every call, then filled per source row
    	// from the class hierarchy.
    	pivotmodel.rptdatamodel.classcolumns.clear();
    	for(Map.Entry<String, HashMap<String, String>> map : pivotmodel.classDisplayMap.entrySet())
    	{
    		String classcolname = map.getKey();
    		HashMap<String, String> detailDisplay = map.getValue();
    		if(detailDisplay == null)
    			continue;
    		DBColumnInfo colinfo = pivotmodel.rptdatamodel.getColumn(classcolname);
    		for(Map.Entry<String, String> detailamp : detailDisplay.entrySet())
    		{
    			// Each detail key must hold "id,name"; without a comma temps[1] throws. The value
    			// is a comma-separated list of levels to show.
    			String []temps = detailamp.getKey().split(",");
    			String classtypeid = temps[0];
    			String classtypename = temps[1];
    			String displays = detailamp.getValue();
    			if(displays == null || displays.trim().length() <= 0)
    				continue;
    			temps = displays.split(",");
    			for(String display : temps)
    			{
    				DBColumnInfo classdspcolinfo = new DBColumnInfo();
    				// Example name: "R-goods-7-2". It is split on "-" below to read the class
    				// column, type id and level, so none of these parts may contain "-", and the
    				// level part must be an integer.
    				classdspcolinfo.setColumnname(colinfo.getClassrelatetype() + "-" + classcolname + "-" + classtypeid + "-" + display);
    				classdspcolinfo.setColtype("varchar");
    				classdspcolinfo.setCnname(colinfo.getClassrelatetype() + "(" + classtypename + ")-" + display);
    				classdspcolinfo.setHalign("1");
    				this.pivotmodel.rptdatamodel.classcolumns.add(classdspcolinfo);
    			}
    		}
    	}
    	if(this.pivotmodel.rptdatamodel.classcolumns.size() <= 0)
    		return dm;
    	
    	DBTableModel classdtldm = null;
    	DBTableModel classdm = null;
    	HashMap<String,Vector<ClassPath>> pathHashMap = new HashMap<String,Vector<ClassPath>>();
    	for(DBColumnInfo colinfo : this.pivotmodel.rptdatamodel.classcolumns)
    	{
    		String classcolname = colinfo.getColumnname().split("-")[1];
    		String typeid = colinfo.getColumnname().split("-")[2];
    		// A class column with no class model gets no path list, so the filling loop skips it.
    		if(this.pivotmodel.rptdatamodel.classmodels.get(classcolname) == null)
    			continue;
    		classdm = this.pivotmodel.rptdatamodel.classmodels.get(classcolname).classdm;
        	classdtldm = this.pivotmodel.rptdatamodel.classmodels.get(classcolname).classdtldm;
        	String keyvaluecol = this.pivotmodel.rptdatamodel.getColumn(classcolname).getColumnname();
        	Vector<ClassPath> paths = new Vector<ClassPath>();
        	pathHashMap.put(colinfo.getColumnname(), paths);
        	// One ClassPath is added per source row, even when there is no match, so index j lines
        	// up with row j of newdm.
        	for(int j=0;j<dm.getRowCount();j++)
        	{
        		ClassPath classPath = new ClassPath();
        		paths.add(classPath);
        		String keyvalue = dm.getItemValue(j, keyvaluecol);
        		int adrs[] = classdtldm.searchByindex(new String[]{keyvalue,typeid});
        		if(adrs != null)
        		{//找到分类要素值
        			String classid = classdtldm.getItemValue(adrs[0],"classid");
        			classPath.classid=classid;
        			fillClassPath(classdm,classid,classPath);
        		}
        	}
    	}

    	//复制新表模型
    	Vector<DBColumnDisplayInfo> displayInfos = dm.getDisplaycolumninfos();
    	for(DBColumnInfo colinfo : this.pivotmodel.rptdatamodel.classcolumns)
    	{
    		displayInfos.add(new DBColumnDisplayInfo(colinfo.getColumnname(),"varchar",colinfo.getCnname()));
    	}
    	// newdm is bound to the source rows, and paths are read by the same row index j.
    	DBTableModel newdm = new DBTableModel(displayInfos);
    	newdm.bindMemds(dm);
    	
        for(int j=0;j<newdm.getRowCount();j++)
        {
        	for(DBColumnInfo colinfo : this.pivotmodel.rptdatamodel.classcolumns)
        	{
        		Vector<ClassPath> mappath = pathHashMap.get(colinfo.getColumnname());
        		if(mappath == null)
        			continue;
        		ClassPath classPath = mappath.elementAt(j);
        		if(classPath.classid == null)
        			continue;
        		// classnames are stored leaf first, so level counts from the root. With [leaf,
        		// mid, root], level 1 gives root, level 3 gives leaf, and level 4 leaves the cell
        		// unset.
        		int level = Integer.parseInt(colinfo.getColumnname().split("-")[3]);
        		if(level <= classPath.classnames.size())
        		{
        			String value = classPath.classnames.elementAt(classPath.classnames.size() - level);
        			newdm.setItemValue(j, colinfo.getColumnname(), value);
        		}
        	}
        }
    	return newdm;
    }
    
    /**
     * Holds the matched class id and the names of that class and its ancestors, leaf first.
     */
    class ClassPath
    {
    	String classid;
    	Vector<String> classnames = new Vector<String>();
    }
    
    private void fillClassPath(DBTableModel classdm,String classid,ClassPath path)
    {
    	// The recursion stops at an empty parent id or at an id not found in classdm.
    	if(classid == null || classid.trim().length() == 0)
    		return;
    	int adrs[] = classdm.searchByindex(new String[]{classid});
    	if(adrs == null)
    		return;
    	int i = adrs[0];
    	path.classnames.add(classdm.getItemValue(i, "classname"));
		
    	fillClassPath(classdm,classdm.getItemValue(i, "parentclassid"),path);
    }
    //计算统计指标
    //rowcoldtm :数据透视结果表，横列分组要素都已经存在此表中
    private void computeStatistics(DBTableModel dm,DBTableModel rowcoldtm,DBColumnInfo[] columns,HashMap<Integer, Vector<Integer>> originrows)
    {
    	// Every summary row has an entry in originrows with at least one source row, built in
    	// buildPivotModel.
    	for(int i=0;i<rowcoldtm.getRowCount();i++)
    	{
    		Vector<Integer> vi = originrows.get(i);
    		int adrs[] = new int[vi.size()];
    		for(int j=0;j<adrs.length;j++)
    			adrs[j] = vi.get(j).intValue();
    		for(int j=0;j<columns.length;j++)
    		{
    			DBColumnInfo colinfo = columns[j];
    			String statistictype = colinfo.getStatistictype();
    			if(statistictype == null || statistictype.trim().length() == 0)
    				statistictype = "1";
    			if("1".equals(statistictype))
    			{
    				String sum = "0";
    				for(int k=0;k<adrs.length;k++)
    				{
    					// Values are added as decimal strings to 10 places.
    					sum = DecimalHelper.add(sum, dm.getItemValue(adrs[k], colinfo.getColumnname()),10);
    				}
    				rowcoldtm.setItemValue(i, columns[j].getColumnname(), sum);
    			}
    			else if("2".equals(statistictype))
    			{//算数平均
    				String sum = "0";
    				for(int k=0;k<adrs.length;k++)
    				{
    					sum = DecimalHelper.add(sum, dm.getItemValue(adrs[k], colinfo.getColumnname()),10);
    				}
    				// The average divides the group sum by the number of source rows. For example,
    				// 2, 3 and 7 give 12 / 3 = 4.
    				rowcoldtm.setItemValue(i, colinfo.getColumnname(), DecimalHelper.divide(sum, adrs.length + "",10));
    			}
    			else if("3".equals(statistictype))
    			{
    				String maxValue = "0";
    				for(int k=0;k<adrs.length;k++)
    				{
    					String value = dm.getItemValue(adrs[k], colinfo.getColumnname());
    					// The first value seeds the max, so the initial "0" never wins. A group of
    					// -5 and -2 yields -2.
    					if(k == 0 || DecimalHelper.comparaDecimal(maxValue, value) < 0)
    						maxValue = value;
    				}
    				rowcoldtm.setItemValue(i, colinfo.getColumnname(), maxValue);
    			}
    			else if("4".equals(statistictype))
    			{
    				String minValue = "0";
    				for(int k=0;k<adrs.length;k++)
    				{
    					String value = dm.getItemValue(adrs[k], colinfo.getColumnname());
    					if(k == 0 || DecimalHelper.comparaDecimal(minValue, value) > 0)
    						minValue = value;
    				}
    				rowcoldtm.setItemValue(i, colinfo.getColumnname(), minValue);
    			}
    			else if("5".equals(statistictype))
    			{
    				// Type "5" stores the number of source rows in the group.
    				rowcoldtm.setItemValue(i, colinfo.getColumnname(), adrs.length + "");
    			}
    			else if("99".equals(statistictype))
    			{
    				// The group's records are copied into a table of the same structure, and the
    				// expression is evaluated at its last row. Any failure stores "0".
    				DBTableModel tempDM = dm.copyStruct();
    				for(int k=0;k<adrs.length;k++)
    				{
    					tempDM.appendRecord(dm.getRecordThunk(adrs[k]));
    				}
    				RptExprCalcer calcer = new RptExprCalcer(tempDM);
    				try
    				{
	    				String value = calcer.calc(tempDM.getRowCount() -1, colinfo.getStatisticexpr());
	    				rowcoldtm.setItemValue(i, colinfo.getColumnname(), value);
    				}
    				catch(Exception ee)
    				{
    					rowcoldtm.setItemValue(i, colinfo.getColumnname(), "0");
    				}
    			}
    		}
    	}
    }
    
    //占比列计算
    private void computeExprColumns(DBTableModel dm,DBColumnInfo[] columns)
    {
		RptExprCalcer calcer = new RptExprCalcer(dm);
    	for(int i=0;i<dm.getRowCount();i++)
    	{
    		for(int j=0;j<columns.length;j++)
    		{
    			DBColumnInfo colinfo = columns[j];
    			if("6".equals(colinfo.getStatistictype()))
    			{
    				try
    				{
	    				String value = calcer.calc(i, colinfo.getStatisticexpr());
	    				dm.setItemValue(i, colinfo.getColumnname(), value);
    				}
    				catch(Exception ee)
    				{
    					dm.setItemValue(i, colinfo.getColumnname(), "0");
    				}
    			}
    		}
    	}
    }
}
