/*
 * Keeps a registry of action prototypes and models one configurable data-bridge action, which can
 * hold nested actions to run on success or on failure. A static block registers one prototype per
 * action kind, and createAction looks one up by name and builds a fresh instance of the same class
 * by reflection. recreateActions and afterInit turn generic instances into the subclass that
 * matches each actiontype by copying fields across. removeAction and onLogictablenamechanged walk
 * the nested success and failure lists recursively, and subclasses supply the setup panel and read
 * it back in onconfirm.
 */
package com.callebex.npserver.databridge.actions;

import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;
import com.callebex.npserver.databridge.wrapper.UpdatesetWrap;

import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 抽象数据桥动作
 */
public class LTranActionBase {
    /**
     * Shared registry of prototypes for the whole process. Registration order sets the order
     * getActions shows and decides which prototype wins when two share a name, since
     * findActionByName returns the first match.
     */
    private static Vector<LTranActionBase> registeredActions = new Vector();

    static {
        regAction(new LtranSelectaction());
        regAction(new LtranThroweaction());
        regAction(new LtranInsertaction());
        regAction(new LtranDeleteaction());
        regAction(new LtranUpdateaction());
        regAction(new LtranCallspaction());
        regAction(new LtranCallserviceaction());
        regAction(new LtranCallDatabridgeaction());
    }

    /**
     * Appends without checking for duplicates, so a second prototype with an existing name can
     * never be reached by name.
     */
    public static synchronized void regAction(LTranActionBase action) {
        registeredActions.add(action);
    }

    /**
     * Returns a new instance instead of the registered prototype, so callers can edit it freely,
     * and the class needs a public no-argument constructor. Returns null when no prototype has
     * that name or when reflection fails; in the failure case the stack trace is printed.
     */
    public static synchronized LTranActionBase createAction(String actionname) {
        LTranActionBase action = findActionByName(actionname);
        if (action == null) {
            return null;
        }
        try {
            return (LTranActionBase) Class.forName(action.getClass().getName()).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Matches on actionname, not actiontype, and calls equals on the prototype's name, so a null
     * argument simply finds nothing.
     */
    static synchronized LTranActionBase findActionByName(String actionname) {
        for (LTranActionBase action : registeredActions) {
            if (action.actionname.equals(actionname)) {
                return action;
            }
        }
        return null;
    }

    /**
     * Hands out the live registry vector, not a copy, so additions or removals made through it
     * change the registry for every caller.
     */
    public static synchronized Vector<LTranActionBase> getActions() {
        return registeredActions;
    }

    public String actionname = "";
    public String actiontype = "";
    public String desc = "";             //动作说明
    public String sourcetarget = "";     //逻辑表来源
    public String logictablename = "";
    public String dbtablename = "";
    public boolean checkexistsubrecords = false;    //是否检查子表（关联表）
    public String wheres = "";
    //更新字段列
    public Vector<UpdatesetWrap> updatesets = new Vector<>();
    /**
     * Stored as a string flag, and isUpdatesysmodifydate treats only the exact value "1" as true.
     */
    public String updatesysmodifydate = "1"; //是否更新修改日期，"1"为是
    public String inserttablename = "";
    public Dbtablewrap inserttablewrap=null;
    public Vector<UpdatesetWrap> insertcols = new Vector<>();
    //调用存储过程
    public String callspname = "";
    public String callservicename = "";
    public Vector<UpdatesetWrap> callparams = new Vector<>();
    //调用其他数据桥方案
    public String calldatabridgeplan = "";
    public String calldatabridgename = "";

    //抛出异常用
    public String errormessage;

    //成功、失败时执行的子动作
    public Vector<LTranActionBase> subactionswhensuccess = new Vector<>();
    public Vector<LTranActionBase> subactionswhenfailure = new Vector<>();

    public LTranActionBase() {
    }

    /**
     * Name and type start out equal, so toString prints just the type until the name is changed.
     */
    public LTranActionBase(String actionname, String desc) {
        this.actionname = actionname;
        this.actiontype = actionname;
        this.desc = desc;
    }

    /**
     * recreateActions compares actiontype against these labels, so each label must match the one
     * the corresponding subclass passes to its constructor.
     */
    public static final String actiontype_select = "查询";
    public static final String actiontype_throwexception = "扔出异常";
    public static final String actiontype_update = "更新";
    public static final String actiontype_delete = "删除";
    public static final String actiontype_insert = "新增";
    public static final String actiontype_callservice = "调用服务";
    public static final String actiontype_callsp = "调用存储";
    public static final String actiontype_calldatabridge = "调用数据桥";


    /**
     * Shows the type alone when name and type are equal, otherwise "type:name"; with type "T" and
     * name "X" the result is "T:X".
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (actionname.equals(actiontype)) {
            sb.append(actiontype);
        } else {
            sb.append(actiontype).append(":").append(actionname);
        }
        return sb.toString();
    }

    /**
     * Fallback panel that only shows the action name; subclasses replace it with a real editor.
     */
    public JComponent createSetuppane(Databridgewrap dbfile, Logictablewrap srclogictable, Ltranwrap ltranbackward) {
        JPanel panel = new JPanel();
        panel.add(new JLabel(actionname));
        return panel;
    }


    /**
     * Hook called when the user confirms the setup panel; it does nothing here, and subclasses
     * copy edited values back into their fields.
     */
    public void onconfirm() {

    }


    /**
     * Searches depth-first by identity. Each success child is checked and then its whole subtree
     * before the next child, and the failure list is searched the same way afterward. Only the
     * first match is removed, and the method returns true; false means the action was not found
     * anywhere below this one. This action itself is never compared.
     */
    public boolean removeAction(LTranActionBase action) {
        for (int i = 0; i < subactionswhensuccess.size(); i++) {
            LTranActionBase a = subactionswhensuccess.get(i);
            if (a == action) {
                subactionswhensuccess.remove(i);
                return true;
            } else {
                if (a.removeAction(action)) {
                    return true;
                }
            }
        }
        for (int i = 0; i < subactionswhenfailure.size(); i++) {
            LTranActionBase a = subactionswhenfailure.get(i);
            if (a == action) {
                subactionswhenfailure.remove(i);
                return true;
            } else {
                if (a.removeAction(action)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The vectors for sub-actions, update sets, insert columns and call parameters are assigned by
     * reference, so both actions share them and later edits through either one show in both.
     */
    public void copy(LTranActionBase a) {
        actionname = a.actionname;
        actiontype = a.actiontype;
        desc = a.desc;
        sourcetarget = a.sourcetarget;
        errormessage = a.errormessage;
        logictablename = a.logictablename;
        dbtablename = a.dbtablename;
        wheres = a.wheres;
        subactionswhensuccess = a.subactionswhensuccess;
        subactionswhenfailure = a.subactionswhenfailure;
        updatesets = a.updatesets;
        checkexistsubrecords = a.checkexistsubrecords;
        inserttablename = a.inserttablename;
        insertcols = a.insertcols;
        callparams = a.callparams;
        callspname = a.callspname;
        callservicename = a.callservicename;
        calldatabridgeplan = a.calldatabridgeplan;
        calldatabridgename = a.calldatabridgename;
        updatesysmodifydate = a.updatesysmodifydate;
    }

    //按动作类型重新创建子动作实例
    public static void recreateActions(Vector<LTranActionBase> actions) {
        Vector<LTranActionBase> replacement = new Vector<>();
        for (LTranActionBase action : actions) {
            if (action.actiontype.equals(LTranActionBase.actiontype_select)) {
                LtranSelectaction a = new LtranSelectaction();
                a.copy(action);
                replacement.add(a);
            } else if (action.actiontype.equals(LTranActionBase.actiontype_throwexception)) {
                LtranThroweaction a = new LtranThroweaction();
                a.copy(action);
                replacement.add(a);
            } else if (action.actiontype.equals(LTranActionBase.actiontype_delete)) {
                LtranDeleteaction a = new LtranDeleteaction();
                a.copy(action);
                replacement.add(a);
            } else if (action.actiontype.equals(LTranActionBase.actiontype_update)) {
                LtranUpdateaction a = new LtranUpdateaction();
                a.copy(action);
                replacement.add(a);
            } else if (action.actiontype.equals(LTranActionBase.actiontype_insert)) {
                LtranInsertaction a = new LtranInsertaction();
                a.copy(action);
                replacement.add(a);
            } else if (action.actiontype.equals(LTranActionBase.actiontype_callsp)) {
                LtranCallspaction a = new LtranCallspaction();
                a.copy(action);
                replacement.add(a);
            } else if (action.actiontype.equals(LTranActionBase.actiontype_callservice)) {
                LtranCallserviceaction a = new LtranCallserviceaction();
                a.copy(action);
                replacement.add(a);
            } else if (action.actiontype.equals(LTranActionBase.actiontype_calldatabridge)) {
                LtranCallDatabridgeaction a = new LtranCallDatabridgeaction();
                a.copy(action);
                replacement.add(a);
            } else
                System.err.println("不明类型:" + action.actiontype);
        }
        actions.removeAllElements();
        actions.addAll(replacement);
    }

    /**
     * Rebuilds only the direct children. Because copy carries each child's own sub-action vectors
     * across unchanged, deeper levels are rebuilt only if afterInit is also called on those
     * children.
     */
    public void afterInit() {
        recreateActions(subactionswhensuccess);
        recreateActions(subactionswhenfailure);
    }

    //更改逻辑表时，检查，如果使用了，则更改
    public void onLogictablenamechanged(String oldlogictablename, String newlogictablename){
        if(logictablename.equals(oldlogictablename)){
            logictablename=newlogictablename;
        }
        for(UpdatesetWrap updatesetWrap:updatesets){
            if(updatesetWrap.srclogictablename.equals(oldlogictablename)){
                updatesetWrap.srclogictablename=newlogictablename;
            }
        }
        for(UpdatesetWrap updatesetWrap:insertcols){
            if(updatesetWrap.srclogictablename.equals(oldlogictablename)){
                updatesetWrap.srclogictablename=newlogictablename;
            }
        }
        for(UpdatesetWrap updatesetWrap:callparams){
            if(updatesetWrap.srclogictablename.equals(oldlogictablename)){
                updatesetWrap.srclogictablename=newlogictablename;
            }
        }
        for(LTranActionBase action:subactionswhensuccess){
            action.onLogictablenamechanged(oldlogictablename,newlogictablename);
        }
        for(LTranActionBase action:subactionswhenfailure){
            action.onLogictablenamechanged(oldlogictablename,newlogictablename);
        }
    }

    /**
     * Compares with the constant first, so a null field reads as false instead of throwing.
     */
    public boolean isUpdatesysmodifydate(){
        return "1".equals(updatesysmodifydate);
    }
}
