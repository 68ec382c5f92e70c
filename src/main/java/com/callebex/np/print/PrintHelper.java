/*
 * Prints the name of every print service, then sets up a one-copy portrait job on the first one
 * with TestPrintDoc as both pageable and printable. After the print dialog, it turns the chosen
 * media size into a printable area with a 12-point margin on each side. It returns early when
 * there is no printer, when the dialog is cancelled, or when the chosen media is not a named size.
 */
package com.callebex.np.print;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.Size2DSyntax;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;

public class PrintHelper {

	/**
	 * 输出打印机列表等信息
	 */
	public static void lookupService() {
		// 取得打印机列表
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null,
				null);
		for (int i = 0; i < services.length; i++) {
			PrintService s = services[i];
			System.out.println(s.getName());
		}

		// 取得第1个打印机
		if (services.length > 0) {
			PrinterJob pj = PrinterJob.getPrinterJob();
			try {
				pj.setPrintService(services[0]);
				pj.setCopies(1);
				pj.setJobName("test print");

				TestPrintDoc ttd = new TestPrintDoc();
				pj.setPageable(ttd);
				pj.setPrintable(ttd);

				HashPrintRequestAttributeSet pset = new HashPrintRequestAttributeSet();
				pset.add(new Copies(1));
				pset.add(OrientationRequested.PORTRAIT);// 纵向
				// printDialog writes the user's choices into pset and returns false on cancel.
				if (!pj.printDialog(pset)) {
					return;
				}

				Object media = pset.get(Media.class);
				// The Media attribute can also be a tray or a media name, and only a MediaSizeName
				// can be looked up as a size.
				MediaSizeName mname = media instanceof MediaSizeName ? (MediaSizeName) media : null;
				MediaSize msize = mname == null ? null : MediaSize.getMediaSizeForName(mname);
				if (msize == null) {
					return;
				}
				float posi[] = msize.getSize(
						Size2DSyntax.INCH);
				float sx = 72f;
				float sy = 72f;

				float width1 = 12f;

				float x = width1;
				float y = width1;
				// Page size in inches times 72 gives points, and 24 is subtracted for both
				// margins. For example, A4 at 8.27 in gives 595.4 − 24 = 571.4 points.
				float px = posi[0] * sx - 2 * width1;
				float py = posi[1] * sy - 2 * width1;
				pset.add(new MediaPrintableArea(x / sx, y / sx, px / sx,
						py / sx, Size2DSyntax.INCH));

			} catch (PrinterException e) {
				e.printStackTrace();
			}

		}
	}

	public static void main(String[] args) {
		lookupService();
	}
}
