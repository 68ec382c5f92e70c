/*
 * A multi-select lookup dialog whose table model, default SQL, query condition and description all
 * return null; showDialog passes its arguments unchanged to CMultiHov.
 */
package com.callebex.qf.setup;

import com.callebex.np.gui.control.CMultiHov;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;

import java.awt.Frame;

import javax.swing.table.TableModel;

public class QfexprHov extends CMultiHov{
    protected TableModel createTablemodel() {
        return null;
    }

    public String getDefaultsql() {
        return null;
    }

    public Querycond getQuerycond() {
        return null;
    }

    public String getDesc() {
        return null;
    }

    @Override
    public DBTableModel showDialog(Frame parent, String title, String colname, String value,
					   String otherwheres) {
        return super.showDialog(parent, title, colname, value, otherwheres);
    }
    
}
