/*
 * Listens on the shared UDP sender for ping commands and remembers, per user id, the address and
 * port that each ping arrived from, so other code can look up where to reach a user.
 */
package com.callebex.p2p.task;

import com.callebex.p2p.command.Commandbase;
import com.callebex.p2p.command.Pingcmd;
import com.callebex.p2p.udp.Recvpacket;
import com.callebex.p2p.udp.Sender;

import java.io.ByteArrayInputStream;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Category;

/**
 * 查询用户ip端口的任务
 * 
 *
 */
public class PingServiceTask extends Taskbase {
	Category logger = Category.getInstance(PingServiceTask.class);
	ConcurrentHashMap<String, Ipportinfo> useripports = new ConcurrentHashMap<String, Ipportinfo>();

	private static PingServiceTask instance = null;

	public static PingServiceTask getInstance() {
		if (instance == null)
			instance = new PingServiceTask();
		return instance;
	}

	private PingServiceTask() {
		// Registering in the private constructor means the singleton starts receiving as soon as
		// getInstance first runs.
		Sender.getInstance().addRecvlistener(this);
	}

	@Override
	public int recvData(int command, Recvpacket p) {
		if (command == Commandbase.CMD_PING) {
			// Parsing starts at byte 4 of the packet buffer, which skips the leading bytes before
			// the command body.
			ByteArrayInputStream bais = new ByteArrayInputStream(p.getData(), 4, p.getDatalen());
			try {
				Pingcmd cmd = Pingcmd.create(bais);
				String userid = cmd.getUserid();
				Ipportinfo ipportinfo = new Ipportinfo(p.getFromaddress(), p.getFromport());
				// A later ping from the same user replaces the earlier address.
				useripports.put(userid, ipportinfo);
				return 0;
			} catch (Exception e) {
				logger.error("error", e);
			}
		}
		// -1 marks the packet as not handled, both for other commands and for pings that fail to
		// parse.
		return -1;
	}

	public Ipportinfo getUseripport(String userid) {
		return useripports.get(userid);
	}

}
