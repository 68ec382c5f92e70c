/*
 * Keeps an in-memory copy of the report-center directory, report and style tables, along with
 * their role- and employee-based permission rows. Each table is read whole and indexed on the key
 * columns that later lookups search. One shared instance is built on the first getInstance call,
 * and its constructor runs fresh once. Calling fresh again rereads everything over one pooled
 * connection. Other classes read the public model fields directly; for example,
 * RptcentWrap.updateModifyInfo looks up a report row by id in rptcentModel.
 */
package com.callebex.npserver.rptcenter.wrap;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SelectHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Category;

public class RptcentCacheHelper {
    /**
     * Created lazily by getInstance and null until its first call.
     */
    private static RptcentCacheHelper instance = null;
    /**
     * Each model field stays null until a fresh call succeeds, so a failed first load leaves all
     * of them null.
     */
    public DBTableModel rptcentDirModel = null;
    public DBTableModel rptcentDirRoleAuthModel = null; //按角色查询
    public DBTableModel rptcentDirEmployeeAuthModel = null; //按人员查询
    public DBTableModel rptcentModel = null;
    public DBTableModel rptcentRoleAuthModel = null;//按角色权限
    public DBTableModel rptcentEmployeeAuthModel = null;//按人员权限
    public DBTableModel rptcentStyleRoleAuthModel = null;//报表模板按角色权限
    public DBTableModel rptcentStyleEmployeeAuthModel = null;//报表模板按人员权限

 
    private RptcentCacheHelper() {
        // Loading here means the first getInstance caller gets filled models, or null fields if
        // that load failed.
        fresh();
    }


    /**
     * Instance field initializers run before the constructor body, so log is already set when the
     * constructor's call to fresh logs an error.
     */
    Category log = Category.getInstance(getClass());

    /**
     * 重新装载后台数据
     */
    public void fresh() {
        // The old models are replaced only after all new ones are read, and are not freed, so a
        // reader during or after a failed reload still sees whole tables.
        Connection con = null;
        try {
            con = openConnection();
            // The bounds 0 and Integer.MAX_VALUE - 1 put no practical limit on rows, so each table
            // is cached in full; the dirid index serves lookups by directory.
            DBTableModel dirModel = new SelectHelper("select * from np_rptcent_dir").executeSelect(con, 0, Integer.MAX_VALUE - 1);
            dirModel.createIndex(new String[]{"dirid"});

            // Rows with authtype 1 hold role grants and rows with 2 hold employee grants; each
            // split gets its own composite index ending in roleid or employeeid.
            DBTableModel dirRoleAuthModel = new SelectHelper("select * from np_rptcent_dir_auth where authtype = 1").executeSelect(con, 0, Integer.MAX_VALUE - 1);
            dirRoleAuthModel.createIndex(new String[]{"dirid", "roleid"});

            DBTableModel dirEmployeeAuthModel = new SelectHelper("select * from np_rptcent_dir_auth where authtype = 2").executeSelect(con, 0, Integer.MAX_VALUE - 1);
            dirEmployeeAuthModel.createIndex(new String[]{"dirid", "employeeid"});

            // Report rows are indexed by id, which updateModifyInfo searches with a one-element
            // key.
            DBTableModel model = new SelectHelper("select * from np_rptcent_v").executeSelect(con, 0, Integer.MAX_VALUE - 1);
            model.createIndex(new String[]{"id"});

            DBTableModel roleAuthModel = new SelectHelper("select * from np_rptcent_auth where authtype = 1").executeSelect(con, 0, Integer.MAX_VALUE - 1);
            roleAuthModel.createIndex(new String[]{"id", "dirid", "roleid"});

            DBTableModel employeeAuthModel = new SelectHelper("select * from np_rptcent_auth where authtype = 2").executeSelect(con, 0, Integer.MAX_VALUE - 1);
            employeeAuthModel.createIndex(new String[]{"id", "dirid", "employeeid"});

            DBTableModel styleRoleAuthModel = new SelectHelper("select * from np_rptcent_style_auth where authtype = 1").executeSelect(con, 0, Integer.MAX_VALUE - 1);
            styleRoleAuthModel.createIndex(new String[]{"id", "stylename", "roleid"});

            DBTableModel styleEmployeeAuthModel = new SelectHelper("select * from np_rptcent_style_auth where authtype = 2").executeSelect(con, 0, Integer.MAX_VALUE - 1);
            styleEmployeeAuthModel.createIndex(new String[]{"id", "stylename", "employeeid"});
            // The commit ends the transaction opened with auto-commit off, and the new models are
            // published only once it has succeeded.
            con.commit();
            rptcentDirModel = dirModel;
            rptcentDirRoleAuthModel = dirRoleAuthModel;
            rptcentDirEmployeeAuthModel = dirEmployeeAuthModel;
            rptcentModel = model;
            rptcentRoleAuthModel = roleAuthModel;
            rptcentEmployeeAuthModel = employeeAuthModel;
            rptcentStyleRoleAuthModel = styleRoleAuthModel;
            rptcentStyleEmployeeAuthModel = styleEmployeeAuthModel;
        } catch (Exception e) {
            log.error("Error", e);
            if (con != null)
                try {
                    con.rollback();
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
        } finally {
            // con is null only when openConnection itself failed; otherwise the connection is
            // closed on every path.
            if (con != null)
                try {
                    con.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Later calls return the same object without reloading, so callers must call fresh to see
     * database changes.
     */
    public static RptcentCacheHelper getInstance() {
        if (instance == null) {
            instance = new RptcentCacheHelper();
        }
        return instance;
    }

    /**
     * 取数据库连接
     */
    private Connection openConnection() throws Exception {
        Connection con = DBConnectPoolFactory.getInstance().getConnection();
        // With auto-commit off, all eight reads share one transaction, which fresh ends by commit
        // or rollback.
        con.setAutoCommit(false);
        return con;
    }


}
