/*
 * Describes one toolbar command as a tree node. Each node has a code, title, command string and
 * target method name, plus extra command and method pairs and child items. The static strings name
 * the built-in commands, and basecommands gathers most of them into one array.
 */
package com.callebex.npclient.splitpage.comp;

import java.util.Vector;

public class ToolbarcmdItem {

    /**
     * Leaves code, title, command and targetmethodname null. The four-argument constructor sets
     * them.
     */
    public ToolbarcmdItem() {
    }

    String code;
    String title;
    String command;
    String targetmethodname;
    /**
     * These two vectors are kept index-aligned by addOthercommand, so entry i of othercommands
     * goes with entry i of othermethods.
     */
    Vector<String> othercommands = new Vector<String>();
    Vector<String> othermethods = new Vector<String>();

    Vector<ToolbarcmdItem> children = new Vector<ToolbarcmdItem>();

    public static final String cmd_newrec="命令:新增记录";
    public static final String cmd_newsub="命令:增加下级";
    public static final String cmd_modifyrec="命令:修改记录";
    public static final String cmd_delrec="命令:删除记录";
    public static final String cmd_insertrec="命令:插入记录";
    public static final String cmd_save="命令:保存";

    public static final String cmd_queryall="命令:查询全部";
    public static final String cmd_query="命令:查询";
    public static final String cmd_querygeneral="命令:通用查询";

    public static final String cmd_close="命令:关闭";

    //发送请求
    public static final String cmd_clientsend="命令:发送请求";
    public static final String cmd_openhelpdlg="命令:打开帮助窗口";

    public ToolbarcmdItem(String code, String title, String command,
                          String targetmethodname) {
        this.code = code;
        this.title = title;
        this.command = command;
        this.targetmethodname = targetmethodname;
    }

    /**
     * Appends with no duplicate or null check, so the same child can appear more than once.
     */
    public void addChild(ToolbarcmdItem child) {
        children.add(child);
    }


    public Vector<ToolbarcmdItem> getChildren() {
        return children;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getTargetmethodname() {
        return targetmethodname;
    }

    public void setTargetmethodname(String targetmethodname) {
        this.targetmethodname = targetmethodname;
    }

    /**
     * Clears only the children. The extra command and method pairs stay.
     */
    public void removeAllchild() {
        children.removeAllElements();
    }

    public void addOthercommand(String cmd,String method)
    {
        this.othercommands.add(cmd);
        this.othermethods.add(method);
    }

    /**
     * Both getters hand out the live vectors, not copies. Adding to one without the other breaks
     * the index pairing.
     */
    public Vector<String> getOthercommands() {
        return othercommands;
    }

    public Vector<String> getOthermethods() {
        return othermethods;
    }

    //基本命令
    public static final String[] basecommands={cmd_newrec,cmd_newsub,cmd_insertrec,cmd_modifyrec,cmd_delrec,cmd_save,
                                                cmd_query,cmd_queryall,cmd_querygeneral,cmd_clientsend,cmd_openhelpdlg};

}
