/*
 * Encodes the request format. Integers are four big-endian bytes and strings are a length followed
 * by UTF-8 bytes. A command is a CommandHead followed by a body, which the concrete command class
 * chosen from the head's type reads.
 */
package com.callebex.np.communicate;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Wire primitives. A "short" is a 4-byte big-endian int (counts and lengths exceed 65535); a string
 * is its UTF-8 length as such an int (-1 for null) followed by the UTF-8 bytes.
 */
public class CommandFactory {
	public static void writeShort(int v, OutputStream out) throws Exception {
		// E.g. 300 is written as 00 00 01 2C and -1 as FF FF FF FF.
		out.write((v >>> 24) & 0xff);
		out.write((v >>> 16) & 0xff);
		out.write((v >>> 8) & 0xff);
		out.write(v & 0xff);
	}

	public static int readShort(InputStream in) throws Exception {
		int v = 0;
		for (int i = 0; i < 4; i++) {
			int b = in.read();
			if (b < 0)
				throw new EOFException();
			// Four shifts rebuild the int, so FF FF FF FF reads back as -1, the null marker that
			// readString checks for.
			v = (v << 8) | b;
		}
		return v;
	}

	public static void writeString(String s, OutputStream out) throws Exception {
		if (s == null) {
			writeShort(-1, out);
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		writeShort(b.length, out);
		out.write(b);
	}

	public static String readString(InputStream in) throws Exception {
		int len = readShort(in);
		if (len < 0)
			return null;
		byte[] b = new byte[len];
		int n = 0;
		// One read may return fewer bytes than asked, so the loop keeps reading until len bytes
		// have arrived, and throws EOFException if the stream ends first.
		while (n < len) {
			int r = in.read(b, n, len - n);
			if (r < 0)
				throw new EOFException();
			n += r;
		}
		return new String(b, StandardCharsets.UTF_8);
	}

	/**
	 * Reads a head and the command it announces.
	 */
	public static CommandBase readCommand(InputStream in) throws Exception {
		CommandHead head = new CommandHead();
		head.read(in);
		CommandBase cmd;
		if ("string".equals(head.commandtype)) {
			cmd = new StringCommand(head);
		} else if ("param".equals(head.commandtype)) {
			cmd = new ParamCommand(head);
		} else if ("sql".equals(head.commandtype)) {
			cmd = new SqlCommand(head);
		} else if ("data".equals(head.commandtype)) {
			cmd = new DataCommand(head);
		} else if ("result".equals(head.commandtype)) {
			cmd = new ResultCommand(head);
		} else if ("binaryfile".equals(head.commandtype)) {
			cmd = new BinfileCommand(head);
		} else {
			// An unknown type name throws before any byte of the body is read.
			throw new Exception("无法解析命令类型commandhead.commandtype:" + head.commandtype);
		}
		cmd.readData(in);
		return cmd;
	}
}
