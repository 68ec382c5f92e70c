/*
 * Defines a tree lookup over the goods business-category table, whose nodes are linked by
 * varietyid and parentvarietyid. getDefaultsql builds an Oracle hierarchical query rooted at
 * varietyid 0, and the getTreenode* methods tell the tree base class which columns hold the node
 * id, label and parent id. main is a manual launcher that sets debug database parameters and opens
 * the dialog.
 */
package com.callebex.np.gui.control;

import com.callebex.np.util.DefaultNPParam;

import java.awt.Frame;
import java.util.Vector;

import javax.swing.table.TableModel;

import org.apache.log4j.Category;

public class GoodsmvarietyHov extends CHovtreeBase {
  Category logger3=Category.getInstance(GoodsmvarietyHov.class);

  public String getDefaultsql() {
		String where=getOtherwheres();
		StringBuffer buf=new StringBuffer();
		buf.append("select  * from pub_goods_multi_variety where 1=1 ");
		// Extra conditions are joined after "1=1", so an empty string leaves the query valid;
		// "a=1" gives "... where 1=1 and a=1" followed by the START WITH clause on the next line.
		if(where.length()>0){
			buf.append("and " +where);
			buf.append("\n");
		}
		buf.append("start with varietyid=0  connect by parentvarietyid = prior varietyid");

    String sql=buf.toString();
    logger3.debug("查询经营分类sql :"+sql);
    return sql;
  }

  /**
   * Column order here matches getColumns.
   */
  protected TableModel createTablemodel() {
    Vector v=new Vector();
		v.add(new DBColumnDisplayInfo("varietyid","number","ID"));
		v.add(new DBColumnDisplayInfo("varietyname","varchar","分类名"));
	  v.add(new DBColumnDisplayInfo("parentvarietyid","number","上级分类"));
		return new DBTableModel(v);
  }

  public String getDesc() {
    return "经营分类";
  }

  protected String getTreenodeidcolname() {
    return "varietyid";
  }


  protected String getTreenodecolname() {
    return "varietyname";
  }

  protected String getTreenodepidcolname(){
    return "parentvarietyid";
  }



  public String[] getColumns() {
    return new String[] {"varietyid","varietyname","parentvarietyid"};
  }
	protected boolean isUniqueleaf(){
		return true;
	}
  /////////////////////////////////////////
  public static void main(String[] argv){
    // Debug settings must be set before the lookup is built and shown.
    DefaultNPParam.debug=1;
    DefaultNPParam.develop=1;
    DefaultNPParam.debugdbsid="orcl";
    DefaultNPParam.debugdbip="203.0.113.10";
    DefaultNPParam.debugdbusrname="dbuser";
    DefaultNPParam.debugdbpasswd="<db-password>";
    DefaultNPParam.prodcontext="npserver";

    GoodsmvarietyHov hov=new GoodsmvarietyHov();
    DBTableModel model=hov.showDialog((Frame)null,
        "经营分类","","","");
    // Prints the row count only when the dialog returns a model.
    if(model!=null){
      System.out.println(model.getRowCount());
    }
  }

}
