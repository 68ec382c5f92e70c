/*
 * Callbacks a lookup dialog makes to its owner: on a value change it returns a CALLBACK_* code
 * that keeps, closes or resets the dialog. It also asks the owner to validate the chosen row and
 * reports ok, ok-and-continue and cancel.
 */
package com.callebex.np.gui.control;

public interface Hovcallback {
  public final static int CALLBACK_DONOTHING=0;//只是不关闭对话框
  public final static int CALLBACK_DOCLOSE=1; //关闭对话框
  public final static int CALLBACK_DORESET=2; //清空已重新输入

/**
 * 选择完成后回调，返回CALLBACK_*之一
 *
 */
int hovcallback_itemvaluechanged(int row, String currentcolumn, String strvalue, DBTableModel model);

/**
 * 检查选择完成的datatable是否合法，
 * 比方，gsp是否合法(过期)就在这里检测
 * @param currow 选择的行
 * @return 是否合法
 */
boolean hovcallback_checkresult(int currow,/*选择的哪一行*/DBTableModel model, CTable uitable);

public void hovcallback_ok(int currow,/*选择的哪一行*/DBTableModel model, CTable uitable);

public void hovcallback_cancel();

public void hovcallback_okcontinue(int currow,/*选择的哪一行*/DBTableModel model, CTable uitable);


}
