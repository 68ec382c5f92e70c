/*
 * A text field formatted by CNumberFormatter at the given scale. Each inserted or pasted text
 * keeps only digits, '.', '+' and '-', plus commas when allowcomma is set. When canedit is false,
 * input is dropped.
 */
package com.callebex.np.gui.control;

/**
 * 纯数字输入框-可以带小数点、符号。
 *
 */
public class CNumberTextField extends CFormatTextField {
    int scale = 0;
    //是否允许输入逗号
    boolean allowcomma=false;

    public CNumberTextField(int scale) {
        super(new CNumberFormatter(scale));
        this.scale = scale;
    }


    public void replaceSelection(String content) {
        if(canedit == false)
                  return;

        StringBuffer sb=new StringBuffer();
        char[] cs=content.toCharArray();
        // Characters are filtered one by one, and their position and count are not checked.
        // Example: "1,2a3" becomes "123", or "1,23" with commas allowed, and "--1.2.3" passes
        // through unchanged.
        for(int i=0;i<cs.length;i++){
            char c=cs[i];
            if(c==','){
                if(allowcomma){
                    sb.append(c);
                    continue;
                }
            }
            if(isNumericChar(c)){
                sb.append(c);
            }
        }
        super.replaceSelection(sb.toString());

    }

    static boolean isNumericChar(char c){
        if (c!='.'&&c!='+'&&c!='-'&&(c < '0' || c > '9')) {
            return false;
        }
        return true;
    }

    public boolean isAllowcomma() {
        return allowcomma;
    }

    public void setAllowcomma(boolean allowcomma) {
        this.allowcomma = allowcomma;
    }
}
