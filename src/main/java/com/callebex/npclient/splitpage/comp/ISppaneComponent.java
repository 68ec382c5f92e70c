/*
 * Contract for one editing component in a split pane. It exposes a Swing editor, a row and column
 * view of DBTableModel data, and record operations. It also carries master-detail link values,
 * listeners and events, and saving of its own properties. Column access works by name or by
 * visible title, and the title lookups map back to the names that getItemvalue and setItemvalue
 * expect.
 */
package com.callebex.npclient.splitpage.comp;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npclient.splitpage.event.CompEventDefine;

import java.util.HashMap;
import java.util.Vector;

import javax.swing.JComponent;

//表示splitpane中的一个编辑元件
public interface ISppaneComponent {
    /**
     * The name is what ISpCompmanager.getComp looks up. TabpaneComp fills both name and type from
     * its own constants.
     */
    public String getCompname() ;
    public String getComptype();

    //获得元件描述
    public String getDesc();

    //获得编辑界面元件
    public JComponent getEditcomp();

    /**
     * Counts and column arrays describe the grid that the row and column arguments of the other
     * methods index into.
     */
    public int getRowcount();
    public int getColumncount();
    public String[] getColumnnames();
    public String[] getColumntitles();
    //通过列名获得列索引
    public int getColumnindex(String colname);
    //通过列标题获得列索引
    public int getColumnindexBytitle(String coltitle);
    /**
     * Converts a visible column title into the column name used by the value accessors.
     */
    public String getColumnnameBytitle(String coltitle);

    //数据变化事件，界面修改数据后得到通知，需要通知相关联的对象
    public void dataChanged(int row);
    public void dataChanged();

    //获得当前行
    public int getRow();
    //定位到指定行
    public void setRow(int row);
    //滚动显示行，moveMode用来设置需要滚动的位置
    public void scrollToRow(int row ,int moveMode);

    //获得值，将所有值转为字符串
    public String getItemvalue(int row,String colname);
    //设置值
    public void setItemvalue(int row ,String colname,String value);

    //获得虚拟的命令/动作，也就是控制该元件的"命令"。
    public String[] getMethodnames();

    //添加/删除事件监听器
    public void addComplistener(IComplistener il);
    public void removeComplistener(IComplistener il);

    //获得事件
    public Vector<CompEventDefine> getCompevents();
    //结束编辑，也就是编辑控件结束输入
    public void stopEdit();

    //数据定位查询
    public int dbQuery(String wherecondition,String orderby);

    //新增记录
    public int newRecord();

    //插入一条记录
    public int insertRecord(int row);

    //删除记录
    public  int delRecord(int row);

    /**
     * Both model getters return DBTableModel. Callers should use getModifieddbmodel only where the
     * modified data, rather than the full model, is wanted.
     */
    public DBTableModel getModifieddbmodel();
    public String getTablename();
    //获得显示用视图
    public String getViewname();
    public DBTableModel getDbmodel();
    //检查是否可以提交数据库数据
    public String checkCansave();
    //为某一行设置错误信息
    public void setRowerror(int row ,String error);

    //查询，返回不等于-1，就表示找到
    public int search(String colname,String colvalue) ;

    //主从数据集中从表所使用的关联字段
    public String getRelatecolname();
    public void setRelatecolname(String relatecolname);

    //关联字段的值
    public String getRelatevalue();
    public void setRelatevalue(String relatevalue);

    //开始编辑
    public void startEdit();

    //数据表主键
    public String getPkcolname();
    /**
     * Gives the key value of one row, paired with the key column that getPkcolname names.
     */
    public String getPkvalue(int row);

    //是否修改过
    public boolean isModified();

    public String getTitle();
    public void setTitle(String title);

    /**
     * One overload switches editing for the whole component and the other for a single named
     * column.
     */
    public void setEditable(boolean iseditable);
    public void setEditable(String colname,boolean iseditable);

    //设置关联的标题条
    public void setTitlebar(ComptitleBar titlebar);
    public ComptitleBar getTitlebar();

    /**
     * May return null: TabpaneComp does so because it has no rows. Callers must check before
     * reading the array.
     */
    public int[] getSelectedrows();

    //存储元件属性
    public boolean saveCompprops();
    //恢复元件属性
    public boolean loadCompprops();

    //增加记录
    public int appendDbmodel(DBTableModel appendmodel,int rowcount);

    /**
     * Integer results here and in the record methods are status codes whose meaning is defined per
     * implementation. Only search documents that -1 means not found.
     */
    public int fireEvent(CompEventDefine event);

    //设置是否可见
    public void setVisible(boolean visiable);
    public boolean isVisible();

    //获得元件高级属性编辑panel
    public JComponent getAdvanceEditpane();

    //需要处理的命令
    public HashMap<String,String> getHanldeMap();
    //处理被通知的命令
    public int onEventHandle(CompEventDefine event);
}
