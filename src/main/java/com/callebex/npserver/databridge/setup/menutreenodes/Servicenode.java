/*
 * Edits the databridge service list in a grid with one row per service: name, description, class,
 * function and up to ten parameter names. bind builds the grid and stores the databridge, so it
 * must run before getSetuppane. getSetuppane reloads the grid from databridge.services and adds
 * ten blank rows. onconfirm rebuilds the list from the grid and replaces databridge.services only
 * when no service name repeats.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.setup.NodeactionListener;
import com.callebex.npserver.databridge.wrapper.DatabridgeServiceWrap;
import com.callebex.npserver.databridge.wrapper.DatabridgeserviceParamWrap;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 数据桥 服务定义的配置
 */
public class Servicenode extends Menutreenode{
    private JPanel setupPanel;
    Databridgewrap databridge;
    private DBTableModel tableModel;
    private CEditableTable editTable;
    public Servicenode(NodeactionListener actionlistener) {
        super(actionlistener);
    }

    public JComponent getSetuppane() {
        //每次清空表格数据后重新加载
        tableModel.clearAll();
        //加载已有数据
        for (Iterator iterator = databridge.services.iterator(); iterator.hasNext();) {
            DatabridgeServiceWrap wrap = (DatabridgeServiceWrap) iterator.next();
            int irow = tableModel.getRowCount();
            tableModel.appendRow();
            tableModel.setItemValue(irow,"servicename",wrap.servicename);
            tableModel.setItemValue(irow,"desc",wrap.desc);
            tableModel.setItemValue(irow,"classname",wrap.classname);
            tableModel.setItemValue(irow,"functionname",wrap.functionname);
            // A service's parameters fill param1, param2 and so on in list order.
            int iparam=1;
            for (Iterator iterator1 = wrap.params.iterator(); iterator1.hasNext();) {
                DatabridgeserviceParamWrap paramwrap = (DatabridgeserviceParamWrap) iterator1.next();
                tableModel.setItemValue(irow,"param" + iparam,paramwrap.paramname);
                iparam++;
            }
        }
        //添加空白行，以供输入
        for (int i = 0; i < 10; i++) {
            tableModel.appendRow();
        }
        return setupPanel;
    }
    public int onconfirm(){
        // The cell still being edited is committed first, so its text is included in the read
        // below.
        editTable.stopEdit();
        Vector newservices = new Vector();
        Map servicemap= new HashMap();
        //输出数据
        for (int irow = 0; irow < tableModel.getRowCount(); irow++) {
            DatabridgeServiceWrap servicewrap = new DatabridgeServiceWrap();
            servicewrap.servicename = tableModel.getItemValue(irow,"servicename").trim();
            // Rows with a blank or whitespace-only service name are skipped.
            if (servicewrap.servicename.length()==0) continue;
            // A repeated name shows an error and returns -1 before the list is touched. For
            // example, two rows named exp leave databridge.services as it was.
            if (servicemap.get(servicewrap.servicename)!=null){
                CMessageDialog.errorMessage((Frame) null,"错误","服务名不能重名:" + servicewrap.servicename);
                return -1;
            }
            servicemap.put(servicewrap.servicename, servicewrap);
            servicewrap.desc = tableModel.getItemValue(irow,"desc").trim();
            servicewrap.classname = tableModel.getItemValue(irow,"classname").trim();
            servicewrap.functionname = tableModel.getItemValue(irow,"functionname").trim();
            newservices.add(servicewrap);
            // Parameters are read from param1 up to the first blank column. With param1=a, param2
            // blank and param3=c, only a is kept.
            for (int iparam = 1; iparam <=10; iparam++) {
                String paramname = tableModel.getItemValue(irow,"param" + iparam).trim();
                if (paramname.length()==0) break;
                DatabridgeserviceParamWrap paramwrap = new DatabridgeserviceParamWrap();
                servicewrap.params.add(paramwrap);
                paramwrap.paramname = paramname;
            }
        }
        // The old list is replaced only after every row has passed the duplicate check.
        databridge.services.clear();
        databridge.services.addAll(newservices);
        // The base onconfirm returns 0, which marks success.
        return super.onconfirm();
    }
    public String toString(){
        return "数据桥服务";
    }

    public void bind(Databridgewrap databridge) {
        // A new grid is built on each bind, so edits not yet confirmed on an earlier grid are
        // dropped.
        setupPanel = createTablePanel();
        this.databridge =databridge;
    }
    JPanel createTablePanel(){
        //添加表头信息
        Vector columns = new Vector();
        DBColumnDisplayInfo info=null;
        info= new DBColumnDisplayInfo("servicename","varchar","服务名");
        info.setTablecolumnwidth(200); columns.add(info);
        columns.add(new DBColumnDisplayInfo("desc","varchar","说明"));
        info= new DBColumnDisplayInfo("classname","varchar","java类名");
        info.setTablecolumnwidth(400); columns.add(info);
        info= new DBColumnDisplayInfo("functionname","varchar","函数名");
        info.setTablecolumnwidth(200); columns.add(info);
        // Ten parameter columns are created, matching the ten read back in onconfirm.
        for (int i = 1; i <=10; i++) {
            info= new DBColumnDisplayInfo("param" + i,"varchar","参数" + i);
            info.setTablecolumnwidth(200); columns.add(info);
        }
        tableModel = new DBTableModel(columns);
        editTable = new CEditableTable(new Sumdbmodel(tableModel));
        JScrollPane servicesScrollPane = new JScrollPane(editTable);
        JPanel servicespane = new JPanel();
        servicespane.setLayout(new BorderLayout());
        servicespane.add(servicesScrollPane,BorderLayout.CENTER);
        return servicespane;
    }
}
