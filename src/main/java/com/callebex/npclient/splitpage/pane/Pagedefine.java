/*
 * Describes one page: its name, title, display mode, default frame size and the SplitablePane
 * whose component manager holds its components. A static, synchronized registry keeps pages
 * already in memory and finds them by name. The setters for name, title and display type raise a
 * modified flag. isEditmodified also reports changes held by the pane's component manager, and
 * setEditmodified writes both flags.
 */
package com.callebex.npclient.splitpage.pane;

import com.callebex.npclient.splitpage.comp.ISppaneComponent;
import com.callebex.npclient.splitpage.comp.SpcompManager;

import java.awt.Dimension;
import java.util.Vector;

import org.apache.log4j.Category;

public class Pagedefine {
    Category logger = Category.getInstance(Pagedefine.class);

    String pagename;
    String pagetitle;
    SplitablePane splitpane = null;
    public static final String DISPLAY_FRAME = "在窗口显示";
    public static final String DISPLAY_DIALOG = "在对话框显示";
    /**
     * New pages default to DISPLAY_FRAME.
     */
    String displaytype = DISPLAY_FRAME;

    // 在窗口显示时, 缺省的尺寸
    Dimension predefinesize = new Dimension(1000, 700);

    boolean editModified = false;

    // 记录已经在内存中的页面
    public static synchronized void addPage(Pagedefine _page) {
        // Duplicates are not checked; getPage returns the first registered page with a matching
        // name.
        registeredPages.add(_page);
    }

    public static synchronized Pagedefine getPage(String pagename) {
        for (Pagedefine page: registeredPages) {
            // The raw field is compared, not getPagename(), so every registered page needs its
            // name set before a lookup runs.
            if (page.pagename.equals(pagename)) {
                return page;
            }
        }
        // Returns null when no registered page has this name.
        return null;
    }

    public int openFrame(String pagename) {
        return 0;
    }

    public int openDialog(String pagename) {
        return 0;
    }

    static Vector<Pagedefine> registeredPages = new Vector<Pagedefine> ();

    public Pagedefine() {
        splitpane = new SplitablePane();
    }

    public static Pagedefine newPage() {
        return new Pagedefine();
    }

    public String getPagename() {
        // A null name is replaced by "" so callers always get a non-null string.
        if (pagename == null) {
            pagename = "";
        }
        return pagename;
    }

    public void setPagename(String pagename) {
        this.pagename = pagename;
        this.editModified = true;
    }

    public String getDisplaytype() {
        return displaytype;
    }

    public void setDisplaytype(String displaytype) {
        this.displaytype = displaytype;
        this.editModified = true;
    }

    public Dimension getPredefinesize() {
        return predefinesize;
    }

    public void setPredefinesize(Dimension predefinesize) {
        // Unlike the other setters, this one leaves editModified unchanged.
        this.predefinesize = predefinesize;
    }

    public SplitablePane getSplitpane() {
        return splitpane;
    }

    public SpcompManager getCompmanager() {
        return splitpane.getCompmanager();
    }

    public String getPagetitle() {
        return pagetitle;
    }

    public void setPagetitle(String pagetitle) {
        this.pagetitle = pagetitle;
        this.editModified = true;
    }

    public ISppaneComponent getComp(String compname) {
        return this.getCompmanager().getComp(compname);
    }

    public void clearAll() {
        // Children are removed from the pane before the manager clears its own state.
        while (splitpane.getComponentCount() > 0) {
            splitpane.remove(0);
        }
        this.splitpane.getCompmanager().clearAll();
    }

    public boolean isEditmodified() {
        // The page counts as modified if either its own flag or the manager's flag is set.
        if ( editModified) {
            return true;
        }
        if ( splitpane.getCompmanager().isEditmodified()) {
            return true;
        } else {
            return false;
        }
    }

    public void setEditmodified(boolean editmodified) {
        this.editModified = editmodified;
        // Passing false resets both the page flag and the manager flag, so isEditmodified then
        // returns false.
        splitpane.getCompmanager().setEditmodified(editmodified);
    }

}
