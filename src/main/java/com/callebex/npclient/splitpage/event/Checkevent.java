/*
 * Holds the names of the before and after variants of component events and commands, plus the
 * baseevent list of names. The class itself is a parameterless event whose name is chosen by the
 * caller. Most names are a plain event name from another class in this package followed by the
 * BEFORE or AFTER suffix, so they line up with the names those classes define.
 */
package com.callebex.npclient.splitpage.event;

public class Checkevent extends CompEventDefine {
    /**
     * Suffixes that mark the before and after variants. For example, RowchangedEvent.eventname
     * followed by AFTER gives the same text as check_rowchange_after.
     */
    public static final String BEFORE = "前";
    public static final String AFTER = "后";
    public static final String check_newrec_before = "命令:新增记录前";
    public static final String check_newrec_after = "命令:新增记录后";
    public static final String check_newsub_before = "命令:增加下级前";
    public static final String check_newsub_after = "命令:增加下级后";
    public static final String check_delrec_before = "命令:删除记录前";
    public static final String check_delrec_after = "命令:删除记录后";
    public static final String check_modifyrec_before = "命令:修改记录前";
    public static final String check_modifyrec_after = "命令:修改记录后";
    public static final String check_insertrec_before = "命令:插入记录前";
    public static final String check_insertrec_after = "命令:插入记录后";
    public static final String check_save_before = "命令:保存前";
    public static final String check_save_after = "命令:保存后";
    public static final String check_queryall_before = "命令:查询全部前";
    public static final String check_queryall_after = "命令:查询全部后";
    /**
     * This pair is built on the same text as ItemchangedEvent.eventname, which is why baseevent
     * lists the plain name followed by both variants.
     */
    public static final String check_item_before = "数据项已修改前";
    public static final String check_item_after = "数据项已修改后";
    public static final String check_datachanged_before = "数据记录已修改前";
    public static final String check_datachanged_after = "数据记录已修改后";
    public static final String check_rowchange_before = "当前行变化前";
    public static final String check_rowchange_after = "当前行变化后";
    public static final String check_pageinit_after = "页面初始化后";
    public static final String check_close_before = "命令:关闭前";
    public static final String check_close_after = "命令:关闭后";
    public static final String check_query_before = "命令:查询前";
    public static final String check_query_after = "命令:查询后";
    public static final String check_treeselect_before = "树形控件结点被选择前";
    public static final String check_treeselect_after = "树形控件结点被选择后";
    public static final String check_stopedit = "停止编辑";

    /**
     * Ordered list of 26 event names, starting with the page-initialization name. It mixes plain
     * names taken from other event classes with before and after variants, and it leaves out the
     * data-changed, query and stop-edit names declared above.
     */
    public static final String[] baseevent = {
            check_pageinit_after,
            check_newrec_before,
            check_newrec_after,
            check_newsub_before,
            check_newsub_after,
            check_delrec_before,
            check_delrec_after,
            check_modifyrec_before,
            check_modifyrec_after,
            check_insertrec_before,
            check_insertrec_after,
            check_save_before,
            check_save_after,
            check_queryall_before,
            check_queryall_after,
            ItemchangedEvent.eventname,
            check_item_before,
            check_item_after,
            check_rowchange_before,
            check_rowchange_after,
            check_close_before,
            check_close_after,
            ItemEditingEvent.eventname,
            ShowhelpEvent.eventname,
            check_treeselect_before,
            check_treeselect_after};


    public Checkevent(String name) {
        super(name);
    }

}
