/*
 * Hooks run before and after saving or loading a DesignablePanel; each receives the panel and an
 * action string and returns an int.
 */
package com.callebex.npclient.splitpage.pane;

import com.callebex.ide.designpanel.DesignablePanel;

/**
 * 可以让用户选择保存和读回DesignablePanel前后做一些动作
 */

public interface IDesignablepaneSave {

	int beforeSave(DesignablePanel pane, String action);

	int afterSave(DesignablePanel pane, String action);

	int beforeLoad(DesignablePanel pane, String action);

	int afterLoad(DesignablePanel pane, String action);

}
