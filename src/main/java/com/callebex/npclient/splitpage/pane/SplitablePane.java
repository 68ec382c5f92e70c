/*
 * JPanel whose layout manager and drop target are the same SpcompManager, which places children
 * inside SplitableRect regions. The constructor splits the root rect horizontally at an absolute
 * position of 100 from the left/top and puts a hint label into each half. addSplit and delSplit
 * work on the region the manager reports as selected: they change the rect tree, clear the
 * selection and lay the panel out again. paint draws split bars and the selection outline over the
 * children.
 */
package com.callebex.npclient.splitpage.pane;

import com.callebex.npclient.splitpage.comp.SpcompManager;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class SplitablePane
    extends JPanel {
    protected SpcompManager compmanager;

    public SplitablePane() {
        SplitableRect top = new SplitableRect();
        // The manager must exist and be the layout before any add call, because children are
        // placed using SplitableRect constraints.
        compmanager = new SpcompManager(top);
        this.setLayout(compmanager);

        // Creating the DropTarget attaches it to this panel, so the local variable is not needed
        // afterwards.
        DropTarget target = new DropTarget(this,
                                           DnDConstants.ACTION_COPY_OR_MOVE,
                                           compmanager);

        // 初始拆分成两个
        top.doSplit(SplitableRect.HORIZONTAL_BAR,
                    SplitableRect.SPLITPOS_ABSOLUTE_LEFTOP,
                    100.0);
        // 两个子区域各加一个提示标签
        this.add(new JLabel("请将左边的表格中的元件拖拽到这里"),
                 top.getChild(0));
        // Each child rect of the root serves as the layout constraint for its label.
        this.add(new JLabel("请将左边的表格中的元件拖拽到这里"),
                 top.getChild(1));
    }

    public void paint(Graphics g) {
        // Children are painted first, so the bars and selection outline appear on top.
        super.paint(g);
        compmanager.paintBar( (Graphics2D) g);
        compmanager.paintSelectrect( (Graphics2D) g);
    }

    public Dimension getPreferredSize() {
        return new Dimension(640, 480);
    }

    public void addSplit() {
        // The modified flag is set before any check, so even a missing selection or a cancelled
        // dialog marks the page as changed.
        compmanager.setEditmodified(true);
        SplitableRect selectRect = compmanager.getSelectedrect();
        if (selectRect == null) {
            JOptionPane.showMessageDialog(null, "用鼠标点击选择要分割的区域", "提示",
                                          JOptionPane.WARNING_MESSAGE);
            return;
        }

        InputsplitDlg dlg = new InputsplitDlg();
        dlg.pack();
        dlg.setVisible(true);

        // Cancelling the dialog leaves the rect tree as it was.
        if (dlg.isOk()) {
            int splitdirection;
            if (dlg.getSplitdirection() == 0) {
                splitdirection = SplitableRect.HORIZONTAL_BAR;
            }
            else {
                splitdirection = SplitableRect.VERTICAL_BAR;
            }

            int splittype;
            if (dlg.getSplittype() == 0) {
                splittype = SplitableRect.SPLITPOS_RELATIVE;
            }
            else if (dlg.getSplittype() == 1) {
                splittype = SplitableRect.SPLITPOS_ABSOLUTE_LEFTOP;
            }
            else {
                splittype = SplitableRect.SPLITPOS_ABSOLUTE_RIGHTBOTTOM;
            }
            // The position comes from getSplitpos, which depends only on the chosen value kind.
            selectRect.doSplit(splitdirection, splittype, dlg.getSplitpos());

            // The selection is cleared, so the next split needs a fresh click.
            compmanager.clearSelected();
            this.invalidate();
            this.validate();
            this.repaint();
        }
    }

    public void delSplit() {
        compmanager.setEditmodified(true);
        SplitableRect selectRect = compmanager.getSelectedrect();
        if (selectRect == null) {
            JOptionPane.showMessageDialog(null, "用鼠标点击选择要取消分割的区域", "提示",
                                          JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The root rect has no parent to merge into, so nothing happens and no message is shown.
        if (selectRect.getParent() == null) {
            return;
        }
        selectRect.getParent().removeSplit(selectRect);
        // After the parent drops the rect, its editing component is removed from the panel so it
        // does not stay as a child.
        if (selectRect.getComp() != null) {
            this.remove(selectRect.getComp().getEditcomp());
        }
        compmanager.clearSelected();
        this.invalidate();
        this.validate();
        this.repaint();
    }

    public void removeComponent() {
        compmanager.removeComponent();
        this.repaint();
    }

    public SpcompManager getCompmanager() {
        return compmanager;
    }

    public void setCompmanager(SpcompManager compmanager) {
        this.compmanager = compmanager;
        // A replacement manager becomes both the layout and, through a new DropTarget, the drop
        // handler.
        this.setLayout(compmanager);
        new DropTarget(this,
                       DnDConstants.ACTION_COPY_OR_MOVE,
                       compmanager);
    }

    public void afterInit() {
        compmanager.afterInit();
    }

    /**
     * The helper changes cursors on this panel and its children.
     */
    SetcursorHelper cursorHelper = new SetcursorHelper(this);

    public void setWaitcursor() {
        cursorHelper.setWaitcursor();
    }
    public void setDefaultcursor() {
        cursorHelper.setDefaultcursor();
    }

    public void splitWholepageLeftempty() {
        compmanager.splitWholepageLeftempty();
    }

    public void splitWholepageRightempty() {
        compmanager.splitWholepageRightempty();
    }

    public void splitWholepageTopempty() {
        compmanager.splitWholepageTopempty();
    }

    public void splitWholepageBottomempty() {
        compmanager.splitWholepageBottomempty();
    }
}
