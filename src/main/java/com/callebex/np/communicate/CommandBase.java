/*
 * Base of commands sent as a head followed by a type-specific payload. write emits the head first
 * and then calls writeData, so a reader must consume the head before calling readData. The
 * no-argument constructor gives a fresh head with version 0.1.
 */
package com.callebex.np.communicate;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommandBase {
    protected CommandHead commandhead;
    protected CommandBase(CommandHead ch) {
        commandhead = ch;
    }
    protected CommandBase(){
        this.commandhead = new CommandHead();
        commandhead.version = "0.1";
    }
    public void write(OutputStream os) throws Exception {
        commandhead.write(os);
        writeData(os);
    }
    abstract protected void writeData(OutputStream os) throws Exception;
    abstract protected void readData(InputStream is) throws Exception;
    /**
     * Takes a CommandBase parameter, so it overloads rather than overrides Object.equals, and it
     * compares heads only.
     */
    public boolean equals(CommandBase aCommandBase)
    {
        if (commandhead.equals(aCommandBase.commandhead)==false) return false;
        return true;
    }
    public abstract void free();
}
