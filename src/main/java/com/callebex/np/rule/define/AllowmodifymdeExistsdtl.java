/*
 * Rule that matches one fixed rule type name; both process overloads return -1 and setupUI returns
 * true without doing any work.
 */
package com.callebex.np.rule.define;

public class AllowmodifymdeExistsdtl extends Rulebase {
    static String[] ruleTypes={"存在细单允许修改总单"};
    
    public static boolean canProcessruletype(String ruletype){
        // Matching is exact and case-sensitive; a null ruletype gives false.
        for (int i=0; ruleTypes!=null && i<ruleTypes.length;i++){
            if (ruleTypes[i].equals(ruletype)){
                return true;
            }
        }
        return false;
    }
    
    public static String[] getRuleypes(){
        // Hands back the array itself, so changes by a caller alter what canProcessruletype
        // accepts.
        return ruleTypes;
    }
    
    @Override
    public int process(Object caller, int row) throws Exception {
        return -1;
    }    
    
    @Override
    public int process(Object caller) throws Exception {
        return -1;
    }
    
    @Override
    public boolean setupUI(Object caller) throws Exception{
        return true;        
    }
    
    public static void main(String[] argv) {
    }
}
