/*
 * Base class for a named component method. It holds a parameter list, error state, a trigger event
 * and the components it works with, and overriding classes fill in the hooks. getMethod drops a
 * numeric suffix after the first dot to find the registered class through CompmethodFactory, then
 * puts the full name back on the new instance. installMethod stores the component manager. Because
 * addParam makes this object each parameter's listener, every later setValue on a parameter runs
 * installMethod again once a manager is present. The cursor helpers, createComp and
 * fireRowdbstatuschanged need installMethod to have run first.
 */
package com.callebex.npclient.splitpage.method;

import com.callebex.np.communicate.RecordTrunk;
import com.callebex.npclient.splitpage.comp.ISpCompmanager;
import com.callebex.npclient.splitpage.comp.ISppaneComponent;
import com.callebex.npclient.splitpage.comp.SpcompManager;
import com.callebex.npclient.splitpage.event.CompEventDefine;
import com.callebex.npclient.splitpage.event.RowdbstatuschangedEvent;

import java.util.Vector;

import javax.swing.JPanel;

import org.apache.log4j.Category;

public class CompmethodDefine implements IMethodparamListener {
	Category logger = Category.getInstance(CompmethodDefine.class);
	protected ISpCompmanager compmgr = null;
	protected String methodname; // 方法名
	protected String desc;// 方法作用说明
	protected String returntype;// 返回类型
	protected String returnvalue;// 返回值
	protected Vector<CompmethodParam> params = new Vector<CompmethodParam>();// 参数列表

	/**
	 * Zero means no error and any other value is an error code; setError sets the code and the
	 * message together.
	 */
	protected int errorcode = 0; // 0 none, !0 errorcode
	protected String errormsg = "";// err note

	protected String triggerevent = "";// 触发事件
	protected Vector<ISppaneComponent> relatecomps = new Vector<ISppaneComponent>();

	public CompmethodDefine(String methodname) {
		super();
		this.methodname = methodname;
	}

	public String getMethodname() {
		return methodname;
	}

	public void setMethodname(String methodname) {
		this.methodname = methodname;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getReturntype() {
		return returntype;
	}

	public void setReturntype(String returntype) {
		this.returntype = returntype;
	}

	public String getReturnvalue() {
		return returnvalue;
	}

	public void setReturnvalue(String returnvalue) {
		this.returnvalue = returnvalue;
	}

	public void addParam(CompmethodParam p) {
		// With this object as listener, later setValue calls on p trigger paramChanged, which
		// reinstalls the method.
		p.setParamlistener(this);
		params.add(p);
	}

	public Vector<CompmethodParam> getParams() {
		return params;
	}

	public String getErrormsg() {
		return errormsg;
	}

	public void setErrormsg(String errormsg) {
		this.errormsg = errormsg;
	}

	public void setError(int errorcode, String errmsg) {
		this.errormsg = errmsg;
		this.errorcode = errorcode;
	}

	public int getErrorcode() {
		return errorcode;
	}

	public void setErrorcode(int errorcode) {
		this.errorcode = errorcode;
	}

	/**
	 * 事件：comp 事件
	 */
	public int onCompevent(ISppaneComponent eventcomp, CompEventDefine event) {
		// The default ignores the event and returns 0.
		return 0;
	}

	public CompmethodParam getParam(String paramname) {
		// Linear search with exact, case-sensitive names; the first match wins, so a duplicate
		// name hides later parameters.
		for (CompmethodParam param : params) {
			if (param.getParamname().equals(paramname)) {
				return param;
			}
		}
		return null;
	}

	public void setParamvalue(String paramname, String value) {
		CompmethodParam param = getParam(paramname);
		if (param == null) {
			logger.error("找不到参数\"" + paramname + "\"");
			return;
		}
		param.setValue(value);
	}

	public String getParamvalue(String paramname) {
		CompmethodParam param = getParam(paramname);
		if (param == null) {
			logger.error("找不到参数\"" + paramname + "\"");
			return null;
		}
		return param.getValue();
	}

	public static CompmethodDefine getMethod(String methodname) {
		String org = methodname;
		// Only the first dot counts: "save.2" is looked up as "save", while "a.b" and "x.y.3" stay
		// whole because "b" and "y.3" do not parse as integers.
		int pos = methodname.indexOf(".");
		if (pos >= 0) {
			if (isInteger(methodname.substring(pos + 1))) {
				methodname = methodname.substring(0, pos);
			}
		}

		CompmethodDefine def = CompmethodFactory.createMethod(methodname);
		if (def != null) {
			// The instance keeps the original name, suffix included, so several numbered uses of
			// one registered method keep distinct names.
			def.setMethodname(org);
			return def;
		}
		return null;
	}

	private static boolean isInteger(String str) {
		try {
			// Any parse failure counts as not an integer, including the empty text after a
			// trailing dot and values outside int range.
			Integer.parseInt(str);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public String getTriggerevent() {
		return triggerevent;
	}

	public void setTriggerevent(String triggerevent) {
		this.triggerevent = triggerevent;
	}

	public JPanel setupParamUI(SpcompManager compmgr,
			IParamsetupListener listener, String paramname) {
		return null;
	}

	protected boolean filterEvent(String[] events, String eventname) {
		// Returns true when eventname equals any entry of events, comparing exactly.
		for (String string : events) {
			if (string.equals(eventname)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 安装方法
	 */
	public int installMethod(ISpCompmanager compmgr) {
		// The stored manager is what the cursor helpers, createComp and fireRowdbstatuschanged
		// use; paramChanged also calls this again.
		this.compmgr = compmgr;
		return 0;
	}

	protected void setWaitcursor() {
		compmgr.setWaitcursor();
	}

	protected void setDefaultcursor() {
		compmgr.setDefaultcursor();
	}

	/**
	 * 执行全部查询
	 */
	protected int queryAll(ISppaneComponent comp) {
		try {
			// The finally block resets the cursor even when the query throws. The
			// method returns -1 on failure.
			setWaitcursor();
			// A nonzero status from dbQuery becomes -1; on success the first row, if any, is made
			// current.
			if (comp.dbQuery("", "") != 0) {
				return -1;
			}
			if (comp.getRowcount() > 0) {
				comp.setRow(0);
			}
			return 0;
		} catch (Exception ex) {
			logger.error("err", ex);
			return -1;
		} finally {
			setDefaultcursor();
		}
	}

	@Override
	public void paramChanged(CompmethodParam mparam) {
		// Before installMethod has run, compmgr is null, so parameter values set during setup do
		// not trigger a reinstall.
		if (compmgr != null) {
			installMethod(compmgr);
		}
	}

	public Vector<ISppaneComponent> getRelatecomps() {
		return relatecomps;
	}

	protected void addRelatecomp(ISppaneComponent comp) {
		relatecomps.add(comp);
	}

	protected ISppaneComponent createComp(String compname) {
		ISppaneComponent comp = compmgr.getComp(compname);

		// A missing component is logged and returns null without being added to relatecomps.
		if (comp == null) {
			logger.error("找不到元件\"" + compname + "\"");
			return null;
		}
		addRelatecomp(comp);
		return comp;
	}

	protected int fireRowdbstatuschanged(ISppaneComponent relatecomp,
			Vector<RecordTrunk> lineresults) {
		for (RecordTrunk recordTrunk : lineresults) {
			try {
				// A row whose tmppkid does not parse as an int, or whose event throws, is skipped
				// by the empty catch; the first nonzero result from fireCompEvent stops the loop
				// and is returned.
				int tmppkid = Integer.parseInt(recordTrunk.getTmppkid());
				RowdbstatuschangedEvent rowevent = new RowdbstatuschangedEvent(
						tmppkid);
				int ret = this.compmgr.fireCompEvent(relatecomp, rowevent);
				if (ret != 0) {
					return ret;
				}
			} catch (Exception ex) {
			}
		}
		return 0;
	}
}
