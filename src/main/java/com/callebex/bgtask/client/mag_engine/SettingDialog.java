/*
 * Dialog for editing a task's trigger Setting: the run type chosen by radio button, begin time,
 * interval, weekdays, days of the month, and a catch-up policy with a validity period.
 * Construction builds the trigger and bottom panels, then copies the Setting into the controls
 * through showSetting. getSetting copies the controls back into the same Setting object. The radio
 * buttons and the redo box also write the run type and redo flag into the Setting as soon as they
 * change. OK validates through getSetting and checkSetting, sets the ok flag and hides the dialog,
 * so callers read isOk after it closes.
 */
package com.callebex.bgtask.client.mag_engine;

import com.callebex.bgtask.comm.entity.Setting;
import com.callebex.bgtask.comm.triger.TriggerFactor;
import com.callebex.bgtask.comm.triger.TriggerType;
import com.callebex.bgtask.comm.utils.DateHelper;
import com.callebex.bgtask.ui.CTimeOnlyTextField;
import com.callebex.np.gui.control.CButton;
import com.callebex.np.gui.control.CCheckBox;
import com.callebex.np.gui.control.CDatetimeTextField;
import com.callebex.np.gui.control.CLabel;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.CPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

public class SettingDialog extends JDialog implements ActionListener{
	/**
	 * When false, OK closes the dialog with ok left false instead of validating; the value is set
	 * through setCanEdit.
	 */
	private boolean canEdit = true;

	private void addSpacers(Container content) {
		content.add(new JLabel("    "), BorderLayout.WEST);
		content.add(new JLabel("    "), BorderLayout.EAST);
	}
	/**
	 * Builds a dialog with no owner. The setting must be non-null, because init reads its fields
	 * straight away.
	 */
	public SettingDialog(Setting setting) throws HeadlessException {
		this.setting = setting;
		init();
	}

	public SettingDialog(JFrame owner, Setting setting, boolean modal) throws HeadlessException {
		super(owner, modal);
		this.setting = setting;
		init();
	}
	public SettingDialog(JFrame owner, Setting setting, String title, boolean modal) throws HeadlessException {
		this(owner, setting, modal);
		this.setTitle(title);

	}
	/**
	 * Only replaces the reference. The controls are not refreshed, and a later getSetting writes
	 * the current control values into the new object.
	 */
	public void setSetting(Setting setting) {
		this.setting = setting;
	}
	/**
	 * Order matters: showSetting fills controls that buildTriggerPanel and buildRedoPanel create,
	 * and bottomPanel must exist before buildRedoPanel adds to it.
	 */
	private void init() {
		contentPane = this.getContentPane();
		contentPane.setLayout(new BorderLayout());
		triggerPanel = new CPanel(new BorderLayout());
		TitledBorder border = new TitledBorder("触发设置");
		border.setTitleColor(Color.BLUE);
		triggerPanel.setBorder(border);

		contentPane.add(triggerPanel,BorderLayout.CENTER);
		buildTriggerPanel();

		bottomPanel = new CPanel(new BorderLayout());
		contentPane.add(bottomPanel,BorderLayout.SOUTH);
		buildRedoPanel();
		addSpacers(contentPane);
		this.showSetting(setting);

	}
	/**
	 * Expects non-null weeks, days and redoflag, since they are split or compared without a check.
	 */
	private void showSetting(Setting setting) {
		System.out.println("更新UI的setting：" + setting);
		String time = setting.getBeginTime();
		String rType = setting.getRunType();
		String iTime = setting.getIntervaltime();
		String weekString = setting.getWeeks();
		String dayString = setting.getDays();
		String redoflag = setting.getRedoflag();
		String tTime = setting.getValiditytime();
		String tDays = setting.getValiditydays();
		//通过任务的触发类型的值，获取任务的触发类型。
		TriggerType type =TriggerFactor.getTriggerTypeByValue(rType);
		//再通过任务的触发类型的值获取对应的RadioButton
		JRadioButton satateRButton = radioButtonsByValue.get(rType);
		//把显示设置页面的RadioButton选中
		if (satateRButton!=null) {
			triggerGroup.setSelected(satateRButton.getModel(), true);
		}
		beginTimeField.setText(time);
		intervalTimeField.setText(iTime);
		trimTrailingComma(weekString);
		//把以逗号分割的字符串，转为字符数组
		String[] weeks = weekString.split(",");
		//把所有通过  setting的panel中的JCheckBox选中
		for (String string : weeks) {
			// Each entry is a weekBoxes index as written by collectChecked. An empty string makes
			// valueOf throw, the catch ignores it, and no box is checked.
			try {
				Integer index = Integer.valueOf(string);
				if (index!=-1) {
					weekBoxes.get(index).setSelected(true);
				}
			} catch (Exception e) {
			}

		}
		trimTrailingComma(dayString);
		String[] days = dayString.split(",");
		for (String string : days) {
			try {
				// Days are stored as day_of_month labels, so each label is mapped back to a box
				// position; -1 means no match.
				Integer index = DateHelper.getDayIndex(string);
				if (index!=-1) {
					monthDayBoxes.get(index).setSelected(true);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

		}
		// Shows the card registered under the type's name in buildTriggerPanel; an unknown run
		// type leaves the current card.
		if (type!=null&&!type.getName().equals("")) {
			cardLayout.show(cardPanel, type.getName());
		}
		// Only "1" checks the redo box. When this changes the box's state, redoListener fires,
		// enables the validity fields and writes the flag back.
		redoCheckBox.setSelected(redoflag.equals("1")?true:false);
		this.validityTimeField.setText(tTime);
		this.validityDaysField.setText(tDays);
	}



	/**
	 * For each TriggerType from TriggerFactor, adds a radio button to the period column and a card
	 * keyed by the type's name. It also maps the type's value to its button so showSetting can
	 * select it. Only the interval, weekly and monthly cards get controls, and once is
	 * preselected.
	 */
	private void buildTriggerPanel() {

		width = 500;
		height = 600;

		CPanel trigger = new CPanel(new GridLayout(4,1));

		trigger.setBorder(new TitledBorder("周期"));
		trigger.setSize(width, height);
		triggerPanel.add(trigger,BorderLayout.WEST);

		triggerGroup = new ButtonGroup();


		detailPanel = new CPanel(new BorderLayout());

		CPanel beginTimePanel = new CPanel(new FlowLayout(FlowLayout.LEFT));
		CLabel timeLabel = new CLabel("开始时间");
		beginTimeField = new CDatetimeTextField();
		beginTimeField.setText(DateHelper.getDateString());

		nowButton = new CButton("置为当前时间");
		nowButton.addActionListener(this);
		beginTimePanel.add(timeLabel);
		beginTimePanel.add(beginTimeField);
		beginTimePanel.add(nowButton);
		detailPanel.add(beginTimePanel,BorderLayout.NORTH);

		cardPanel = new CPanel();
		detailPanel.add(cardPanel,BorderLayout.CENTER);
		radioButtonsByValue = new HashMap<String, JRadioButton>();
		cardLayout = new CardLayout();
		cardPanel.setLayout(cardLayout);
		triggerPanel.add(detailPanel);
		triggerPanel.setSize(800, 1000);
		//遍历Trigger枚举，把天、周、月对应的panel的等进行初始化
		Iterator<TriggerType> it = TriggerFactor.getIterator();
		while(it.hasNext()){
			TriggerType t = it.next();
			JRadioButton rb = new JRadioButton(t.getName());
			rb.addActionListener(this);
			triggerGroup.add(rb);

			trigger.add(rb);

			CPanel p = new CPanel(new BorderLayout());
			cardPanel.add(p, t.getName());
			cardPanel.setBorder(new TitledBorder("详细"));

			radioButtonsByValue.put(t.getValue(), rb);
			switch(t){
			case once:
				triggerGroup.setSelected(rb.getModel(), true);
				break;
			case interval:
				CPanel ip = new CPanel(new FlowLayout(FlowLayout.LEFT));
				ip.add(new CLabel("间隔时分秒："));
				intervalTimeField = new CTimeOnlyTextField(false);

				ip.add(intervalTimeField);

				intervalDayButton = new CButton("间隔一天");
				intervalDayButton.addActionListener(this);
				ip.add(intervalDayButton);
				p.add(ip);

				break;
			case weekly:
				p.setLayout(new FlowLayout(FlowLayout.LEFT));
				weekBoxes = new Vector<JCheckBox>();
				Vector<JCheckBox> v_jcb = new Vector<JCheckBox>(7);
				for (int i = 0; i < DateHelper.weekDays.length; i++) {
					JCheckBox cb = new JCheckBox();
					cb.setText(DateHelper.weekDays[i]);
					weekBoxes.add(cb);
					v_jcb.add(cb);
				}
				// The boxes are shown starting at index 1, with index 0 placed last. weekBoxes
				// keeps the original order, so saved indexes still follow DateHelper.weekDays.
				for (int i = 0; i < v_jcb.size(); i++) {
					if (i!=v_jcb.size()-1) {
						p.add(v_jcb.get(i+1));
					}else {
						p.add(v_jcb.get(0));
					}

				}
				break;
			case monthly:
				// Five rows of seven give 35 cells for the day_of_month labels.
				p.setLayout(new GridLayout(5,7));

				monthDayBoxes = new Vector<JCheckBox>();
				for(String s : DateHelper.day_of_month){
					JCheckBox cb = new JCheckBox();
					cb.setText(s);
					p.add(cb);
					monthDayBoxes.add(cb);
				}
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Builds the catch-up row and the OK/Cancel buttons. The validity fields start disabled until
	 * the redo box is checked.
	 */
	private void buildRedoPanel(){
		CPanel p = new CPanel();
		TitledBorder border = new TitledBorder("补做策略");
		border.setTitleColor(Color.blue);
		p.setBorder(border);
		redoCheckBox = new CCheckBox();
		redoCheckBox.setText("过期未执行任务是否重新执行");
		redoCheckBox.addItemListener(redoListener);
		CLabel timeLabel = new CLabel("时:分:秒");
		validityTimeField = new CTimeOnlyTextField();
		validityTimeField.setEnabled(false);
		CLabel dayLabel = new CLabel("天");
		validityDaysField = new CNumberTextField(0);
		validityDaysField.addKeyListener(new KeyAdapter() {
			//限制天数的输入长度
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.getSource() instanceof CNumberTextField) {
					CNumberTextField field = (CNumberTextField)e.getSource();
					// Once the text reaches six characters, the handler warns and keeps the first
					// five; for example, typing 123456 leaves 12345.
					if (field.getText().length()>=6) {
						JOptionPane.showMessageDialog(SettingDialog.this, "输入天数过大!");
						field.setText(field.getText().substring(0, 5));
					}
				}

				super.keyReleased(e);
			}
		});
		validityDaysField.setPreferredSize(new Dimension(50, 18));
		validityDaysField.setEnabled(false);
		p.add(redoCheckBox);
		p.add(validityDaysField);
		p.add(dayLabel);
		p.add(validityTimeField);
		p.add(timeLabel);
		CPanel op = new CPanel(new FlowLayout(FlowLayout.CENTER));
		okButton = new CButton("确定");
		cancelButton = new CButton("取消");
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		op.add(okButton);
		op.add(cancelButton);
		bottomPanel.add(op,BorderLayout.SOUTH);
		bottomPanel.add(p,BorderLayout.CENTER);
		addSpacers(bottomPanel);
	}

	/**
	 * Field initializers run before the constructor body, so this listener exists when init calls
	 * buildRedoPanel. It writes the redo flag into setting at once, not only on OK.
	 */
	ItemListener redoListener = new ItemListener(){

		@Override
		public void itemStateChanged(ItemEvent e) {
			boolean selected = redoCheckBox.isSelected();
			validityTimeField.setEnabled(selected);
			validityDaysField.setEnabled(selected);
			setting.setRedoflag(selected==true?"1":"0");

		}
	};
	private ButtonGroup triggerGroup;

	private CardLayout cardLayout;
	private CTimeOnlyTextField intervalTimeField;
	private CButton intervalDayButton;
	private int width, height;
	private HashMap<String, JRadioButton> radioButtonsByValue;
	private CPanel cardPanel;
	private Vector<JCheckBox> weekBoxes;
	private Vector<JCheckBox> monthDayBoxes;
	private CPanel detailPanel;
	private CCheckBox redoCheckBox;
	private CTimeOnlyTextField validityTimeField;
	private CNumberTextField validityDaysField;

	@Override
	public void actionPerformed(ActionEvent e) {
		System.out.println(e.getActionCommand());
		// Dispatches on the action command, which for these buttons is their label text, so
		// renaming a button means changing the matching branch too.
		String actionCommand = e.getActionCommand();
		
		if (actionCommand.equals("置为当前时间")) {
			beginTimeField.setText(DateHelper.getDateString());
		}
		else if (actionCommand.equals("确定")) {
			// A locked task closes the dialog as if it were cancelled.
			if (!canEdit) {
				JOptionPane.showMessageDialog(this, "任务为启动状态，设置信息无法修改！");
				ok = false;
				this.setVisible(false);
				update(this.getGraphics());
				return;
			}
			//需要检测设置是否完整
			try {
				// getSetting writes the control values into setting before the check, so they are
				// stored even if validation fails and the dialog stays open.
				checkSetting(this.getSetting());
				ok = true;
			} catch (Exception e2) {
				JOptionPane.showMessageDialog(this, e2.getMessage());
				return;
			}
			this.setVisible(false);
			update(this.getGraphics());
		}
		else if (actionCommand.equals("取消")) {
			ok = false;
			this.setVisible(false);
			update(this.getGraphics());
		}
		else if (e.getSource() instanceof JRadioButton) {
			//如果选择的是RadioButton
			String triggerValue = TriggerFactor.getTriggerValueByName(actionCommand);
			if (triggerValue==TriggerType.once.getValue()) {
				redoCheckBox.setEnabled(true);
			}else {
				redoCheckBox.setSelected(false);
				redoCheckBox.setEnabled(false);
			}
			this.setting.setRunType(triggerValue);
			cardLayout.show(cardPanel, actionCommand);
		}
		else if ("间隔一天".equals(actionCommand)) {
			intervalTimeField.setText("24:00:00");
		}
		else{
			System.out.println("事件："+actionCommand+"未处理！");
		}
	}
	/**
	 * Run types 2, 3 and 4 are the interval, weekly and monthly types named in the messages, and
	 * each needs its own field filled. When the redo flag is 1, the validity time and days, as
	 * converted by DateHelper.getTime, must add up to more than zero.
	 */
	private void checkSetting(Setting setting)  throws Exception{
		if (setting.getRunType().equals("2")&&(setting.getIntervaltime()==null
				||setting.getIntervaltime().equals("00:00:00"))) {
			throw  new Exception("触发周期：间隔类型，请设置正确间隔时间，否则任务无法执行");
		}else if (setting.getRunType().equals("3")&&(setting.getWeeks()==null
				||setting.getWeeks().length()<1)) {
			throw  new Exception("触发周期：每周类型，请至少选择一天，否则任务无法执行");
		}else if (setting.getRunType().equals("4")&&(setting.getDays()==null
				||setting.getDays().length()<1)) {
			throw  new Exception("触发周期：每月类型，请至少选择一天，否则任务无法执行");
		}
		long tTime = DateHelper.getTime(setting.getValiditytime(), "HH:mm:ss");
		long days = DateHelper.getTime(setting.getValiditydays(), "天");
		if (setting.getRedoflag().equals("1")&&(tTime+days)<=0) {
			throw  new Exception("请填写正确的补做有效期时间，否则任务无法过期补做");
		}

	}
	/**
	 * Writes the control values into the held setting and returns that same object.
	 */
	public Setting getSetting(){
		setting.setBeginTime(beginTimeField.getText());
		setting.setIntervaltime(intervalTimeField.getText());
		setting.setWeeks(collectChecked("week"));
		setting.setDays(collectChecked("day"));
		// The begin time is split on spaces and its second part becomes the run time, so the field
		// text must contain a space.
		String time = beginTimeField.getText().split(" ")[1];
		setting.setRunTime(time);
		setting.setValiditytime(this.validityTimeField.getText());
		setting.setValiditydays(this.validityDaysField.getText());
		// An empty or missing run type defaults to 1.
		if (setting.getRunType()==null||setting.getRunType().equals("")) {
			setting.setRunType("1");
		}
		return setting;
	}
	/**
	 * Returns the checked items separated by commas: box indexes for "week" and day_of_month
	 * labels for "day". For example, week boxes 1 and 3 checked give "1,3".
	 */
	private String collectChecked(String value){
		StringBuilder sb = new StringBuilder("");
		Vector<JCheckBox> boxes;
		if (value.equals("week")) {
			boxes = weekBoxes;
		}else {
			boxes = monthDayBoxes;
		}
		for(int i = 0; i < boxes.size(); i++){
			JCheckBox jcb = boxes.get(i);
			if(jcb.isSelected()){
				if (value.equals("day")) {
					sb.append(DateHelper.day_of_month[i]);
				}else {
					sb.append(i);
				}
				sb.append(",");
			}
		}
		return trimTrailingComma(sb.toString());
	}

	/**
	 * Removes one trailing comma; collectChecked never leaves more than one.
	 */
	private String trimTrailingComma(String str){
		if(str.endsWith(",")){
			str = str.substring(0, str.lastIndexOf(","));
			trimTrailingComma(str);
		}
		return str;
	}
	/**
	 * True only after OK has passed checkSetting; Cancel and the locked case set it to false.
	 */
	public boolean isOk() {
		return ok;
	}
	private boolean ok = false;
	private Setting setting = null;
	private Container contentPane = null;
	private CPanel triggerPanel = null;
	private CPanel bottomPanel = null;
	private CDatetimeTextField beginTimeField = null;
	private CButton nowButton = null;
	private CButton okButton;
	private CButton cancelButton;
	/**
	 * @param canEdit the canEdit to set
	 */
	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

}
