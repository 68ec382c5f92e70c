/*
 * Keeps the main window's divider positions as integer properties in conf/mainform.properties
 * through one shared Configer. Callers get the single instance from get() and read widths and
 * heights with built-in defaults. They set new values in memory, then call
 * savePositionsToProperties to write them to disk.
 */
package com.callebex.npclient.system;

import com.callebex.np.env.Configer;

import java.io.File;

/**
 * 保存主界面各个面板水平、竖直分隔条位置的Helper，仿单例模式
 */
public class MainPanelPositionHelper
{
  /**
   * The relative path resolves against the process's working directory, so starting from another
   * directory reads another file.
   */
  File configFile=new File("conf/mainform.properties");
  
  Configer configer=new Configer(configFile);
  
  public static final String profirstload="firstload";
  public static String proleftWidth="leftWidth";
  public static String procenterWidth="centerWidth";
  public static String prorightWidth="rightWidth";
  
  public static String procenterbottomHeight="centerbottomHeight";
  public static String prorightbottomHeight="rightbottomHeight";
  
  private boolean usedDefinition;
  
  private static ThreadLocal<MainPanelPositionHelper> threadInstance=new ThreadLocal<MainPanelPositionHelper>();

  private MainPanelPositionHelper()
  {
  }
  private static MainPanelPositionHelper instance=null;
  /**
   * synchronized ensures the lazy creation happens once even when several threads call get
   * together.
   */
  public static synchronized MainPanelPositionHelper get()
  {
    if(instance==null)
    {
      instance=new MainPanelPositionHelper();
    }
    return instance;
  }
  
  /**
   * 将各个面板的分割条位置写入到properties文件中
   *
   */
  public void savePositionsToProperties()
  {
    configer.saveConfigfile();
  } 
  
  /**
   * 是否首次加载，即配置文件是否不存在
   */
  public boolean isFirstLoad()
  {
    // Only the file's existence is checked, so an existing but empty file still counts as not the
    // first load.
    if(configFile.exists())
       return false;
    else
      return true;    
  }
  
  /**
   *得到主界面左边面板的宽度，在保存的参数中找到，如果找不到，默认给一个值 
   */
  public int getLeftWidth()
  {
    return getIntValue(proleftWidth,100);
  }
  
  /**
   * 得到主界面中间面板的宽度，在保存的参数中找到，如果找不到，默认给一个值
   */
  public int getCenterWidth()
  {
    return getIntValue(procenterWidth,200);
  }
  
  /**
   * 通过proname，给定相应的默认值，找到对应的properties属性
   * @param propName
   * @param defaultvalue
   * @return
   */
  public int getIntValue(String propName,int defaultvalue)
  {
    // A value that parseInt rejects, null included, makes it throw. The exception is swallowed and
    // the default is returned, so "abc" stored for leftWidth yields 100.
    String proValue=configer.get(propName);
    //默认给一个值
    int widthValue=defaultvalue;
    try
    {
      widthValue=Integer.parseInt(proValue);
    }catch(Exception e){}
    return widthValue;
  }
  
  /**
   * 给定用于保存的BottmHeight的名称和值，放入Configer中
   * @param name
   * @param Height
   */
  public void setBottomHeight(String name,int Height)
  {
    // Setters only change the in-memory Configer; nothing reaches disk until
    // savePositionsToProperties is called.
    configer.put(name,String.valueOf(Height));
  }
  
  public int getRightWidth()
  {
    return getIntValue(prorightWidth,100);
  }
  
  public int getCenterbottomHeight()
  {
    return getIntValue(procenterbottomHeight,100);
  }
  
  public int getRightbottomHeight()
  {
    return getIntValue(prorightbottomHeight,100);
  }
  
  public void setLeftWidth(int leftWidth)
  {
    configer.put(proleftWidth,String.valueOf(leftWidth));
  }
  
  public void setCenterWidth(int centerWidth)
  {
    configer.put(procenterWidth,String.valueOf(centerWidth));
  }
  
  public void setRightWidth(int rightWidth)
  {
    configer.put(prorightWidth,String.valueOf(rightWidth));
  }
  
  public void setCenterbottomHeight(int centerbottomHeight)
  {
    configer.put(procenterbottomHeight,String.valueOf(centerbottomHeight));
  }
  
  public void setRightbottomHeight(int rightbottomHeight)
  {
    configer.put(prorightbottomHeight,String.valueOf(rightbottomHeight));
  }

  public boolean isUsedDefinition()
  {
    return usedDefinition;
  }

  public void setUsedDefinition(boolean usedDefinition)
  {
    this.usedDefinition = usedDefinition;
  }
}
