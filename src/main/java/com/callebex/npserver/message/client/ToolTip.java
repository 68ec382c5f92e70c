/*
 * Shows small notice windows that slide in at a screen edge, stay up to 15 seconds, then slide
 * away. showToolTip builds each ToolTipWindow on the Swing event thread, and each window starts
 * its own ToolTipSlider thread that moves it, waits and disposes it. Every window shares the
 * singleton's lock, mouseInside and dismissed fields. A click on any window notifies all sliders
 * waiting on the lock and sets dismissed, and the slider that sees the flag brings the client
 * frame forward. tooltipsCount counts windows from appearing until they begin to hide.
 */
package com.callebex.npserver.message.client;

import com.callebex.npclient.system.Clientframe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

public class ToolTip {
	//单例模式
	
	private int toolTipWidth = 260;
	private int toolTipHeight = 30;
	/**
	 * Pixels moved per animation step. With slideDelay at 50 ms, a 32-pixel slide takes six steps,
	 * about 300 ms.
	 */
	private int slideStep = 6;
	private int slideDelay = 50;
	private int displayTimeout = 15*1000;
	private Font font;
	private Color background;
	private Color borderColor;
	private Color foreground;
	int padding = 3;
	private volatile boolean mouseInside = false;
	private volatile boolean dismissed = false;
	public static final AtomicInteger tooltipsCount = new AtomicInteger();
	private ToolTip(){
		//设置默认属性
		this.font = new Font("宋体", Font.PLAIN,12);	
		this.background = Color.WHITE;
		this.borderColor = new Color(79,178,237);
		this.foreground = Color.BLACK;
	}
	private static ToolTip instance = null;
	private Object lock = new Object();
	/**
	 * Synchronized so that concurrent first calls still create one instance.
	 */
	public synchronized static ToolTip getInstance(){
		if(instance==null){
			instance = new ToolTip();
		}
		return instance;
	}
	
	public static int getCount(){
		return tooltipsCount.get();
	}

	public void showToolTip(final Icon icon, final String msg){
		// Only the sliding runs off the event thread; the window and its labels are built on it.
		SwingUtilities.invokeLater(new Runnable() {		
			@Override
			public void run() {
				com.callebex.npserver.message.client.ToolTip.ToolTipWindow tootltip = new ToolTip.ToolTipWindow();
            	if(icon!=null){
            		tootltip.iconLabel.setIcon(icon);
            	}
            	tootltip.textLabel.setText(msg);
            	tootltip.startSlider();
			}
		});
	}
	
	public void showToolTip(String msg){
		showToolTip(null, msg);
	}
	
	private class ToolTipWindow extends JWindow{

		private static final long serialVersionUID = 1L;
		private JLabel iconLabel = new JLabel();
		private JLabel textLabel = new JLabel();
		public ToolTipWindow(){
			layoutContent();
		}
		private void layoutContent(){
			this.setSize(toolTipWidth, toolTipHeight);
			textLabel.setFont(font);
			JPanel content = new JPanel(new BorderLayout(padding,padding));
			content.setBackground(background);
			textLabel.setBackground(background);
			content.setBorder(BorderFactory.createLineBorder(borderColor));
			textLabel.setForeground(foreground);
			content.add(iconLabel,BorderLayout.WEST);
			content.add(textLabel,BorderLayout.CENTER);
			this.getContentPane().add(content);
			// The listener sits on the window itself, so entering, leaving or pressing anywhere
			// inside it updates the shared flags.
			this.addMouseListener(new MouseAdapter(){

				@Override
				public void mouseEntered(MouseEvent e) {
					mouseInside = true;
					super.mouseEntered(e);
				}

				@Override
				public void mouseExited(MouseEvent e) {
					mouseInside = false;
					super.mouseExited(e);
				}

				@Override
				public void mousePressed(MouseEvent e) {
					synchronized(lock){
						// Notifying the lock ends the slider's display wait early.
						lock.notifyAll();
					}
					dismissed = true;
					super.mousePressed(e);
				}
				
			});
			
		}
		
		public void startSlider() {
            new ToolTipSlider(this).start();
        }
	}
	
	private class ToolTipSlider extends Thread {
        ToolTipWindow window;
        
        /**
         * Creates ToolTipSlider for specified window.
         * @param window Window
         */
        public ToolTipSlider(ToolTipWindow window) {
            this.window = window;
        }
        
        /**
         * Makes slide.
         * @param x X position
         * @param y1 Initial Y
         * @param y2 final Y
         * @throws InterruptedException
         */
        private void slide(int x, int y1, int y2) throws InterruptedException {
            window.setLocation(x, y1);
            if (y2 < y1) {
                // The loop stops short of y2, and the final setLocation lands exactly on y2
                // whatever the step remainder.
                for (int y = y1; y > y2; y -= slideStep) {
                    window.setLocation(x, y);
                    Thread.sleep(slideDelay);
                }
            } else {
                for (int y = y1; y < y2; y += slideStep) {
                    window.setLocation(x, y);
                    Thread.sleep(slideDelay);
                }
            }
            window.setLocation(x, y2);
        }
        
        /**
         * @see Runnable#run()
         */
        @Override
        public void run() {
            try {            
                // Window locations
                int minX, maxX, maxY, y1, y2;
            
                // Calculate locations
                boolean onBottom = true;
                GraphicsEnvironment graphicsEnv = 
                    GraphicsEnvironment.getLocalGraphicsEnvironment();
                Rectangle bounds = graphicsEnv.getMaximumWindowBounds();
                maxX = bounds.width;
                maxY = bounds.height;
                // A positive top offset of the usable area means space is reserved at the top, so
                // the window slides down from above instead of up from below.
                if (bounds.y > 0) {
                    onBottom = false;
                } 
                
                // For example, bounds of 1920x1040 at y 0 give minX 1652, a start y of 1040 and an
                // end y of 1008.
                minX = maxX - toolTipWidth - 8;
                
                // Build for bottom
                if (onBottom) {
                    y1 = maxY;
                    y2 = maxY - toolTipHeight - 2;
                    
                    // Build for top
                } else {
                    y1 = bounds.y - toolTipHeight - 2;
                    y2 = bounds.y;
                }

                // Start slide
                window.setLocation(minX, maxY);
                window.setVisible(true);
                tooltipsCount.incrementAndGet();
                try {
                	// A failure to keep the window on top is ignored, and the slide still runs.
                	window.setAlwaysOnTop(true);
				} catch (Exception e) {
				}
                slide(minX, y1, y2);
                synchronized(lock){
                	try {                		
                		// The wait returns after displayTimeout or on any click's notify. Because
                		// the lock is shared, one click can release several sliders.
                		lock.wait(displayTimeout);
					} catch (InterruptedException e) {}
                }
                // After the wait, the window stays while the pointer is over it, checked every 100
                // ms, unless a click sets dismissed.
                while(mouseInside && !dismissed){
                	Thread.sleep(100);
                }
                if(dismissed){
                	openMainFrame();
                }
                slide(minX,y2,y1);
                tooltipsCount.decrementAndGet();
                window.setVisible(false);
                window.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        private void openMainFrame(){
        	// The flag is cleared first, so the next window starts out not dismissed.
        	dismissed = false;
			Clientframe clientframe = Clientframe.getClientframe();
			if (clientframe!=null){
				// Operation "19" is run with false as given; nothing happens when no client frame
				// exists.
				clientframe.runOp("19", false);
   	 			clientframe.toFront();
			}
        }
    }
	
	public static void main(String[] args) {
		ToolTip t = ToolTip.getInstance();
		// The count changes only inside the slider thread, so the value printed right after
		// showToolTip may not yet include the new window. The later prints sample it while the
		// notice is up.
		System.out.println(ToolTip.getCount());
		t.showToolTip(new ImageIcon(ToolTip.class.getResource("email_open_image.png")), "您有新到消息,请注意查收！");
		System.out.println(ToolTip.getCount());
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println(ToolTip.getCount());
		try {
			Thread.sleep(6000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println(ToolTip.getCount());
	}
}
