/*
 * Single-table model for T_SA_DOC that saves with the command "t_sa_doc.保存". The "发送测试" action
 * also sends a benchmark insert request to the server and shows the command of the reply in a
 * dialog.
 */
package com.callebex.npclient.benchmark;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.HeadlessException;

public class Tsadoc_ste extends CSteModelAp {
    public Tsadoc_ste(CFrame parentframe) throws HeadlessException {
        super(parentframe, "T_SA_DOC");
    }

    @Override
    public String getTablename() {
        return "T_SA_DOC";
    }

    @Override
    public String getSaveCommandString() {
        return "t_sa_doc.保存";
    }

    /**
     * The test action is handled first, and the string is then still passed to the base handler,
     * whose result is returned for every action.
     */
    @Override
    protected int on_actionPerformed(String actionstring) {
        if("发送测试".equals(actionstring)){
            sendInsertRequest();
        }
        return super.on_actionPerformed(actionstring);
    }

    /**
     * The request runs on the calling thread and blocks until the reply arrives; failures are only
     * printed, with no dialog.
     */
    void sendInsertRequest(){
        ClientRequest cr = new ClientRequest("oceanbase.benchmark.insert");
        try {
            ServerResponse sr = SendHelper.sendRequest(cr);
            CMessageDialog.infoMessage(getParentFrame(),"结果",sr.getCommand());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
