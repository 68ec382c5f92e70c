/*
 * A text field with a CPlainFormatter that inserts text unchanged while canedit is true and drops
 * it otherwise. main shows the field, preset to "123456", in a modal test dialog.
 */
package com.callebex.np.gui.control;

import java.awt.Container;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * 纯文字输入框
 *
 */
public class CPlainTextField extends CFormatTextField {

    public CPlainTextField() {
        super(new CPlainFormatter());
    }

    public void setEnabled(boolean b) {
        super.setEnabled(b);
    }

    public void replaceSelection(String content) {
        if (false == canedit) {
            return;
        }
        super.replaceSelection(content);
    }

    public static void main(String argv[]){

        JDialog d = new JDialog((Frame) null, "Test", true);
        Container contentPane = d.getContentPane();

        CPlainTextField field = new CPlainTextField();
        field.setValue("123456");
        contentPane.add(field);

        d.pack();
        // The dialog is modal, so this call blocks until the dialog is closed.
        d.setVisible(true);
    }
}
