package com.callebex.np.gui.control;

/**
 * Formatter of free text: the value is the text as typed.
 */
public class CPlainFormatter extends CFormatterbase {
}
