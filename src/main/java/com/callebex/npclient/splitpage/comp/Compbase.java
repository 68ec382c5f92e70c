/*
 * Provides the shared behaviour of a split-page component. It holds a DBTableModel, a current row
 * index and a bound Swing component, and passes cell, column and primary-key lookups through to
 * the model. State changes go out as CompEventDefine objects through fireEvent to the registered
 * IComplistener instances, and any of them can stop the action by returning non-zero. setEditcomp
 * runs the subclass hooks initEditcomp, installListener and initData in that order. Record
 * operations call stopEdit, change the model, fire a data-changed event and then reposition with
 * setRow and scrollToRow.
 */
package com.callebex.npclient.splitpage.comp;

import com.callebex.ide.designpanel.DesignablePanel;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npclient.splitpage.event.AfterdbqueryEvent;
import com.callebex.npclient.splitpage.event.BeforedbqueryEvent;
import com.callebex.npclient.splitpage.event.CompEventDefine;
import com.callebex.npclient.splitpage.event.ComptitlechangeEvent;
import com.callebex.npclient.splitpage.event.DatachangedEvent;
import com.callebex.npclient.splitpage.event.SetdefaultcursorEvent;
import com.callebex.npclient.splitpage.event.SetwaitcursorEvent;
import com.callebex.npclient.splitpage.method.CompmethodDefine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JComponent;

import org.apache.log4j.Category;

/**
 * 分屏页面元件的基类
 *
 */
public class Compbase implements ISppaneComponent {
    // 组件结构类型
    public static final String comptype_table="表格";
    public static final String comptype_card="卡片";
    public static final String comptype_querycard="查询条件卡片";
    public static final String comptype_tree="树";
    public static final String comptype_dbcachesearchcomp="服务器缓存搜索表";
    
    // 属于该组件的数据表
    protected DBTableModel dbmodel;
    
    // 当前编辑的行
    protected int row;
    
    // 对应的界面组件 
    protected JComponent editcomp;
    
    // 元件的名称(问题域相关)
    protected String compname;
    
    // 元件的类型
    protected String comptype;
    
    // 元件描述
    protected String compdesc;
    
    // 组件的标题
    protected String title;
    
    // 组件的缺省对应表名
    // 在数据库中的对应表名
    protected String dbtablename;
        
    // 在数据库中的对应数据库视图名
    protected String dbviewname;
    
    /**
     * Per-instance log4j category used to report the title lookup, query and file-load failures
     * below.
     */
    Category logger = Category.getInstance(Compbase.class);
    
    // 对应关联的列名和值,用于限定当前元件编辑的范围
    protected String relatecolname;
    /**
     * When relatecolname is non-empty, newRecord requires relatevalue to be non-empty too and
     * writes it into the relate column of every row it adds.
     */
    protected String relatevalue;
    
    // 相关的监听器
    protected Vector<IComplistener> complisteners = new Vector<IComplistener>();
    
    // 该组件的事件列表
    protected Vector<CompEventDefine> compevents = new Vector<CompEventDefine>();
    
    // 该组件标题条
    protected ComptitleBar titlebar;
    
    
    /**
     * @return the compname
     */
    public String getCompname() {
        return compname;
    }

    /**
     * @param compname the compname
     */
    public void setCompname(String compname) {
        this.compname = compname;
    }

    /**
     * @return the comptype
     * 这里的组件类型为显示样式类型
     * 如:表格,卡片等
     */
    public String getComptype() {
        return comptype;
    }

    // 元件描述
    public String getDesc() {
        return compdesc;
    }
    /**
     * @return the editcomp
     */
    public JComponent getEditcomp() {
        return editcomp;
    }
    /**
     * @param editcomp the editcomp to set
     */
    public void setEditcomp(JComponent editcomp) {
        this.editcomp=editcomp;
        // The edit component is stored before the hooks run, so all three can reach it through the
        // field. initData runs last, after the listeners are installed.
        this.initEditcomp();
        // 安装监听器
        this.installListener();
        this.initData();
    }
    
    //初始化元件(由子类去重载)
    protected void initEditcomp() {};
    
    //得到相关子类的数据
    protected void initData() {
    };
    
    /**
     * 安装编辑监听器(子类去重载)
     */
    protected void installListener() {
    }

    // 得到行数
    public int getRowcount(){
    	return dbmodel.getRowCount();
    }
    
    // 得到列数
    public int getColumncount(){
    	return dbmodel.getColumnCount();
    }
    
    // 得到列数据库名列表
    public String[] getColumnnames(){
    	// The array is sized by the model's column count but filled in display-info order, so the
    	// two counts must agree. More display infos than columns overrun the array, and fewer
    	// leave trailing nulls.
    	String[] names = new String[dbmodel.getColumnCount()];
    	int i=0;
    	for(DBColumnDisplayInfo colinfo :dbmodel.getDisplaycolumninfos()){
    		names[i++] = colinfo.getColname();
    	}
    	return names;
    }
    
    // 得到列标题数据
    public String[] getColumntitles(){
    	// Same sizing rule as getColumnnames: position i holds the title of the i-th display
    	// column.
    	String[] names = new String[dbmodel.getColumnCount()];
    	int i=0;
    	for(DBColumnDisplayInfo colinfo :dbmodel.getDisplaycolumninfos()){
    		names[i++] = colinfo.getTitle();
    	}
    	return names;
    }
    /**
     * 得到当前行
     * @return int 
     */ 
    public int getRow(){
    	return row;
    }
    /**
     * 将组件放到特定行上面
     * @param r 行号
     */  
    public void setRow(int r){
    	row = r;
    }
    
    /**
     * 得到特定行的某个字段的值
     * @param row int
     * @param colname String 字段数据库名
     * @return String
     */ 
    public String getItemvalue(int row,String colname){
    	return dbmodel.getItemValue(row, colname);
    }
    
    /**
     * 将组件某个字段设置为给定值
     * @param fieldname String 字段数据库名
     * @param obj String
     */ 
    public void setItemvalue(int row,String fieldname,String obj){
    	dbmodel.setItemValue(row, fieldname, obj);
    }
    
    /**
     * 取得相关可以调用的组件方法名
     */ 
    public String[] getMethodnames(){
    	return null;
    }
    
    public static Compbase createComp(){
    	return null;
    }
    
    public void addComplistener(IComplistener l){
        complisteners.add(l);
    }

    public void removeComplistener(IComplistener l){
        complisteners.remove(l);
    }
    
    /**
     * 直接调用组件的方法
     * 该方法不触发相关事件
     */
    public int invokeMethod(CompmethodDefine method){
        return 0;
    }

    /**
     * Returns the live vector, so a caller that changes it changes this component's event list
     * directly.
     */
    public Vector<CompEventDefine> getCompevents() {
        return compevents;
    }
    
    // 添加一个事件
    public void addCompevent(CompEventDefine ce){
        compevents.addElement(ce);
    }
    // 数据改变后调用(参数为改变过的行)
    public void dataChanged(int row){
    }
    /**
     * 得到相应列在dbmodel中的缺省下标
     * @param colname String
     * @return int
     */
    public int getColumnindex(String colname){
        return dbmodel.getColumnindex(colname);
    }

	/**
	 * 得到相对应title的列索引
	 */
	public  int getColumnindexBytitle(String title){
        // Returns the position of the first display column whose title equals the argument, for
        // example titles A, B with B give 1, or -1 if none match. A display column with a null
        // title throws NullPointerException.
        int i=0;
        for(DBColumnDisplayInfo dci : dbmodel.getDisplaycolumninfos()){
             if(dci.getTitle().equals(title)){
                 return i;
             }
            ++i;
        }
		return -1;
	}
    
	/**
	 * 通过title得到相对应的colname
	 */
	
	public String getColumnnameBytitle(String title){
		//得到相应title的列索引
		int index =  getColumnindexBytitle(title);
		// A missing title is logged and yields an empty string, not null, so callers must test for
		// empty.
		if(index<0){
			logger.error("找不到标题为\""+title+"\"对应的列");
			return "";
		}
		 // The index is a display-info position, so the name is read back from the same
		 // display-info vector.
		 return dbmodel.getDisplaycolumninfos().elementAt(index).getColname();
	}


	// 结束组件编辑
	public void stopEdit() {
		
	}
    
	/**
	 * 触发组件事件
	 * @return : int 组件事件返回值
	 */
	public int fireEvent(CompEventDefine event){
		// 将事件同事送到每一个相关的监听器
		for(IComplistener l : complisteners){
			// Listeners are asked in registration order, and the first non-zero result ends
			// delivery, so later listeners never see that event. A listener that adds or removes
			// listeners during delivery makes the for-each iterator throw
			// ConcurrentModificationException.
			int ret = l.compEvent(event);
			if (ret!=0){
				// 本次调用出现异常，直接返回错误
				return ret;
			}
		}
		return 0;
	}

	/**
	 * @return the dbtablename
	 */
	public  String getDbtablename() {
		return dbtablename;
	}

	/**
	 * @param dbtablename the dbtablename to set
	 */
	public void setDbtablename(String dbtablename) {
		this.dbtablename = dbtablename;
	}

	/**
	 * @return the dbviewname
	 */
	public String getDbviewname() {
		return dbviewname;
	}

	/**
	 * @param dbviewname the dbviewname to set
	 */
	public void setDbviewname(String dbviewname) {
		this.dbviewname = dbviewname;
	}

	
	/**
	 * 按照特定值查询元件数据
	 * 查询前清空原来的数据
	 * @param colname :String 要查询的字段数据库缺省名
	 * @param value :String 要查询的值
	 * @return int 返回0代表无异常
	 */
	public int dbQuery(String colname,String value) {
		int ret = 0;
		// 触发查询前事件
		BeforedbqueryEvent e = new BeforedbqueryEvent();
		e.setParamvalue("查询列", colname);
		e.setParamvalue("查询值", value);
		// A non-zero result from any listener returns here, before the model is cleared, so the
		// current rows stay untouched.
		ret = fireEvent(e);
		if(ret!=0){
			return ret ;
		}
		
		// An exception from clearing, from the afterDbquery hook or from the data-changed
		// listeners is logged and returned as -1, and the after-query event is then not fired.
		try{
			//清空
			this.dbmodel.clearAll();
			//查询后对于自定义刷新的接口
			afterDbquery();
			// 通知界面刷新数据
			dataChanged();
		}catch(Exception xx){
			logger.error("Error",xx);
			return -1;
		}
		// 触发查询后事件
		AfterdbqueryEvent ae = new AfterdbqueryEvent();
		ae.setParamvalue("查询列", colname);
		ae.setParamvalue("查询值", value);
		// The after-query event carries the same column and value parameters, and its listener
		// result becomes the method's return value.
		ret = fireEvent(ae);
		if(ret!=0){
			return ret ;
		}
		return ret ;
	}
	
	/*	
	 * 数据库查询完毕后的接口
	 * 使用时需要重载此函数
	 */
	protected void afterDbquery(){
		
	}
	
	/**
	 * 新建一条纪录
	 * @return ret:int 返回执行结果
	 */
	public int newRecord() {
		//结束编辑
		stopEdit();

		// 增加检查当前表的关联权限
		if (relatecolname!=null&&relatecolname.length()>0){
			// With a relate column configured but no relate value, nothing is appended and -1 is
			// returned.
			if (relatevalue==null || relatevalue.length()==0){
				// 关联字段必须要有值
				logger.error("关联列\""+relatecolname+"\"必须有值");
				return -1;
			}
		}
		
		// The new row's index equals the old row count; for example, 5 rows give index 5 once
		// appendRow has run.
		int newrow = dbmodel.getRowCount();
		dbmodel.appendRow();
		
		for(DBColumnDisplayInfo colinfo:dbmodel.getDisplaycolumninfos()){
			if (colinfo.isIspk()){
				break;
			}
		}
		
		// 根据关联字段,置当前默认值
		if (relatecolname!=null&&relatecolname.length()>0
				&&relatevalue!=null&&relatevalue.length()>0){
			dbmodel.setItemValue(newrow, relatecolname, relatevalue);
		}
		
		// 通知界面刷新
		dataChanged();
		
		// The current row moves only after listeners have seen the data change, and the view is
		// then asked to scroll to column 0 of the new row.
		setRow(newrow);
		scrollToRow(newrow, 0);
		return 0;
	}

	/**
	 * 数据模型修改后,触发元件的改变事件
	 */
	public void dataChanged() {
		fireEvent(new DatachangedEvent());
	}

	public int insertRecord(int beforerow){
		//结束编辑
		stopEdit();
		
		// A negative current row is raised to 0, for example -1 becomes 0, before refreshing and
		// scrolling.
		int row = this.getRow();
		if(row<0)row = 0;
		
		// 通知界面刷新
		dataChanged();
		setRow(row);
		scrollToRow(row, 0);
		return 0;
	}

	// 删除一条纪录
	public int delRecord(int pos) {

		//结束编辑
		stopEdit();
		
		// The current row, not pos, decides whether anything happens: when it is negative, the
		// call returns 0 without deleting.
		int row = getRow();
		if(row<0)return 0;		

		// Only a row with status 1 is removed from the model; any other status keeps the row and
		// sets its status to 3.
		if (dbmodel.getdbStatus(pos)==1){
			// 临时保存状态的纪录,直接删除
			dbmodel.removeRow(pos);
		}else{
			dbmodel.setdbStatus(pos,3);
		}
		
		// 通知界面刷新
		dataChanged();
		// The current row is then limited to the last index. For example, with 3 rows and current
		// row 2, removing one leaves last index 1, so the row becomes 1. An empty model returns
		// before setRow.
		int rowcount = dbmodel.getRowCount()-1;
		if (rowcount<0)return 0;
		if (row>rowcount) row = rowcount;
		
		setRow(row);
		scrollToRow(row, 0);
		
		return 0 ;
	}

	/**
	 * 滚动到指定的行
	 * @param row :int 行索引
	 * @param col :int 列索引
	 */
	public void scrollToRow(int row, int col) {

	}
	
	/**
	 * 得到组件的已改变过的数据
	 * 如果需要对数据进行细节讨论
	 * 请采用getDbmodel()方法得到数据表
	 * @return DBTableModel
	 */
	public  DBTableModel getModifieddbmodel(){
		return dbmodel.getModifiedData();
	}
	
	// 对应的数据库表名
	public 	String getTablename(){
		return dbtablename;
	}
	
	// 对应的数据库视图名
	public String getViewname(){
		return dbviewname;
	}
	
	// 当前元件对应的dbmodel
	public DBTableModel getDbmodel(){
		return dbmodel;
	}

	/**
	 * 逻辑验证(子类重载,具体验证条件由子类具体实现)
	 * @return
	 */
	public String checkCansave() {
		return "";
	}

			

	
	/**
	 * 对特定行设置错误状态及相关描述
	 */ 
	public void setRowerror(int row,String errormsg) {
		setRow(row);
	}
	
	// 在数据表中查找指定字段的值
	// 返回符合条件的下标
	public int search(String colname,String value){
		return dbmodel.searchColumnvalue(colname, value);
	}

	public String getRelatecolname() {
		return relatecolname;
	}

	public void setRelatecolname(String relatecolname) {
		this.relatecolname = relatecolname;
	}

	public String getRelatevalue() {
		return relatevalue;
	}

	public void setRelatevalue(String relatevalue) {
		this.relatevalue = relatevalue;
	}

	// 开始元件编辑
	public void startEdit() {
		
	}

	// 得到当前数据表的主键列名
	public String getPkcolname() {
		// The first display column flagged as primary key wins, and null means none is flagged;
		// getPkvalue and appendDbmodel both test for that.
		for(DBColumnDisplayInfo colinfo:dbmodel.getDisplaycolumninfos()){
			if (colinfo.isIspk()){
				return colinfo.getColname();
			}
		}
		return null;
	}

	public String getPkvalue(int row) {
		String pkcolname = getPkcolname();
		if (pkcolname==null)return null;
		return dbmodel.getItemValue(row, pkcolname);
	}
	
	
	/**
	 * 当前组件中的dbmodel已经改变过
	 */
	public boolean isModified(){
		// True when the modified-data model returned by getModifieddbmodel has at least one row.
		return getModifieddbmodel().getRowCount()>0;
	}

	public String getTitle() {
		// Only a null title falls back to the component name; an empty title is returned as it is.
		if (title==null){
			return compname;
		}
		return title;
	}

	public void setTitle(String title) {
		// Listeners such as ComptitleBar reread getTitle when the event arrives. The fireEvent
		// result is ignored, so a non-zero reply does not undo the stored title.
		this.title = title;
		// 通知标题改变
		fireEvent(new ComptitlechangeEvent());
	}

	public void setEditable(boolean enable){
	}
	
	public void setEditable(String colname, boolean enable) {
		
	}

	protected void setWaitcursor() {
		fireEvent(new SetwaitcursorEvent());
    }
    
	protected void setDefaultcursor() {
		fireEvent(new SetdefaultcursorEvent());
    }

	public void setTitlebar(ComptitleBar titlebar) {
		this.titlebar = titlebar;
	}
	
	public ComptitleBar getTitlebar(){
		// The bar is created on first use with height 0. Its constructor registers it as a
		// listener on this component, so the first call also adds it to complisteners.
		if (titlebar == null){
			titlebar = new ComptitleBar(this);
			// 默认组件标题栏不显示
			titlebar.setBarheight(0);
		}
		return titlebar;
	}

	// 得到选择的所有行下标
	public int[] getSelectedrows() {
		return null;
	}

	public String getCompdesc() {
		return compdesc;
	}

	public void setCompdesc(String compdesc) {
		this.compdesc = compdesc;
	}

	public boolean saveCompprops() {
		return true;
	}

	public boolean loadCompprops() {
		return true;
	}

	// 追加数据表中主键值尚不存在的记录
	public int appendDbmodel(DBTableModel dm,int flag){
		String spk = getPkcolname();
		// Without a primary-key display column, nothing is appended and -1 is returned.
		if(spk==null||spk.length()==0) return -1;
		// The index on the key column lets each incoming row be looked up by key, and rows whose
		// key is already present are skipped. For example, existing keys A, B and incoming rows A,
		// C append only C.
		dbmodel.createIndex(new String[]{spk});
		for(int i=0;i <dm.getRowCount();i++){
			String[] keyvalues = new String[1]; 
			keyvalues[0] =  dm.getItemValue(i, dbmodel.getPkcolname());
			if(dbmodel.searchByindex(keyvalues)==null){
				int newrow = dbmodel.getRowCount();
				dbmodel.appendRow();
				for(DBColumnDisplayInfo colinfo:dbmodel.getDisplaycolumninfos()){
					String cname = colinfo.getColname();
					// Only columns that also exist in the source model are copied; the rest keep
					// what appendRow gave them.
					if(dm.getColumnindex(cname)>=0){
						dbmodel.setItemValue(newrow, cname, dm.getItemValue(i, cname));
					}
				}
			}
		}
		return 0;
	}

	/**
	 * 载入元件的保存文件
	 */
	protected boolean loadComp(DesignablePanel dpanel, String extname) {
		if (dpanel == null)return false;
		BufferedReader is = null;
		// 得到配置文件的名称
		File cfgfile = CompFactory.getCompsavefile(compname, extname);
		// The component's own save file is used when it exists. Otherwise the file compname plus
		// extname inside the component's save directory is used.
		if(!cfgfile.exists()){
			//说明还没有自己的config ，所以到config里面找
			cfgfile = CompFactory.getCompsavedir(compname);
			cfgfile = new File(cfgfile,compname+extname);
		}
		
		// Returns true once the file opens and false when opening throws; the finally block closes
		// the reader whenever it was opened.
		try {
			is = new BufferedReader(new FileReader(cfgfile));
			return true;
		} catch (Exception xx) {
			logger.error("error",xx);
			return false;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception xx) {
				xx.printStackTrace();
			}
		}
	}

    public void setVisible(boolean aFlag) {
		// getTitlebar creates the bar on first use, so showing or hiding the component also
		// creates and registers its title bar.
		if(getEditcomp()!=null)getEditcomp().setVisible(aFlag);
        if(getTitlebar()!=null)getTitlebar().setVisible(aFlag);
    }
    
    public boolean isVisible(){
    	// Without an edit component, the component reports itself hidden.
    	if (getEditcomp()==null)return false;
    	return getEditcomp().isVisible();
    }
    
    // 提供一个界面供组件进行复杂的编辑
    public JComponent getAdvanceEditpane(){
    	return null;
    }

	/**
	 * 独立的事件处理
	 */
	@Override
	public int onEventHandle(CompEventDefine e) {
		return 0;
	}

	@Override
	public HashMap<String, String> getHanldeMap() {
		return null;
	}

}
