package com.callebex.npserver.rptcenter.wrap;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SelectHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Category;

/**
 * Process-wide cache of the report center tables. It loads once on the first getInstance call and
 * reloads only through fresh.
 */
public class RptcentCacheHelper {
    private static RptcentCacheHelper instance = null;
    public DBTableModel rptcentDirModel = null;
    public DBTableModel rptcentDirRoleAuthModel = null; //按角色查询
    public DBTableModel rptcentDirEmployeeAuthModel = null; //按人员查询
    public DBTableModel rptcentModel = null;
    public DBTableModel rptcentRoleAuthModel = null;//按角色权限
    public DBTableModel rptcentEmployeeAuthModel = null;//按人员权限
    public DBTableModel rptcentStyleRoleAuthModel = null;//报表模板按角色权限
    public DBTableModel rptcentStyleEmployeeAuthModel = null;//报表模板按人员权限

 
    /**
     * Construction runs the full load, so the first getInstance call pays for every query below.
     */
    private RptcentCacheHelper() {
        fresh();
    }


    Category log = Category.getInstance(getClass());

    /**
     * 重新装载后台数据
     */
    public void fresh() {
        // Old models are freed before the new ones are read. A reader that takes a field during a
        // reload can see null.
        releaseModels();
        Connection con = null;
        try {
            con = openConnection();
            // The row range 0 to Integer.MAX_VALUE - 1 reads the whole table. Each model is
            // indexed on the columns its lookups search by, and searches pass key values in the
            // same column order.
            rptcentDirModel = new SelectHelper("select * from np_rptcent_dir").executeSelect(con, 0, Integer.MAX_VALUE - 1);
            rptcentDirModel.createIndex(new String[]{"dirid"});

            // authtype 1 rows are role grants and authtype 2 rows are employee grants. Each kind
            // is cached separately with its own key.
            rptcentDirRoleAuthModel = new SelectHelper("select * from np_rptcent_dir_auth where authtype = 1").executeSelect(con, 0, Integer.MAX_VALUE - 1);
            rptcentDirRoleAuthModel.createIndex(new String[]{"dirid", "roleid"});

            rptcentDirEmployeeAuthModel = new SelectHelper("select * from np_rptcent_dir_auth where authtype = 2").executeSelect(con, 0, Integer.MAX_VALUE - 1);
            rptcentDirEmployeeAuthModel.createIndex(new String[]{"dirid", "employeeid"});

            rptcentModel = new SelectHelper("select * from np_rptcent_v").executeSelect(con, 0, Integer.MAX_VALUE - 1);
            rptcentModel.createIndex(new String[]{"id"});

            rptcentRoleAuthModel = new SelectHelper("select * from np_rptcent_auth where authtype = 1").executeSelect(con, 0, Integer.MAX_VALUE - 1);
            rptcentRoleAuthModel.createIndex(new String[]{"id", "dirid", "roleid"});

            rptcentEmployeeAuthModel = new SelectHelper("select * from np_rptcent_auth where authtype = 2").executeSelect(con, 0, Integer.MAX_VALUE - 1);
            rptcentEmployeeAuthModel.createIndex(new String[]{"id", "dirid", "employeeid"});

            rptcentStyleRoleAuthModel = new SelectHelper("select * from np_rptcent_style_auth where authtype = 1").executeSelect(con, 0, Integer.MAX_VALUE - 1);
            rptcentStyleRoleAuthModel.createIndex(new String[]{"id", "stylename", "roleid"});

            rptcentStyleEmployeeAuthModel = new SelectHelper("select * from np_rptcent_style_auth where authtype = 2").executeSelect(con, 0, Integer.MAX_VALUE - 1);
            rptcentStyleEmployeeAuthModel.createIndex(new String[]{"id", "stylename", "employeeid"});
            // Only selects run here. The commit just closes the transaction opened with autocommit
            // off.
            con.commit();
        } catch (Exception e) {
            log.error("Error", e);
            if (con != null)
                try {
                    con.rollback();
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
        } finally {
            if (con != null)
                try {
                    con.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
        }
    }

    private void releaseModels() {
        if (rptcentDirModel != null) {
            rptcentDirModel.freeMemory();
            rptcentDirModel = null;
        }

        if (rptcentDirRoleAuthModel != null) {
            rptcentDirRoleAuthModel.freeMemory();
            rptcentDirRoleAuthModel = null;
        }

        if (rptcentDirEmployeeAuthModel != null) {
            rptcentDirEmployeeAuthModel.freeMemory();
            rptcentDirEmployeeAuthModel = null;
        }

        if (rptcentModel != null) {
            rptcentModel.freeMemory();
            rptcentModel = null;
        }

        if (rptcentRoleAuthModel != null) {
            rptcentRoleAuthModel.freeMemory();
            rptcentRoleAuthModel = null;
        }

        if (rptcentEmployeeAuthModel != null) {
            rptcentEmployeeAuthModel.freeMemory();
            rptcentEmployeeAuthModel = null;
        }

        if (rptcentStyleRoleAuthModel != null) {
            rptcentStyleRoleAuthModel.freeMemory();
            rptcentStyleRoleAuthModel = null;
        }

        if (rptcentStyleEmployeeAuthModel != null) {
            rptcentStyleEmployeeAuthModel.freeMemory();
            rptcentStyleEmployeeAuthModel = null;
        }
    }

    /**
     * Lazily created on first use, which triggers the initial database load.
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
        // Autocommit is off so that fresh decides between commit and rollback itself.
        con.setAutoCommit(false);
        return con;
    }


}
