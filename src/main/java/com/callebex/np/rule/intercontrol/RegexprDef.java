/*
 * Pairs a display title with a pattern. The two static presets supply the titles that RegexprDlg
 * lists and matches to decide how to build an expression.
 */
package com.callebex.np.rule.intercontrol;

/**
 * 正则表达式的定义
 */
public class RegexprDef {
    public String title="任意字母数字"; //用途标题
    public String regexpr="^\\w*$";

    public RegexprDef(String title,String regexpr){
        this.title = title;
        this.regexpr= regexpr;
    }

    public static RegexprDef anychar=new RegexprDef("任意字母数字","^\\w*$");
    public static RegexprDef numbers=new RegexprDef("n位数字","^\\d{1,}$");
}
