/*
 * Describes one column assignment. The value comes from a source logical table column, or from a
 * constant when that table name is empty. It names the target column that receives the value, the
 * assignment method, and the default used when the source is empty.
 */
package com.callebex.npserver.databridge.wrapper;

public class Columnassignwrap {
  public String sourcetarget = "";
  /**源逻辑表名
   * 当源数据是常量时需要将此表保持为空
   */
  public String srclogictablename = "";
  /**源列名*/
  public String srccolname = "";
  public String targetcolname = "";
  /**赋值方式*/
  public String assignmethod = "=";
  /**源可否为空*/
  public boolean srccannull = false;
  /**描述*/
  public String memo = "";

  /** 关联字段 */
  public boolean relatecol = false;

    /**
     * 如果源字段为空，则赋为默认值
     */
    public String defaultvalue = "";
}
