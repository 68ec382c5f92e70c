/*
 * Builds, serializes and deserializes one client request. The no-arg constructor takes the
 * authstring current in RemoteConnector at that moment and sets a msgid. writeData and readData
 * use the CommandFactory primitives in the same field order, so the other side rebuilds the
 * request field by field.
 */
package com.callebex.np.communicate;

import com.callebex.np.client.RemoteConnector;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A request to the server: commands ([0] is usually the StringCommand naming the command) and a
 * context map (msgid, sendseqid, todeletemsgid, jobid...). New requests carry the client's
 * authstring (RemoteConnector) and a fresh msgid.
 */
public class ClientRequest {
	/**
	 * One counter per JVM, started at a random value below 1,000,000 and incremented atomically,
	 * so msgids from separate client runs with the same authstring and millisecond are unlikely to
	 * collide.
	 */
	private static AtomicLong msgseq = new AtomicLong(new Random().nextInt(1000000));

	protected String version = "version3";
	protected String authstring = "";
	protected String remoteip = "";
	protected Vector<CommandBase> commands = new Vector<CommandBase>();
	protected HashMap<String, String> contextMap = new HashMap<String, String>();

	public ClientRequest() {
		// Later changes to RemoteConnector's authstring do not reach a request already created;
		// setAuthstring can override it.
		authstring = RemoteConnector.getAuthstring();
		contextMap.put("msgid", createMsgid(authstring));
	}

	public ClientRequest(String command) {
		this();
		addCommand(new StringCommand(command));
	}

	/**
	 * authstring.millis.sequence: the server keeps answers by msgid until the client drops them.
	 */
	public static String createMsgid(String authstring) {
		// E.g. with authstring "A" and the counter at 41 the result is "A.<current millis>.42"; an
		// empty authstring yields a leading dot.
		return authstring + "." + System.currentTimeMillis() + "." + msgseq.incrementAndGet();
	}

	public void addCommand(CommandBase cmd) {
		commands.add(cmd);
	}

	public CommandBase commandAt(int i) {
		return commands.elementAt(i);
	}

	public int getCommandcount() {
		return commands.size();
	}

	/**
	 * The text of command [0] when it is a StringCommand, else null.
	 */
	public String getCommand() {
		if (commands.size() == 0 || !(commands.elementAt(0) instanceof StringCommand)) {
			return null;
		}
		return ((StringCommand) commands.elementAt(0)).getString();
	}

	public void putContextvalue(String name, String value) {
		contextMap.put(name, value);
	}

	public String getContextvalue(String name) {
		return contextMap.get(name);
	}

	public String getAuthstring() {
		return authstring;
	}

	public void setAuthstring(String authstring) {
		this.authstring = authstring;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * The client's address, set by the server endpoint; not sent.
	 */
	public String getRemoteip() {
		return remoteip;
	}

	public void setRemoteip(String remoteip) {
		this.remoteip = remoteip;
	}

	/**
	 * version, authstring, context count and pairs, command count, commands.
	 */
	public void writeData(OutputStream out) throws Exception {
		CommandFactory.writeString(version, out);
		CommandFactory.writeString(authstring, out);
		// The pairs go out in HashMap iteration order; readData puts them back into a map, so the
		// order does not matter.
		CommandFactory.writeShort(contextMap.size(), out);
		for (String key : contextMap.keySet()) {
			CommandFactory.writeString(key, out);
			CommandFactory.writeString(contextMap.get(key), out);
		}
		CommandFactory.writeShort(commands.size(), out);
		for (CommandBase cmd : commands) {
			cmd.write(out);
		}
	}

	public void readData(InputStream in) throws Exception {
		version = CommandFactory.readString(in);
		authstring = CommandFactory.readString(in);
		int count = CommandFactory.readShort(in);
		// Reading replaces the map, so the msgid set by the constructor gives way to the one
		// received; commands are emptied for the same reason.
		contextMap = new HashMap<String, String>();
		for (int i = 0; i < count; i++) {
			String key = CommandFactory.readString(in);
			contextMap.put(key, CommandFactory.readString(in));
		}
		count = CommandFactory.readShort(in);
		commands.removeAllElements();
		for (int i = 0; i < count; i++) {
			commands.add(CommandFactory.readCommand(in));
		}
	}

	public String toString() {
		return "clientrequest:" + getCommand() + ",msgid=" + getContextvalue("msgid");
	}
}
