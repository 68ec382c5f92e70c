/*
 * Renders a QR code with ZXing straight onto a Graphics2D using filled rectangles, so it draws the
 * same way on print and on screen.
 */
package com.callebex.np.anyprint;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.HashMap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Draws barcodes on a print or screen Graphics2D.
 */
public class BarcodeCreator {

	/**
	 * Draws a QR code of text, as large as fits centred in rect (black modules on white).
	 */
	public static void drawQRcodeNew(Graphics2D g2, Rectangle rect, String text) throws Exception {
		HashMap<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, 1);
		// A requested size of 0 x 0 makes ZXing return the matrix at its natural size, one cell
		// per module including the 1-module margin. Encoding errors propagate to the caller.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
		int n = Math.max(m.getWidth(), m.getHeight());
		// The module size is a whole number of pixels and at least 1. Example: a 100 x 80 rect and
		// a 25-module matrix give 80 / 25 = 3, so the code is 75 px, offset 12 right and 2 down.
		int module = Math.max(1, Math.min(rect.width, rect.height) / n);
		int x0 = rect.x + (rect.width - module * m.getWidth()) / 2;
		int y0 = rect.y + (rect.height - module * m.getHeight()) / 2;
		g2.setColor(Color.WHITE);
		// The white background covers the whole code, margin included, so the black modules read
		// clearly on any backdrop.
		g2.fillRect(x0, y0, module * m.getWidth(), module * m.getHeight());
		g2.setColor(Color.BLACK);
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				if (m.get(x, y))
					g2.fillRect(x0 + x * module, y0 + y * module, module, module);
	}
}
