/*
 * Full-screen modal lock dialog that hides the client until the current user enters a password the
 * server accepts. The constructor loads header images and builds a top bar with user info,
 * minimise and close icons. It also builds a centred LockPanel with a live clock, a password field
 * and an unlock button, then starts a one-second timer for the clock. Both the button and Enter
 * call unlock, which sends the user id and the MD5Helper result of the password to the server. It
 * disposes the dialog only on a reply starting with "+OK".
 */
package com.callebex.npclient.system;

import javax.swing.AbstractAction;
import java.awt.event.KeyEvent;
import javax.swing.KeyStroke;
import com.callebex.ide.designpanel.DesignablePanel;
import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CDialog;
import com.callebex.np.gui.control.CLabel;
import com.callebex.np.gui.control.CPassword;
import com.callebex.np.util.MD5Helper;
import com.callebex.np.util.SendHelper;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.Timer;

import org.apache.log4j.Category;

/**
 * 锁屏对话框
 *
 */
public class LockScreenDialog extends CDialog
{

  private  Category logger=Category.getInstance(LockScreenDialog.class);
  private Clientframe frame;
  private CPassword passwordField=null;
  private JLabel timeLabel=null;
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  private Timer clockTimer=null;
  
  private BufferedImage logoImage;
  private BufferedImage centreImage;
  private BufferedImage minImage;
  private BufferedImage closeImage;
  
  private Font normalFont = new Font("宋体", Font.PLAIN , 12);
  private Font titleFont=new Font("宋体",Font.BOLD,40);
  private Font largeFont = new Font("宋体", Font.PLAIN , 26);
  public LockScreenDialog(Clientframe frame)
  {
    // The true argument makes the dialog modal, so the owning frame cannot be used while the
    // screen is locked.
    super(frame,"",true);
    this.frame=frame;
    setUndecorated(true);
    this.getRootPane().setWindowDecorationStyle(JRootPane.NONE) ; 

    // Images must load before buildLayout, which wraps them in ImageIcons. buildLayout must run
    // before startClock, because the timer callback writes to timeLabel, which is created there.
    loadImages();
    buildLayout();
    //启动钟表
    startClock();
  }
  
  private void startClock(){
    // A Swing Timer fires on the event dispatch thread, so the callback may update the label
    // directly.
    clockTimer = new Timer(1000,new ActionListener(){
      public void actionPerformed(ActionEvent e)
      {
        timeLabel.setText(dateFormat.format(new Date()));
      }   
    });
    clockTimer.start();
  }
  
  private void buildLayout(){
    Dimension screenSize = getToolkit().getScreenSize();
    Insets screenInsets = getToolkit().getScreenInsets(getGraphicsConfiguration());
    // The usable area excludes screen insets: a 1920 by 1080 screen with a 40-pixel bottom inset
    // gives 1920 by 1040.
    int screenWidth = screenSize.width -screenInsets.left-screenInsets.right;
    int screenHeight = screenSize.height-screenInsets.top-screenInsets.bottom;
    Container contentPane = this.getContentPane();
    //顶部：logo、用户信息及最小化、关闭按钮
    JPanel logoPanel = new JPanel();
    logoPanel.setLayout(new BorderLayout());
    JLabel logoLabel = new CLabel(buildUserInfo());
    logoLabel.setFont(normalFont);
    logoLabel.setIcon(new ImageIcon(logoImage));
    logoPanel.add(logoLabel,BorderLayout.WEST);
    JPanel panel = new JPanel();
    JLabel minLabel = new CLabel("");
    minLabel.setIcon(new ImageIcon(minImage));
    panel.add(minLabel);
    minLabel.addMouseListener(new MouseAdapter(){
      public void mouseClicked(MouseEvent e)
      {
        // The minimise icon iconifies the owning frame and the close icon asks the frame to close.
        // Neither unlocks.
        frame.setExtendedState(Frame.ICONIFIED);
      }
    });
    JLabel closeLabel = new CLabel("");
    closeLabel.setIcon(new ImageIcon(closeImage));
    panel.add(closeLabel);
    closeLabel.addMouseListener(new MouseAdapter(){
      public void mouseClicked(MouseEvent e)
      {
        frame.closeFrame();
      }
    });
    
    logoPanel.add(panel,BorderLayout.EAST);
    
    //锁屏面板
    LockPanel lockpanel=new LockPanel("lockscreen");
    JLabel messagelabel=new JLabel("系统锁定");
    messagelabel.setHorizontalAlignment(JLabel.CENTER);
    messagelabel.setFont(titleFont);
    messagelabel.setName("messagelabel");
    lockpanel.add(messagelabel);
    timeLabel = new JLabel(dateFormat.format(new Date()));  
    timeLabel.setHorizontalAlignment(JLabel.CENTER);
    timeLabel.setFont(titleFont);
    timeLabel.setName("timerlabel");  
    lockpanel.add(timeLabel);
    JLabel lpanel1=new JLabel("解锁密码：");
    lpanel1.setHorizontalAlignment(JLabel.RIGHT);
    lpanel1.setFont(largeFont);
    lpanel1.setName("pwdlabel");
    lockpanel.add(lpanel1);
    passwordField=new CPassword(10);
    passwordField.setFont(largeFont);
    passwordField.setName("pwdpf");
    lockpanel.add(passwordField);
    JButton okbtn=new JButton("解  锁");
    okbtn.setFont(largeFont);
    okbtn.setName("unlockbtn");
    okbtn.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e)
      {
        unlock();
      }
    });
    lockpanel.add(okbtn);
    // Enter in the password field unlocks (the panel's Enter would only move the focus)
    passwordField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "unlock");
    passwordField.getActionMap().put("unlock", new AbstractAction(){
      public void actionPerformed(ActionEvent e)
      {
        unlock();
      }
    });
    lockpanel.setOpaque(true);
    
    
    contentPane.add(logoPanel,BorderLayout.NORTH);
    JPanel loginpanel=new JPanel();
    loginpanel.setLayout(null);
    // The lock panel is centred by hand inside a null-layout panel, using the usable screen size.
    // A 600 by 400 preferred size on a 1920 by 1040 area gives x 660 and y 320.
    lockpanel.setBounds((screenWidth-lockpanel.getPreferredSize().width)/2,
                        (screenHeight-lockpanel.getPreferredSize().height)/2,
                        lockpanel.getPreferredSize().width,
                        lockpanel.getPreferredSize().height);
    loginpanel.add(lockpanel);
    loginpanel.setBackground(lockpanel.getBackground());
    contentPane.add(loginpanel,BorderLayout.CENTER);
    // The dialog covers exactly the usable area and sits at the insets' top-left corner.
    this.setPreferredSize(new Dimension(screenWidth,screenHeight));
    this.setLocation(screenInsets.left,screenInsets.top);
  }
  class LockPanel extends DesignablePanel
  {
    public LockPanel(String name)
    {
      super(name);
    }
    
  }
  
  void unlock()
  {
    // Only the MD5Helper.MD5 result of the typed password is sent, together with the current
    // user's id.
    String md5pwd=MD5Helper.MD5(new String(passwordField.getPassword()));
    String userid=ClientUserManager.getCurrentUser().getUserid();
    ClientRequest request=new ClientRequest("npclient:unlockscreencheckpassword");
    ParamCommand command=new ParamCommand();
    command.addParam("userid", userid);
    command.addParam("password", md5pwd);
    request.addCommand(command);
    try
    {
      //发送请求给服务器，检查密码
      ServerResponse response=SendHelper.sendRequest(request);
      StringCommand result=(StringCommand)response.commandAt(0);
      // Only the first command of the response is read, as a StringCommand. Any text not starting
      // with "+OK" becomes an exception carrying the server's message. The catch block shows that
      // message in an error dialog and returns focus to the password field, leaving the typed
      // characters in place.
      if(result.getString().startsWith("+OK"))
      {
        //密码正确，关闭锁屏
        this.dispose();
        // Stopping the timer ends the once-a-second label updates, which would otherwise go on
        // after the dialog is disposed.
        clockTimer.stop();
      }
      else
        throw new Exception(result.getString());
    }
    catch(Exception e)
    {
      logger.error("Error", e);
      this.errorMessage("错误", e.getMessage());
      passwordField.requestFocus();
    }
    
  }
  void loadImages(){
    try {
      centreImage = loadImage("tabheadw/IE-centre.png");
      minImage=loadImage("tabheadw/IE-min-normal.png");
      closeImage=loadImage("tabheadw/IE-close-normal.png");
      logoImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
      logoImage = loadImage("tabheadw/logo.png");
      
    } catch (Exception e) {
      logger.error("Error", e);
    }
  }
  
  BufferedImage loadImage(String path){
    // The path has no leading slash, so it resolves relative to this class's package. A missing
    // resource or a read failure is logged and yields null, and the stream is always closed.
    InputStream inputStream = this.getClass().getResourceAsStream(path);
    if(inputStream==null){
      logger.error("加载"+path+"失败");
      return null;
    }
    try {
      return ImageIO.read(inputStream);
    } catch (IOException e) {
      logger.error("error "+path,e);
      return null;
    }finally{
      if(inputStream!=null){
        try {
          inputStream.close();
        } catch (IOException e) {
        }
      }
    }
  }
  
  String buildUserInfo(){
    // Joins the current user's role name, department name and user name, separated by runs of
    // spaces.
    return "角色："+ClientUserManager.getCurrentUser().getRolename()+"      部门："+ClientUserManager.getCurrentUser().getDeptname()+"      操作员："+ClientUserManager.getCurrentUser().getUsername() ;
  }
}
