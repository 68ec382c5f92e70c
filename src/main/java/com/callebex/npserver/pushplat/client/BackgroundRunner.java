/*
 * A client daemon thread that polls the server on a timer and feeds the results to a PushshowIF.
 * Each pass first pings to catch a server restart, then queries the pushes for the current user
 * and role, then the unread messages. A static current field makes only the newest runner active,
 * and older ones stop at their next check. The first call to runThread also starts one shared
 * MsgReceiver.
 */
package com.callebex.npserver.pushplat.client;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.message.client.MsgReceiver;
import com.callebex.npserver.pushplat.common.Pushinfo;
import com.callebex.npserver.pushplat.common.PushshowIF;
import com.callebex.npclient.system.Clientframe;
import com.callebex.npclient.system.ExitRestartProcForSplash;
import com.callebex.npclient.system.SystemexitThread;

import javax.swing.SwingUtilities;

import org.apache.log4j.Category;

/**
 * 后台定时向服务器查询推送任务和新消息, 显示在PushshowIF上.
 * 每个主窗口启动一个; 新启动的替代旧的, 旧线程随即结束.
 * 第一次启动时也启动新到消息提示MsgReceiver(每30秒).
 */
public class BackgroundRunner extends Thread {
	static Category logger = Category.getInstance(BackgroundRunner.class);

	/**
	 * Holds the only runner allowed to keep looping. It is volatile so an older thread sees the
	 * replacement on its next check.
	 */
	private static volatile BackgroundRunner current = null;

	/**
	 * Created once and never reset, so later calls to runThread don't start another one.
	 */
	private static MsgReceiver msgreceiver = null;

	PushshowIF pushshow;

	BackgroundRunner(PushshowIF pushshow) {
		super("BackgroundRunner");
		this.pushshow = pushshow;
		// As a daemon thread it doesn't keep the JVM alive at exit.
		setDaemon(true);
	}

	public static void runThread(PushshowIF pushshow) {
		BackgroundRunner runner = new BackgroundRunner(pushshow);
		// current is set before start(), so the new thread's first running() check already sees
		// itself.
		current = runner;
		runner.start();
		if (msgreceiver == null) {
			msgreceiver = new MsgReceiver();
			msgreceiver.setDaemon(true);
			msgreceiver.start();
		}
	}

	/**
	 * Stops the loop when a newer runner has replaced this one or the system is shutting down.
	 */
	boolean running() {
		return current == this && DefaultNPParam.systemrunning;
	}

	public void run() {
		// 先等主窗口显示出来
		long next = System.currentTimeMillis() + 5000L;
		while (running()) {
			try {
				// The one-second sleep bounds how quickly an immediate-refresh request or a
				// replacement is noticed.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			// The loop skips until the next due time unless the user has asked for an immediate
			// refresh.
			if (System.currentTimeMillis() < next && !pushshow.isNotifystartimmediate()) {
				continue;
			}
			pushshow.resetNotifystartimmediate();
			refresh();
			// The next due time counts from the end of the refresh. For example, getMinute() of 5
			// means 300000 ms later.
			next = System.currentTimeMillis() + pushshow.getMinute() * 60000L;
		}
	}

	void refresh() {
		try {
			// Once a restart is detected, the queries are skipped. If the ping itself fails, it is
			// only logged and the queries still run.
			if (checkReboot()) return;
		} catch (Exception e) {
			logger.error("ping失败", e);
		}
		Userruninfo u = ClientUserManager.getCurrentUser();
		try {
			ClientRequest req = new ClientRequest("pushplat:查询推送");
			ParamCommand pc = new ParamCommand();
			pc.addParam("userid", u.getUserid());
			pc.addParam("roleid", u.getRoleid());
			req.addCommand(pc);
			ServerResponse resp = SendHelper.sendRequest(req);
			// A reply that is not "+OK" becomes an exception, so its text is shown in the status
			// line.
			if (!resp.getCommand().startsWith("+OK")) {
				throw new Exception(resp.getCommand());
			}
			DBTableModel dm = ((DataCommand) resp.commandAt(1)).getDbmodel();
			// The old list is cleared only after a good reply, so a failed query leaves the last
			// results on screen.
			pushshow.clear();
			for (int r = 0; r < dm.getRowCount(); r++) {
				pushshow.appendPushinfo(new Pushinfo(dm.getItemValue(r, "pushid"),
						dm.getItemValue(r, "pushname"), toInt(dm.getItemValue(r, "level")),
						toInt(dm.getItemValue(r, "rowcount")), dm.getItemValue(r, "callopid"),
						dm.getItemValue(r, "fullwheres")));
			}
		} catch (Exception e) {
			logger.error("查询推送失败", e);
			pushshow.updateStatus("查询推送失败:" + e.getMessage());
		}
		try {
			ClientRequest req = new ClientRequest("npmessage.消息管理");
			ParamCommand pc = new ParamCommand();
			pc.addParam("cmd", "查询是否有新到消息");
			pc.addParam("userid", u.getUserid());
			req.addCommand(pc);
			ServerResponse resp = SendHelper.sendRequest(req);
			if (!resp.getCommand().startsWith("+OK")) {
				throw new Exception(resp.getCommand());
			}
			// As with pushes, old messages are replaced only after a successful reply.
			pushshow.clearmsg();
			pushshow.appendmsg(((DataCommand) resp.commandAt(1)).getDbmodel());
		} catch (Exception e) {
			logger.error("查询消息失败", e);
			pushshow.updateStatus("查询消息失败:" + e.getMessage());
		}
	}

	/**
	 * ping: notreboot=F means the server has lost this session (restarted); the main window warns
	 * once and the client restarts itself on exit.
	 */
	boolean checkReboot() throws Exception {
		ServerResponse resp = SendHelper.sendRequest(new ClientRequest("ping"));
		// Any value other than "F", including a missing one, means the session is still known.
		if (!"F".equals(((ParamCommand) resp.commandAt(1)).getValue("notreboot"))) return false;
		final Clientframe frame = Clientframe.getClientframe();
		// With no main frame, or a restart already flagged, the warning is not shown again but the
		// caller still skips its queries.
		if (frame == null || frame.getMainpanel().needreboot) return true;
		frame.getMainpanel().needreboot = true;
		// The restart procedure is registered before the frame closes, so the exit runs it.
		SystemexitThread.addExitproc(new ExitRestartProcForSplash());
		// The frame is only touched on the Swing event thread, which is why these calls go through
		// invokeLater.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.needreboot();
				frame.closeFrame();
			}
		});
		return true;
	}

	/**
	 * Null, blank or non-numeric text gives 0, because even a NullPointerException is caught. " 3
	 * " gives 3.
	 */
	static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
