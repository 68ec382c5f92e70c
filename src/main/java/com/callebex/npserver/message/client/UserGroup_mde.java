package com.callebex.npserver.message.client;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;

/**
 * NPMESSAGE_UserGroup主从的CMdeModel成员。
 */
public class UserGroup_mde extends CMdeModel
{
    /**
     * CFrame > CMdePanel 主从
     * NPMESSAGE_UserGroup 单位信息_人员组管理
     * @param frame CFrame
     * @param title String
     */
    public UserGroup_mde(CFrame frame,String title)
    {
        // The title is passed on unchanged to CMdeModel.
        super(frame, title);
    }
    /**
     * 创建CMasterModel对象
     * @return CMasterModel
     */
    protected CMasterModel createMastermodel() {
        // Master and detail are both built with this object as their owner, so each can reach the
        // other through it.
        return new UserGroup_master(frame,this);
    }
    /**
     * 创建CDetailModel对象
     * @return CDetailModel
     */
    protected CDetailModel createDetailmodel() {
        return new UserGroup_detail(frame,this);
    }
    /**
     * 得到主从关联列
     * @return String
     */
    public String getMasterRelatecolname() {
        // Master and detail link on the same column name; renaming it in one table means changing
        // both getters.
        return "groupid";
    }
    /**
     * 得到明细关联列
     * @return String
     */
    public String getDetailRelatecolname() {
        return "groupid";
    }

    /**
     * 得到保存指令
     * @return String
     */
    public String getSaveCommandString()
    {
        return "npmessage.人员组管理";
    }

    /**
     * 修改主表前触发该方法，始终允许修改
     * @param pos int 主表行号
     * @return int 0继续
     */
    protected int on_beforemodifymaster(int pos)
    {
        return 0;
    }
}
