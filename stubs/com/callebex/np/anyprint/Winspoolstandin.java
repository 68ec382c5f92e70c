package com.callebex.np.anyprint;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Stand-in for the Windows print spooler (winspool.drv) that MoneyBox calls through JNA, for
 * systems without it. A printer name is a print queue of this machine (CUPS): the RAW bytes of a
 * document go to it through "lp -d &lt;name&gt; -o raw"; a name that is a path of a file (contains
 * "/") gets the bytes written to that file instead, if it can be opened for writing. Any other
 * name cannot be opened, as on the spooler.
 */
public class Winspoolstandin implements MoneyBox.Spoollib {
	HashMap<Pointer, String> printers = new HashMap<Pointer, String>();
	HashMap<Pointer, ByteArrayOutputStream> docs = new HashMap<Pointer, ByteArrayOutputStream>();
	int lasthandle = 0;

	public synchronized int OpenPrinterA(String printername, Pointer phprinter, int defsec) {
		if (printername == null || printername.length() == 0) return 0;
		if (printername.indexOf('/') < 0 ? !isQueue(printername) : !isWritable(printername)) return 0;
		Pointer h = new Pointer(++lasthandle);
		printers.put(h, printername);
		phprinter.setPointer(0, h);
		return 1;
	}

	/** The file can be opened for writing (made empty if missing); a folder or a missing folder cannot. */
	static boolean isWritable(String path) {
		try {
			new FileOutputStream(path, true).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** lpstat knows the queue. */
	static boolean isQueue(String name) {
		try {
			Process p = new ProcessBuilder("lpstat", "-p", name).redirectErrorStream(true).start();
			p.getInputStream().readAllBytes();
			return p.waitFor() == 0;
		} catch (Exception e) {
			return false;
		}
	}

	public synchronized int StartDocPrinterA(Pointer ph, int level, Structure sd) {
		if (!printers.containsKey(ph)) return 0;
		docs.put(ph, new ByteArrayOutputStream());
		return 1;
	}

	public int StartPagePrinter(Pointer ph) {
		return docs.containsKey(ph) ? 1 : 0;
	}

	public synchronized int WritePrinter(Pointer ph, Pointer buf, int len, Pointer writen) {
		ByteArrayOutputStream doc = docs.get(ph);
		if (doc == null) return 0;
		doc.write(buf.getByteArray(0, len), 0, len);
		writen.setInt(0, len);
		return 1;
	}

	public int EndPagePrinter(Pointer ph) {
		return docs.containsKey(ph) ? 1 : 0;
	}

	public synchronized int EndDocPrinter(Pointer ph) {
		ByteArrayOutputStream doc = docs.remove(ph);
		if (doc == null) return 0;
		String name = printers.get(ph);
		try {
			if (name.indexOf('/') >= 0) {
				try (OutputStream out = new FileOutputStream(new File(name), true)) {
					doc.writeTo(out);
				}
				return 1;
			}
			Process p = new ProcessBuilder("lp", "-d", name, "-o", "raw").redirectErrorStream(true).start();
			try (OutputStream out = p.getOutputStream()) {
				doc.writeTo(out);
			}
			p.getInputStream().readAllBytes();
			return p.waitFor() == 0 ? 1 : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	public synchronized int ClosePrinter(Pointer ph) {
		docs.remove(ph);
		return printers.remove(ph) == null ? 0 : 1;
	}
}
