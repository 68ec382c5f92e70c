/*
 * Builds a window split vertically, with a single-table model on top and a master/detail split
 * below; subclasses create both models. The first pack() runs initControl. It gives both models
 * the frame's opid, binds the master/detail hotkeys to the content pane and calls onstartRun on
 * each model.
 */
package com.callebex.np.gui.mde;

import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.gui.ste.CSteModel;

import java.awt.BorderLayout;
import java.awt.HeadlessException;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

/**
 * 单表加主从的功能窗口：上面一个单表模型，下面一个主从模型。模型和界面在第一次pack()时创建。
 */
public abstract class MMdeFrame extends COpframe {
	protected CSteModel stemodel;
	protected CMdeModel mdemodel;

	public MMdeFrame() throws HeadlessException {
		super();
	}

	public MMdeFrame(String title) throws HeadlessException {
		super(title);
	}

	protected abstract CSteModel getStemodel();

	protected abstract CMdeModel getMdeModel();

	public CSteModel createStemodel() {
		return getStemodel();
	}

	public CSteModel getCreatedStemodel() {
		return stemodel;
	}

	public CMdeModel getCreatedmdemodel() {
		return mdemodel;
	}

	protected void initControl() {
		stemodel = getStemodel();
		stemodel.setOpid(getOpid());
		mdemodel = getMdeModel();
		mdemodel.setOpid(getOpid());
		// The lower half reuses MdeFrame.createMdepane, so it is itself a master-over-detail
		// split.
		JSplitPane splitpane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, stemodel.getRootpanel(),
				MdeFrame.createMdepane(mdemodel));
		getContentPane().add(splitpane, BorderLayout.CENTER);
		MdeControlFactory.setHotkey((JComponent) getContentPane(), mdemodel);
		stemodel.onstartRun();
		mdemodel.onstartRun();
	}

	public void pack() {
		// stemodel stays null until initControl runs, so only the first pack() builds the window.
		if (stemodel == null)
			initControl();
		super.pack();
	}
}
