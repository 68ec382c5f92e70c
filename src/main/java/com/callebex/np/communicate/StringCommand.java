/*
 * Wraps one text value, written and read after the command header as a single string; getString
 * and toString both return it, null until it is set.
 */
package com.callebex.np.communicate;

import java.io.InputStream;
import java.io.OutputStream;

public class StringCommand extends CommandBase {
    protected String str = null;
    public StringCommand(CommandHead commandhead){
        super(commandhead);
    }
    public StringCommand(String text) {
        // Sets the header type to "string", the tag readDataTmp maps back to StringCommand.
        commandhead.commandtype = "string";
        this.str = text;
    }
    protected void writeData(OutputStream out__) throws Exception{
        CommandFactory.writeString(str,out__);
    }
    protected void readData(InputStream in__) throws Exception{
        str = CommandFactory.readString(in__);
    }
    /**
     * Named equal, so it sits beside Object.equals rather than replacing it; it compares the base
     * fields, then the text.
     */
    public boolean equal(StringCommand cmd){
        if(!super.equals(cmd))return false;
        if(!this.str.equals(cmd.str))return false;
        return true;
    }
    public String getString() {
        return str;
    }
    public void free() {

    }
    public String toString(){
      return str;
    }
  public void setValue(String text) {
    this.str = text;
  }
}
