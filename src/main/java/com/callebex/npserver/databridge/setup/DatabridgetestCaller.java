/*
 * Runs a data bridge test on the server. It asks for a where condition, remembers it in
 * conf/databridge.properties, sends the serialized bridge in a request and shows what comes back.
 * testDatabridge tests every transform and opens one window with the result conditions of all of
 * them. testDatabridgeLogictablenode tests one target logic table of one named transform and shows
 * its rows. Both expect a +OK status and a parameter command at index 1 holding runinfo and
 * errormessage, and both end with an info dialog that shows runinfo plus any error.
 */
package com.callebex.npserver.databridge.setup;

import com.google.gson.Gson;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.env.Configer;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import java.awt.Frame;
import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Category;

public class DatabridgetestCaller {
    Category logger = org.apache.log4j.Category.getInstance(DatabridgetestCaller.class);

    public DatabridgetestCaller() {
    }

    /**
     * Requires at least one source table, because the first one names the stored condition.
     */
    public void testDatabridge(Databridgewrap curdatabridge) throws Exception {
        Dbtablewrap dbtablewrap = curdatabridge.srclogictable.dbtables.get(0);

        Configer configer = new Configer(new File("conf/databridge.properties"));

        //侦测上次输入的表达式
        Gson gson = new Gson();
        String entrywheres;
        // The key is the table name plus .wheres, for example orders.wheres. The value is stored
        // as a JSON string literal, so line breaks in the condition are escaped.
        String gstring = configer.get(dbtablewrap.tablename + ".wheres");
        if (gstring == null) {
            entrywheres = "";
        } else {
            entrywheres = gson.fromJson(gstring, String.class);
        }
        InputtestcondDlg condDlg = new InputtestcondDlg(null, "输入测试条件", curdatabridge.srclogictable, entrywheres);
        condDlg.pack();
        condDlg.setVisible(true);

        // Cancelling returns before the condition is stored or any request is sent.
        if (!condDlg.isOk())
            return;

        entrywheres = condDlg.getWheres();

        // 保存启动条件
        gstring = gson.toJson(entrywheres);
        configer.put(dbtablewrap.tablename + ".wheres", gstring);
        configer.saveConfigfile();

        ClientRequest request = new ClientRequest("npdatabridge.测试数据桥");
        ParamCommand paramCommand = new ParamCommand();
        request.addCommand(paramCommand);

        paramCommand.addParam("testtype", "all");
        paramCommand.addParam("gstring", curdatabridge.toGson());
        paramCommand.addParam("entrywheres", entrywheres);

        ServerResponse serverResponse = SendHelper.sendRequest(request);
        // A status that does not start with +OK is thrown, with the status text as the message.
        if (!serverResponse.getCommand().startsWith("+OK"))
            throw new Exception(serverResponse.getCommand());

        ParamCommand respParamCommand = (ParamCommand) serverResponse.commandAt(1);
        String runinfo = respParamCommand.getValue("runinfo");
        String errormessage = respParamCommand.getValue("errormessage");
        logger.info("runinfo=" + runinfo + "," + "errormessage=" + errormessage);
        int count = Integer.parseInt(respParamCommand.getValue("count"));

        java.util.Vector allconds = new Vector();
        // Data commands start at index 2, and the i-th one belongs to ltrans.get(i). For count 2,
        // commands 2 and 3 are read for the first two transforms. A transform whose target logic
        // table has no tables still uses its command but adds no conditions.
        int commandno = 2;
        for (int i = 0; i < count; i++) {
            DataCommand respDataCommand = (DataCommand) serverResponse.commandAt(commandno++);

            DBTableModel dbmodel = respDataCommand.getDbmodel();

            for (int j = 0; j < dbmodel.getRowCount(); j++) {
                dbmodel.getItemValue(j, 0);
            }


            Ltranwrap ltranwrap = curdatabridge.ltrans.get(i);

            if (ltranwrap.targetlogictable.dbtables.size() > 0) {
                java.util.Vector conds = Viewlogtablecond.createConds(ltranwrap, dbmodel);
                allconds.addAll(conds);
            }
        }

        // 打开查看结果窗口
        for (Iterator iterator = allconds.iterator(); iterator.hasNext(); ) {
            Viewlogtablecond cond = (Viewlogtablecond) iterator.next();
            logger.debug("cond=" + cond);

        }
        // The window opens even when no transform produced conditions.
        ViewlogictableFrame viewframe = new ViewlogictableFrame(allconds);
        viewframe.pack();
        viewframe.setVisible(true);

        String msg = runinfo;
        // The error text is appended after a blank line only when the server reported one.
        if (errormessage.length() > 0) {
            msg = msg + "\n\n错误:" + errormessage;
        }
        CMessageDialog.infoMessage((Frame) null, "运行信息", msg);
    }

    /**
     * Prompts for and stores the condition the same way as testDatabridge, but asks the server to
     * test only the named logic table of the transform named ltranname.
     */
    public void testDatabridgeLogictablenode(Databridgewrap curdatabridge, String ltranname, String logictablename) throws Exception {
        Dbtablewrap dbtablewrap = curdatabridge.srclogictable.dbtables.get(0);

        Configer configer = new Configer(new File("conf/databridge.properties"));

        //侦测上次输入的表达式
        Gson gson = new Gson();
        String entrywheres;
        String gstring = configer.get(dbtablewrap.tablename + ".wheres");
        if (gstring == null) {
            entrywheres = "";
        } else {
            entrywheres = gson.fromJson(gstring, String.class);
        }
        InputtestcondDlg condDlg = new InputtestcondDlg(null, "输入测试条件", curdatabridge.srclogictable, entrywheres);
        condDlg.pack();
        condDlg.setVisible(true);

        if (!condDlg.isOk())
            return;

        entrywheres = condDlg.getWheres();

        // 保存启动条件
        gstring = gson.toJson(entrywheres);
        configer.put(dbtablewrap.tablename + ".wheres", gstring);
        configer.saveConfigfile();

        ClientRequest request = new ClientRequest("npdatabridge.测试数据桥");
        ParamCommand paramCommand = new ParamCommand();
        request.addCommand(paramCommand);

        paramCommand.addParam("testtype", "targetlogictablenode");
        paramCommand.addParam("gstring", curdatabridge.toGson());
        paramCommand.addParam("entrywheres", entrywheres);
        paramCommand.addParam("ltranname", ltranname);
        paramCommand.addParam("logictablename", logictablename);

        ServerResponse serverResponse = SendHelper.sendRequest(request);
        if (!serverResponse.getCommand().startsWith("+OK"))
            throw new Exception(serverResponse.getCommand());

        ParamCommand respParamCommand = (ParamCommand) serverResponse.commandAt(1);
        String runinfo = respParamCommand.getValue("runinfo");
        String errormessage = respParamCommand.getValue("errormessage");
        logger.info("runinfo=" + runinfo + "," + "errormessage=" + errormessage);

        // The result table is optional. Only when a third command is present are its rows logged
        // and shown in a ViewltranresultFrame.
        if (serverResponse.getCommandcount() >= 3) {
            DataCommand respDataCommand = (DataCommand) serverResponse.commandAt(2);

            DBTableModel dbmodel = respDataCommand.getDbmodel();
            logger.info("respdbmodel rowcount=" + dbmodel.getRowCount());
            for (int j = 0; j < dbmodel.getRowCount(); j++) {
                logger.info("r=" + j + ",rec=" + dbmodel.getRecordThunk(j));

            }

            // 打开查看结果窗口

            ViewltranresultFrame viewltranresultFrame = new ViewltranresultFrame(dbmodel);
            viewltranresultFrame.pack();
            viewltranresultFrame.setVisible(true);

        }
        String msg = runinfo;
        if (errormessage.length() > 0) {
            msg = msg + "\n\n错误:" + errormessage;
        }

        CMessageDialog.infoMessage((Frame) null, "运行信息", msg);
    }

}
