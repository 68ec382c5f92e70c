/*
 * Table delegate for CSteModel whose column hook returns null rather than a column array.
 */
package com.callebex.np.gui.ste;

import org.apache.log4j.Category;

public class DefaultTableDelegate extends CSteModel.TableDelegate {
    Category log = Category.getInstance(DefaultTableDelegate.class);

    @Override
    public String[] on_setTableColumns(CSteModel stemodel, String[] tablecolumns) {
        return null;
    }
}
