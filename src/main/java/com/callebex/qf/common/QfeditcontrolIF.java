package com.callebex.qf.common;

/**
 * 审批流单据编辑控制
 */
public interface QfeditcontrolIF {

    /**
     * 是否可以对单据做命令操作
     *
     * @param row 行号
     * @param command 命令
     */
    public boolean isCommandenable(int row,String command);


    /**
     * 是否可以编辑单据某列的值
     * @param row
     * @param colname
     */
    public boolean isColumneditable(int row,String colname);

    /**
     * 是否可以编辑单据明细
     * @param rowoflevelnode 当前选中结点在结点列表中的行数
     */
    public boolean canEditdetail(int rowoflevelnode);

    /**
     * 是否可以删除单据
     * @param rowoflevelnode 当前选中结点在审批单据列表中的行数
     */
    public boolean canDelete(int rowoflevelnode);

}
