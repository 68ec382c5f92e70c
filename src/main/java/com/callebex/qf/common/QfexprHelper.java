/*
 * Rewrites approval-flow expressions against the business document held by a Qfinstance and
 * evaluates them. Fields are written as {总单.x} for the master model and {细单.x} for the detail
 * model. replaceDataitem turns column titles into column names, and replaceDataitemvalue
 * substitutes a row's values into column-name tokens. calcExpr runs replaceDataitem and passes the
 * result, together with the flow's data-item map, to QfDataitemcalcer. setQfinst must be called
 * first, because every method reads qfinst.
 */
package com.callebex.qf.common;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Iterator;

/**
 *
 * <p>Title: 审批流运行期表达式解析</p>
 */
public class QfexprHelper {
    Qfinstance qfinst;

    public QfexprHelper() {
    }

    public Qfinstance getQfinst() {
        return qfinst;
    }

    public void setQfinst(Qfinstance qfinst) {
        this.qfinst = qfinst;
    }

    /**
     *
     * @param row int
     * @param dtlrows int[]
     * @param expr String
     * @return String
     */
    public String calcExpr(int row,int[] dtlrows,String expr) throws Exception {
        // The calcer receives the column-name form of the expression, and row and dtlrows are
        // passed to it unchanged.
        DBTableModel dm = qfinst.getOpdm();
        expr = replaceDataitem(expr);
        QfDataitemcalcer calcer = new QfDataitemcalcer(dm, qfinst.getOpdtldm());
        calcer.setDataitemnamevaluemap(qfinst.getQf().getDataitemnamevaluemap());
        return calcer.calc(row,dtlrows, expr);
    }

    /**
     * 把表达式中以列标题表示的{总单.标题}、{细单.标题}替换为以列名表示的形式
     * @param expr String
     * @return String
     */
    public String replaceDataitem(String expr) throws Exception {
        // 替换主表项
        DBColumnDisplayInfo cd;
        for (Iterator iter = qfinst.getOpdm().
             getDisplaycolumninfos().iterator(); iter.hasNext(); ) {
            cd = (DBColumnDisplayInfo) iter.next();
            // The "行号" column is skipped in both models, so any token naming it stays as written.
            if(cd.getColname().equals("行号"))
                continue;
            String empitemname=cd.getTitle();
            String dbitemname=cd.getColname();
            // With a master column titled 金额 and named je, "{总单.金额}>100" becomes "{总单.je}>100".
            // Text outside the braces is untouched.
            expr = replaceSubstring(expr, "{总单." + empitemname + "}",
                                    "{总单." + dbitemname + "}");
        }

        // 替换从表项
        if (qfinst.getOpdtldm() != null) {
            // Detail tokens are rewritten only when a detail model is set; otherwise {细单.…} tokens
            // keep their title form.
            for (Iterator iter = qfinst.getOpdtldm().
                 getDisplaycolumninfos().iterator(); iter.hasNext(); ) {
                cd = (DBColumnDisplayInfo) iter.next();
                if(cd.getColname().equals("行号"))
                    continue;
                String empitemname=cd.getTitle();
                String dbitemname=cd.getColname();
                expr = replaceSubstring(expr, "{细单." + empitemname + "}",
                                        "{细单." + dbitemname + "}");
            }
        }
        return expr;
    }

    public String replaceDataitemvalue(int row, String expr) throws Exception {
        String dbitemname;// 数据库字段名
        Object itemvalue;// 字段值
        String itemtype; // 字段类型
        DBTableModel dm = qfinst.getOpdm();
        DBTableModel dtldm = qfinst.getOpdtldm();

        // 替换主表项
        for (DBColumnDisplayInfo cd : dm.getDisplaycolumninfos()) {
            if(cd.getColname().equals("行号"))
                continue;
            dbitemname = cd.getColname();
            itemtype = cd.getColtype();

            itemvalue = dm.getItemValue(row, dbitemname);
            // Date and varchar values are wrapped in single quotes, and other types are inserted
            // bare: a varchar value abc gives 'abc', and a number 120 gives 120.
            if((itemtype.equals("date") || itemtype.equals("varchar")) )
                itemvalue = "'" + itemvalue + "'";
            // Only column-name tokens are matched here, such as replaceDataitem produces; title
            // tokens pass through unchanged.
            expr = this.replaceSubstring(expr, "{总单." + dbitemname + "}",
                                    itemvalue + "");
        }

        // 替换从表项,只取第一条值
        if (dtldm != null) these:{
            // Only detail row 0 supplies values. With no detail rows the labelled block exits and
            // the {细单.…} tokens remain in the expression.
            if(dtldm.getRowCount()<=0)
                break these;
            for (DBColumnDisplayInfo cd : dtldm.getDisplaycolumninfos()) {
                if(cd.getColname().equals("行号"))
                    continue;
                dbitemname = cd.getColname();
                itemtype = cd.getColtype();

                itemvalue = dtldm.getItemValue(0, dbitemname);

                if((itemtype.equals("date") || itemtype.equals("varchar")) )
                    itemvalue = "'" + itemvalue + "'";

                expr = this.replaceSubstring(expr, "{细单." + dbitemname + "}",
                                        itemvalue + "");
            }

        }
        return expr;
    }


    /**
     * 把code中所有的oldvalue替换为newvalue
     * @param code String
     * @param oldvalue String
     * @param newvalue String
     * @return String
     */
    private static String replaceSubstring(String code, String oldvalue,
                                           String newvalue) {
        StringBuffer buf = new StringBuffer();
        int offset = 0;
        // Each match copies the gap before it plus newvalue, then resumes after the match, so
        // inserted text is never scanned again. For "3+{金额}>100" the match at 2 copies "3+" and
        // "total", the offset moves to 6, no further match is found, and ">100" is appended. Every
        // caller passes a non-empty oldvalue, which the offset needs in order to advance.
        for (; ; ) {
            int prevoffset = offset;
            offset = code.indexOf(oldvalue, offset);
            if (offset < 0) {
                buf.append(code.substring(prevoffset));
                break;
            } else {
                if (offset > prevoffset)
                    buf.append(code, prevoffset, offset);
                buf.append(newvalue);
                offset += oldvalue.length();
            }
        }
        return buf.toString();
    }

    /**
     * Prints 3+total>100, as traced in replaceSubstring.
     */
    public static void main(String[] args) {
       String s=replaceSubstring("3+{金额}>100","{金额}","total");
       System.out.println(s);
    }

}
