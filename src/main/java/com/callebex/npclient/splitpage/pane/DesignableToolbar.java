/*
 * Builds a horizontal toolbar from the command tree held by an SpcompManager. placeButton clears
 * the panel and sorts the root item's children by code. It adds a plain button for each childless
 * item and a split button for each item with children, whose own children, also sorted, become
 * that button's entries. Every button runs a ToolbarAction that passes its title, command and
 * target method to the constructor's manager through onToolbarcommand. Height is fixed at 27
 * pixels.
 */
package com.callebex.npclient.splitpage.pane;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;
import com.callebex.npclient.splitpage.comp.SpcompManager;
import com.callebex.npclient.splitpage.comp.ToolbarcmdItem;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DesignableToolbar
    extends JPanel {
    /**
     * Every action built here calls this manager, even when placeButton is given a different one;
     * that argument's tree only decides which buttons appear.
     */
    SpcompManager compManager;

    public DesignableToolbar(SpcompManager compmgr) {
        // The label is added before the BoxLayout is set, and it lasts only until placeButton
        // removes every child.
        add(new JLabel("工具条"));
        this.compManager = compmgr;
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    }

    public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();
        // Keeps the width the layout asks for but pins the height to 27, so BoxLayout content
        // cannot make the bar taller.
        return new Dimension(dim.width, 27);
    }

    public void placeButton(SpcompManager compmgr) {
        // Removing index 0 until the panel is empty clears the previous buttons, so repeated calls
        // rebuild the bar instead of adding a second set.
        while (getComponentCount() > 0) {
            this.remove(0);
        }
        ToolbarcmdItem root = compmgr.getRootcmditem();
        Vector children = new Vector();
        // Sorting a copy leaves the order of the root item's own child list as it was.
        children.addAll(root.getChildren());
        // 按照编码排序
        Collections.sort(children, new CodeComparator());

        Iterator iter = children.iterator();
        while (iter.hasNext()) {
            ToolbarcmdItem item = (ToolbarcmdItem) iter.next();
            addItemButton(compmgr, item);
        }
        // The children changed after the panel may already be showing, so it must be laid out and
        // painted again.
        invalidate();
        validate();
        repaint();
    }

    // 按编码排序
    class CodeComparator
        implements Comparator {
        public int compareByCode(ToolbarcmdItem item1, ToolbarcmdItem item2) {
            return item1.getCode().compareTo(item2.getCode());
        }

        /**
         * Both arguments are cast, so lists sorted with this comparator must hold only
         * ToolbarcmdItem objects; the order comes from the items' codes, not from titles or
         * insertion order.
         */
        public int compare(Object obj1, Object obj2) {
            return compareByCode( (ToolbarcmdItem) obj1,
                                 (ToolbarcmdItem) obj2);
        }
    }

    void addItemButton(SpcompManager compmgr, ToolbarcmdItem item) {
        // A childless item gets an ordinary button; any other item gets a split button with its
        // children as entries.
        if (item.getChildren().size() == 0) {
            JideButton btn = new JideButton(createAction(item));
            add(btn);
        }
        else {
            JideSplitButton btn = new JideSplitButton(createAction(item));
            add(btn);
            // Only one level is shown: the children become entries, and their own children are not
            // added anywhere.
            addSubItems(btn, item.getChildren());
        }
    }

    // toolbar的命令，从title来区别
    class ToolbarAction
        extends AbstractAction {
        SpcompManager manager;
        String title;
        String command;
        String targetMethodName; // 目标方法名

        // 按钮上可定义多个命令
        Vector<String> otherCommands = null;
        Vector<String> otherMethods = null;

        public ToolbarAction(String _title,
                             SpcompManager _manager,
                             String _command,
                             String _methodName) {
            super(_title);
            this.title = _title;
            this.manager = _manager;
            this.command = _command;
            this.targetMethodName = _methodName;
            // The ActionEvent command string is the title, not the command field.
            super.putValue(Action.ACTION_COMMAND_KEY, _title);
        }

        public void actionPerformed(ActionEvent evt) {
            // A non-zero result ends the chain. For example, main call returns 0, first extra
            // returns 1: the remaining extras are skipped.
            int ret = manager.onToolbarcommand(title, command, targetMethodName);
            if (ret != 0) {
                return;
            }

            // 执行别的命令
            if (otherCommands != null && otherCommands.size() > 0) {
                for (int i = 0; i < otherCommands.size(); i++) {
                    String cmd = otherCommands.elementAt(i);
                    String methodname = otherMethods.elementAt(i);
                    ret = manager.onToolbarcommand(title, cmd, methodname);
                    if (ret != 0) {
                        return;
                    }
                }
            }
        }
    }

    ToolbarAction createAction(ToolbarcmdItem item) {
        ToolbarAction action = new ToolbarAction(item.getTitle(),
            this.compManager, item.getCommand(), item.getTargetmethodname());
        // The extra command and method lists are attached only here, so only top-level buttons run
        // extra commands.
        action.otherCommands = item.getOthercommands();
        action.otherMethods = item.getOthermethods();

        return action;
    }

    private void addSubItems(JideSplitButton btn,
                             Vector<ToolbarcmdItem> children) {
        Vector<ToolbarcmdItem> list = new Vector<ToolbarcmdItem> ();
        list.addAll(children);
        // 按照编码排序
        Collections.sort(list, new CodeComparator());

        for (ToolbarcmdItem item: list) {
            // Sub-entries carry only their own command and method, with no extra commands.
            ToolbarAction subAction = new ToolbarAction(item.getTitle(),
                this.compManager, item.getCommand(), item.getTargetmethodname());
            btn.add(subAction);
        }
    }

    public static void main(String[] args) {
        byte[] data = new byte[4096];
        String str = "这是要发的消息";
        try {
            byte[] gbk = str.getBytes("gbk");
            System.arraycopy(gbk, 0, data, 0, gbk.length);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
