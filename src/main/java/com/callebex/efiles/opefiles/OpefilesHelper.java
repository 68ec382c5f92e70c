/*
 * Opens a function by its opid through OpRunHepler and reads the titles of the STE models inside
 * the resulting frame, so a caller can offer them as choices. The frame's class decides the shape
 * of the answer: one title per STE for a multi-STE frame, one for a plain STE frame, master and
 * detail for an MDE frame, and main, master and detail for an MMDE frame.
 */
package com.callebex.efiles.opefiles;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MMdeFrame;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.MultisteFrame;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.npclient.system.OpRunHepler;

import java.util.ArrayList;

public class  OpefilesHelper{
	/**
	 * 根据功能 得到其中各STE的标题列表.
	 * 无法识别的功能返回"总单".
	 */
	public static String [] getOpsteclassname(String opid)throws Exception{
	
		OpRunHepler helper=new OpRunHepler();
		COpframe opframe =helper.runOp(opid, true,false);
		
		 if (opframe instanceof MultisteFrame) {
			 MultisteFrame test=(MultisteFrame)opframe;
			 
			 ArrayList al=new ArrayList();
			 // The created STE's title comes first, then each detail STE in array order, so index
			 // 1 holds the first detail title.
			 al.add(test.getCreatedStemodel().getTitle());
			 CSteModel[] dtlstes=test.getDtlstes();
			 for(int i=0;i<dtlstes.length;i++){
				 al.add(dtlstes[i].getTitle());
			 }
			 String[] v=new String[al.size()];
			 al.toArray(v);
			 return v;
		 }else if(opframe instanceof Steframe){
			Steframe steframe=(Steframe)opframe;
			
			 return new String[]{steframe.getCreatedStemodel().getTitle()};
		 }else if(opframe instanceof MdeFrame){
			MdeFrame mdeframe=(MdeFrame)opframe;
			 CMdeModel mdemodel=mdeframe.getCreatedMdemodel();
			 CSteModel master=mdemodel.getMasterModel();
			 CSteModel detail=mdemodel.getDetailModel();
			
			 // Two entries: the master title at index 0 and the detail title at index 1.
			 return new String[]{master.getTitle(),detail.getTitle()};
		 }else if(opframe instanceof MMdeFrame){
			MMdeFrame mdemde=(MMdeFrame) opframe;
			 String mastertitle=mdemde.getCreatedStemodel().getTitle();
			 CMdeModel mdemodel=mdemde.getCreatedmdemodel();
			 CSteModel master=mdemodel.getMasterModel();
			 CSteModel detail=mdemodel.getDetailModel();
			
			 return new String[]{mastertitle,master.getTitle(),detail.getTitle()};
		 }else if(opframe instanceof MultisteFrame){
		
			CSteModel ste=((MultisteFrame)opframe).getCreatedStemodel();
			return new String[]{ste.getTitle()};
		
		 }else{
			 return new String[]{"总单"};
		 }

	}
}
