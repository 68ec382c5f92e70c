/*
 * Loads the spooler functions through JNA and sends a short escape sequence straight to a named
 * printer to open a cash drawer. loadSpoolLibrary must run before openBox, since openBox calls
 * through the shared spooler field. openBox follows the spooler's required call order: open the
 * printer, start a document, start a page, write the bytes, end the page, end the document, then
 * close.
 */
package com.callebex.np.anyprint;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIFunctionMapper;
import com.sun.jna.win32.W32APITypeMapper;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;

public class MoneyBox {

	Category logger = Category.getInstance(this.getClass());
	
	Spoollib spooler;
	
	/**
	 * The ASCII type and function mappers make JNA pass Java strings to the spooler as single-byte
	 * strings.
	 */
	void loadSpoolLibrary(){
		Map options = new HashMap();
        options.put(Library.OPTION_TYPE_MAPPER, W32APITypeMapper.ASCII);
        options.put(Library.OPTION_FUNCTION_MAPPER, W32APIFunctionMapper.ASCII);
        try {
            spooler = Native.load("winspool.drv", Spoollib.class, options);
        } catch (UnsatisfiedLinkError e) {
            // no Windows spooler here: the stand-in hands the document to this machine's print queue
            spooler = new Winspoolstandin();
        }
        System.out.println(spooler);
	}
	
	/**
	 * Returns 0 on success, -1 if the printer cannot be opened, and -2 if starting the document,
	 * starting the page or writing fails.
	 */
	public int openBox(String printname){
		// 8 bytes leaves room for a pointer-sized handle, read back whole as a pointer.
		Pointer printhandleptr = new Memory(8);
		
		int opened = spooler.OpenPrinterA(printname, printhandleptr, 0);
		
		if(opened==0){
			logger.error("打开打印机OpenPrinter:"+printname+"失败");
			return -1;
		}
		
		// OpenPrinterA stored the handle in the buffer, and every later spooler call takes this
		// handle rather than the buffer.
		Pointer phprinter = printhandleptr.getPointer(0);
		DOC_INFO docinfo = new DOC_INFO();
		int result = spooler.StartDocPrinterA(phprinter, 1, docinfo);
		if(result==0){
			logger.error("StartDocPrinterA失败");
			return -2;
		}
		
		result = spooler.StartPagePrinter(phprinter);
		if(result==0){
			logger.error("StartPagePrinter失败");
			return -2;
		}
		
		// ESC p 0 t1 t2: pulse the cash drawer kick-out connector
		byte[] printbuf = new byte[]{0x1b,(byte)0x70, (byte)0x00,(byte)0x3c,(byte)0xff};
		int totlen = printbuf.length;
		Pointer pb = new Memory(totlen);
		for(int i=0;i<totlen; i++){
			pb.setByte(i, printbuf[i]);
		}
		Pointer pwrouten = new Memory(8);
		result = spooler.WritePrinter(phprinter, pb, totlen, pwrouten);
		if(result==0){
			logger.error("WritePrinter失败");
			return -2;
		}
		
		// The spooler reports how many bytes it actually accepted, at most the 5 sent here.
		int writen = pwrouten.getInt(0);
		System.out.println("writeprinter len="+writen);
		
		result = spooler.EndPagePrinter(phprinter);
		result = spooler.EndDocPrinter(phprinter);
		result = spooler.ClosePrinter(phprinter);
		
		return 0;
	}
	
	public static void main(String[] args) {
		MoneyBox app = new MoneyBox();
		app.loadSpoolLibrary();
		String printername = "Microsoft XPS Document Writer";
		if(args.length>=1){
			printername = args[0];
		}
		// Prints 0, -1 or -2 as returned by openBox.
		int ret = app.openBox(printername);
		System.out.println(ret);
	}
	
	public interface Spoollib extends StdCallLibrary{
		int OpenPrinterA(String printername, Pointer phprinter, int defsec);
		int StartDocPrinterA(Pointer ph, int level, Structure sd);
		int StartPagePrinter(Pointer ph);
		int WritePrinter(Pointer ph, Pointer buf, int len, Pointer writen);
		int EndPagePrinter(Pointer ph);
		int EndDocPrinter(Pointer ph);
		int ClosePrinter(Pointer ph);
	}
}
