/*
 * Provides the tree node for the target table's finish state. Once bind has set ltran and its
 * target logic table has at least one db table, the setup pane shows a hint SQL built from the
 * first target table above a text area. The pane is built once and cached. Otherwise the pane is
 * just a label asking for the target table to be set first.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.npserver.databridge.setup.NodeactionListener;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class FinishmenuNode extends Menutreenode {
    Ltranwrap ltran;

    public FinishmenuNode(NodeactionListener actionListener) {
        super(actionListener);
    }

    @Override
    public String toString() {
        return "目标表结束状态";
    }

    public JComponent getSetuppane() {
        // ltran is dereferenced here, so bind must be called before the pane is requested.
        if (ltran.targetlogictable.dbtables.size() == 0 && ltran.targetlogictable.dbtables.size() == 0)
            return new JLabel("先设置目标表");
        // The pane is built once and reused. Later changes to the target tables do not rebuild the
        // hint text.
        if (panel == null) {
            panel = new FinishSqlPane();
        }
        return panel;
    }

    @Override
    public int onconfirm() {
        if (sqlArea != null) {}
        return 0;
    }

    public void bind(Ltranwrap ltran) {
        this.ltran = ltran;
    }

    JTextArea sqlArea = null;
    private FinishSqlPane panel;

    class FinishSqlPane extends JPanel {
        public FinishSqlPane() {
            setLayout(new CFormlayout(2, 2));
            // get(0) is reached only after getSetuppane has seen a nonzero table count.
            Dbtablewrap wrap = ltran.targetlogictable.dbtables.get(0);
            String sql = "select * from " + wrap.tablename + " where 主键条件 and 下面的条件。查询有返回行表示转换已结束。如usestatus>=2";
            JLabel label = new JLabel(sql);
            add(label, new CFormlineBreak());

            // The text area is stored in the outer node's sqlArea, so onconfirm can reach it.
            sqlArea = new JTextArea();
            sqlArea.setAutoscrolls(true);
            sqlArea.setWrapStyleWord(true);
            JScrollPane scrollPane = new JScrollPane(sqlArea);
            scrollPane.setPreferredSize(new Dimension(500, 300));
            add(scrollPane, new CFormlineBreak());
        }
    }
}
