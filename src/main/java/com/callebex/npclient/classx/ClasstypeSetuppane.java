/*
 * Form panel for editing one class type row. bind loads the row's values into the fields and
 * remembers the model and row; onconfirm validates the id and type and writes them back into that
 * same row. bind must therefore run before onconfirm. The creator and date fields are read-only
 * display, and the id field is editable only as bind decides.
 */
package com.callebex.npclient.classx;

import com.callebex.np.gui.control.CDateTextField;
import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DecimalHelper;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ClasstypeSetuppane extends JPanel{
    DBTableModel dbmodel;
    int row;
    public ClasstypeSetuppane() {
        CFormlayout f = new CFormlayout(2, 2);
        setLayout(f);
        Dimension labelsize = new Dimension(150, 27);
        Dimension compsize = new Dimension(150, 27);

        JLabel l;
        l = new JLabel("类型ID");
        l.setPreferredSize(labelsize);
        add(l);
        classtypeIdField = new CNumberTextField(0);
        classtypeIdField.setPreferredSize(compsize);
        add(classtypeIdField,new CFormlineBreak());

        l = new JLabel("分类类型");
        l.setPreferredSize(labelsize);
        add(l);
        classtypeField = new CPlainTextField();
        classtypeField.setPreferredSize(compsize);
        add(classtypeField,new CFormlineBreak());

        // This field is not added to the panel. It only carries the row's innertype from bind to
        // onconfirm, which writes it back unchanged.
        innertypeField = new CPlainTextField();
        innertypeField.setPreferredSize(compsize);
        innertypeField.setEditable(false);

        l = new JLabel("创建人");
        l.setPreferredSize(labelsize);
        add(l);
        inputmanField = new CPlainTextField();
        inputmanField.setPreferredSize(compsize);
        inputmanField.setEditable(false);
        add(inputmanField,new CFormlineBreak());
        
        l = new JLabel("创建日期");
        l.setPreferredSize(labelsize);
        add(l);
        creDateField=new CDateTextField();
        creDateField.setPreferredSize(compsize);
        creDateField.setEditable(false);
        add(creDateField,new CFormlineBreak());
    }
    private CPlainTextField classtypeField;
    private CPlainTextField inputmanField;
    private CDateTextField creDateField;
    private CNumberTextField classtypeIdField;
    private CPlainTextField innertypeField;
    
    public void bind(DBTableModel orgdm,int orgrow) {
        // A negative row returns early, keeping the previous model, row and field contents.
        if(orgrow<0)
            return;
        this.dbmodel=orgdm;
        this.row=orgrow;
        classtypeIdField.setText(orgdm.getItemValue(orgrow, "classtypeid"));
        classtypeField.setText(orgdm.getItemValue(orgrow, "classtype"));
        innertypeField.setText(orgdm.getItemValue(orgrow, "innertype"));
        inputmanField.setText(orgdm.getItemValue(orgrow, "inputmanname"));
        creDateField.setText(orgdm.getItemValue(orgrow, "credate"));
        // the id is only editable on a newly inserted row
        boolean pri=(orgdm.getdbStatus(orgrow)==1);
        if(pri)
            classtypeIdField.setEditable(true);
        else
            classtypeIdField.setEditable(false);
    }
    
    /**
     * Returns -1 after showing an error dialog if the id compares equal to zero or the type is
     * blank; otherwise it returns 0.
     */
    public int onconfirm() {
        String s = classtypeIdField.getText();
        if(DecimalHelper.comparaDecimal(s,"0")==0){
            CMessageDialog.errorMessage((Frame) null, "错误", "请输入类型ID");
            return(-1);
        }
        String s1 = classtypeField.getText().trim();
        if(s1.length()==0){
            CMessageDialog.errorMessage((Frame) null, "错误", "请输入类型");
            return(-1);
        }
        // The bounds check skips the write-back when the remembered row no longer exists in the
        // model, for example after rows were removed, yet 0 is still returned.
        if(row>=0&&row<dbmodel.getRowCount()){
            dbmodel.setItemValue(row, "classtypeid", s);
            dbmodel.setItemValue(row, "classtype", s1);
            dbmodel.setItemValue(row, "innertype", innertypeField.getText());
        }
        return(0);
    }
    /**
     * Focus is passed on to the id field, so keyboard entry starts there.
     */
    @Override
    public void requestFocus() {
        super.requestFocus();
        this.classtypeIdField.requestFocus();
    }
    
}
