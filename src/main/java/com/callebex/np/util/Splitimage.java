/*
 * Cuts an image into horizontal strips of a fixed height and writes each strip as a numbered file,
 * or saves the system clipboard's image as a PNG. splitv works out the strip count, then draws the
 * source shifted upward into each strip buffer. main runs only the clipboard save.
 */
package com.callebex.np.util;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class Splitimage {
	public void splitv(File imgfile, int h, File outdir) throws Exception{
		BufferedImage si = ImageIO.read(imgfile);
		System.out.println(si.getWidth()+","+si.getHeight());
		
		if(!outdir.exists()){
			outdir.mkdirs();
		}
		// Ceiling division: a 250-pixel image with h of 100 gives 2 full strips and a remainder of
		// 50, so 3 strips.
		int num = si.getHeight()/h;
		int left = si.getHeight() % h;
		if(left!=0) {
			num ++;
		}
		int yindex = 0;
		int height = si.getHeight();
		for(int i=0;i<num;i++){
			// The last strip takes only the rows left, here 50.
			int curh = Math.min(height, h);
			BufferedImage tmp = new BufferedImage(si.getWidth(), curh, BufferedImage.TYPE_INT_RGB);
					
			// The negative offset puts source row yindex at the top; rows outside the buffer are
			// clipped.
			tmp.createGraphics().drawImage(si, 0, -yindex ,si.getWidth(),si.getHeight(), null);
			yindex += h;
			height = height - curh;
			
			File outfile = new File(outdir,i+".jpg");
			ImageIO.write(tmp,"png", outfile);
			System.out.println("created "+outfile.getName());
			if(height<=0) {
				return;
			}
		}		
	}
	
	void saveClipboardImage() {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		for(DataFlavor flv : clipboard.getAvailableDataFlavors()){
			System.out.println(flv);
			// Each matching flavor rewrites the same cp.png in the working directory.
			if(flv.getMimeType().startsWith("image/x-java-image")) {
				try {
					Image img = (Image)clipboard.getData(flv);
					int width = img.getWidth(null);
					int height = img.getHeight(null);
					BufferedImage buffered = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
					buffered.getGraphics().drawImage(img, 0, 0, width, height,null);
					ImageIO.write(buffered, "png", new File("cp.png"));
				} catch(Exception e) {
					e.printStackTrace();
				}

			}
		}

	}



	public static void main(String[] args) {
		Splitimage si = new Splitimage();

		File inf = new File("文学常识.jpg");
		try{
			si.saveClipboardImage() ;
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

}
