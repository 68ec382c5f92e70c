/*
 * Parses lines of text copied from a design document into TableDef objects. A line that contains
 * both "表名" and "中文名称" starts a table; the identifier after the first label and the word after the
 * second become the table's names. The following tab-separated lines with at least three fields
 * become ColumnDefs, until a blank line, another header line or a shorter line ends the table.
 * Tables that end up with no columns are dropped.
 */
package com.callebex.npclient.word2db;

import java.util.Vector;

public class WordStringParser {

    public Vector<TableDef> parse(Vector<String> instrs,StringBuffer sberr)
    {
        Vector<TableDef> resultvec = new Vector<TableDef>();
        int idx = 0;
        for(int i=0;i<instrs.size();i++)//for 每行
        {
            String s = instrs.elementAt(i);
            if(s.indexOf("表名") >= 0 && s.indexOf("中文名称") >= 0)
            {
                    //------开始处理表名行
                    String tablename = null;
                    String chname = null;
                    TableDef tempts = null;
                    //将中文的冒号、括号和逗号都变成英文
                    s = replaceAll(s);
                    // Adding 2 skips the two-character label. In the sample line the name stops at
                    // the first character at or above 255, giving "bms_su_supplyplan_doc" without
                    // the text that follows it.
                    idx = s.indexOf("表名")+2;
                    idx = skipSeparators(s,idx);
                    int idx2 = findIdentifierEnd(s,idx);
                    tablename = s.substring(idx,idx2);
                    // Adding 4 skips the label; findWordEnd stops only at spaces and separators,
                    // so "供货计划细单" ends at the space before "类型".
                    idx = s.indexOf("中文名称")+4;
                    idx = skipSeparators(s,idx);
                    idx2 = findWordEnd(s,idx);
                    String subs = s.substring(idx,idx2);
                    chname = subs;
                    tempts = new TableDef(tablename,chname);
                    //-----------结束处理表名行
                    //------处理列行
                    i = parseRows(instrs, i+1, tempts, sberr);
                    // parseRows returns the index of the line that ended the table, or the line
                    // count; stepping back one lets the loop's i++ land on that line again, so a
                    // following header is not skipped.
                    i--;
                    //------至此处理完表的各列字段
                    if(tempts.columns.size() > 0)
                        resultvec.add(tempts);
                  
            }
        }//fore 每行
        
        return resultvec;
    }

    private int parseRows(Vector<String> instrs,int starti,TableDef curts,StringBuffer sberr)
    {
        int retidx = 0;
        String line = null;
        hasret:for(retidx = starti;retidx < instrs.size();retidx++)
        {
            line = instrs.elementAt(retidx);
            if(line.trim().length() ==0)break hasret;
            if(line.indexOf("表名") >= 0 && line.indexOf("中文名称") >= 0)
                break hasret;//遇到又一个表字段开始
            String[] sarr = line.split("\t");
            // split never returns null; fewer than three fields ends the table.
            if(sarr == null || sarr.length < 3)
                break hasret;//没3列了，认为本表结束
            String colname = sarr[0].trim();
            String coltype = replaceAll(sarr[1].trim());
            String colcomment = sarr[2].trim();
            // The document's column heading row matches the column pattern and is skipped here.
            if(colname.equals("字段名称"))continue;
            ColumnDef coldef = new ColumnDef(colname,coltype,colcomment);
            curts.columns.add(coldef);
        }
        return retidx;
    }
    //再向后查，直到空白、分隔符或中文
    private int findIdentifierEnd(String s,int i)
    {
        // Stopping at any character at or above 255 ends an identifier at the first Chinese
        // character, even with no space in between.
        for(;i<s.length();i++)
        {
            char c = s.charAt(i);
            if(c == ' ' || 
               c == '\t' || 
               c == '\r' || 
               c == '\n' || 
               c==':' || c=='(' || c==')' || c>=255)
                break;
        }
        return i;
    }
    //再向后查，直到空白或分隔符
    private int findWordEnd(String s,int i)
    {
        for(;i<s.length();i++)
        {
            char c = s.charAt(i);
            if(c == ' ' || 
               c == '\t' || 
               c == '\r' || 
               c == '\n' || 
               c==':' || c=='(' || c==')' )
                break;
        }
        return i;
    }
    private int skipSeparators(String s,int i)
    {
        // Returns the first non-separator index, or the string length if only separators remain.
        for(;i<s.length();i++)
        {
            char c = s.charAt(i);
            if(
               c == ' ' || 
               c == '\t' || 
               c == '\r' || 
               c == '\n' || 
               c==':' || c=='(' || c==')' )
                continue;
            else break;
        }
        return i;
    }
    
    
    protected String replaceAll(String s)
    {
        // The full-width characters are plain literals to the regex, so each is swapped one for
        // one; column types pass through too, so "Number（12，2）" becomes "Number(12,2)".
        s = s.replaceAll("：", ":");
        s = s.replaceAll("（", "(");
        s = s.replaceAll("）", ")");
        s = s.replaceAll("，", ",");
        return s;
    }

    /**
     * Sample run over one table whose three data rows yield three columns after the heading row is
     * skipped; the result is discarded.
     */
    public static void main(String[] args) {
        WordStringParser wslp = new WordStringParser();
        Vector instrs = new Vector();
        instrs.add("9.7表名: bms_su_supplyplan_doc中文名称：供货计划细单 类型：新增");
        instrs.add("字段名称\t数据类型\t中文含意\t备注说明");
        instrs.add("Ctpurcredit\tNumber(12,2)\t集采资信额度");
        instrs.add("Ctpurdays\tNumber(10)\t集采资信账期");
        instrs.add("recdays\tNumber(10)\t回款账期\t");
        StringBuffer sbb = new StringBuffer();
        wslp.parse(instrs, sbb);
    }
}
