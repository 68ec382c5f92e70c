/*
 * Holds one print layout: the operations whose archived images and signature are printed, the
 * positioned text and image items, the signature box, and the paper size and margins in
 * millimetres. Gson writes the whole object as one JSON line and reads it back. Pixel getters turn
 * millimetres into points at a fixed 72 dpi, which the preview uses for its paper area. The
 * constructor seeds one image item, one text item and a default signature box.
 */
package com.callebex.efiles.opefiles;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * 打印方案, 通过Json方式读写.
 */
public class EImagePrintPlan {
  /**
   * The preview builds the file URI of every page image from this id.
   */
  protected String opid="";
  protected String signopid=""; //需要识别签名的那个操作的opid
  protected String opname=""; //打印方案的操作名,即操作opid对应的opname
  protected String signopname=""; //操作signopid对应的opname
  protected String opsigncolname = ""; //操作opid需要识别签名的列
  protected String classname ="";
  protected String signclassname = ""; //存签名图片时对应的classname
  /**
   * The preview draws items of type "text" and the first item of type "image"; items of other
   * types are ignored there.
   */
  protected Vector<EImageItem> imageitems = new Vector<EImageItem>();
  protected EImageItem signimageitem = null; //签名对应的图片区域
 
  protected String papername="A4";
  protected boolean landscape=false; //true为横向;false为纵向.
  /**
   * In millimetres; getPaperwidthPixel converts it to points.
   */
  protected float paperwidth=210;    //纵向的宽度
  protected float paperheight=297;  //纵向的高度.
  protected int horizontalpagect; //一张纸上水平方向排几个页面.整数
 
  /**
   * 打印纸上下边距
   */
  protected float vmargin=0f;
  /**
   * 打印纸左右边距
   */
  protected float hmargin=10f;
  
  /**
   * Gson calls this no-argument constructor when reading, so the seeded items stay only if the
   * JSON lacks imageitems; a present list replaces them entirely.
   */
  public EImagePrintPlan() {
    //增加一个测试的图片条目
    EImageItem eimageitem =  new EImageItem("image");
    imageitems.add(eimageitem);
    eimageitem.setX(20);
    eimageitem.setY(50);
    eimageitem.setWidth(550);
    eimageitem.setHeight(760);
    //增加一个测试的文字条目
    EImageItem etextitem =  new EImageItem("text");
    etextitem.setText("\"文本表达式\"");
    etextitem.setX(10);
    etextitem.setY(10);
    etextitem.setWidth(100);
    etextitem.setHeight(30);
    imageitems.add(etextitem); //测试的文字条目放在imageitems里面.
    createDefaultsignimage();
  }
 
  /**
   * 签名图片区域未设置时, 创建默认的签名图片区域.
   */
  public void createDefaultsignimage() {
    // Leaves an existing region untouched, so calling it again or after a read is harmless.
    if(this.signimageitem !=null)return;
    signimageitem =  new EImageItem("signimage");
    signimageitem.setX(620);
    signimageitem.setY(350);
    signimageitem.setWidth(200);
    signimageitem.setHeight(30);
  }
  
  /**
   * All non-transient fields, including the item list and signature box, go into a single JSON
   * line.
   */
  public void write(PrintWriter out){
    Gson g = new Gson();
    String s = g.toJson(this);
    out.println(s);
  }  
  public String getOpid() {
    return opid;
  }
  public void setOpid(String opid) {
    this.opid = opid;
  }
  public String getOpname() {
    return opname;
  }
  public void setOpname(String opname) {
    this.opname = opname;
  }
  public String getPapername() {
    return papername;
  }
  public void setPapername(String papername) {
    this.papername = papername;
  }
  public boolean isLandscape() {
    return landscape;
  }
  public void setLandscape(boolean landscape) {
    this.landscape = landscape;
  }
  public float getPaperwidth() {
    return paperwidth;
  }
  public void setPaperwidth(float paperwidth) {
    this.paperwidth = paperwidth;
  }
  public float getPaperheight() {
    return paperheight;
  }
  public void setPaperheight(float paperheight) {
    this.paperheight = paperheight;
  }
  public int getHorizontalpagect() {
    return horizontalpagect;
  }
  public void setHorizontalpagect(int horizontalpagect) {
    this.horizontalpagect = horizontalpagect;
  }
  public float getVmargin() {
    return vmargin;
  }
  public void setVmargin(float vmargin) {
    this.vmargin = vmargin;
  }
  public float getHmargin() {
    return hmargin;
  }
  public void setHmargin(float hmargin) {
    this.hmargin = hmargin;
  }
  /**
   * 从文件中读取打印方案对象
   * 
   */
  public static EImagePrintPlan read(File f) throws Exception{
    // FileReader decodes with the platform default charset; the CRLF added after each line does
    // not affect JSON parsing.
    BufferedReader bf= new BufferedReader(new FileReader(f));
    StringBuffer sb = new StringBuffer();
    String s;
    while((s = bf.readLine())!=null){
      sb.append(s).append("\r\n");
    }
    bf.close();
    Gson g = new Gson();
    EImagePrintPlan eipp = g.fromJson(sb.toString(),EImagePrintPlan.class);
    return eipp;
  }
  /**
   * 水平上打印纸长度,相当于点数
   * 210mm/25.4millimeter * 72dpi
   */
  public int getPaperwidthPixel() {
    // 210 mm / 25.4 * 72 = 595.27, truncated to 595.
    int pixel = (int)(this.paperwidth/25.4f* getDPI());
    return pixel;
  }

  /**
   * 竖直上打印纸长度,相当于点数
   * 297mm/25.4millimeter * 72dpi
   */

  public int getPaperheightPixel() {
    // 297 mm / 25.4 * 72 = 841.89, truncated to 841.
    int pixel = (int)(this.paperheight/25.4f * getDPI());
    return pixel;
  }
  
  /**
   * Fixed at 72, so one pixel from these getters is one point.
   */
  public int getDPI(){
    return 72;
  }
  public Vector<EImageItem> getImageitems() {
    return imageitems;
  }
  public void setImageitems(Vector<EImageItem> imageitems) {
    this.imageitems = imageitems;
  }

  
  public String getClassname() {
    return classname;
  }

  public void setClassname(String classname) {
    this.classname = classname;
  }
  
  public String getSignopid() {
    return signopid;
  }

  public void setSignopid(String signopid) {
    this.signopid = signopid;
  }

  public String getSignclassname() {
    return signclassname;
  }

  public void setSignclassname(String signclassname) {
    this.signclassname = signclassname;
  }

  public String getSignopname() {
    return signopname;
  }

  public void setSignopname(String signopname) {
    this.signopname = signopname;
  }

  public String getOpsigncolname() {
    return opsigncolname;
  }

  public void setOpsigncolname(String opsigncolname) {
    this.opsigncolname = opsigncolname;
  }

  public EImageItem getSignimageitem() {
    return signimageitem;
  }

  public void setSignimageitem(EImageItem signimageitem) {
    this.signimageitem = signimageitem;
  }
 
}
