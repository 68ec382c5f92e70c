/*
 * Adds an auto-refresh panel to the editor's second toolbar and, while its checkbox is ticked,
 * repeatedly requeries on a background thread. Ticking the box starts a worker that calls autoExc,
 * stamps the last-refresh label, then sleeps the interval in the unit chosen in the combo;
 * unticking or closing the editor interrupts that worker. A worker keeps looping only while
 * isAutoRunOn is set and autoRunThread still refers to it, so starting again replaces any earlier
 * worker. Interval and unit live in a CTimeModel that getCTimeModel fills from the widgets and
 * setCTimeModel writes back, so createSecondtoolbar must have built the widgets first.
 */
package com.callebex.np.gui.ste;

import com.callebex.np.gui.control.CComboBox;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CLabel;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.util.DecimalHelper;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.swing.InputVerifier;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;

/**
 * 带自动刷新的子编辑器。<br>
 * 
 */

public class CTimeSteModel extends CSteModelAp{
	
	/**
	 * The index order matches intervalType, and the worker compares the selected item with these
	 * exact strings to pick a TimeUnit.
	 */
	private static String[] timeUnitNames={"秒","分","时"};
	

	protected boolean isAutoRunOn=false;
	private long lastRefreshTime=0;
	/**
	 * Volatile so a worker sees when this is replaced or cleared, which makes its loop check fail.
	 */
	private volatile Thread autoRunThread=null;
	private static SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	
	protected CComboBox intervalTypeCombo;		
	private JCheckBox openAutoRefreshCheckBox = new JCheckBox("开启自动刷新");
	private CNumberTextField intervalField = new CNumberTextField(0);	
	
	protected boolean showLastTime=true;//是否显示上次刷新时间．
	
	private CLabel lastRefreshLabel;
	private CLabel reflushTimeLabel;
	
	/**
	 * Defaults are a 30-unit interval with unit index 0, which is seconds.
	 */
	private CTimeModel timeModel=new CTimeModel();
	
	public CTimeSteModel(CFrame parent, String ui_file) {
		super(parent, ui_file);	
	}
	
	@Override
	protected void on_close(){
		super.on_close();
		stopAutoRun();
	}
	
	@Override
	protected JPanel createSecondtoolbar(){
		// If the superclass gives no toolbar, the auto-refresh panel becomes the toolbar;
		// otherwise it is appended to it.
		JPanel panelSuper = super.createSecondtoolbar();
		JPanel panelSub = createAutoRefreshPanel(); 
		JPanel panel = null;
		if (panelSuper == null) {
			panel = panelSub;
		} else {
			panel = panelSuper;
			panel.add(panelSub);
		}
		return panel;
	}

	private JPanel createAutoRefreshPanel(){
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));		
        reflushTimeLabel=new CLabel(timeModel.reflushTimeStr);
        panel.add(reflushTimeLabel);
        intervalField.setPreferredSize(new Dimension(25, 23));
        intervalField.setText(String.valueOf(timeModel.interval));
        // The verifier clamps values below 1 to 1, so "0" or "-5" becomes 1. Non-numeric text
        // restores the previous interval and returns false, which keeps the focus in the field.
        intervalField.setInputVerifier(new InputVerifier(){
			public boolean verify(JComponent input) {
				JFormattedTextField field = (JFormattedTextField)input;
			try{
				timeModel.interval = Integer.valueOf(field.getText()).intValue();
				if(DecimalHelper.comparaDecimal(String.valueOf(timeModel.interval),"1")<1){
					timeModel.interval=1;
					field.setText("1");					
				}
			}catch(NumberFormatException nfe){
				field.setText(String.valueOf(timeModel.interval));
				return false;
			}
			saveFile();
			return true;
			}}
        );
        panel.add(intervalField);
        intervalTypeCombo=new CComboBox();
        Dimension dimen=intervalTypeCombo.getPreferredSize().getSize();
        dimen.width=40;
        intervalTypeCombo.setPreferredSize(dimen);
		for (String name : timeUnitNames) {
			intervalTypeCombo.addItem(name);
		}
		intervalTypeCombo.setSelectedIndex(timeModel.intervalType);
		intervalTypeCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveFile();
			}});
		panel.add(intervalTypeCombo);
		openAutoRefreshCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onAutoRefreshToggled();
			}
		});
		panel.add(openAutoRefreshCheckBox);		
		lastRefreshLabel = new CLabel();
		lastRefreshLabel.setVisible(showLastTime);
		panel.add(lastRefreshLabel);		
		return panel;
	}

	/**
	 * The worker calls this on every pass; subclasses can override it to refresh differently.
	 */
	public void autoExc(){
			doRequery();
	}

	private void onAutoRefreshToggled() {
		isAutoRunOn = openAutoRefreshCheckBox.isSelected();
		if (isAutoRunOn)
			startAutoRun();
		else
			stopAutoRun();
		// The interval and unit are locked while the worker runs, so they can only change while it
		// is stopped.
		intervalField.setEditable(!isAutoRunOn);
		intervalTypeCombo.setEnabled(!isAutoRunOn);
		lastRefreshLabel.setVisible(showLastTime);
		saveFile();
	}
	/**
	 * Empty hook, called after the interval, the unit or the toggle changes.
	 */
	public void saveFile(){
	}

	/**
	 * Each pass refreshes first, then sleeps; for example, 30 with "分" sleeps 30 minutes. An
	 * interrupt is swallowed, and the loop condition then decides whether to exit.
	 */
	private Runnable autoRunTask=new Runnable(){
		public void run(){
			while(isAutoRunOn && Thread.currentThread()==autoRunThread){
				autoExc();
				try{
					lastRefreshTime=System.currentTimeMillis();
					lastRefreshLabel.setText("上次刷新时间："+dateFormat.format(new Date(lastRefreshTime)));
					if(intervalTypeCombo.getSelectedItem().equals("秒")){
							TimeUnit.SECONDS.sleep(timeModel.interval);
					}else if(intervalTypeCombo.getSelectedItem().equals("分")){
							TimeUnit.MINUTES.sleep(timeModel.interval);
					}else if(intervalTypeCombo.getSelectedItem().equals("时")){
							TimeUnit.HOURS.sleep(timeModel.interval);
					}
				}catch(InterruptedException ignore){}
			}//while
		}};

	/**
	 * Stopping first means only the newly created thread passes the identity check in the loop.
	 */
	protected void startAutoRun(){
		stopAutoRun();
		isAutoRunOn=true;
		autoRunThread=new Thread(autoRunTask);
		autoRunThread.start();
	}

	/**
	 * Interrupting wakes the worker from its sleep, and nulling the reference makes its loop check
	 * fail.
	 */
	protected void stopAutoRun(){
		if(autoRunThread!=null){
			isAutoRunOn=false;
			autoRunThread.interrupt();
			autoRunThread=null;
		}
	}	

	@Override
	public synchronized void doRequery() {
		if(lastselectsql!=null && !lastselectsql.equals("")){
			super.doRequery();
		}else{
			doQuery();
		}
	}
	
	
	/**
	 * 一个timeModel对象保存定时刷新的信息，定时刷新有关的一些控件的text属性
	 * 主要是方便子类使用。
	 */
	protected class CTimeModel{
		/**
		 * Measured in the unit whose index is intervalType.
		 */
		public int interval=30;
		public int intervalType=0;
		public String reflushTimeStr="刷新时间";
		public String openAutoReflushStr="开启自动刷新";
	}

	protected CTimeModel getCTimeModel() {
		// parseInt throws NumberFormatException if the field holds non-numeric text.
		timeModel.interval=Integer.parseInt(intervalField.getText());
		timeModel.intervalType=intervalTypeCombo.getSelectedIndex();
		timeModel.reflushTimeStr=reflushTimeLabel.getText();
		timeModel.openAutoReflushStr=openAutoRefreshCheckBox.getText();
		return timeModel;
	}
	
	protected void setCTimeModel(CTimeModel timeModel2){
		// A running worker reads timeModel.interval before each sleep, so a new interval applies
		// from its next pause.
		timeModel=timeModel2;
		updateViewFromModel();
	}

	private void updateViewFromModel(){
		reflushTimeLabel.setText(timeModel.reflushTimeStr);
        intervalField.setText(String.valueOf(timeModel.interval));
		intervalTypeCombo.setSelectedIndex(timeModel.intervalType);
		openAutoRefreshCheckBox.setText(timeModel.openAutoReflushStr);
	}
	
}
