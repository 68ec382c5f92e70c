/*
 * Reads and writes zip archives with the org.apache.tools.zip classes. unzipFile and extractFile
 * open a ZipFile, stream entries through copy into plain files and always close the archive.
 * put2zip appends one file to a ZipOutputStream that the caller owns and must finish and close.
 */
package com.callebex.np.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

/**
 * Zip helpers on org.apache.tools.zip (the callers' zip classes).
 */
public class ZipHelper {

	/** Extracts every entry of zip into destdir. */
	public static void unzipFile(File zip, File destdir) throws IOException {
		ZipFile zf = new ZipFile(zip);
		try {
			Enumeration<ZipEntry> en = zf.getEntries();
			while (en.hasMoreElements()) {
				ZipEntry entry = en.nextElement();
				File out = new File(destdir, entry.getName());
				// Each entry's canonical target must be destdir itself or lie under destdir plus a
				// separator. An entry such as "../x" that resolves outside stops the extraction
				// with an IOException, and files already written stay. The separator keeps
				// "/a/dest2/f" from matching a destdir of "/a/dest".
				String destCanon = destdir.getCanonicalPath();
				String outCanon = out.getCanonicalPath();
				if (!outCanon.equals(destCanon) && !outCanon.startsWith(destCanon + File.separator))
					throw new IOException(zip.getName() + ": entry outside " + destdir + ": " + entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					// Parent folders are created because a file entry may come before its folder
					// entry, or have none.
					out.getParentFile().mkdirs();
					try (InputStream in = zf.getInputStream(entry)) {
						copy(in, out);
					}
				}
			}
		} finally {
			zf.close();
		}
	}

	/** Adds file to zipout as an entry named after the file. */
	public static void put2zip(ZipOutputStream zipout, File file) throws IOException {
		zipout.putNextEntry(new ZipEntry(file.getName()));
		try (InputStream in = new FileInputStream(file)) {
			// transferTo copies up to the end of the file, and zipout stays open for further
			// entries.
			in.transferTo(zipout);
		}
		zipout.closeEntry();
	}

	/** Writes the entry named entryname of zip to outfile. */
	public static void extractFile(File zip, String entryname, File outfile) throws IOException {
		ZipFile zf = new ZipFile(zip);
		try {
			ZipEntry entry = zf.getEntry(entryname);
			if (entry == null)
				throw new IOException(zip.getName() + "中没有" + entryname);
			try (InputStream in = zf.getInputStream(entry)) {
				copy(in, outfile);
			}
		} finally {
			zf.close();
		}
	}

	static void copy(InputStream in, File out) throws IOException {
		try (OutputStream os = new FileOutputStream(out)) {
			in.transferTo(os);
		}
	}
}
