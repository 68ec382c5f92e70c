/*
 * Declares one callback taking two ints and two selection-mode flags, returning an int.
 */
package com.callebex.np.gui.ste;

public interface CSterowchangeListener
{
    public abstract int onBeforeChangeSelection(int i, int j, boolean togglemode, boolean isMutiSelect);
}
