/*
 * Parses single tagged lines into two lists: lines starting with querycolumn build QueryColumn
 * entries, and lines starting with queryline build SimpleQueryColumn entries. Null, empty or
 * differently tagged lines are ignored. The getters return the stored lists themselves.
 */
package com.callebex.npclient.splitpage.pane;

import com.callebex.npclient.splitpage.comp.SimpleQueryColumn;

import java.util.ArrayList;
import java.util.List;

public class QueryConfig {
	List<SimpleQueryColumn> simpleQueryColumns = new ArrayList<SimpleQueryColumn> ();

	List<QueryColumn> queryColumns = new ArrayList<QueryColumn> ();

    public void readQueryColumn(String line) {
        if (line == null || line.length() == 0) {
            return ;
        }

        if (line.startsWith("<querycolumn>")) {
            // Takes the text between the opening tag and the first "</".
            // "<querycolumn>test:T:m</querycolumn>" yields "test:T:m", so the name is test, the
            // column is required and the flag is m. Without "</" the substring call throws, and
            // fewer than three fields throw ArrayIndexOutOfBoundsException.
            int nCurpos = line.indexOf("</");
            String cols = line.substring("<querycolumn>".length(), nCurpos);
            String[] items = cols.split(":");

            QueryColumn col = new QueryColumn();
            col.setColname(items[0]);
            // Only an exact "T" marks the column as required; any other text means not required.
            col.setMust("T".equals(items[1]));
            col.setFlag(items[2]);
            this.queryColumns.add(col);
        }
    }

    public void readQueryLines(String line) {
        if (line == null || line.length() == 0) {
            return ;
        }

        if (line.startsWith("<queryline>")) {
            int nCurpos = line.indexOf("</");
            // Needs four colon-separated fields, otherwise indexing throws.
            String cols = line.substring("<queryline>".length(), nCurpos);
            String[] items = cols.split(":");

            SimpleQueryColumn col = new SimpleQueryColumn();
            col.setColname(items[0]);
            col.setMust("T".equals(items[1]));
            col.setFlag(items[2]);
            // The fourth field is the operator; "<queryline>test:T:m:=</queryline>" gives op "=".
            col.setOp(items[3]);
            this.simpleQueryColumns.add(col);
        }
    }

    public List<SimpleQueryColumn> getSimpleQuerycolumns() {
        return simpleQueryColumns;
    }

    public List<QueryColumn> getQuerycolumns() {
        return queryColumns;
    }

    public static void main(String[] args) {
        String teststr = "<queryline>test:T:m:=</queryline>";

        QueryConfig cfg = new QueryConfig();
        cfg.readQueryLines(teststr);

        teststr = "<querycolumn>test:T:m</querycolumn>";
        cfg.readQueryColumn(teststr);
    }
}
