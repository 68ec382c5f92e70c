/*
 * Stand-alone program that lays a signature image over a background picture in two ways and writes
 * the results to the working directory. Input files are read from a relative pic folder.
 * compositePlain draws the signature unchanged; compositeWhiteKeyed first makes near-white pixels
 * transparent with WhiteKeyFilter, in the same way the preview pane handles signatures.
 */
package com.callebex.efiles.opefiles;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * 测试图片合成和签名图片过滤的主类
 */
public class ImageTester {
  /**
   * The front image keeps its own alpha and is scaled into a 300x200 box at the top-left.
   */
  static void compositePlain() throws Exception{
    BufferedImage backImage = ImageIO.read(new File("pic/simple1.jpg"));
    BufferedImage frontImage = ImageIO.read(new File("pic/示例签名.png"));
    BufferedImage resultImage = new BufferedImage(backImage.getWidth(),
        backImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = (Graphics2D) resultImage.getGraphics();
    g.drawImage(backImage, 0, 0, null);
    //把签名图片缩放到左上角的区域
    g.drawImage(frontImage, 0, 0, 300,200,
        0, 0, frontImage.getWidth(),frontImage.getHeight(), 
        null);
    ImageIO.write(resultImage, "png", new File("out1.png"));
  }

  /**
   * The background goes into a TYPE_INT_RGB image, so out2.png carries no alpha channel.
   */
  static void compositeWhiteKeyed() throws Exception{
    BufferedImage backImage = ImageIO.read(new File("pic/simple1.jpg"));
    BufferedImage frontImage = ImageIO.read(new File("pic/示例签名.jpg"));
    BufferedImage resultImage = new BufferedImage(backImage.getWidth(),
        backImage.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = (Graphics2D) resultImage.getGraphics();
    g.drawImage(backImage, 0, 0, null);
    
    //对frontImage的白色部分彻底透明化.
    WhiteKeyFilter filter = new WhiteKeyFilter(0xFF);

    FilteredImageSource source = new FilteredImageSource(frontImage.getSource(), filter);
    Image filteredChessImage = Toolkit.getDefaultToolkit().createImage(source);

    //把过滤后的图片缩放到目标区域
    g.drawImage(filteredChessImage,0,0,300,200,0, 0, filteredChessImage.getWidth(null),filteredChessImage.getHeight(null),
        null);
    ImageIO.write(resultImage, "png", new File("out2.png"));
  }

  /**
   * Unlike the preview's filter, it ignores the source alpha and uses a cutoff of 220.
   */
  static class WhiteKeyFilter extends RGBImageFilter {

    public WhiteKeyFilter(int threshold){
      
    }
    public int filterRGB(int x, int y, int rgb) {
       ColorModel colormodel = ColorModel.getRGBdefault();
      DirectColorModel directcolormodel = (DirectColorModel) colormodel;
      
        int r = directcolormodel.getRed(rgb);
        int g = directcolormodel.getGreen(rgb);
        int b = directcolormodel.getBlue(rgb);
        int alpha = directcolormodel.getAlpha(rgb);
        
        int type = 0;//新的alpha值, 0:透明(接近白色),255:不透明
        // (225,230,240) becomes transparent; (219,250,250) stays opaque because red is below 220.
        if(r >= 220 && b >= 220 && g >= 220)
          type = 0;
        else
          type = 255;
       
        rgb = (type << 24) | (r << 16) | (g << 8) | b;
      
      return rgb;
    }
  }

  /**
   * If the first step throws, the second is skipped and the stack trace is printed.
   */
  public static void main(String[] args){
    try{
      compositePlain();
      compositeWhiteKeyed();
    }catch(Exception e){
      e.printStackTrace();
    }
  }
}
