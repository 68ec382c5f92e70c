/*
 * Shows messages in a small always-on-top window near the upper-right corner of the screen, kept
 * as one shared instance. getInstance builds and packs the frame on first use, and later calls
 * return that same frame. message replaces the whole text. The text and background colours can be
 * changed at any time through the two setters.
 */
package com.callebex.np.gui.ste;

import com.callebex.np.gui.control.CFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.log4j.Category;

/**
 * <p>Title:输出窗口</p>
 */
public class FloattipsFrame extends CFrame {
    private static FloattipsFrame instance = null;
    Category logger = Category.getInstance(FloattipsFrame.class);

    CModelBase model = null;
    int maxLength = 500;
    
    public static FloattipsFrame getInstance() {
        if (instance==null) {
        	instance = new FloattipsFrame();
            instance.pack();
        }
        return instance;
    }
    
    private FloattipsFrame() {
        // Closing only hides the frame, so this instance and its text survive for the next
        // getInstance call.
        this.setDefaultCloseOperation(HIDE_ON_CLOSE);
        this.setAlwaysOnTop(true);
        instance = this;
        initComponents();
        // 屏幕右上角
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screen = toolkit.getScreenSize();
        // The preferred size is driven by the 320x240 scroll pane, and x places the frame 10
        // pixels left of the screen's right edge; with a 1920-wide screen and a 330-wide frame, x
        // is 1580.
        Dimension dlg = getPreferredSize();
        setLocation(screen.width-dlg.width-10, 90);
    }
    private JTextArea textArea;
    private JScrollPane scrollPane;
    void initComponents() {
        Container contentPane = this.getContentPane();
        contentPane.setLayout(new BorderLayout());

        textArea = new JTextArea();
        scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(new Dimension(320, 240));
        textArea.setWrapStyleWord(true);
        contentPane.add(scrollPane, BorderLayout.CENTER);
    }
    public void message(String msg) {
        // The new text replaces the old rather than being appended, and moving the caret to 0
        // scrolls the view back to the first line.
        textArea.setText(msg);
        textArea.setCaretPosition(0);
    }
    public void setfloattipsColor(Color color){
    	textArea.setForeground(color);
    }
    public void setfloattipsBgColor(Color color){
          this.textArea.setBackground(color);
    }
}
