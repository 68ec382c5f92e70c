/*
 * Hosts one ActiveX control in an SWT shell and exposes its automation members as typed Java
 * methods. InitOcx must run first: it builds the OLE frame, the control site and the OleAutomation
 * handle that every other method goes through. Each call looks up its member's dispatch id by name
 * at call time, packs at most one argument into a Variant, invokes the member, and converts any
 * result to boolean, int or String. When the lookup or the result fails, it falls back to false, 0
 * or an empty string. dispose releases the automation handle and then the frame.
 */
package com.callebex.np.gui.oxc;

import org.eclipse.swt.SWT;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleControlSite;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.ole.win32.OleListener;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Shell;

public class LiuOcxJava  
{

	/**
	 * Parent OLE container created on the shell; SetClientSize sizes this frame, which bounds the
	 * area the hosted control occupies.
	 */
	private OleFrame oleFrame;
	/**
	 * Static, so every instance shares it, and it holds the shell passed to the most recent
	 * InitOcx call on any instance.
	 */
	private static Shell shell=null;
	/**
	 * Site that instantiates and holds the control; created at most once per instance.
	 */
	private OleControlSite controlSite;
	/**
	 * IDispatch wrapper used by every member call; it stays null until InitOcx succeeds, so
	 * calling any other method before that throws NullPointerException.
	 */
	private  OleAutomation automation;
	/**
	 * Lets exceptions from the OLE setup propagate to the caller, which is how a control that
	 * cannot be created becomes visible to the caller.
	 */
	public void InitOcx(Shell sShell) throws Exception{
		 shell=sShell;
		 
		 oleFrame = new OleFrame(shell, 0);
		 // The site is built only when this instance has none yet.
		 if (controlSite == null) {
		       // The braced string is the control's COM class id; the site creates the control it
		       // names inside the new frame.
		       controlSite = new OleControlSite(oleFrame, SWT.NONE, "{090457CB-DF21-41EB-84BB-39AAFC9E271A}");
		 }
		 // Queries the site's dispatch interface; every lookup and invoke below goes through this
		 // object.
		 automation = new OleAutomation(controlSite);
		
	}
	/**
	 * Resizes only the OLE frame, in pixels; the shell keeps its own size.
	 */
	public void  SetClientSize(int cx,int cy){
		oleFrame.setSize(cx,cy);
	}
	/**
	 * Forwards to the control site, so InitOcx must have run; eventID is the control's dispatch id
	 * for the event.
	 */
	public void addEventListener(int eventID,OleListener listener){
		controlSite.addEventListener(eventID, listener);
	}
	/**
	 * Needs the same id and listener instance that were passed to addEventListener.
	 */
	public void removeEventListener(int eventID,OleListener listener){
		controlSite.removeEventListener(eventID, listener);
	}
	public void StartPreview(){
    	int ID;
    	   
    	   // One name is looked up, so the first element of the returned array is that member's
    	   // dispatch id.
    	   int[] rgdispid = automation.getIDsOfNames(new String[]{"StartPreview"});
    	   
    	   ID = rgdispid[0];
    	   // A negative id means the control has no member by that name; the method then returns
    	   // without invoking anything.
    	   if(ID <0) {
    	     return ;
    	   }
    	   // invoke the method 
    	  automation.invoke(ID);

    }
	/**
	 * Same lookup-then-invoke steps as StartPreview; the returned Variant is not read, so a failed
	 * call is not reported.
	 */
	public void StopPreview(){
    	int ID;
    	   
    	   int[] rgdispid = automation.getIDsOfNames(new String[]{"StopPreview"});
    	   
    	   ID = rgdispid[0];
    	   if(ID <0) {
    	     return ;
    	   }
    	   // invoke the method 
    	 Variant result = automation.invoke(ID);

    }
    /**
     * Passes the name as the only argument, wrapped in a string Variant; no result is read.
     */
    public void Scan(String name){
    	int ID;
    	   
    	   int[] rgdispid = automation.getIDsOfNames(new String[]{"Scan"});
    	   
    	   ID = rgdispid[0];
    	   if(ID <0) {
    	     return ;
    	   }
    	   // invoke the method 
    	 Variant[] rgvarg = new Variant[1];
    	 rgvarg[0] = new Variant(name);
    	 Variant result = automation.invoke(ID,rgvarg);

    }
    /**
     * Returns true only when the invoke yields a Variant whose boolean value is true; the file
     * name is the sole argument.
     */
    public Boolean QuickScan(String filename){
    	int ID;
    	   
    	   int[] rgdispid = automation.getIDsOfNames(new String[]{"QuickScan"});
    	   
    	   ID = rgdispid[0];
    	   if(ID <0) {
    	     return false;
    	   }
    	   // invoke the method 
    	 Variant[] rgvarg = new Variant[1];
    	 rgvarg[0] = new Variant(filename);
    	 // The argument slot is reused to hold the return value, replacing the Variant that was
    	 // passed in.
    	 rgvarg[0] = automation.invoke(ID,rgvarg);

    	 // False is also returned when the member cannot be found or the call yields no result.
    	 return rgvarg[0] != null && rgvarg[0].getBoolean();
    }
    /**
     * The Java name differs from the member it calls, SetJpegQuality; the value is sent as a
     * 32-bit integer Variant.
     */
    public void SetJPGQ(int val){
    	int ID;
    	   
    	   int[] rgdispid = automation.getIDsOfNames(new String[]{"SetJpegQuality"});
    	   
    	   ID = rgdispid[0];
    	   if(ID <0) {
    	     return ;
    	   }
    	   // invoke the method 
    	 Variant[] rgvarg = new Variant[1];
    	 rgvarg[0] = new Variant(val);
    	 
    	 Variant result = automation.invoke(ID,rgvarg);

    }
    /**
     * Invokes the control's Property member with no arguments and ignores the result.
     */
    public void Property(){
    	
    	int ID;
 	   
 	   int[] rgdispid = automation.getIDsOfNames(new String[]{"Property"});
 	   
 	   ID = rgdispid[0];
 	   if(ID <0) {
 	     return ;
 	   }
 	   // invoke the method 
 	  automation.invoke(ID);
    }
    /**
     * Invokes with no arguments and reads the result as an int; 0 is returned both for a missing
     * member and for a missing result, so those cases look like an empty list.
     */
    public int GetResolutionCount(){
    	int ID;
 	   
 	   int[] rgdispid = automation.getIDsOfNames(new String[]{"GetResolutionCount"});
 	   
 	   ID = rgdispid[0];
 	   if(ID <0) {
 		   
 	     return 0;
 	   }
 	   // invoke the method 
 	 Variant[] rgvarg = new Variant[1];
	 rgvarg[0] = new Variant(0);
	 rgvarg[0] = automation.invoke(ID);

 	 return rgvarg[0] == null ? 0 : rgvarg[0].getInt();
    }
    /**
     * Sends the index as the only integer argument, e.g. 0 asks for the first entry of the
     * control's resolution list; it returns 0 when the lookup or the call fails.
     */
    public int GetResolutionWidth(int index){
    	int ID;
  	   
  	   int[] rgdispid = automation.getIDsOfNames(new String[]{"GetResolutionWidth"});
  	   
  	   ID = rgdispid[0];
  	   if(ID <0) {
  		   
  	     return 0;
  	   }
  	   // invoke the method 
  	 Variant[] rgvarg = new Variant[1];
 	 rgvarg[0] = new Variant(index);
 	 rgvarg[0] = automation.invoke(ID,rgvarg);

  	 return rgvarg[0] == null ? 0 : rgvarg[0].getInt();
     }
    /**
     * Same steps as GetResolutionWidth, for the height at the same index.
     */
    public int GetResolutionHeight(int index){
    	int ID;
   	   
   	   int[] rgdispid = automation.getIDsOfNames(new String[]{"GetResolutionHeight"});
   	   
   	   ID = rgdispid[0];
   	   if(ID <0) {
   		   
   	     return 0;
   	   }
   	   // invoke the method 
   	 Variant[] rgvarg = new Variant[1];
  	 rgvarg[0] = new Variant(index);
  	 rgvarg[0] = automation.invoke(ID,rgvarg);

   	 return rgvarg[0] == null ? 0 : rgvarg[0].getInt();
      }
    /**
     * Sends a list position, not a width or height, so it is meant to match the indices used by
     * GetResolutionWidth and GetResolutionHeight.
     */
    public void SetResolution(int index){
    	int ID;
    	   
    	   int[] rgdispid = automation.getIDsOfNames(new String[]{"SetResolution"});
    	   
    	   ID = rgdispid[0];
    	   if(ID <0) {
    	     return ;
    	   }
    	   // invoke the method 
    	 Variant[] rgvarg = new Variant[1];
    	 rgvarg[0] = new Variant(index);
    		 
    	 Variant result = automation.invoke(ID,rgvarg);

    }
    /**
     * Reads the number of scan sizes with no arguments; it returns 0 when the member is missing or
     * no Variant comes back.
     */
    public int GetScanSizeCount(){
    	int ID;
  	   
  	   int[] rgdispid = automation.getIDsOfNames(new String[]{"GetScanSizeCount"});
  	   
  	   ID = rgdispid[0];
  	   if(ID <0) {
  	     return 0;
  	   }
  	   // invoke the method 
  	 Variant[] rgvarg = new Variant[1];
 	 rgvarg[0] = new Variant(0);
 	 rgvarg[0] = automation.invoke(ID);

  	 return rgvarg[0] == null ? 0 : rgvarg[0].getInt();
    }
    /**
     * Sends the position as an integer; the control interprets it against its own list of sizes.
     */
    public void SetScanSize(int index){
    	int ID;
 	   
 	   int[] rgdispid = automation.getIDsOfNames(new String[]{"SetScanSize"});
 	   
 	   ID = rgdispid[0];
 	   if(ID <0) {
 	     return ;
 	   }
 	   // invoke the method 
 	 Variant[] rgvarg = new Variant[1];
	 rgvarg[0] = new Variant(index);
	 Variant result = automation.invoke(ID,rgvarg);

    }
    /**
     * Sends the rotation as a position in the caller's list, not as degrees.
     */
    public void SetVideoRotate(int index){
    	
    	int ID;
  	   
  	   int[] rgdispid = automation.getIDsOfNames(new String[]{"SetVideoRotate"});
  	   
  	   ID = rgdispid[0];
  	   if(ID <0) {
  	     return ;
  	   }
  	   // invoke the method 
  	 Variant[] rgvarg = new Variant[1];
 	 rgvarg[0] = new Variant(index);
 	 Variant result = automation.invoke(ID,rgvarg);
    }
    /**
     * Sends the colour mode as an integer position.
     */
    public void SetVideoColor(int index){
    	int ID;
    	   
    	   int[] rgdispid = automation.getIDsOfNames(new String[]{"SetVideoColor"});
    	   
    	   ID = rgdispid[0];
    	   if(ID <0) {
    	     return ;
    	   }
    	   // invoke the method 
    	 Variant[] rgvarg = new Variant[1];
    	 rgvarg[0] = new Variant(index);
    	 Variant result = automation.invoke(ID,rgvarg);

    }
    /**
     * Sends the threshold as a plain integer value.
     */
    public void SetThresVal(int val){
    	int ID;
    	   
    	   int[] rgdispid = automation.getIDsOfNames(new String[]{"SetThresVal"});
    	   
    	   ID = rgdispid[0];
    	   if(ID <0) {
    	     return ;
    	   }
    	   // invoke the method 
    	 Variant[] rgvarg = new Variant[1];
    	 rgvarg[0] = new Variant(val);
    	 Variant result = automation.invoke(ID,rgvarg);

    }
    /**
     * Calls the control member OpenDevice; nothing here reports whether the device opened.
     */
    public void OpenScanner(){
    	int ID;
    	   
    	   int[] rgdispid = automation.getIDsOfNames(new String[]{"OpenDevice"});
    	   
    	   ID = rgdispid[0];
    	   if(ID <0) {
    	     return ;
    	   }
    	   // invoke the method 
    	 Variant  result = automation.invoke(ID);
    	
    }
    /**
     * Calls the control member CloseDevice, with no arguments and no result read.
     */
    public void CloseScanner(){
    	int ID;
    	   
 	   int[] rgdispid = automation.getIDsOfNames(new String[]{"CloseDevice"});
 	   
 	   ID = rgdispid[0];
 	   if(ID <0) {
 	     return ;
 	   }
 	   // invoke the method 
 	Variant result = automation.invoke(ID);
    }
    /**
     * Releases the automation handle before disposing the frame, which also disposes its child
     * control site; no other method may be called afterwards.
     */
    public void dispose(){
    	 automation.dispose();
    	 oleFrame.dispose();
    }
    
    //身份证阅读器操作
    public boolean IDCardRecognize() {
 		int ID;
 		
 		// Invokes with no arguments and returns true only when the result is a Variant whose
 		// boolean value is true.
 		int[] rgdispid = automation.getIDsOfNames(new String[] { "IDCardRecognize" });
 		ID = rgdispid[0];
 		if (ID < 0) {
 			return false;
 		}
 		// invoke the method
 		Variant[] rgvarg = new Variant[1];
 		rgvarg[0] = new Variant();

 		rgvarg[0] = automation.invoke(ID);

 		return rgvarg[0] != null && rgvarg[0].getBoolean();
 	}

 	/**
 	 * Each string getter follows the same steps: no arguments, the result is read with getString,
 	 * and an empty string is returned when the member is missing or no Variant comes back.
 	 */
 	public String GetIDCardName() {
 		int ID;
 		String res = "";
 		int[] rgdispid = automation.getIDsOfNames(new String[] { "GetIDCardName" });

 		ID = rgdispid[0];
 		if (ID < 0) {
 			return res;
 		}
 		// invoke the method
 		Variant[] rgvarg = new Variant[1];
 		rgvarg[0] = new Variant(res);

 		rgvarg[0] = automation.invoke(ID);

 		return rgvarg[0] == null ? res : rgvarg[0].getString();

 	}

 	public String GetIDCardSex() {
 		int ID;
 		String res = "";
 		int[] rgdispid = automation.getIDsOfNames(new String[] { "GetIDCardSex" });

 		ID = rgdispid[0];
 		if (ID < 0) {
 			return res;
 		}
 		// invoke the method
 		Variant[] rgvarg = new Variant[1];
 		rgvarg[0] = new Variant(res);

 		rgvarg[0] = automation.invoke(ID);

 		return rgvarg[0] == null ? res : rgvarg[0].getString();
 	}

 	public String GetIDCardNation() {
 		int ID;
 		String res = "";
 		int[] rgdispid = automation.getIDsOfNames(new String[] { "GetIDCardNation" });

 		ID = rgdispid[0];
 		if (ID < 0) {
 			return res;
 		}
 		// invoke the method
 		Variant[] rgvarg = new Variant[1];
 		rgvarg[0] = new Variant(res);

 		rgvarg[0] = automation.invoke(ID);

 		return rgvarg[0] == null ? res : rgvarg[0].getString();
 	}

 	public String GetIDCardBorn() {
 		int ID;
 		String res = "";
 		int[] rgdispid = automation.getIDsOfNames(new String[] { "GetIDCardBorn" });

 		ID = rgdispid[0];
 		if (ID < 0) {
 			return res;
 		}
 		// invoke the method
 		Variant[] rgvarg = new Variant[1];
 		rgvarg[0] = new Variant(res);

 		rgvarg[0] = automation.invoke(ID);

 		return rgvarg[0] == null ? res : rgvarg[0].getString();
 	}

 	public String GetIDCardAddr() {
 		int ID;
 		String res = "";
 		int[] rgdispid = automation.getIDsOfNames(new String[] { "GetIDCardAddr" });

 		ID = rgdispid[0];
 		if (ID < 0) {
 			return res;
 		}
 		// invoke the method
 		Variant[] rgvarg = new Variant[1];
 		rgvarg[0] = new Variant(res);

 		rgvarg[0] = automation.invoke(ID);

 		return rgvarg[0] == null ? res : rgvarg[0].getString();
 	}

 	public String GetIDCardNo() {
 		int ID;
 		String res = "";
 		int[] rgdispid = automation.getIDsOfNames(new String[] { "GetIDCardNo" });

 		ID = rgdispid[0];
 		if (ID < 0) {
 			return res;
 		}
 		// invoke the method
 		Variant[] rgvarg = new Variant[1];
 		rgvarg[0] = new Variant(res);
 		rgvarg[0] = automation.invoke(ID);

 		return rgvarg[0] == null ? res : rgvarg[0].getString();
 	}

 	public String GetIDCardPolice() {
 		int ID;
 		String res = "";
 		int[] rgdispid = automation.getIDsOfNames(new String[] { "GetIDCardPolice" });
 		ID = rgdispid[0];
 		if (ID < 0) {
 			return res;
 		}
 		// invoke the method
 		Variant[] rgvarg = new Variant[1];
 		rgvarg[0] = new Variant(res);

 		rgvarg[0] = automation.invoke(ID);
 		return rgvarg[0] == null ? res : rgvarg[0].getString();
 	}

 	public String GetIDCardActive() {
 		int ID;
 		String res = "";
 		int[] rgdispid = automation.getIDsOfNames(new String[] { "GetIDCardActive" });

 		ID = rgdispid[0];
 		if (ID < 0) {
 			return res;
 		}
 		// invoke the method
 		Variant[] rgvarg = new Variant[1];
 		rgvarg[0] = new Variant(res);

 		rgvarg[0] = automation.invoke(ID);
 		return rgvarg[0] == null ? res : rgvarg[0].getString();
 	}

 	/**
 	 * Takes a file path as the only argument and returns the control's string result, or an empty
 	 * string on failure.
 	 */
 	public String GetIDCardPICBase64(String filepath) {
 		int ID;
 		String res = "";
 		int[] rgdispid = automation.getIDsOfNames(new String[] { "GetIDCardPICBase64" });

 		ID = rgdispid[0];
 		if (ID < 0) {
 			return res;
 		}
 		// invoke the method
 		Variant[] rgvarg = new Variant[1];
 		rgvarg[0] = new Variant(filepath);

 		rgvarg[0] = automation.invoke(ID, rgvarg);
 		return rgvarg[0] == null ? res : rgvarg[0].getString();
 	}

 	/**
 	 * Same steps as GetIDCardPICBase64, but it calls the GetIDCardPhotoBase64 member.
 	 */
 	public String GetIDCardPhotoBase64(String filepath) {
 		int ID;
 		String res = "";
 		int[] rgdispid = automation.getIDsOfNames(new String[] { "GetIDCardPhotoBase64" });

 		ID = rgdispid[0];
 		if (ID < 0) {
 			return res;
 		}
 		// invoke the method
 		Variant[] rgvarg = new Variant[1];
 		rgvarg[0] = new Variant(filepath);

 		rgvarg[0] = automation.invoke(ID, rgvarg);
 		return rgvarg[0] == null ? res : rgvarg[0].getString();
 	}
}
