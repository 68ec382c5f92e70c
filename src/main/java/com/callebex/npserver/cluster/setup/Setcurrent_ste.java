/*
 * Table model for the np_cluster_hosts system table. initControl fills the reboot hour and minute
 * combo boxes. doSave only checks that every row with reboottimer "1" has both an hour and a
 * minute. After each retrieve, the model sends "svrrun.getcurrentsvrs" and reports any reply that
 * does not start with "+OK". onstartRun shows a notice and then closes its own tab, because
 * servers now register themselves.
 */
package com.callebex.npserver.cluster.setup;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.system.Clientframe;
import com.callebex.npx.ste.CSteModelAp;

import javax.swing.SwingUtilities;

import org.apache.log4j.Category;

public class Setcurrent_ste extends CSteModelAp {
    Category log = Category.getInstance(Setcurrent_ste.class);
    public Setcurrent_ste(CFrame parentframe ,String title) throws java.awt.HeadlessException{
        super(parentframe,title);
        usequerythread = false;
    }
    public String getTablename(){
        //必须实现getTablename方法,这是定义host的系统表
        return "np_cluster_hosts";
    }

    public String getSaveCommandString(){
        return "xxx";
    }
    protected void initControl(){
        super.initControl();
        DBColumnDisplayInfo cdi = dbmodel.getColumninfo("reboothour");
        // Hours 0 to 23 inclusive, with the stored value and the shown label as the same string.
        for (int i = 0; i <= 23;i++){
            String abt = String.valueOf(i);
            cdi.addComboxBoxItem(abt,abt);
        }
        cdi = dbmodel.getColumninfo("rebootminute");
        for (int i = 0; i < 60;i++){
            String abt = String.valueOf(i);
            cdi.addComboxBoxItem(abt,abt);
        }
    }
    public int doSave(){
        table.stopEdit();
        
        // Stops at the first failing row with -1; 0 means every checked row passed. Nothing is
        // sent to the server here.
        for(int i=0;i<dbmodel.getRowCount();i++){
            if("1".equals(dbmodel.getItemValue(i,"reboottimer"))){
                String s = dbmodel.getItemValue(i,"reboothour");
                String r = dbmodel.getItemValue(i,"rebootminute");
                // An empty string is what an unchosen hour or minute holds.
                if(s.length() == 0 || r.length() == 0){
                    errorMessage("错误","如果设置了自动重启需要设置重点小时和分钟");
                    return -1;
                }
            }
        }
        return 0;        
    }
    protected void on_retrieved(){
        super.on_retrieved();
       
        ClientRequest req = new ClientRequest("svrrun.getcurrentsvrs");
        try  {
            ServerResponse resp = SendHelper.sendRequest(req);
            // A reply not starting with "+OK" is turned into an exception, so the single catch
            // both logs it and shows its command text to the user.
            if(!resp.getCommand().startsWith("+OK")){
                throw new Exception(resp.getCommand());
            }
        }catch(Exception e){
            log.error("error",e);
            errorMessage("error",e.getMessage());
        }
    }
    public void doQuery(){
        table.stopEdit();
        // An empty condition is passed, so the retrieve is not narrowed by any filter.
        doRetrieve("");
    }
    public void onstartRun(){
        super.onstartRun();
        errorMessage("提示","使用自动注册服务器技术，不需要本功能定义服务器");
        // The close runs later on the Swing event thread, after onstartRun and the notice have
        // returned.
        SwingUtilities.invokeLater(()->{
            Clientframe.getClientframe().closeTablImpl(this.getOpid());
        });
    }

}
