/*
 * Modal OK/cancel dialog for editing the scheduled sync-and-reboot settings. It keeps them in a
 * one-row DBTableModel: source host, strategy, hour, minute and a read-only status. It fills that
 * row with defaults and then asks the server for the saved schedule with svrrun.querysynclibtimer,
 * overwriting the defaults when a schedule exists. After the dialog closes with OK, the caller
 * reads the edited values through the getters; onOk first copies the form back into the row so the
 * getters return what the user entered.
 */
package com.callebex.npserver.cluster.setup;

import com.callebex.ide.designpanel.DesignablePanel;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SendHelper;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.apache.log4j.Category;

public class ReboottimerDlg extends CDialogOkcancel {
    /**
     * The one-row model behind the form. Every getter reads row 0 of it.
     */
    private DBTableModel dialogModel;
    protected TimerSetupPanel centerpane;
    /**
     * The caller's host model, which supplies the source-host choices and the default source.
     */
    DBTableModel serverModel;
    /**
     * Index of the caller's current host row. A negative value leaves the source host unset.
     */
    int currentRow;
    Category logger = Category.getInstance(getClass());

    public ReboottimerDlg(Frame owner, String title, DBTableModel dmserver, int currow) throws HeadlessException {
        super(owner, title, true);
        this.serverModel = dmserver;
        currentRow = currow;
        // The content must be built before localCenter positions the dialog, and before the
        // copyfromip column's edit component is looked up.
        initContent();
        localCenter();
        final DBColumnDisplayInfo dbColumnDisplayInfo = dialogModel.getDBColumnDisplayInfo("copyfromip");
        // Focus is requested later through invokeLater rather than during construction, when the
        // edit component may not yet be shown.
        SwingUtilities.invokeLater(() -> dbColumnDisplayInfo.getEditComponent().requestFocus());
    }

    void initContent() {
        dialogModel = buildTableModel();
        dialogModel.appendRow();
        // The default source is written as ip:port, the same form as the combobox items, so it
        // matches one of them.
        if (currentRow >= 0) {
            String ip = serverModel.getItemValue(currentRow, "ip");
            String port = serverModel.getItemValue(currentRow, "port");
            dialogModel.setItemValue(0, "copyfromip", ip + ":" + port);
        }
        // Defaults are strategy 1 (scheduled reboot) at 22:00. They remain if the server holds no
        // schedule or the query fails.
        dialogModel.setItemValue(0, "strategy", "1");
        dialogModel.setItemValue(0, "reboothour", "22");
        dialogModel.setItemValue(0, "rebootminute", "00");
        ClientRequest req = new ClientRequest("svrrun.querysynclibtimer");
        try {
            ParamCommand cmd = null;
            ServerResponse response = SendHelper.sendRequest(req);
            // The saved values are read from command index 1 of the response as a ParamCommand.
            cmd = (ParamCommand) response.commandAt(1);
            String copyfromip = cmd.getValue("copyfromip");
            String strategy = cmd.getValue("strategy");
            // An empty or missing strategy means nothing is saved, so the defaults stay and the
            // status says no schedule is saved.
            if (strategy == null || strategy.length() <= 0) {
                dialogModel.setItemValue(0, "status", "未保存定时");
            } else {
                String reboothour = cmd.getValue("reboothour");
                // A single-digit hour is padded to two digits to match the combobox items. For
                // example, 7 becomes 07.
                if (reboothour.length() == 1) {
                    reboothour = "0" + reboothour;
                }
                String rebootminute = cmd.getValue("rebootminute");
                if (rebootminute.length() == 1) {
                    rebootminute = "0" + rebootminute;
                }
                dialogModel.setItemValue(0, "copyfromip", copyfromip);
                dialogModel.setItemValue(0, "strategy", strategy);
                dialogModel.setItemValue(0, "reboothour", reboothour);
                dialogModel.setItemValue(0, "rebootminute", rebootminute);
                dialogModel.setItemValue(0, "status", "已保存定时");
            }
        } catch (Exception e) {
            // A failed query is only logged, and the dialog still opens with the defaults.
            logger.error("error", e);
        }
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout(2, 2));
        centerpane = new TimerSetupPanel();
        // The form is created from the model's columns and then bound to row 0, which already
        // holds the defaults or the loaded values.
        centerpane.createFromDbmodelNew(dialogModel);
        centerpane.bindDbmodel(dialogModel, 0);
        contentPane.add(centerpane, BorderLayout.CENTER);
        contentPane.add(createOkcancelPane(), BorderLayout.SOUTH);
    }

    DBTableModel buildTableModel() {
        Vector v = new Vector();
        DBColumnDisplayInfo serverHostport = new DBColumnDisplayInfo("copyfromip", "varchar", "复制服务器IP");
        serverHostport.setEditcomptype("combobox");
        // Each host row adds one ip:port item, used as both the value and the label.
        for (int i = 0; i < serverModel.getRowCount(); i++) {
            String ip = serverModel.getItemValue(i, "ip");
            String port = serverModel.getItemValue(i, "port");
            String hp = ip + ":" + port;
            serverHostport.addComboxBoxItem(hp, hp);
        }
        v.add(serverHostport);
        DBColumnDisplayInfo reboot = new DBColumnDisplayInfo("strategy", "number", "重启设置");
        reboot.setEditcomptype("combobox");
        reboot.addComboxBoxItem("1", "定时重启");
        reboot.addComboxBoxItem("0", "取消重启");
        v.add(reboot);
        DBColumnDisplayInfo rebootHour = new DBColumnDisplayInfo("reboothour", "number", "重启小时");
        rebootHour.setEditcomptype("combobox");
        // Hour items 00 to 23 and minute items 00 to 59 come from %02d formatting, which is why
        // values loaded from the server are zero-padded.
        for (int i = 0; i < 24; i++) {
            String h = String.format("%02d", i);
            rebootHour.addComboxBoxItem(h, h);
        }
        v.add(rebootHour);
        DBColumnDisplayInfo rebootMinute = new DBColumnDisplayInfo("rebootminute", "number", "重启分钟");
        rebootMinute.setEditcomptype("combobox");
        for (int i = 0; i < 60; i++) {
            String h = String.format("%02d", i);
            rebootMinute.addComboxBoxItem(h, h);
        }
        v.add(rebootMinute);
        // Status is read-only and is set only by initContent.
        DBColumnDisplayInfo status = new DBColumnDisplayInfo("status", "varchar", "状态");
        status.setReadonly(true);
        v.add(status);

        return new DBTableModel(v);
    }

    /**
     * Form panel created under the design name timersetup.
     */
    class TimerSetupPanel extends DesignablePanel {

        public TimerSetupPanel() {
            super("timersetup");
        }

        /**
         * No extra lookup condition is added for any field.
         */
        public String getHovOtherWheres(String fieldname) {
            return "";
        }
    }

    /**
     * Fixed preferred size of 350 by 280 pixels, whatever the content.
     */
    public Dimension getPreferredSize() {
        return new Dimension(350, 280);
    }

    public String getCopyfromip() {
        return dialogModel.getItemValue(0, "copyfromip");
    }

    public String getStrategy() {
        return dialogModel.getItemValue(0, "strategy");
    }

    public String getReboothour() {
        return dialogModel.getItemValue(0, "reboothour");
    }

    public String getRebootminute() {
        return dialogModel.getItemValue(0, "rebootminute");
    }

    protected void onOk() {
        // Copies the edited form values into row 0 before the dialog closes, so the getters return
        // the user's choices.
        centerpane.form2dbmodel();
        super.onOk();
    }
}
