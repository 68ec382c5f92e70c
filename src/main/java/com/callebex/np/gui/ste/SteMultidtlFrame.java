/*
 * Builds a master-detail window: a vertical split puts the master model's panel on top and a tab
 * per detail model below. initControl wires everything, and the inner listener reacts to master
 * events by re-retrieving, resetting, saving or stopping the details. The master model, the detail
 * list, the tab pane and memrow come from MultisteFrame and are shared between setup and the
 * listener. onstartRun is called only after all listeners, tabs and skins are in place.
 */
package com.callebex.np.gui.ste;

import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.control.DBTableModel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.border.BevelBorder;

public abstract class SteMultidtlFrame extends MultisteFrame {

    protected Vector<CSteModel> stemodels;

    public Vector<CSteModel> getDetailStes(){
        return stemodels;
    }

    @Override
    protected void initControl() {
        Container contentPane = getContentPane();
        // The master model is created only if a subclass has not already supplied one, and
        // multi-print is switched off only in that case.
        if (stemodel == null) {
            stemodel = getStemodel();
            stemodel.setMutiPrint(false);
        }
        // This setting is applied whether the model was just created or supplied earlier.
        stemodel.setShowformonly(false);
        JSplitPane jSplitPane1 = new JSplitPane();
        jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
        contentPane.add(jSplitPane1, BorderLayout.CENTER);
        jSplitPane1.setBorder(BorderFactory.createBevelBorder(BevelBorder.
                LOWERED));
        //去除SplitPane的上下键
        removeUpdownhotkey(jSplitPane1);
        JPanel rootpanel = stemodel.getRootpanel();
        // buildToolbar may return null, and then the frame has no north component.
        CStetoolbar stetoolbar = buildToolbar(rootpanel);
        if (stetoolbar != null) {
            contentPane.add(stetoolbar, BorderLayout.NORTH);
        }
        jSplitPane1.setLeftComponent(rootpanel);

        stemodel.addActionListener(new Stelistener());
        // Row-change vetoes are delegated to steBeforeChangeSelection, and its return value goes
        // back to the master model unchanged.
        stemodel.addSterowchangeListener(new CSterowchangeListener() {
            @Override
            public int onBeforeChangeSelection(int newrow, int newcol, boolean isextend,boolean isspecialclick){
                return steBeforeChangeSelection(newrow, newcol, isextend,isspecialclick);
            }
        });        
        
                

        tabbedpane = new JTabbedPane();
        tabbedpane.addChangeListener(new TabChangeListener());
        removeUpdownhotkey(tabbedpane);
        jSplitPane1.setRightComponent(tabbedpane);

        jSplitPane1.setDividerLocation(getVerticalsize());

        // The skin is loaded once from the master and then applied to the master table and to
        // every detail, so all grids share one layout.
        java.util.List list = stemodel.loadDefaultSkin();
        updateLeftTableSkin(list);

        Enumeration enumeration = dtlsteinfos.elements();
        while (enumeration.hasMoreElements()) {
            Detailsteinfo detailsteinfo = (Detailsteinfo)
                                          enumeration.nextElement();
            // Hotkeys pressed inside a detail tab are routed to the master model.
            detailsteinfo.getSte().setHotkeylistener(stemodel);
            tabbedpane.add(detailsteinfo.getSte().getRootpanel(),
                           detailsteinfo.getSte().getTitle());
            //隐藏mutistelet的关闭按钮
            hiddenCloseButton(detailsteinfo.getSte());
            detailsteinfo.getSte().setSkin(list);
        }
        setHotkey();

        // For example, a 1920x1080 screen gives a preferred size of 1920x1055, placed at the
        // top-left corner.
        Dimension screenSize = getToolkit().getScreenSize();
        setPreferredSize(new Dimension((int) screenSize.getWidth(),
                                       (int) screenSize.getHeight() - 25));

        setLocation(0, 0);
        stemodel.onstartRun();
    }

    public void pack() {
        super.pack();
        // The master form is hidden only after super.pack() has laid out the window.
        stemodel.doHideform();
    }

    protected class Stelistener extends CSteModelListenerAdaptor {
        /**
         * Only details whose master column matches the changed column are reloaded, ignoring case,
         * so a change to "ORDERNO" reloads a detail linked to "orderno".
         */
        public void on_itemvaluechange(int row, String colname, String value) {
            Enumeration enumeration = dtlsteinfos.elements();
            while (enumeration.hasMoreElements()) {
                Detailsteinfo detailsteinfo = (Detailsteinfo)
                                              enumeration.nextElement();
                if (detailsteinfo.getMastercolname().equalsIgnoreCase(colname)) {
                    retrieveDetail(detailsteinfo);
                }
            }
        }

        public void on_doubleclick(int row, int col) {
        }

        /**
         * Any click on the master reloads all details.
         */
        public void on_click(int row, int col) {
            retrieveDetails();
        }

        public void on_rclick(int row, int col) {
        }

        /**
         * saveAll covers the whole frame. This hook returns -1, unlike the other before-hooks
         * here, which return 0.
         */
        public int on_beforesave() {
            saveAll();
            return -1;
        }

        public int on_beforedel(int row) {
            return 0;
        }

        public void on_del(int row) {
            row = stemodel.getRow();
        }

        public int on_beforemodify(int row) {
            return 0;
        }

        public void on_modify(int row) {
        }

        public int on_beforenew() {
            return 0;
        }

        public void on_new(int row) {
        }


        public void on_undo() {
        }

        public int on_beforeundo() {
            return 0;
        }

        public int on_beforequery() {
            return 0;
        }


        public int on_checkrow(int row, DBTableModel currentdwtable) {
            return 0;
        }

        public void on_retrieved() {
            // When rows are found, the master goes into modify mode and its details are loaded.
            // When none are found, every detail is reset so no rows from an earlier master remain.
            if (stemodel.getRowCount() > 0) {
                stemodel.doModify();
                retrieveDetails();
            } else {
                Enumeration enumeration = dtlsteinfos.elements();
                while (enumeration.hasMoreElements()) {
                    Detailsteinfo detailsteinfo = (Detailsteinfo)
                                                  enumeration.nextElement();
                    detailsteinfo.getSte().reset();
                }
            }
        }
        
        
        public int on_retrievepart() {
            return super.on_retrievepart();
        }        


        public void on_retrievestart() {
            setWaitcursor();
            // memrow is cleared to -1 at the start of each retrieve.
            memrow = -1;
        }

        public void on_tablerowchanged(int newrow, int newcol, int oldrow,int oldcol){

        }

        public void on_save(){
        }

        public void on_saved(int errorct) {
            // Details are saved only if the master save reported no errors, and each detail is
            // saved only when it holds modified rows.
            if (errorct == 0) {
                Enumeration enumeration = dtlsteinfos.elements();
                while (enumeration.hasMoreElements()) {
                    Detailsteinfo detailsteinfo = (Detailsteinfo)
                                                  enumeration.nextElement();
                    if (detailsteinfo.getSte().getDBtableModel().
                        getModifiedData().getRowCount() > 0) {
                        detailsteinfo.getSte().doSave();
                    }
                }
            }
        }

        public int on_beforeclose(){
            //mastersteonclose返回值始终=0，不拒绝退出
            return 0;
        }

        public void on_close() {
            // Every detail model is stopped when the master closes.
            for (MultisteFrame.Detailsteinfo sc :dtlsteinfos){
            	sc.getSte().onstopRun();
            }
        }
    }

}
