/*
 * Standalone window for querying the push settings log. It passes its title to the base frame and
 * builds a grid model bound to itself, which supplies the data view behind the window.
 */
package com.callebex.npserver.pushplat.client;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

import java.awt.HeadlessException;

public class Pushactionlog_frame
    extends Steframe
{

    public Pushactionlog_frame() throws HeadlessException
    {
        super("推送设置日志查询");
    }

    protected CSteModel getStemodel()
    {
        return new Pushactionlog_ste(this);
    }
      /**
       * Lets the log window run on its own: pack sizes it to its contents before it is shown.
       */
      public static void main(String[] argv)
      {
        Pushactionlog_frame pushactionlog_frame = new Pushactionlog_frame();
        pushactionlog_frame.pack();
        pushactionlog_frame.setVisible(true);

      }
}
