/*
 * Lazily created singleton that holds a registered engine class name. createQfEngineer loads that
 * class through DefaultNPParam.classloader, or returns a plain QfEngineer when no name is set.
 */
package com.callebex.qf.common;

import com.callebex.np.util.DefaultNPParam;

import org.apache.log4j.Category;

//快审批工具类
public class QfEngineerManager {
    private static QfEngineerManager instance;
    private String engineerClassname = "";

    Category log = Category.getInstance(getClass());

    public static synchronized QfEngineerManager getInstance() {
        if (instance == null)
            instance = new QfEngineerManager();
        return instance;
    }

    public void registryClassname(String qfengineerclassname) {
        engineerClassname = qfengineerclassname;
    }

    public QfEngineer createQfEngineer() {
        if (engineerClassname == null || engineerClassname.length() == 0)
            return new QfEngineer();
        try {
            ClassLoader cl = DefaultNPParam.classloader;
            Class cls = Class.forName(engineerClassname, true, cl);
            return (QfEngineer) cls.newInstance();
        } catch (Exception ex) {
            log.error("生成快审批流实例失败，类名错误:" + engineerClassname, ex);
            // A bad name or a failed instantiation is logged and yields null, so callers get null
            // instead of an exception.
            return null;
        }
    }
}
