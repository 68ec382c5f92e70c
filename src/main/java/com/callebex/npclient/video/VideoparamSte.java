/*
 * Editor model for the np_param table that makes sure a fixed set of video, security and push
 * parameters is always listed. After loading, any missing one is appended with its description
 * and, for some, a default value, and then rows are sorted by name.
 */
package com.callebex.npclient.video;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;

public class VideoparamSte extends CSteModel {
	/**
	 * paramDescs is matched to paramNames by index, so both arrays must keep the same length and
	 * order.
	 */
	static String[] paramNames={
		"视频.服务器IP",
		"视频.服务器端口",
		"视频.启用",
		"安全.在线超时分钟",
		"安全.密码有效天",
		"安全.不使用历史密码",
		"安全.同一帐号不允许不同mac",	
		"推送.特紧急并发数",
		"推送.紧急并发数",
		"推送.普通并发数"
	};
	static String[] paramDescs={
		"视频服务器IP地址",
		"视频服务器端口缺省8906",
		"启用视频填1。缺省不启用。",
		"开在不操作多少分钟自动退出,0或空为不检查",
		"过多少天强制修改密码,0或空为无限天",
		"检查新密码不同历史密码,1表示启用",
		"同一个帐号只能由一个mac地址登录,其它mac地址机器该帐号无法登录.1启用,0或空不启用",
		"最最紧急推送并发数，默认10",
		"紧急推送并发数，默认8",
		"普通推送并发数，默认5",
	};
	public VideoparamSte(CFrame frame, String title) throws HeadlessException {
		super(frame, title);
	}

	@Override
	public String getTablename() {
		return "np_param";
	}
	public String getSaveCommandString() {
		return  "com.callebex.npclient.video.保存参数";
	}
	public synchronized void doRequery() {
		doRetrieve("");
	}
	@Override
	protected void on_retrieved(){
		for(int i=0;i<paramNames.length;i++){
			String pname=paramNames[i];
			String pdescr=paramDescs[i];
			int row=dbmodel.searchColumnvalue("paramname", pname);
			if (row<0){
				// The row count taken before appendRow is the index of the new row; e.g. 3 loaded
				// rows give k=3.
				int k=dbmodel.getRowCount();
				dbmodel.appendRow();
				dbmodel.setItemValue(k, "paramname", pname);
				dbmodel.setItemValue(k, "paramdesc", pdescr);
				// Only the port, the IP and the three push limits get defaults; the enable flag
				// and the security rows start without a value.
				if ("视频.服务器端口".equals(pname))
					dbmodel.setItemValue(k, "paramvalue", "8906");
				else if ("视频.服务器IP".equals(pname)){
					dbmodel.setItemValue(k, "paramvalue", DefaultNPParam.getServerip());
				}else if ("推送.特紧急并发数".equals(pname)){
					dbmodel.setItemValue(k, "paramvalue", "10");
				}else if ("推送.紧急并发数".equals(pname)){
					dbmodel.setItemValue(k, "paramvalue", "8");
				}else if ("推送.普通并发数".equals(pname)){
					dbmodel.setItemValue(k, "paramvalue", "5");
				}
			}
		}
		try {
			dbmodel.sort("paramname:asc");
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.tableChanged();
	}

	@Override
	public void onstartRun() {
		this.doRequery();	
	}
}
