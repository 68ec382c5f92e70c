/*
 * Configures an approval rule that adds a submit button and a view-workflow button to a form
 * toolbar, and can also bind window-wide hotkeys to the same two commands. The rule text in expr
 * is a colon-separated list of up to twelve fields. process parses it, stores the submit
 * condition, table, status column and fill value on the calling model, then adds the buttons and
 * key bindings. setupUI opens ApproveButtonDialog: its initLayout reads the same field layout into
 * text fields, combo boxes and checkboxes, and its toExpr writes all twelve fields back. Both
 * sides must keep the same field order, and no field may contain a colon, since that is the
 * separator.
 */
package com.callebex.np.rule.define;

import com.callebex.np.demo.ste.Pub_goods_ste;
import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.control.CTextField;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.gui.ste.CModelBase;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.SteActionListener;
import com.callebex.np.util.HotkeyUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * 增加审批按钮
 *
 */
public class AddApprovebuttonRule extends Rulebase {

    /**
     * 可以处理的规则类型
     */
    protected static String[] treatableruletypes = null;

    static {
        // The array holds the single rule type this class accepts; process compares getRuletype
        // against the same literal.
        treatableruletypes = new String[1];

        treatableruletypes[0] = "工具条加审批按钮";
    }

    /**
     * Returns the shared static array itself, not a copy, so a change made through it is also seen
     * by canProcessruletype.
     */
    public static String[] getRuleypes() {
        return treatableruletypes;
    }

    /**
     * Linear exact-match search over the accepted types. A null argument gives false, because
     * equals(null) is false, and the loop guard also covers a null array.
     */
    public static boolean canProcessruletype(String ruletype) {
        for (int i = 0; treatableruletypes != null && i < treatableruletypes.length; i++) {
            if (treatableruletypes[i].equals(ruletype))
                return true;
        }
        return false;
    }

    /**
     * Returns 0 on every normal path, including an empty or too-short expression, a missing
     * toolbar and an unrecognized rule type. Errors such as an unsupported caller or a non-numeric
     * modifier field are thrown instead.
     */
    public int process(Object caller) throws Exception {
        if (expr == null || expr.length() == 0)
            return 0;

        CStetoolbar toolbar = null;
        JFrame parentFrame = null;
        CModelBase mdemodel = null;

        if (getRuletype().equals("工具条加审批按钮")) {
            /*
             * 表达式解释：
             * Expr样式：
             * 送审:提交进入审批流:usestatus=1:查看审批流:查看审批流:np_wf_demo:usestatus:2:S:8:V:8
             * 按钮标题1:按钮提示TIPS1:送审过滤条件:按钮标题2:按钮提示TIPS2:送审前回填状态的表名:状态列名:回填值:送审热键:送审热键修饰键:查看热键:查看热键修饰键
             *
             */
            String[] fields = expr.split(":");
            // split drops trailing empty strings, so an expression whose last fields are empty can
            // count fewer than eight parts and be rejected here. For example, "a:b:c:d:e:f:g:"
            // splits into seven parts.
            if (fields.length < 8) {
                //参数个数不够，直接返回。
                return 0;
            }

            // Fields 0 to 7 are required. The hotkey fields 8 to 11 are read only when present, so
            // an eight-field expression gives both buttons but no key bindings.
            String submitTitle = fields[0];
            String submitTips = fields[1];
            String submitCondition = fields[2];
            String viewTitle = fields[3];
            String viewTips = fields[4];
            String WfTableName = fields[5];
            String WfStatusColName = fields[6];
            String WfStatusValue = fields[7];

            //取得工具条、父窗口和模型，并设置审批流参数
            if (caller instanceof CMasterModel) {
                // CMasterModel is tested before CSteModel, so a caller matching both takes this
                // branch. Here the model later handed to the hotkey actions is the one returned by
                // the frame's getCreatedMdemodel, not the caller.
                toolbar = findToolbar(((CSteModel) caller).getRootpanel());
                parentFrame = (JFrame) (((CSteModel) caller).getParentFrame());
                mdemodel = ((MdeFrame) parentFrame).getCreatedMdemodel();
                ((CSteModel) caller).setSubmitWorkflowExpr(submitCondition);
                ((CSteModel) caller).setWorkflowTablename(WfTableName);
                ((CSteModel) caller).setWorkflowColname(WfStatusColName);
                ((CSteModel) caller).setWorkflowColValue(WfStatusValue);
            } else if (caller instanceof CSteModel) {
                toolbar = findToolbar(((CSteModel) caller).getRootpanel());
                parentFrame = (JFrame) (((CSteModel) caller).getParentFrame());
                // For a plain CSteModel, the caller itself is the model the hotkey actions will
                // drive.
                mdemodel = (CModelBase) caller;

                ((CSteModel) caller).setSubmitWorkflowExpr(submitCondition);
                ((CSteModel) caller).setWorkflowTablename(WfTableName);
                ((CSteModel) caller).setWorkflowColname(WfStatusColName);
                ((CSteModel) caller).setWorkflowColValue(WfStatusValue);

            } else {
                // Any other caller, including null, ends processing here, before any workflow
                // setting, button or hotkey is applied.
                throw new Exception("caller " + caller + " 一定是CSteModel或CMasterModel");
            }


            // The workflow settings were already stored on the caller, so they stay in effect
            // after this return; only the buttons and hotkeys are skipped.
            if (toolbar == null) return 0;

            //增加送审按钮
            addButton(toolbar, submitTitle, submitTips, "np_ste:送审启动审批流");
            //增加查看审批流按钮
            addButton(toolbar, viewTitle, viewTips, "NP_ste:查看审批信息");

            //添加审批快捷键
            if (fields.length >= 10) {
                // Field 8 is the key name and field 9 the modifier bitmask, as written by toExpr.
                // For "S:8", mask 8 is the Alt mask, so the binding is Alt+S. A non-numeric mask
                // makes parseInt throw out of process.
                String key = fields[8];
                int flag = Integer.parseInt(fields[9]);

                // The literal 无 in the key field means no hotkey. A name that HotkeyUtils maps to
                // a code of zero or less is also skipped.
                if (!key.equals("无")) {

                    int keyCode = HotkeyUtils.getKeycode(key);
                    if (keyCode > 0) {
                        // The last argument, false, makes this a key-press stroke rather than a
                        // key-release stroke.
                        KeyStroke submitKey = KeyStroke.getKeyStroke(keyCode, flag, false);
                        JComponent contentpane = (JComponent) parentFrame.getContentPane();
                        // WHEN_IN_FOCUSED_WINDOW on the content pane makes the key fire while any
                        // component in the frame has focus. The input-map value and the action-map
                        // key are the same string as the submit button's command, and
                        // SteActionListener is built with that string and the chosen model.
                        contentpane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(submitKey, "np_ste:送审启动审批流");
                        contentpane.getActionMap().put("np_ste:送审启动审批流", new SteActionListener("np_ste:送审启动审批流", mdemodel));
                    }
                }
            }
            //添加查看快捷键
            if (fields.length >= 12) {
                // Fields 10 and 11 use the same key-name and modifier-mask format for the view
                // button. Both must be present, because this check needs twelve parts.
                String key = fields[10];
                int flag = Integer.parseInt(fields[11]);

                if (!key.equals("无")) {
                    int keyCode = HotkeyUtils.getKeycode(key);
                    if (keyCode > 0) {
                        KeyStroke viewKey = KeyStroke.getKeyStroke(keyCode, flag, false);
                        JComponent contentpane = (JComponent) parentFrame.getContentPane();
                        // Same binding pattern as the submit hotkey, keyed by the view button's
                        // command string.
                        contentpane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(viewKey, "NP_ste:查看审批信息");
                        contentpane.getActionMap().put("NP_ste:查看审批信息", new SteActionListener("NP_ste:查看审批信息", mdemodel));
                    }
                }
            }
        }

        return 0;
    }


    /**
     * 弹出设置对话框编辑规则表达式
     */
    public boolean setupUI(Object caller) throws Exception {
        ApproveButtonDialog dlg = null;

        // The dialog is seeded with the current expression, so existing settings show in its
        // controls.
        dlg = new ApproveButtonDialog(expr);
        dlg.pack();
        dlg.setVisible(true);

        // expr is replaced only when the dialog reports OK. Otherwise the rule keeps its old text
        // and false is returned.
        if (!dlg.getOk()) return false;

        expr = dlg.toExpr();
        return true;
    }

    /**
     * Editor for the twelve-field expression. Each text field maps to one of fields 0 to 7, and
     * each hotkey row maps to a key name plus a modifier mask.
     */
    static class ApproveButtonDialog extends RulesetupDialogbase {

        /**
         * 原始表达式
         */
        String rawExpr = null;

        //送审按钮标题
        CTextField submitTitle = new CTextField("送审", 40);
        //送审按钮提示TIPS
        CTextField submitTips = new CTextField("提交进入审批流", 40);

        //送审按钮使能的条件
        CTextField condition = new CTextField(40);

        //工作流作用的表格
        CTextField tableName = new CTextField(40);
        //查看审批流按钮标题
        CTextField viewTitle = new CTextField("查看审批流", 40);
        //查看审批流按钮提示TIPS
        CTextField viewTips = new CTextField("查看审批流", 40);
        //回填状态时的列名
        CTextField statusColumn = new CTextField("usestatus", 40);
        //回填值
        CTextField fillValue = new CTextField("", 40);
        //送审快捷
        JComboBox submitHotkey = null;
        /**
         * Modifier checkboxes for the submit hotkey; toExpr ORs their masks into field 9.
         */
        JCheckBox submitCtrl = new JCheckBox("ctrl");
        JCheckBox submitAlt = new JCheckBox("alt");
        JCheckBox submitShift = new JCheckBox("shift");
        //查看工作流快捷
        JComboBox viewHotkey = null;
        /**
         * Modifier checkboxes for the view hotkey; toExpr ORs their masks into field 11.
         */
        JCheckBox viewCtrl = new JCheckBox("ctrl");
        JCheckBox viewAlt = new JCheckBox("alt");
        JCheckBox viewShift = new JCheckBox("shift");


        /**
         * 构造函数
         */
        ApproveButtonDialog(String expr) {
            super((Frame) null, "设置新增审批按钮");

            rawExpr = expr;

            // buildLayout must run before initLayout, because the two hotkey combo boxes stay null
            // until buildLayout creates them and initLayout selects items in them. Running
            // initLayout second also lets parsed values override the S, V and Alt defaults set
            // during layout.
            buildLayout();
            initLayout();
            localCenter();

            super.setHelp("设置送审按钮标题，送审按钮帮助信息\n" +
                    "按钮生效的条件如： usestatus=1\n" +
                    "表名：审批流中定义的表名\n" +
                    "送审时回填的状态列列名,回填值\n" +
                    "查看审批流按钮标题，查看审批流按钮帮助信息\n" +
                    "送审热键、查看审批流热键");
        }

        /**
         * 根据表达式赋值
         */
        protected void initLayout() {
            // A null expression is treated as empty, which splits into a single part, so all
            // defaults are kept.
            if (rawExpr == null) rawExpr = "";

            String[] fields = rawExpr.split(":");
            // With fewer than eight parts nothing is loaded, and the field-initializer and
            // buildLayout defaults remain.
            if (fields.length < 8) {
                //参数个数不够，直接返回。
                return;
            }

            String submitTitle = fields[0];
            String submitTips = fields[1];
            String submitCondition = fields[2];
            String viewTitle = fields[3];
            String viewTips = fields[4];
            String WfTableName = fields[5];
            String WfStatusColName = fields[6];
            String WfStatusValue = fields[7];

            this.submitTitle.setText(submitTitle);
            this.submitTips.setText(submitTips);
            this.condition.setText(submitCondition);
            this.viewTitle.setText(viewTitle);
            this.viewTips.setText(viewTips);
            this.tableName.setText(WfTableName);
            this.statusColumn.setText(WfStatusColName);
            this.fillValue.setText(WfStatusValue);

            // Each hotkey part is applied only if the expression reaches it, so an expression of
            // eight to eleven parts fills in only the hotkey settings it contains.
            if (fields.length >= 9) {
                this.submitHotkey.setSelectedItem(fields[8]);
            }

            if (fields.length >= 10) {
                // The mask is tested bit by bit against the standard modifier masks; for example,
                // 10 is 2 | 8, which checks ctrl and alt. A non-numeric part throws
                // NumberFormatException out of the constructor.
                int flag = Integer.parseInt(fields[9]);

                if ((flag & KeyEvent.CTRL_MASK) != 0)
                    this.submitCtrl.setSelected(true);
                if ((flag & KeyEvent.ALT_MASK) != 0)
                    this.submitAlt.setSelected(true);
                if ((flag & KeyEvent.SHIFT_MASK) != 0)
                    this.submitShift.setSelected(true);
            }

            if (fields.length >= 11) {
                viewHotkey.setSelectedItem(fields[10]);
            }

            if (fields.length >= 12) {
                int flag = Integer.parseInt(fields[11]);

                if ((flag & KeyEvent.CTRL_MASK) != 0)
                    this.viewCtrl.setSelected(true);
                if ((flag & KeyEvent.ALT_MASK) != 0)
                    this.viewAlt.setSelected(true);
                if ((flag & KeyEvent.SHIFT_MASK) != 0)
                    this.viewShift.setSelected(true);
            }
        }


        /**
         * 建立GUI布局
         */
        protected void buildLayout() {
            JLabel label;

            Container contentpane = this.getContentPane();
            JPanel jp = new JPanel();
            contentpane.add(jp, BorderLayout.CENTER);

            // Each row is a label with gridwidth RELATIVE followed by a component with REMAINDER,
            // which ends the row, giving a two-column form.
            GridBagLayout g = new GridBagLayout();
            jp.setLayout(g);
            GridBagConstraints c = new GridBagConstraints();

            //送审按钮标题

            c.gridwidth = GridBagConstraints.RELATIVE;
            label = new JLabel("送审按钮标题");
            g.setConstraints(label, c);
            jp.add(label);

            c.gridwidth = GridBagConstraints.REMAINDER;
            g.setConstraints(submitTitle, c);
            jp.add(submitTitle);

            label = new JLabel("送审按钮TIPS");
            c.gridwidth = GridBagConstraints.RELATIVE;
            g.setConstraints(label, c);
            jp.add(label);

            c.gridwidth = GridBagConstraints.REMAINDER;
            g.setConstraints(submitTips, c);
            jp.add(submitTips);

            label = new JLabel("生效条件");
            c.gridwidth = GridBagConstraints.RELATIVE;
            g.setConstraints(label, c);
            jp.add(label);

            c.gridwidth = GridBagConstraints.REMAINDER;
            g.setConstraints(condition, c);
            jp.add(condition);

            label = new JLabel("表名");
            c.gridwidth = GridBagConstraints.RELATIVE;
            g.setConstraints(label, c);
            jp.add(label);

            c.gridwidth = GridBagConstraints.REMAINDER;
            g.setConstraints(tableName, c);
            jp.add(tableName);

            label = new JLabel("状态列名");
            c.gridwidth = GridBagConstraints.RELATIVE;
            g.setConstraints(label, c);
            jp.add(label);

            c.gridwidth = GridBagConstraints.REMAINDER;
            g.setConstraints(statusColumn, c);
            jp.add(statusColumn);

            label = new JLabel("回填值");
            c.gridwidth = GridBagConstraints.RELATIVE;
            g.setConstraints(label, c);
            jp.add(label);

            c.gridwidth = GridBagConstraints.REMAINDER;
            g.setConstraints(fillValue, c);
            jp.add(fillValue);

            //查看按钮标题
            c.gridwidth = GridBagConstraints.RELATIVE;
            label = new JLabel("查看按钮标题");
            g.setConstraints(label, c);
            jp.add(label);

            c.gridwidth = GridBagConstraints.REMAINDER;
            g.setConstraints(viewTitle, c);
            jp.add(viewTitle);

            label = new JLabel("查看按钮TIPS");
            c.gridwidth = GridBagConstraints.RELATIVE;
            g.setConstraints(label, c);
            jp.add(label);

            c.gridwidth = GridBagConstraints.REMAINDER;
            g.setConstraints(viewTips, c);
            jp.add(viewTips);

            label = new JLabel("送审热键");
            c.gridwidth = GridBagConstraints.RELATIVE;
            g.setConstraints(label, c);
            jp.add(label);

            // The hotkey row puts a key combo box and three modifier checkboxes in one nested
            // panel, so they share the single right-hand cell.
            JPanel tmpjp = new JPanel();
            c.gridwidth = GridBagConstraints.REMAINDER;
            g.setConstraints(tmpjp, c);
            jp.add(tmpjp);

            // The default submit hotkey is S with Alt checked; initLayout may replace both
            // afterwards.
            submitHotkey = new JComboBox(HotkeyUtils.getKeynames());
            submitHotkey.setSelectedItem("S");
            tmpjp.add(submitHotkey);
            tmpjp.add(submitCtrl);
            submitAlt.setSelected(true);//默认选中alt
            tmpjp.add(submitAlt);
            tmpjp.add(submitShift);


            label = new JLabel("查看热键");
            c.gridwidth = GridBagConstraints.RELATIVE;
            g.setConstraints(label, c);
            jp.add(label);

            tmpjp = new JPanel();
            c.gridwidth = GridBagConstraints.REMAINDER;
            g.setConstraints(tmpjp, c);
            jp.add(tmpjp);

            // The default view hotkey is V with Alt checked, and initLayout may replace these too.
            viewHotkey = new JComboBox(HotkeyUtils.getKeynames());
            viewHotkey.setSelectedItem("V");
            tmpjp.add(viewHotkey);
            tmpjp.add(viewCtrl);
            tmpjp.add(viewAlt);
            viewAlt.setSelected(true);//默认选中alt
            tmpjp.add(viewShift);
        }

        /**
         * 根据GUI设置，生成表达式
         */
        public String toExpr() {
            // Always writes all twelve fields, in the order process and initLayout read them.
            StringBuffer sb = new StringBuffer();

            sb.append(submitTitle.getText());
            sb.append(":");
            sb.append(submitTips.getText());
            sb.append(":");
            sb.append(condition.getText());
            sb.append(":");
            sb.append(viewTitle.getText());
            sb.append(":");
            sb.append(viewTips.getText());
            sb.append(":");
            sb.append(tableName.getText());
            sb.append(":");
            sb.append(statusColumn.getText());
            sb.append(":");
            sb.append(fillValue.getText());
            sb.append(":");
            sb.append(submitHotkey.getSelectedItem());
            // The mask uses java.awt.Event masks, which have the same values as the KeyEvent masks
            // that initLayout tests. Ctrl plus Shift gives 2 | 1 = 3.
            int flag = 0;
            if (submitCtrl.isSelected())
                flag |= java.awt.Event.CTRL_MASK;
            if (submitAlt.isSelected())
                flag |= java.awt.Event.ALT_MASK;
            if (submitShift.isSelected())
                flag |= java.awt.Event.SHIFT_MASK;
            sb.append(":");
            sb.append(String.valueOf(flag));

            sb.append(":");
            sb.append(viewHotkey.getSelectedItem());
            flag = 0;
            if (viewCtrl.isSelected())
                flag |= java.awt.Event.CTRL_MASK;
            if (viewAlt.isSelected())
                flag |= java.awt.Event.ALT_MASK;
            if (viewShift.isSelected())
                flag |= java.awt.Event.SHIFT_MASK;
            sb.append(":");
            sb.append(String.valueOf(flag));


            return sb.toString();
        }

        /**
         * Ok按钮被点击后触发的动作。在此处可以做输入检查等动作。
         */
        protected void onOk() {
            // Checks run in this order: table name, condition, submit title, view title. The first
            // empty one shows a warning, takes focus and returns without calling super.onOk, so
            // the dialog stays open. Tips, status column and fill value are not checked.
            if (tableName.getText() != null && tableName.getText().length() == 0) {
                super.warnMessage("提示", "表名不能为空");
                tableName.requestFocusInWindow();
                return;
            }
            if (condition.getText() != null && condition.getText().length() == 0) {
                super.warnMessage("提示", "生效条件不能为空");
                condition.requestFocusInWindow();
                return;
            }

            if (submitTitle.getText() != null && submitTitle.getText().length() == 0) {
                super.warnMessage("提示", "送审按钮标题不能为空");
                submitTitle.requestFocusInWindow();
                return;
            }

            if (viewTitle.getText() != null && viewTitle.getText().length() == 0) {
                super.warnMessage("提示", "查看按钮标题不能为空");
                viewTitle.requestFocusInWindow();
                return;
            }
            super.onOk();
        }
    }

    /**
     * Test entry point. It opens the dialog preloaded with a sample expression whose submit key is
     * X. It prints the regenerated expression once after the dialog returns, and again if OK was
     * chosen.
     */
    public static void main(String argv[]) {
        new Pub_goods_ste(null);
        AddApprovebuttonRule.ApproveButtonDialog dlg = new AddApprovebuttonRule.ApproveButtonDialog("送审:提交进入审批流:usestatus=1:查看审批流1:查看审批流:np_wf_demo:usestatus:2:X:8:V:8");
        dlg.pack();
        dlg.setVisible(true);
        System.out.println(dlg.toExpr());
        if (dlg.getOk()) {
            System.out.println(dlg.toExpr());
        }
    }

}
