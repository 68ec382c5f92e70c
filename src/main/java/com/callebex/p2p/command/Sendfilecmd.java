/*
 * Carries one slice of a file, named by a temporary file id, a start offset and a byte count. The
 * four-argument constructor keeps its own copy of the slice and writes type, id, offset, length
 * and then the raw bytes into fullUdpData. create rebuilds the fields in the same order but begins
 * after the type, which it sets instead of reading.
 */
package com.callebex.p2p.command;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.log4j.Category;

public class Sendfilecmd extends Commandbase {
	Category logger = Category.getInstance(Sendfilecmd.class);

	int filetmpid;
	int filestartpos;
	int filelength;
	byte[] filedata;

	public Sendfilecmd() {
		super(CMD_SENDFILE);
	}

	public Sendfilecmd(int tmpid, int startpos, int length, byte[] data) {
		super(CMD_SENDFILE);
		this.filetmpid = tmpid;
		this.filestartpos = startpos;
		this.filelength = length;
		this.filedata = new byte[length];
		// The copy runs before the try block, so a data array shorter than length makes arraycopy
		// throw to the caller rather than being logged.
		System.arraycopy(data, 0, this.filedata, 0, length);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			this.writeInt(baos, this.type);
			this.writeInt(baos, tmpid);
			this.writeInt(baos, startpos);
			this.writeInt(baos, length);
			baos.write(data, 0, length);
			this.fullUdpData = baos.toByteArray();
			this.datalen = fullUdpData.length;
		} catch (Exception ex) {
			logger.error("error", ex);
		}
	}
	public static Sendfilecmd create(InputStream input) throws Exception {
		Sendfilecmd r = new Sendfilecmd();
		r.type = CMD_SENDFILE;
		r.filetmpid = readInt(input);
		r.filestartpos = readInt(input);
		r.filelength = readInt(input);
		r.filedata = new byte[r.filelength];
		// One read call may return fewer bytes than asked for, or -1 at end of stream. That case
		// is only printed, and any unfilled tail of filedata stays zero.
		int rded = input.read(r.filedata);
		if (rded != r.filelength) {
			System.err.println("不可能不一样,rded=" + rded);
		}
		return r;
	}
	public Category getLogger() {
		return logger;
	}

	public int getFiletmpid() {
		return filetmpid;
	}

	public int getFilestartpos() {
		return filestartpos;
	}

	public int getFilelength() {
		return filelength;
	}

	public byte[] getFiledata() {
		return filedata;
	}
}
