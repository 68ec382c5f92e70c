/*
 * Holds one position and size as a Rectangle built from x, y, width and height.
 */
package com.callebex.npserver.rptcenter.setup;

import java.awt.Rectangle;

public class Posinfo
{
  public Rectangle rect;

  public Posinfo(int x, int y, int width, int height)
  {
    rect = new Rectangle(x, y, width, height);
  }
}
