/*
 * Builds a component-method parameter whose type label is always the component-name label,
 * optionally with an initial value.
 */
package com.callebex.npclient.splitpage.comp;

import com.callebex.npclient.splitpage.method.CompmethodParam;

public class CompnameParam extends CompmethodParam {

    public CompnameParam(String aParamname) {
        super(aParamname,"元件名");
    }
    public CompnameParam(String aParamname,String avalue) {
        super(aParamname,"元件名");
        value = avalue;
    }

}
