/*
 * Plain data holder that pairs a code-translation type with its name.
 */
package com.callebex.npserver.databridge.wrapper;

public class Codetranerwrap {
  /**编码类型*/
  public String codetrantype;
  /**名称*/
  public String codetranname;
}
