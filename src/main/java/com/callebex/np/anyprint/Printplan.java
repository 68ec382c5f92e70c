/*
 * Loads a print plan from its JSON file, fetches its data for an input parameter, and either
 * previews the result or prints it through a PrinterJob, with Partsprinter as the job's Pageable
 * over the shared Printparts. Calls go read, then setInputparam, then print, because print runs
 * prepareData on whatever parts and parameter are current at that moment. The print setup choices
 * update the plan-to-printer binding and write the page limit and copy counters into parts, where
 * page drawing reads them. uploadPrintplan sends a plan file to the server command handled by
 * Printplanprocessor.
 */
package com.callebex.np.anyprint;

import com.callebex.np.anyprint.impl.Partsprinter;
import com.callebex.np.anyprint.impl.Printparts;
import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.print.printer.PrinterplanBinder;
import com.callebex.np.print.printer.PrintsetupDialog;
import com.callebex.np.util.SendHelper;
import com.google.gson.Gson;

import java.awt.Frame;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Vector;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.PageRanges;

/**
 * 打印方案: a plan file (JSON of Printparts, UTF-8) and the data it prints for an input parameter.
 * The plans of an op are the files conf/printplan/&lt;opid&gt;/&lt;plan&gt;.printplan under the client's
 * working directory.
 */
public class Printplan {
	protected String opid;
	protected String planname;
	/**
	 * Starts as a default Printparts, so a plan that was never read still has the default paper
	 * and layout.
	 */
	public Printparts parts = new Printparts();

	/**
	 * @param opid the op the plan belongs to
	 * @param planname the plan's name
	 */
	public Printplan(String opid, String planname) {
		this.opid = opid;
		this.planname = planname;
	}

	static File plandir(String opid) {
		// The path is relative, so it resolves against the process working directory.
		return new File("conf/printplan/" + opid);
	}

	/**
	 * Names of the plans of op opid, sorted.
	 */
	public static Vector<String> listPlannames(String opid) {
		Vector<String> names = new Vector<String>();
		// list() returns null when the directory is missing, which gives an empty result instead
		// of an error.
		String[] files = plandir(opid).list();
		if (files == null)
			return names;
		// The files are sorted before filtering, so the plan names come out in file-name order
		// with the extension removed.
		java.util.Arrays.sort(files);
		for (String f : files) {
			if (f.endsWith(".printplan"))
				names.add(f.substring(0, f.length() - ".printplan".length()));
		}
		return names;
	}

	/**
	 * Reads the plan file of this op and plan name.
	 */
	public void read() throws Exception {
		read(new File(plandir(opid), planname + ".printplan"));
	}

	public void read(File f) throws Exception {
		Reader in = new InputStreamReader(Files.newInputStream(f.toPath()), "UTF-8");
		try {
			// Gson fills fields by name and skips transient ones, so run-time state keeps its
			// initial values. Fields that are absent from the file keep their defaults.
			Printparts p = new Gson().fromJson(in, Printparts.class);
			// Gson returns null for an empty file, which is turned into an error here.
			if (p == null)
				throw new Exception("打印方案文件为空:" + f.getPath());
			// parts is replaced only after a successful parse, so a failed read leaves the
			// previous plan in place.
			parts = p;
		} finally {
			in.close();
		}
	}

	/**
	 * The parameter the plan's data is fetched for (e.g. a document id).
	 */
	public void setInputparam(String inputparam) {
		parts.setInputparam(inputparam);
	}

	public Printparts getParts() {
		return parts;
	}

	/**
	 * Prints the data of the input parameter: preview shows page 1 only; setup asks printer, paper,
	 * pages and copies with PrintsetupDialog and binds the chosen printer to the plan (PrinterplanBinder);
	 * else it goes to the plan's bound printer (the default one when none) on the plan's paper.
	 * 
	 * @return false when nothing was sent to the printer
	 */
	public boolean print(Frame owner, boolean preview, boolean setup) throws Exception {
		// The data must be fetched before the page count is checked or any page is drawn, since
		// both read the fetched rows.
		parts.prepareData();
		if (parts.getPagecount() <= 0)
			throw new Exception("没有查询到打印的数据");
		if (preview) {
			PrintPreviewDlg dlg = new PrintPreviewDlg(new PreviewPane(parts));
			dlg.pack();
			dlg.setVisible(true);
			// Preview never sends anything to a printer, so it always returns false.
			return false;
		}
		PrinterJob pj = PrinterJob.getPrinterJob();
		PrinterplanBinder binder = PrinterplanBinder.getInstance();
		// The plan's bound printer comes first. When there is none, setPrinter keeps the job's
		// service or takes the first one available.
		setPrinter(pj, binder.getPrintername(planname));
		double width = parts.getPaperwidth(), height = parts.getPaperheight();
		HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
		// Copies are printed from copy1 to copy2 inclusive. Without setup the loop runs once, for
		// copy 1 of 1.
		int copy1 = 1, copy2 = 1;
		if (setup) {
			PrintsetupDialog dlg = new PrintsetupDialog(owner, pj, planname,
					parts.getPagecount() * parts.getHorizontalPagecount());
			dlg.pack();
			dlg.setVisible(true);
			if (!dlg.getOk())
				return false;
			setPrinter(pj, dlg.getPrintername());
			// The chosen printer is bound to the plan and saved, so later prints without setup use
			// it.
			binder.putPlanprinter(planname, dlg.getPrintername());
			binder.save();
			width = dlg.getPaperwidth();
			height = dlg.getPaperheight();
			if (dlg.getPagenomode() == PrintsetupDialog.PAGENOMODE_RANGE)
				attr.add(new PageRanges(dlg.getStartpage(), dlg.getEndpage()));
			else
				attr.add(new PageRanges(dlg.getPagenums()));
			// The end page caps the page count that Partsprinter reports, so pages after it are
			// never printed.
			parts.setEndpage(dlg.getEndpage());
			// In copy mode 0 the copies run from 1 to getCopies. Otherwise they run from copies1
			// to copies2; for example, 2 and 3 print copies 2 and 3, both with a total of 3.
			if (dlg.getCopymode() == 0) {
				copy2 = dlg.getCopies();
			} else {
				copy1 = dlg.getCopies1();
				copy2 = dlg.getCopies2();
			}
		}
		Paper paper = new Paper();
		paper.setSize(width / 25.4 * 72, height / 25.4 * 72);
		// The imageable area covers the whole sheet, so the layout's own margins (hmargin,
		// bodytop) are the only ones applied.
		paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
		// The page format comes from the job after its print service is set, so it starts from
		// that printer's default page.
		PageFormat pf = pj.defaultPage();
		pf.setPaper(paper);
		Partsprinter printer = new Partsprinter(parts, pf);
		pj.setJobName(planname);
		pj.setPageable(printer);
		// Each copy is a separate print call. The page footer reads the current copy and total
		// from parts, such as the second copy when the total is above 1.
		for (int c = copy1; c <= copy2; c++) {
			parts.setPrintcopys(copy2);
			parts.setPrintcopy(c);
			pj.print(attr);
		}
		return true;
	}

	/**
	 * The job prints to the service of that name, else it keeps its own (or takes the first one).
	 */
	static void setPrinter(PrinterJob pj, String printername) throws Exception {
		for (PrintService ps : PrintServiceLookup.lookupPrintServices(null, null)) {
			// Precedence is a || (b && c): an exact name match always wins, and a null name takes
			// the first service only when the job has none. An unknown name leaves the job
			// unchanged.
			if (ps.getName().equals(printername) || printername == null && pj.getPrintService() == null) {
				pj.setPrintService(ps);
				return;
			}
		}
	}

	/**
	 * Sends a plan file to the server (command "npserver:上传打印方案": ParamCommand filename, then
	 * the file's bytes).
	 */
	public static void uploadPrintplan(File f) throws Exception {
		ClientRequest req = new ClientRequest("npserver:上传打印方案");
		ParamCommand pcmd = new ParamCommand();
		pcmd.addParam("filename", f.getName());
		req.addCommand(pcmd);
		// The whole file is read into memory and sent as one binary command after the filename
		// parameter.
		req.addCommand(new BinfileCommand(Files.readAllBytes(f.toPath())));
		String ret = SendHelper.sendRequest(req).getCommand();
		// Any reply not starting with "+OK", including a null one, becomes an exception whose
		// message is the reply text.
		if (ret == null || !ret.startsWith("+OK"))
			throw new Exception(ret);
	}
}
