/*
 * Encodes print-plan hotkey settings into one delimited Apinfo value, decodes them back, and binds
 * a setting to a Swing component. installHotkey turns the modifier and key strings into a
 * KeyStroke and links it through the InputMap and ActionMap by a per-plan command name.
 * PrintHotkeyAction then forwards each press to the caller's listener.
 */
package com.callebex.npx.ste;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * 归并打印方案热键及分组的维护
 *
 */
public class PrintapHelper {

	
    //将热键设置信息转换为 Apinfo
    public static Apinfo setPrinthotkeys(Vector<Printplanhotkey> planhotkeys){
    	// Entries become plan:flag:key and are joined by ‖, for example A:ctrl:p‖B:alt:f5.
    	StringBuffer printhotkeysSb = new StringBuffer();
    	for(Printplanhotkey printplanhotkey : planhotkeys){
    		if(printhotkeysSb.length() > 0){
    			printhotkeysSb.append("‖");
    		}
    		printhotkeysSb.append(printplanhotkey.getPrintplan());
    		printhotkeysSb.append(":");
    		printhotkeysSb.append(printplanhotkey.getCtrlflag());
    		printhotkeysSb.append(":");
    		printhotkeysSb.append(printplanhotkey.getKey());
    	}
    	
    	return new Apinfo(Apinfo.APNAME_PRINTPLANHOTKEYS,"param", printhotkeysSb.toString());
    }
    
    //从Apinfo中获取打印热键设置列表
    public static Vector<Printplanhotkey> getPrinthotkeys(String apvalue, Vector<Printplanhotkey> hotkeys){

    	String[] printhotkeyArr = apvalue.split("‖");
    	for(int i=0; i<printhotkeyArr.length;i++){
    		// Fields must not contain ':' or '‖'. Segments with fewer than three parts are
    		// skipped, and results are appended to the caller's vector.
    		String[] printhotkeyInfo = printhotkeyArr[i].split(":");
    		if(printhotkeyInfo!=null && printhotkeyInfo.length>=3){
    			hotkeys.add(new Printplanhotkey(printhotkeyInfo[0], printhotkeyInfo[1], printhotkeyInfo[2]));
    		}
    	}
    	
    	return hotkeys;
    }
    
    public static void installHotkey(JComponent jcp, Printplanhotkey hotkeydef, ActionListener al)
    {
        InputMap im = jcp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        
        KeyStroke hotkeyStroke = null;
        
        // Only the exact flags ctrl and alt add a modifier; any other flag leaves the stroke
        // without one.
        int hotkeycode = 0;
        if(hotkeydef.getCtrlflag().equals("ctrl"))
        	hotkeycode|=InputEvent.CTRL_MASK;
        if(hotkeydef.getCtrlflag().equals("alt"))
        	hotkeycode|=InputEvent.ALT_MASK;
        
        // One-character keys are upper-cased because letter and digit virtual key codes equal
        // their uppercase characters, so p gives VK_P. f5 gives VK_F1+5-1 = VK_F5, and other text
        // or a bad number leaves the code at 0.
        char keycode  = 0;
        if(hotkeydef.getKey().length() ==1)
        	keycode = hotkeydef.getKey().toUpperCase().charAt(0);
        else if(hotkeydef.getKey().startsWith("f")){
        	
            int fn = 0;
            try{
            	keycode = (char)(KeyEvent.VK_F1 + Integer.parseInt(hotkeydef.getKey().substring(1)) - 1);
            }catch(Exception ex){
            	ex.printStackTrace();
            }

    	 
        }
        // The char widens to the int key-code overload, and false makes the stroke fire on key
        // press.
        hotkeyStroke = KeyStroke.getKeyStroke(keycode, hotkeycode, false);
        // Reinstalling the same plan replaces its entries in both maps.
        String cmdName = "DOCPRINT_"+hotkeydef.getPrintplan();
   	 	im.put(hotkeyStroke, cmdName);      	    
   	 	PrintHotkeyAction action = new PrintHotkeyAction(cmdName,al);
   	 	jcp.getActionMap().put(cmdName, action);

    }
    
    /**
     * Forwards each hotkey press to the listener given at install and stores the command name
     * under ActionCommandKey.
     */
    static class PrintHotkeyAction extends AbstractAction {

       ActionListener listener;

       public PrintHotkeyAction(String actionName, ActionListener al) {
    	   super(actionName);
    	   putValue("ActionCommandKey",actionName);
    	   this.listener = al;
       }

       @Override
       public void actionPerformed(ActionEvent e) {
    	   // The hotkey's own keys are no SHIFT (preview) or CTRL (setup) of the print.
    	   listener.actionPerformed(new ActionEvent(e.getSource(), e.getID(), e.getActionCommand()));
       }
    }

}
