/*
 * Evaluates expressions for flow actions over a master table model and a detail table model, on
 * top of ExprBase's stack evaluator. calc resets the value and operator stacks, records the
 * current master row and the chosen detail rows, and passes the text to doCalcExpr. doCalcExpr
 * walks the split words: braced item references become values; rowcount, sum and tocn are computed
 * here; bracketed groups and tocn arguments go to child calculators that share the same rows and
 * item map; other words fall to ExprBase.processWord. Once a select or update word is reached, the
 * whole expression is returned as is.
 */
package com.callebex.qf.common;

import com.callebex.np.anyprint.impl.Tocnmoney;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.ExprBase;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

/**
 * 流程动作签核时的数据项表达式计算器，
 * 与一般的计算器的不同是包括sum、tocn、rowcount等函数运算。
 */
public class QfDataitemcalcer extends ExprBase {
	DBTableModel dbmodel=null;//表达式中用到的数据表的数据输入模型
	/**
	 * The detail table, whose rows are read only at the indexes held in dtlrows.
	 */
	DBTableModel dbdtlmodel=null;
	public QfDataitemcalcer(DBTableModel basedbmodel,DBTableModel basedbdtlmodel){
		this.dbmodel=basedbmodel;
		this.dbdtlmodel=basedbdtlmodel;
	}
	/**
	 * Values for 自定义. references, keyed by name without the prefix. The setter replaces the map
	 * itself, and child calculators share that same map.
	 */
	HashMap<String,String> dataitemValues=new HashMap<String,String>();
	public HashMap<String, String> getDataitemnamevaluemap() {
		return dataitemValues;
	}
	public void setDataitemnamevaluemap(HashMap<String, String> dataitemnamevaluemap) {
		this.dataitemValues = dataitemnamevaluemap;
	}
	/**
	 * Set by calc and copied by recreate, so nested evaluation reads the same master row and
	 * detail rows.
	 */
	int currentRow;
	int[] dtlrows;
	
	public String calc(int row,int[] dtlrows,String exp) throws Exception{
		// Blank or whitespace-only input returns an empty string without touching the stacks; a
		// null exp throws.
		exp=exp.trim();
		if(exp.length()==0){
			return "";
		}
		
		this.currentRow=row;
		this.dtlrows=dtlrows;
		// Fresh stacks on each call let one instance be reused across calls; nested groups use a
		// separate calculator.
		valueStack=new Stack<String>();
		opStack=new Stack<String>();
		calcresult = "";
		try {
			doCalcExpr(0,exp);
		}
		catch (Exception ex) {
			logger.error("表达式"+exp+"错误:"+ex.getMessage(),ex);
			throw ex;
		}
		return new String(calcresult);
	}
	/**
	 * 计算包含关系运算符的表达式
	 * @param nouserow int
	 * @param expr String
	 */
	public void doCalcExpr(int nouserow,String expr) throws Exception{
		if(expr==null||expr.length()==0){
			return ;
		}
		expr=expr.trim();
		Vector v = splitWord(expr);
		Enumeration enumeration = v.elements();
		while (enumeration.hasMoreElements()) {
			String word = (String) enumeration.nextElement();
			if(word.equals("{")){
				// Inside braces, the next word is the item name and its prefix picks the source.
				// substring(3) drops the three characters of 总单. or 细单., and substring(4) drops
				// the four of 自定义.
				String itemname=(String) enumeration.nextElement();
				String v1="";
				if(itemname.startsWith("总单.")){
					//要从总单中得到数值
					String realname=itemname.substring(3);
					v1=dbmodel.getItemValue(currentRow, realname);
					if(v1==null){
						throw new Exception("表达式错误没有找到列总单."+realname);
					}
				}else if(itemname.startsWith("细单.")){
					String realname=itemname.substring(3);
					//为一组多个值
					StringBuffer values=new StringBuffer();
					// Detail values are joined with commas in dtlrows order, e.g. rows 0 and 2
					// holding 5 and 7 give "5,7". A null or empty dtlrows gives an empty string,
					// and any index outside 0..rowCount-1 aborts.
					for(int i=0;dtlrows!=null&&i<dtlrows.length;i++){
						int dtlrow=dtlrows[i];
						if(dtlrow<0||dtlrow>dbdtlmodel.getRowCount()-1){
							throw new Exception("细单表没有记录");
						}
						String value=dbdtlmodel.getItemValue(dtlrow, realname);
						if(value==null){
							throw new Exception("表达式错误没有找到列细单."+realname);
						}
						if(values.length()>0)
							values.append(",");
						values.append(value);
					}
					v1=values.toString();
				}else if(itemname.startsWith("自定义.")){
					String realname=itemname.substring(4);
					v1=this.dataitemValues.get(realname);
					if(v1==null){
						throw new Exception("表达式错误没有找到列自定义."+realname);
					}
				}else{
					throw new Exception(itemname+"错误:数据项必须是\"总单.\"、\"细单.\"、\"自定义.\"为前缀");
				}
				// A closing brace must follow the value; if the words run out here, the
				// enumeration throws NoSuchElementException instead of this message.
				word=(String)enumeration.nextElement();
				if(!word.equals("}"))throw new Exception("必须用{}包含列名");
				pushNumberString(v1);
			}
			else if (word.toLowerCase().equals("rowcount")) {
				//要从总单中得到数值
				pushNumberString(String.valueOf(String.valueOf(dbmodel.getRowCount())));
				if(!enumeration.hasMoreElements())throw new Exception("rowcountmst语法为rowcount()");
				word=(String)enumeration.nextElement();
				if(!word.equals("("))throw new Exception("rowcountmst语法为rowcountm()");
				if(!enumeration.hasMoreElements())throw new Exception("rowcountmst语法为rowcount()");
				word=(String)enumeration.nextElement();
				if(!word.equals(")"))throw new Exception("rowcountmst语法为rowcount()");
			} else if (word.toLowerCase().equals("sum")) {
				pushNumberString(calcSum(nouserow,enumeration,"master"));
			}else if (word.toLowerCase().equals("tocn")) {
				pushNumberString(this.calcChineseMoney(nouserow,enumeration));
			}else if (word.toLowerCase().equals("avg")) {
				//avg不做处理
			} else if(word.equalsIgnoreCase("select")||word.equalsIgnoreCase("update")){
				// The whole trimmed input is kept, not just the part from this word onward.
				this.calcresult=expr;
				return ;//select和update语句原样返回
			}else if(word.equals("(")){
				// Collects words up to the matching close bracket, counting depth in kh. For
				// example, ( a * ( b + c ) ) yields a * ( b + c ), which a recreated calculator
				// evaluates and pushes as one value. An unbalanced group runs past the end and
				// throws NoSuchElementException.
				int kh=1;//括号层
				StringBuffer newexpr=new StringBuffer();
				while(kh>0){
					String w=(String) enumeration.nextElement();
					if(w.equals(")")){
						kh--;
					}else if(w.equals("(")){
						kh++;
					}
					if(kh==0){
						break;
					}
					newexpr.append(" ").append(w);
				}
				QfDataitemcalcer c=(QfDataitemcalcer)this.recreate();
				c.setDataitemnamevaluemap(this.dataitemValues);
				pushNumberString(c.calc(currentRow,this.dtlrows,newexpr.toString()));
			} else {
				// 是其它的表达式处理
				super.processWord(word, enumeration, nouserow);
			}
			if (isOperation(word)) {
				memop = word;
			}
			else {
				memop = "";
			}
		}
		// Applies the remaining operators and takes the single result; an expression that pushed
		// no value makes pop throw EmptyStackException.
		calcStack();
		calcresult=valueStack.pop();
	}
	/**
	   * 计算求和表达式的值
	   * @return String
	   */
	  protected String calcSum(int row,Enumeration en,String mdflag) throws Exception{
	    // Accepts sum(col) and sum(col for all), which total col over the master model through
	    // calcDecimalSum. The group, page and any other domain consume the rest of the call and
	    // return an empty string. A braced {col} is accepted, and the word after the name is
	    // skipped without checking.
	    DBTableModel dbmodel = this.dbmodel;
	    String errorMsg="sum函数为sum(列 for 域)或sum(列)，域=all或group 组号";
	    if (!en.hasMoreElements()) throw new Exception(errorMsg);
	    String word = (String) en.nextElement();
	    if (!word.equals("(")) throw new Exception(errorMsg);
	    if (!en.hasMoreElements()) throw new Exception(errorMsg);
	    //列名
	    String name = (String) en.nextElement();
	    if(name.equals("{")){
	      //带大括号的列名
	       name = (String) en.nextElement();
	       word = (String) en.nextElement();  //忽略对大括号的处理
	    }
	    if (!en.hasMoreElements()) throw new Exception(errorMsg);
	    word = (String) en.nextElement();
	    word = word.toLowerCase();
	    if (word.equals("for")) {
	      if (!en.hasMoreElements()) throw new Exception(errorMsg);
	      //域
	      word = (String) en.nextElement();
	      word = word.toLowerCase();
	      if(word.equals("all")){
	        //综合列
	        String result2=this.calcDecimalSum(dbmodel,name);
	        //从数据模型中处理：
	        if (!en.hasMoreElements()) throw new Exception(errorMsg);
	        word = (String) en.nextElement();
	        if (!word.equals(")")) throw new Exception(errorMsg);
	        return result2;
	      }else if(word.equals("group")){
	        String groupno="";
	        if(en.hasMoreElements()){
	          word=(String)en.nextElement();
	          if(word.equals(")")){
	          }else{
	            if (!en.hasMoreElements()) throw new Exception(errorMsg);
	            word = (String) en.nextElement();
	            if(!word.equals(")"))throw new Exception(errorMsg);
	          }
	        }
	        //要判断是否显示组总
	        return "";
	      }else if(word.equals("page")){
	      //要判断是否显示页总
	        return "";
	      }else{
	      //要判断是否显示
	        return "";
	      }
	    } else if (word.equals(")")) {
	    //sum总和  
	     //综合列
	     return calcDecimalSum(dbmodel, name);
	    } else {
	      throw new Exception(errorMsg);
	    }
	  }
	  /**
	   * getExpr gathers the argument words, and a fresh calculator over the same models, rows and
	   * item map evaluates them. That result text is then passed to Tocnmoney.toChinese.
	   */
	  String calcChineseMoney(int row,Enumeration en) throws Exception{
		    DBTableModel dbmodel = this.dbmodel;
		    String errorMsg="tocn(表达式)";
		    if (!en.hasMoreElements()) throw new Exception(errorMsg);
		    String word = (String) en.nextElement();
		    if (!word.equals("(")) throw new Exception(errorMsg);
		    if (!en.hasMoreElements()) throw new Exception(errorMsg);
		    //表达式
		    ExprWords ew = getExpr(en);  //得到表达式
		    String exp=ew.expr;
		    QfDataitemcalcer calcer=new QfDataitemcalcer(this.dbmodel,this.dbdtlmodel);
		    calcer.setDataitemnamevaluemap(this.dataitemValues);
		    String valuestr=calcer.calc(currentRow, dtlrows, exp);
		    return Tocnmoney.toChinese(valuestr);
		  }	
	  /**
	   * The nested calculator (if, round, regexpr) keeps this one's row, detail rows and data item
	   * map.
	   */
	  protected ExprBase recreate(){
			// Assigns the fields directly, so the child shares this calculator's dtlrows array and
			// item map rather than copies of them.
			QfDataitemcalcer c=new QfDataitemcalcer(this.dbmodel,this.dbdtlmodel);
			c.currentRow=currentRow;
			c.dtlrows=dtlrows;
			c.dataitemValues=dataitemValues;
			return c;
	  }
}
