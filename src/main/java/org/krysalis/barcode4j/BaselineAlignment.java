/*
 * Enumeration-style class defining two shared alignments, top and bottom, which can be looked up
 * by name.
 */
package org.krysalis.barcode4j;

public class BaselineAlignment {

    public static final BaselineAlignment ALIGN_TOP = new BaselineAlignment("top");

    public static final BaselineAlignment ALIGN_BOTTOM = new BaselineAlignment("bottom");

    private String name;

    protected BaselineAlignment(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches without regard to case, so "TOP" returns ALIGN_TOP. Any other name throws
     * IllegalArgumentException, and a null name throws NullPointerException from equalsIgnoreCase.
     */
    public static BaselineAlignment byName(String name) {
        if (name.equalsIgnoreCase(ALIGN_TOP.getName())) {
            return ALIGN_TOP;
        } else if (name.equalsIgnoreCase(ALIGN_BOTTOM.getName())) {
            return ALIGN_BOTTOM;
        } else {
            throw new IllegalArgumentException("Invalid BaselineAlignment: " + name);
        }
    }
    
}
