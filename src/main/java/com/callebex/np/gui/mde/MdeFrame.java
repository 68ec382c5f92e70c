/*
 * Hosts one master/detail model in a screen-sized window. The first pack() asks the subclass for
 * the model, gives it the frame's opid, puts the master and detail panels in a vertical split,
 * binds hotkeys and starts the model. Every later pack() also hides the form panes of both halves.
 * setOpid keeps the frame and the model in step once the model exists.
 */
package com.callebex.np.gui.mde;

import com.callebex.np.gui.ste.COpframe;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.HeadlessException;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

/**
 * 主从功能窗口：上面总单，下面细单。模型和界面在第一次pack()时创建，此前要先设置opid。
 */
public abstract class MdeFrame extends COpframe {
	protected CMdeModel mdemodel;
	private boolean inited = false;

	public MdeFrame() throws HeadlessException {
		super();
	}

	public MdeFrame(String title) throws HeadlessException {
		super(title);
	}

	/**
	 * 创建本功能的主从模型
	 */
	protected abstract CMdeModel getMdeModel();

	public CMdeModel createMdemodel() {
		return getMdeModel();
	}

	/**
	 * getMdeModel()创建的模型，第一次pack()前为null
	 */
	public CMdeModel getCreatedMdemodel() {
		return mdemodel;
	}

	protected void initControl() {
		mdemodel = getMdeModel();
		mdemodel.setOpid(getOpid());
		getContentPane().add(createMdepane(mdemodel), BorderLayout.CENTER);
		setHotkey();
		Dimension screen = getToolkit().getScreenSize();
		// The height leaves 25 pixels of the screen free: a 1920x1080 screen gives a 1920x1055
		// window placed at the top-left corner.
		setPreferredSize(new Dimension((int) screen.getWidth(), (int) screen.getHeight() - 25));
		setLocation(0, 0);
		mdemodel.onstartRun();
	}

	/**
	 * 总单和细单上下分开的面板
	 */
	static JSplitPane createMdepane(CMdeModel mdemodel) {
		JSplitPane splitpane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, mdemodel.getMasterModel().getRootpanel(),
				mdemodel.getDetailModel().getRootpanel());
		// A weight of 0.5 shares extra height equally between master and detail.
		splitpane.setResizeWeight(0.5);
		return splitpane;
	}

	public void pack() {
		if (!inited) {
			// inited is set before initControl, so a pack() reached from inside initControl does
			// not build a second model.
			inited = true;
			initControl();
		}
		super.pack();
		if (mdemodel != null) {
			mdemodel.getMasterModel().doHideform();
			mdemodel.getDetailModel().doHideform();
		}
	}

	public void setOpid(String opid) {
		super.setOpid(opid);
		if (mdemodel != null)
			mdemodel.setOpid(opid);
	}

	protected void setHotkey() {
		MdeControlFactory.setHotkey((JComponent) getContentPane(), mdemodel);
	}
}
