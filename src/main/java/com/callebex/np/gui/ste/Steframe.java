/*
 * Delays building the screen until the first pack(): initControl creates the model, passes it the
 * op id, adds its root panel and sizes the window to the screen. setOpid keeps the frame and model
 * ids in step, whether it is called before or after the model exists. Closing and freeing both go
 * through the model.
 */
package com.callebex.np.gui.ste;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.HeadlessException;

/**
 * Op window of a single-table screen: hosts the CSteModel that getStemodel() creates. The model
 * and its panel are built on the first pack(), after the op id is set.
 */
public abstract class Steframe extends COpframe {
	protected CSteModel stemodel;
	private boolean inited = false;

	public Steframe() throws HeadlessException {
		super();
	}

	public Steframe(String title) throws HeadlessException {
		super(title);
	}

	/**
	 * Creates the model of the screen (called once).
	 */
	protected abstract CSteModel getStemodel();

	/**
	 * The model created by getStemodel(), null before the first pack().
	 */
	/**
	 * A new model of the screen, without building the window (e.g. to read its save command).
	 */
	public CSteModel createStemodel() {
		// Calls the factory method again, so each call gives a new model that is not stored in
		// stemodel.
		return getStemodel();
	}

	public CSteModel getCreatedStemodel() {
		return stemodel;
	}

	protected void initControl() {
		// Set before the model is built, so later pack() calls never create a second model.
		inited = true;
		stemodel = getStemodel();
		// A null or empty op id leaves the model's own id unchanged.
		if (getOpid() != null && getOpid().length() > 0)
			stemodel.setOpid(getOpid());
		getContentPane().add(stemodel.getRootpanel(), BorderLayout.CENTER);
		Dimension screen = getToolkit().getScreenSize();
		// Window as wide as the screen and 25 pixels less than its height, placed at the top left
		// corner.
		setPreferredSize(new Dimension((int) screen.getWidth(), (int) screen.getHeight() - 25));
		setLocation(0, 0);
		stemodel.onstartRun();
	}

	public void pack() {
		if (!inited) {
			initControl();
		}
		super.pack();
		// After packing, the form is hidden unless the model shows only the form.
		if (stemodel != null && !stemodel.isShowformonly())
			stemodel.doHideform();
	}

	public void setOpid(String opid) {
		super.setOpid(opid);
		if (stemodel != null)
			stemodel.setOpid(opid);
	}

	public boolean canClosewindow() {
		// Closing is allowed when no model exists, or only when on_beforeclose returns 0.
		return stemodel == null || stemodel.on_beforeclose() == 0;
	}

	public void freeMemory() {
		if (stemodel != null) {
			stemodel.close();
			// Cleared so that later calls on the frame see no model.
			stemodel = null;
		}
		super.freeMemory();
	}
}
