/*
 * Carries an SQL statement with a start row and a row limit, which default to 0 and 100. After the
 * command header it writes them as a string and two shorts, and reads them back in the same order.
 */
package com.callebex.np.communicate;

import java.io.InputStream;
import java.io.OutputStream;

public class SqlCommand extends CommandBase{
    String sql;       //sql语句
    int startRow = 0;            //起始行
    int maxRowCount = 100;       //最大行数

    public SqlCommand(CommandHead commandhead){
        super(commandhead);
    }
    public SqlCommand(String sql) {
        // Sets the header type to "sql", the tag readDataTmp uses to build a SqlCommand.
        commandhead.commandtype = "sql";
        this.sql = sql;
    }
    public String getSql(){
        return sql;
    }
    protected void writeData(OutputStream out__) throws Exception{
        CommandFactory.writeString(sql,out__);
        CommandFactory.writeShort(startRow,out__);
        CommandFactory.writeShort(maxRowCount,out__);
    }
    protected void readData(InputStream in__) throws Exception{
        sql = CommandFactory.readString(in__);
        startRow = CommandFactory.readShort(in__);
        maxRowCount = CommandFactory.readShort(in__);
    }
    /**
     * Takes a SqlCommand, so it overloads rather than overrides Object.equals and is chosen only
     * when the argument is statically a SqlCommand.
     */
    public boolean equals(SqlCommand cmd){
        if(!super.equals(cmd))return false;
        if(!this.sql.equals(cmd.sql))return false;
        if(this.startRow != cmd.startRow)return false;
        if(this.maxRowCount != cmd.maxRowCount)return false;
        return true;
    }
	public int getStartrow() {
		return startRow;
	}
	public void setStartrow(int startrow) {
		this.startRow = startrow;
	}
	public int getMaxrowcount() {
		return maxRowCount;
	}
	public void setMaxrowcount(int maxrowcount) {
		this.maxRowCount = maxrowcount;
	}
	public void free() {
	}
}
