/*
 * Shows archived images one per page on a white paper area, and also acts as the print source
 * through Pageable and Printable. The caller sets the plan with setPrintplan and, if a signature
 * is wanted, the signature model with setDmsignimage, then calls draw. draw downloads each image
 * row into images and the first signature row into signImage, then resets the page spinner to 1.
 * PreviewPanel.paint reads the spinner and calls print with a zero-based page, so the screen and
 * the printer share one drawing routine. print lays out text items, then the page's image, then
 * the filtered signature on top.
 */
package com.callebex.efiles.opefiles;

import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npclient.system.Clientframe;
import com.callebex.p2p.Unifiledownloader;
import com.callebex.p2p.task.FileURI;
import com.callebex.p2p.task.FileuriManagerClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Category;

/**
 * 这是归档图片预览控件
 */
public class EImagePreviewPane extends JPanel implements Pageable,Printable {
 
  /**
   * Inner panel inside the scroll pane; it repaints whenever the spinner value changes.
   */
  PreviewPanel preview;
  EImagePrintPlan printPlan;
  DBTableModel opModel;   //当前对应的要归档到这个功能的操作功能
  /**
   * Its row count bounds the valid page indexes in print() and the page count in
   * getNumberOfPages().
   */
  DBTableModel imageModel; //当前要显示的图片集合 
  DBTableModel signModel; //签名图
  
  int opRow;
  /**
   * Zero-based page being drawn; paint() overwrites it from the spinner and print() overwrites it
   * with its argument.
   */
  int pageIndex = 0;
  /**
   * Stays -1 until the first draw(), which sets it to the image row count.
   */
  int imageCount = -1;
    
  /**
   * Filled in row order by draw(). A row whose download fails adds null, as does a file ImageIO
   * cannot decode; print() skips null.
   */
  Vector<BufferedImage> images = new Vector<BufferedImage>(); //用于画图
  BufferedImage signImage; //签名图
  private SpinnerNumberModel pageSpinnerModel;
  /**
   * getPageFormat returns it for every page; paint() passes null instead, which print() does not
   * read.
   */
  PageFormat pageFormat;
  private JSpinner pageSpinner;
  Category logger=Category.getInstance(this.getClass());
  /**
   * createToolbar runs before preview is built; the spinner listener only reaches preview when it
   * fires, so this order is enough.
   */
  public EImagePreviewPane() {
    setLayout(new BorderLayout());
    add(createToolbar(), BorderLayout.NORTH);
    preview = new PreviewPanel();
    add(new JScrollPane(preview), BorderLayout.CENTER);
  }

  private Component createToolbar() {
    JPanel toolbar = new JPanel();
    toolbar.setLayout(new FlowLayout(FlowLayout.LEADING));
    toolbar.add(new JLabel("预览第"));
    // Starts as a 1..1 range; draw() raises the maximum to the image row count.
    pageSpinnerModel = new SpinnerNumberModel(1, 1, 1, 1);
    pageSpinner = new JSpinner(pageSpinnerModel);
    pageSpinner.setPreferredSize(new Dimension(40, 20));
    toolbar.add(pageSpinner);
    // Re-validating and repainting makes paint() read the new spinner value and draw that page.
    pageSpinnerModel.addChangeListener(new ChangeListener(){
        public void stateChanged(ChangeEvent e) {
        	preview.invalidate();
        	preview.validate();
        	preview.repaint();
      }
    });
    toolbar.add(new JLabel("页"));
   
    return toolbar;
  }
 
  
  /**
   * Draws the current page with the same print() routine, using the plan's 72-dpi point units from
   * the top-left corner.
   */
  class PreviewPanel extends JPanel {
	 
    public PreviewPanel() {
     
    }

    /**
     * Without a plan only the gray background is drawn; otherwise a white rectangle the size of
     * the paper in points sits at the top-left.
     */
    public void paint(Graphics g) {
      Graphics2D g2 = (Graphics2D) g;
      //灰度的背景,突出打印纸区域
      g2.setColor(Color.GRAY);
      g2.fillRect(0,0,this.getWidth(),this.getHeight());
      if(printPlan==null) return;
      int pw = printPlan.getPaperwidthPixel();
      int ph = printPlan.getPaperheightPixel();
      
      //白色的背景,突出打印纸区域
      g2.setColor(Color.WHITE);
      g2.fillRect(0,0,pw, ph);
      //打印当前的页. 预览窗口里面第1页为pageIndex=0
      pageIndex  = ((Integer)pageSpinnerModel.getValue()).intValue() -1;
      try {
        EImagePreviewPane.this.print(g2,null,pageIndex);
      } catch (PrinterException ex) {
        logger.error("Error",ex);
      }
    }
   
  }

  public EImagePrintPlan getPrintplan() {
    return printPlan;
  }

  /**
   * draw() reads opid and signopid from this plan, and print() reads its items, so it must be set
   * before either runs.
   */
  public void setPrintplan(EImagePrintPlan printplan) {
    this.printPlan = printplan;
  }

  /**
   * 
   * @param dmOp 当前要预览的所有归档文件的操作功能对应的表的DataModel.
   * @param rowOp 当前要预览的所有归档文件的操作功能对应的表的DataModel的行号.
   * @param dmImages 当前要看的这个操作的所有归档图片, 列名包括:
   *    steclassname,pkid,classname,filename.
   */
  public void draw(DBTableModel dmOp,int rowOp, DBTableModel dmImages){
    // Every row adds exactly one entry to images, a decoded image or null, so entry i matches row
    // i and page i.
    this.opModel = dmOp;
    this.opRow = rowOp;
    this.imageModel = dmImages;
    pageIndex = 0;
    imageCount = dmImages.getRowCount();
    //加载所有图片上来
    images.clear();
    for(int i=0;i<dmImages.getRowCount();i++){
        String fkstr = dmImages.getItemValue(i,"steclassname");
        String fkid = dmImages.getItemValue(i,"pkid");
        String filename = dmImages.getItemValue(i,"filename");
        String classname = dmImages.getItemValue(i,"classname");
        
        // This call is outside the try, so a null printPlan stops draw() with an exception instead
        // of a null entry.
        FileURI furi = FileURI.createOpefiles(printPlan.getOpid(), fkstr, fkid, classname, filename);
        try{
          // The URI is mapped to a local file, and the download writes into that same file before
          // it is decoded.
          File mytestfile = FileuriManagerClient.getInstance().fileuri2file(furi);
          logger.info("开始下载"+mytestfile.getPath());
            Unifiledownloader unifiledownloader  = new Unifiledownloader(furi,mytestfile);
            int r = unifiledownloader.downloadfile();
            // A return of 0 counts as success; any other value logs the downloader's message and
            // stores null to keep rows aligned.
            if(r==0){
              logger.info("成功"+mytestfile.getPath());
              
               // ImageIO.read returns null when no reader accepts the file, and that null is
               // stored like a failed download.
               BufferedImage bufimage = ImageIO.read(mytestfile);
               images.add(bufimage);
            }else{
                logger.info("下载失败:"+mytestfile.getPath()+","+unifiledownloader.getErrormessage());
                images.add(null);
            }
        }catch(Exception e){
          logger.error(filename,e);
          images.add(null);
          // An error dialog is shown for each failing row, and the loop goes on to the next row.
          CMessageDialog.errorMessage(Clientframe.getClientframe(),"错误",e.getMessage());
        }
    }
    logger.info("所有图片文件下载结束");
    
    // The value is set back to 1 before the maximum changes, so the view opens on the first page.
    pageSpinnerModel.setValue(new Integer(1));
    pageSpinnerModel.setMaximum(dmImages.getRowCount());
   
    // Cleared on every draw so an earlier signature never carries over; only row 0 of signModel is
    // used, under the plan's signopid.
    signImage = null;
    if(signModel!=null && signModel.getRowCount() > 0){
      int i = 0; //第一张作为签名图片.
      String fkstr = signModel.getItemValue(i,"steclassname");
      String fkid = signModel.getItemValue(i,"pkid");
      String filename = signModel.getItemValue(i,"filename");
      String classname = signModel.getItemValue(i,"classname");
      
      FileURI furi = FileURI.createOpefiles(printPlan.getSignopid(), fkstr, fkid, classname, filename);
      try{
        File mytestfile = FileuriManagerClient.getInstance().fileuri2file(furi);
        logger.info("开始下载"+mytestfile.getPath());
          Unifiledownloader unifiledownloader  = new Unifiledownloader(furi,mytestfile);
          int r = unifiledownloader.downloadfile();
          if(r==0){
            logger.info("成功"+mytestfile.getPath());
            
             signImage = ImageIO.read(mytestfile);
          }else{
              logger.info("下载失败:"+mytestfile.getPath()+","+unifiledownloader.getErrormessage());
          }
      }catch(Exception e){
        logger.error(filename,e);
        CMessageDialog.errorMessage(Clientframe.getClientframe(),"错误",e.getMessage());
      }
    }
    
    // Re-layout and repaint so the newly loaded first page shows.
    invalidate();
    validate();
    repaint();
  }
   
  /*
   * 打印排版和打印系统的打印功能协调一致,所以需要多次调用.注意这里的pageIndex从0开始!
   * @see java.awt.print.Printable#print(java.awt.Graphics,
   *      java.awt.print.PageFormat, int)
   */
  public int print(Graphics g, PageFormat fmt, int pageIndex) throws PrinterException {

    // With 3 image rows, pages 0 to 2 exist and page 3 returns NO_SUCH_PAGE, as does any page when
    // the model is null or empty.
    if (pageIndex < 0 || imageModel==null ||imageModel.getRowCount() == 0) return Printable.NO_SUCH_PAGE;
    if(pageIndex >= imageModel.getRowCount()) return Printable.NO_SUCH_PAGE;

    Graphics2D g2 = (Graphics2D) g;    
    //打印机分辨率 = 72 * 实际放大倍数
    double dpi = 72 * g2.getTransform().getScaleX();  
    logger.info("打印机DPI="+(int)dpi);
    
    // 对于需要绘制的内容（一般为白色背景、文字和图片），从左上角(0, 0)开始排版. 
    
    //文本的描绘
    for(EImageItem item : printPlan.getImageitems()){
      // Text items are drawn first, so an image item that overlaps them paints over them.
      if(!item.getType().equals("text"))continue;
      // create(x,y,w,h) moves the origin to the item and clips to it; text is drawn with its
      // baseline fontsize units below the item top, e.g. 12 for a 12-point font.
      Graphics g2temp = g2.create(item.getX(),item.getY(),item.getWidth(),item.getHeight());
      g2temp.setFont(new Font(item.getFontname(),Font.PLAIN,item.getFontsize()));
      g2temp.setColor(Color.BLACK);
      g2temp.drawString(item.getValue(),0,item.getFontsize());
      g2temp.dispose();
    }
    
    //图片的描绘
    for(EImageItem item : printPlan.getImageitems()){
      if(!item.getType().equals("image"))continue;
      // Records the page being printed in the shared field that paint() also sets.
      this.pageIndex = pageIndex;
      // Skips the item when there are fewer downloaded entries than rows.
      if(this.pageIndex < 0 || this.pageIndex >= images.size())continue;
      BufferedImage srcImage =  images.get(this.pageIndex);
      
      // A null entry means the download or decoding failed; the page then shows only text and
      // signature.
      if(srcImage==null)continue;
       
      //打印图片
      Graphics g2temp = g2.create(item.getX(),item.getY(),item.getWidth(),item.getHeight());
      // The whole image is stretched to the item box without keeping its aspect ratio: 1100x1520
      // into 550x760 halves both sides. Only the first image item gets the image.
      g2temp.drawImage(srcImage,0,0,item.getWidth(),item.getHeight(),
          0,0,srcImage.getWidth(),srcImage.getHeight(),null);
      //只打印一张.
      break;
    }//end for
    
    // The signature is drawn straight on g2 with no clip, over both text and image.
    if(signImage!=null){
      EImageItem signimageitem = printPlan.getSignimageitem();
      
      // The filter turns light and translucent pixels fully transparent, so only the strokes cover
      // the page.
      SignatureFilter filter = new SignatureFilter(0xFF);
      
      FilteredImageSource source = new FilteredImageSource(signImage.getSource(), filter);
      Image img = Toolkit.getDefaultToolkit().createImage(source);
      //把过滤后的签名图片缩放到签名区域
      int sx = signimageitem.x,sy=signimageitem.y,
        ex = signimageitem.x + signimageitem.width, ey = signimageitem.y + signimageitem.height;
        // The target box spans the item's corners; the default region 620,350 with size 200x30
        // maps to (620,350)-(820,380).
        g2.drawImage(img,sx,  sy, ex,ey, 0, 0,   img.getWidth(null), img.getHeight(null), null);
    }
    return Printable.PAGE_EXISTS;
  }

  /**
   * One page per image row.
   */
  public int getNumberOfPages() {
    return imageModel.getRowCount();
  }

  /**
   * The same format is returned whatever the index.
   */
  public PageFormat getPageFormat(int pageIndex)
      throws IndexOutOfBoundsException {
    
    return pageFormat;
  }

  /**
   * This panel prints every page.
   */
  public Printable getPrintable(int pageIndex)
      throws IndexOutOfBoundsException {
    return this;
  }

  public PageFormat getPagefmt() {
    return pageFormat;
  }

  public void setPagefmt(PageFormat pagefmt) {
    this.pageFormat = pagefmt;
  }

  public DBTableModel getDmsignimage() {
    return signModel;
  }

  public void setDmsignimage(DBTableModel dmsignimage) {
    this.signModel = dmsignimage;
  }
  
  /**
   * Keeps each pixel's colour and rewrites only its alpha, either 0 or 255.
   */
  static class SignatureFilter extends RGBImageFilter {

    int threshold = 230; //各颜色分量都不低于这个值的像素会变成透明.
    public SignatureFilter(int threshold){
      
    }
    /**
     * The pixel is read as default ARGB. (240,235,250) with alpha 255 becomes transparent because
     * every channel is at least 230; (200,240,240) stays opaque because red is below 230; any
     * pixel with alpha under 100 becomes transparent.
     */
    public int filterRGB(int x, int y, int rgb) {
      ColorModel colormodel = ColorModel.getRGBdefault();
      DirectColorModel directcolormodel = (DirectColorModel) colormodel;
      int c = 0;
      
     int r = directcolormodel.getRed(rgb);
     int g = directcolormodel.getGreen(rgb);
     int b = directcolormodel.getBlue(rgb);
     int alpha = directcolormodel.getAlpha(rgb);
     int type = 0;//新的alpha值, 0:透明,255:不透明
     if(alpha < 100) //alpha太小也会不打印
       type = 0;
    else if(r >= threshold && b >= threshold && g >= threshold)
      type = 0; //这个颜色打印出来会是白色,太浅,所以不打印
    else
      type = 255;  
     
      // Repacks the pixel as ARGB with the new alpha in the top byte.
      rgb = (type << 24) | (r << 16) | (g << 8) | b;
      
      return rgb;
    }
  }

}
