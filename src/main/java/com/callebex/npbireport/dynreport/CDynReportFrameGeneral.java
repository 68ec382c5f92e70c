/*
 * Builds a report work frame from a report file. The constructor checks the file and loads a
 * reader class by name through DefaultNPParam.classloader. It reads the file with that reader and
 * takes opid and opname from the reader's config object. It then stores opid, uses opname as the
 * title and calls initControl. getStemodel builds the model the same reflective way, passing this
 * frame, "dynreport", reportFile and opid, which the constructor sets before initControl runs.
 */
package com.callebex.npbireport.dynreport;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npclient.system.Clientframe;

import java.awt.HeadlessException;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JOptionPane;

import org.apache.log4j.Category;

/**
 * 动态报表工作框
 */
public class CDynReportFrameGeneral extends Steframe {

    private Category logger = Category.getInstance(CDynReportFrameGeneral.class);
    private File reportFile;

    public CDynReportFrameGeneral(File zxfile) {
        super();

        // A null file shows an error dialog and returns early, so reportFile and opid stay unset
        // and initControl is never called.
        if (zxfile == null) {
            logger.error("找不到专项文件");
            CMessageDialog.errorMessage(Clientframe.getClientframe(), "错误", "找不到专项文件");

            return;
        }
        // A missing file shows a message and then throws HeadlessException, so the frame cannot be
        // constructed.
        if (!zxfile.exists()) {
            logger.error("找不到专项文件" + zxfile.getAbsolutePath());
            JOptionPane.showMessageDialog(this, "找不到报表专项文件" + zxfile.getAbsolutePath());
            throw new HeadlessException();
        }
        reportFile = zxfile;
        try {
            //通过反射用CReportZipReader读取专项文件，从其配置对象中取出opid和opname
            Class<?> clazz = Class.forName("com.callebex.npbireport.dynreport.base.CReportZipReader", true, DefaultNPParam.classloader);
            Object o = clazz.newInstance();
            Method method = clazz.getMethod("readOp", new Class[]{File.class});
            method.invoke(o, zxfile);
            Method method2 = clazz.getMethod("getConfig", null);
            Object configobj = method2.invoke(o, null);
            // The fields are looked up on the config object's direct superclass, not on its own
            // class.
            Field opid = configobj.getClass().getSuperclass().getDeclaredField("opid");
            String opid_ = (String) opid.get(configobj);
            Field opname = configobj.getClass().getSuperclass().getDeclaredField("opname");
            String opname_ = (String) opname.get(configobj);
            this.opid = opid_;
            this.setTitle(opname_);

            initControl();
        } catch (Exception ex) {
            // Any reflective failure is only logged and is not rethrown, so a failure before
            // initControl leaves the frame without its controls.
            logger.error("ERROR", ex);
        }
    }

    @Override
    protected CSteModel getStemodel() {
        try {
            Class<?> stemodel = Class.forName("com.callebex.npbireport.dynreport.CDynReportSteGeneral", true, DefaultNPParam.classloader);
            Constructor<?> c = null;
            c = stemodel.getDeclaredConstructor(new Class[]{CFrame.class,String.class,File.class,String.class});
            return (CSteModel) c.newInstance(new Object[]{this,"dynreport",reportFile,opid});
        } catch (Exception ex) {
            logger.error("error", ex);
            // On failure the error is logged and null is returned instead of a model.
            return null;
        }
    }

}
