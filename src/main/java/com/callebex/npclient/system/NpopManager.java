/*
 * Singleton holding the current user's functions as a lookup map, a group tree and a favourites
 * group. build replaces the map and the tree from the login function list, then rebuilds the
 * favourites. fetchFavoriteop reads the favourite opids from the server and rebuilds the group, so
 * favourites only show functions present in the latest build. Every server call goes through send,
 * which turns failures into a RuntimeException.
 */
package com.callebex.npclient.system;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.runop.Opgroup;
import com.callebex.np.gui.runop.Opnode;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Category;

/**
 * 当前登录用户可运行的功能: 登录(或切换角色)时服务器返回的功能清单建成功能树,
 * 以及用户的常用功能(我的功能).
 * 功能清单的列: opid, opcode, opname, prodname, modulename, classname, 可以有groupname;
 * groupname是菜单组, 用"/"分隔多级, 如"系统管理/日志"; 没有groupname列时按modulename分组.
 * 不在清单中的功能, getOpnode返回null, 即无权运行.
 */
public class NpopManager {
	static Category logger = Category.getInstance(NpopManager.class);
	private static NpopManager inst = null;

	public static synchronized NpopManager getInst() {
		if (inst == null) {
			inst = new NpopManager();
		}
		return inst;
	}

	private DBTableModel opmodel = null;
	private Opgroup topgroup = null;
	/**
	 * Replaced rather than changed in place on each rebuild, so a caller holding the previous
	 * group keeps the old contents.
	 */
	private Opgroup favgroup = new Opgroup("常用功能");
	private HashMap<String, Opnode> opnodes = new HashMap<String, Opnode>();
	/** 常用功能的opid, 按服务器返回的顺序 */
	private List<String> favopids = new ArrayList<String>();

	private NpopManager() {
	}

	/**
	 * 由功能清单建功能树
	 */
	public synchronized void build(DBTableModel opdbmodel) {
		opmodel = opdbmodel;
		opnodes.clear();
		topgroup = new Opgroup(DefaultNPParam.rootname == null ? "NP" : DefaultNPParam.rootname);
		HashMap<String, Opgroup> groups = new HashMap<String, Opgroup>();
		// 没有groupname列时按模块分组
		String groupcol = opdbmodel.getColumnindex("groupname") >= 0 ? "groupname" : "modulename";
		for (int r = 0; r < opdbmodel.getRowCount(); r++) {
			String opid = opdbmodel.getItemValue(r, "opid");
			// Rows with an empty or null opid are skipped, and for duplicate opids the first row
			// wins.
			if (opid == null || opid.length() == 0 || opnodes.containsKey(opid)) continue;
			Opnode node = new Opnode(opid, opdbmodel.getItemValue(r, "opname"));
			node.setClassname(opdbmodel.getItemValue(r, "classname"));
			node.setProdname(opdbmodel.getItemValue(r, "prodname"));
			node.setModulename(opdbmodel.getItemValue(r, "modulename"));
			opnodes.put(opid, node);
			findGroup(groups, opdbmodel.getItemValue(r, groupcol)).getOpnodes().add(node);
		}
		rebuildFavgroup();
	}

	/**
	 * 找或建名为path("a/b")的组
	 */
	private Opgroup findGroup(HashMap<String, Opgroup> groups, String path) {
		// A blank path goes to the "其它" group. Groups are keyed by their full path, so "a/b" finds
		// or creates "/a" under the top group and then "/a/b" under it. Empty segments are
		// skipped, which makes "a//b" the same as "a/b" and makes a path of only slashes return
		// the top group itself.
		if (path == null || path.trim().length() == 0) {
			path = "其它";
		}
		Opgroup parent = topgroup;
		String key = "";
		for (String name : path.split("/")) {
			name = name.trim();
			if (name.length() == 0) continue;
			key = key + "/" + name;
			Opgroup g = groups.get(key);
			if (g == null) {
				g = new Opgroup(name);
				parent.getSubgroups().add(g);
				groups.put(key, g);
			}
			parent = g;
		}
		return parent;
	}

	private synchronized void rebuildFavgroup() {
		favgroup = new Opgroup("常用功能");
		// Keeps the order of favopids. Opids the user cannot run are left out of the group but
		// stay in favopids.
		for (String opid : favopids) {
			Opnode node = opnodes.get(opid);
			if (node != null) {
				favgroup.getOpnodes().add(node);
			}
		}
	}

	/**
	 * @return 功能节点, null表示当前用户没有这个功能
	 */
	public synchronized Opnode getOpnode(String opid) {
		return opnodes.get(opid);
	}

	/**
	 * Null until build has run.
	 */
	public Opgroup getTopgroup() {
		return topgroup;
	}

	public Opgroup getFavgroup() {
		return favgroup;
	}

	public DBTableModel getOpmodel() {
		return opmodel;
	}

	public synchronized boolean isFav(String opid) {
		return favopids.contains(opid);
	}

	/**
	 * 设置常用功能, dm的列opid
	 */
	public synchronized void setFavoriteops(DBTableModel dm) {
		// Null opids and repeats are dropped, and each opid keeps its first position.
		favopids.clear();
		for (int r = 0; r < dm.getRowCount(); r++) {
			String opid = dm.getItemValue(r, "opid");
			if (opid != null && !favopids.contains(opid)) {
				favopids.add(opid);
			}
		}
		rebuildFavgroup();
	}

	/**
	 * 从服务器重新取当前用户的常用功能. 失败时抛出RuntimeException, 内容为服务器的错误
	 */
	public void fetchFavoriteop() {
		// Sent without an opid; the reply's second command holds the opid rows.
		ServerResponse resp = send("npclient:查询我的功能", null);
		setFavoriteops(((DataCommand) resp.commandAt(1)).getDbmodel());
	}

	/**
	 * 把功能加入常用功能(存在服务器上)
	 */
	public void addMyOp(String opid) {
		send("npclient:添加我的功能", opid);
	}

	public void deleteMyOp(String opid) {
		send("npclient:删除我的功能", opid);
	}

	private ServerResponse send(String command, String opid) {
		ClientRequest req = new ClientRequest(command);
		ParamCommand pc = new ParamCommand();
		if (opid != null) {
			pc.addParam("opid", opid);
		}
		req.addCommand(pc);
		ServerResponse resp;
		try {
			resp = SendHelper.sendRequest(req);
		} catch (Exception e) {
			logger.error(command, e);
			throw new RuntimeException(e.getMessage(), e);
		}
		// Any reply that does not start with +OK becomes a RuntimeException carrying the reply
		// text; transport errors are logged and rethrown with their message.
		if (!resp.getCommand().startsWith("+OK")) {
			throw new RuntimeException(resp.getCommand());
		}
		return resp;
	}
}
