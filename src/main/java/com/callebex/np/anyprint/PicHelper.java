/*
 * Downloads an image by URL into a local cache directory and draws it, stretched, into a rectangle
 * on a Graphics2D. drawpic calls download, which names the cache file from MD5Helper.MD5 over the
 * URL, reuses a copy under a day old, and otherwise fetches it over HTTP.
 */
package com.callebex.np.anyprint;

import com.callebex.np.util.MD5Helper;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

public class PicHelper {

	public static void main(String[] args) throws IOException{
		download("http://www.baidu.com/img/baidu_logo.gif");
	}
	
	/**
	 * Insets rc by 3 pixels per side and stretches the image to fill it without keeping aspect
	 * ratio; e.g. rc 100x50 becomes 94x44, so a 188x22 image gets xfactor 0.5 and yfactor 2.0.
	 */
	public static void drawpic(Graphics2D g2,Rectangle rc, String sImageUrl) throws IOException{
		int margin=3;
		Rectangle rcDraw = (Rectangle) rc.clone();
		rcDraw.x=rc.x+margin;
		rcDraw.y=rc.y+margin;
		rcDraw.width=rc.width - 2 * margin;
		rcDraw.height=rc.height - 2 * margin;
		sImageUrl = sImageUrl.trim();
		File file = download(sImageUrl);
		try {
			BufferedImage image = ImageIO.read(file);
			if (image == null) {
				throw new IOException("Cannot decode image: " + sImageUrl);
			}
			int sw = image.getWidth();
			int sh = image.getHeight();
			double xfactor=((double)rcDraw.width)/sw;
			double yfactor=((double)rcDraw.height)/sh;
			
			// The child context is translated to the inset corner and clipped to it, so scaling
			// starts there; disposing it leaves g2's transform unchanged.
			Graphics2D g=(Graphics2D) g2.create(rcDraw.x, rcDraw.y, rcDraw.width, rcDraw.height);
			g.scale(xfactor, yfactor);
			
			{
				//必须得用BufferedImage中转一下，否则透明色会变成黑色
				BufferedImage newImg = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics ng = newImg.getGraphics();
				ng.setColor(Color.WHITE);
				ng.fillRect(0,0, newImg.getWidth(),newImg.getHeight());
				ng.drawImage(image, 0, 0, null);
				image = newImg;
				g.drawImage(image, 0, 0, null);
			}
			
			g.dispose();
		}catch(IOException ex){
			throw ex;
		}
	}
	
	public static File download(String url) throws IOException{
		String name = hashUrl(url);
		final File file = new File(getCacheDir(), name);
		
		// cached copies younger than one day are reused
		if(file.exists()){
			// 1000*60*60*24 is 86,400,000 ms, one day; an older file is fetched again and
			// overwritten.
			if(System.currentTimeMillis()-file.lastModified()<1000L*60*60*24){
				return file;
			}
		}
		
		HttpURLConnection httpconn=null;
		InputStream input = null;
		FileOutputStream output = null;
		try{
			byte[] buf = null;
			URL urlurl=new URL(url);
			
			httpconn=(HttpURLConnection)urlurl.openConnection();
			input=httpconn.getInputStream();
			output = new FileOutputStream(file);
			buf = new byte[8192];
			int size = 0;

			while ((size = input.read(buf)) > 0) {
				output.write(buf, 0, size);
			}

			output.flush();	
		}catch(IOException ex){
			// Deletes the partly written file so a truncated image is not served from cache on the
			// next call.
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
				}
				output = null;
				file.delete();
			}
			throw ex;
		}finally{
			if (input != null) {
				try {
					input.close();
					input=null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (output != null) {
				try {
					output.close();
					output=null;
				} catch (IOException e) {
				}
			}
			if(httpconn!=null) {
				httpconn.disconnect();
			}
		}

		return file;
	}
	
	private static File getCacheDir(){
		// Relative path, resolved against the process working directory.
		File dir=new File("classes/printplan/");
		dir.mkdirs();
		return dir;
	}
	private static String hashUrl(String sUrl){
		String s1 = sUrl.substring(sUrl.lastIndexOf('/')+1);
		// The whole URL, query included, goes into the file name hash.
		return MD5Helper.MD5(sUrl);
		
	}
}
