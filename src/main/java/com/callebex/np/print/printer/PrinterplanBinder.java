/*
 * Keeps an in-memory map from plan name to printer name, shared through one lazily created
 * instance, and stores it in conf/printerplan.txt relative to the working directory. The map is
 * loaded once when the instance is built. putPlanprinter and removePlanprinter change only memory
 * until save rewrites the whole file. File errors are logged, not thrown, so a missing file leaves
 * an empty map.
 */
package com.callebex.np.print.printer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import org.apache.log4j.Category;

public class PrinterplanBinder{
	
	File planFile = new File("conf/printerplan.txt");
	HashMap<String, String> planPrinters = new HashMap<String, String>();
	private PrinterplanBinder(){
		load();
	}
	
	/**
	 * Field initializers run in textual order before the constructor body, so this logger is
	 * already set when the constructor calls load.
	 */
	Category logger = Category.getInstance(PrinterplanBinder.class);
	
	private static PrinterplanBinder instance = null;
	public static PrinterplanBinder getInstance(){
		if(instance == null){
			instance = new PrinterplanBinder();
		}
		return instance;
	}
	
	public String getPrintername(String planname){
		return planPrinters.get(planname);
	}
	
	public void putPlanprinter(String planname, String printername){
		planPrinters.put(planname, printername);
	}
	
	public String removePlanprinter(String planname){
		return planPrinters.remove(planname);
	}
	
	public void save(){
		PrintWriter pw = null;
		try{
			pw = new PrintWriter(new FileWriter(planFile));
			for(String planname : planPrinters.keySet()){
				String printername = planPrinters.get(planname);
				pw.print(planname);
				pw.print("‖");
				pw.print(printername);
				pw.println();
			}
		}catch (Exception e) {
			logger.error("error", e);
		}finally{
			if(pw != null){
				pw.close();
			}
		}
	}
	
	// Each line of the plan file holds "planname‖printername".
	void load(){
		planPrinters.clear();
		BufferedReader br = null;
		try{
			br = new BufferedReader(new FileReader(planFile));
			String line;
			while((line = br.readLine()) != null){
				// Lines with fewer than two parts are skipped, and parts after the second are
				// ignored. If a plan name repeats, the value from its last line is kept.
				String[] splits = line.split("‖");
				if(splits == null || splits.length < 2){
					continue;
				}
				planPrinters.put(splits[0], splits[1]);
			}
		}catch (Exception e) {
			logger.error("error", e);
		}finally{
			if(br != null){
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
