/*
 * Builds a pivot table from sample rows in test.dat so the pivot pipeline can be run by hand.
 * test2 loads the rows into a DBTableModel and declares the two numeric measure columns on a
 * report data model. It then sets one row field, two data fields and one column field on a
 * Pivottablemodel before PivottableCreator.calc runs over it. main fills the debug database
 * settings in DefaultNPParam before test2 runs.
 */
package com.callebex.npserver.rptcenter.pivottable;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.rptcenter.pivottable.model.Pivottablemodel;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

public class Pivottabletest {

	public void test2(){
		try{
			File file=new File("test.dat");
			
			FileInputStream fin=new FileInputStream(file);
			DBTableModel dm=new DBTableModel();
			dm.readData(fin);
			fin.close();
			DatabridgerptdatamodelWrap rptdatamodel=new DatabridgerptdatamodelWrap();
			// Both measures are declared as number(16,2) and shown with two decimals, so 12.5
			// displays as 12.50; the names must match the data fields added below.
			for(String colname:new String[]{"goodsqty","total_line"}){
				DBColumnInfo colinfo=new DBColumnInfo(colname,"number",16,2);
				colinfo.setDisplayformat("0.00");
				rptdatamodel.columns.add(colinfo);
			}
			Pivottablemodel pivotmodel=new Pivottablemodel(rptdatamodel);
			// The source rows are attached with an empty parameter map.
			pivotmodel.setOrgdm(new HashMap<String, String>(),dm);
			
			PivotcolumnWrap colcustom=new PivotcolumnWrap("customname");
			colcustom.title="客户名";
			colcustom.sortcolname="customid";
			colcustom.colwidth=200;
			colcustom.calcsum=true;
			colcustom.calccount=true;
			colcustom.calcmax=true;
			colcustom.calcmin=true;
			colcustom.calcavg=true;
			pivotmodel.arearows.add(colcustom);
			PivotcolumnWrap colgoodqty=new PivotcolumnWrap("goodsqty");
			colgoodqty.title="数量";
			colgoodqty.colwidth=60;
			pivotmodel.datacols.add(colgoodqty);
			
			PivotcolumnWrap colamount=new PivotcolumnWrap("total_line");
			colamount.title="金额";
			colamount.colwidth=100;
			pivotmodel.datacols.add(colamount);
			
			PivotcolumnWrap coldept=new PivotcolumnWrap("salesdeptname");
			coldept.title="部门";
			coldept.calcsum=true;
			coldept.calcsum=true;
			coldept.calcavg=true;
			pivotmodel.areacols.add(coldept);
			
			// Row fields take their heights from the pivot model, so this copy has to come after
			// all row fields are added and before the creator runs.
			for(int i=0;i<pivotmodel.arearows.size();i++)
			{
				PivotcolumnWrap pivotcol=pivotmodel.arearows.get(i);
				pivotcol.tablegroupsumrowheight=pivotmodel.tablegroupsumrowheight;
				pivotcol.rowheight=pivotmodel.tablerowheight;
			}
			PivottableCreator creator=new PivottableCreator(pivotmodel);
			creator.calc();
			
		}catch(Exception e)
			{e.printStackTrace();}
	}
	public static void main(String args[])
	{
		DefaultNPParam.debug=1;
		DefaultNPParam.develop=1;
		DefaultNPParam.debugdbsid="orcl";
		DefaultNPParam.debugdbip="203.0.113.10";
		DefaultNPParam.debugdbusrname="dbuser";
		DefaultNPParam.debugdbpasswd="YOUR_PASSWORD";
		DefaultNPParam.prodcontext="npserver";
		new Pivottabletest().test2();
		
	}
}
