/*
 * Evaluates a report expression against one row of a DBTableModel by feeding ExprBase's stacks
 * token by token. doCalcExpr splits the expression into words, replaces column names with that
 * row's values, and handles sum and count itself. Every other word goes to ExprBase.processWord,
 * and the stacks are reduced into calcresult at the end. evalSumFunction reads its argument tokens
 * from the same enumeration, and recreate supplies fresh calculators over the same model for
 * evaluating each row inside sum.
 */
package com.callebex.npserver.rptcenter.pivottable.model;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.ExprBase;

import java.util.Enumeration;

public class RptExprCalcer extends ExprBase  {
	/**
	 * Shared by every calculator made through recreate and never replaced after construction.
	 */
	DBTableModel tableModel = null;
	/**
	 * @param model 参与计算的数据表,将DBTableModel参数里面的当前行的列值作为表达式计算的变量使用
	 */
	public RptExprCalcer(DBTableModel model){
		this.tableModel = model;
	} 
	/**
	 * 计算
	 */
	public void doCalcExpr(int currRow, String expr) throws Exception {
		if( expr == null || expr.length() == 0 )
			return;
		expr = expr.trim();
		for(Enumeration en = splitWord(expr).elements(); en.hasMoreElements();){
			// Tokens are lowercased, so column lookups use the lowercased name.
			String word = ((String)en.nextElement()).toLowerCase();
			boolean isVar = true;
			if( isOperation(word) || isNumber  (word) || isFunctionWord(word) || word.startsWith("\"") )
				isVar = false;
			if( isVar ){
				// A word that names no column is pushed unchanged as a number string.
				DBColumnDisplayInfo dinfo = this.tableModel.getDBColumnDisplayInfo(word);
				if( dinfo != null ){
					String value = "";
					// A row index at or past the row count yields an empty value. For a number
					// column that becomes "0", so an empty model still evaluates to zero.
					if( currRow < this.tableModel.getRowCount() )
						value = this.tableModel.getItemValue ( currRow , word );
					if(  dinfo.getColtype().equals("number") && value.length() == 0 )
						value = "0";
					super.pushNumberString(value);
				}else
					super.pushNumberString(word);
			}else if( word.toLowerCase().equals( "sum") ){
				// sum consumes its own tokens up to its closing ")", and this loop resumes after
				// them.
				String r = evalSumFunction ( currRow , en );
				this.valueStack.push( r );
			}else if( word.toLowerCase().equals( "count") ){
				// count accepts only the exact tokens "(" then ")", and counts every row of the
				// model rather than using currRow.
				if( !( (String) en.nextElement()).equals("(") )
					throw new Exception("count函数为count()");
				if( !((String) en.nextElement()).equals(")") )
					throw new Exception("count函数为count()");
				String r = calcRowcount( this.tableModel );
				this.valueStack.push(r);
			}else
				super.processWord(word, en, currRow);
			if( isOperation (word) )
				this.memop = word;
			else
				this.memop = "";
		}
		// The stacks are reduced only once all tokens are read, and the top value is the result.
		this.calcStack();
		this.calcresult = this.valueStack.pop();
	}
	private boolean isFunctionWord(String word){
		return "if".equals(word) || "sum".equals(word) || "count".equals(word) || "round".equals(word) || "regexpr".equals(word);
	}
	/**
	 * 在统计函数中碰到表达式括号的处理,比如sum( (价格+运费)*0.93)
	 */
	String evalSumFunction(int currRow, Enumeration tms) throws Exception{
		String help = "sum函数为sum(列名)";
		if(!tms.hasMoreElements())
			throw new Exception(help);
		// Accepted forms are sum(col), sum(col for all) and sum(expression). Each requires the
		// opening "(".
		if( !((String) tms.nextElement()).equals("("))
			throw new Exception(help);
		if( !tms.hasMoreElements() )
			throw new Exception(help);
		String colname = (String) tms.nextElement();
		if( !tms.hasMoreElements() ){
			throw new Exception(help);
		}
		String tmp = (String) tms.nextElement();
		tmp = tmp.toLowerCase();
		//=====for条件处理=======
		if( tmp.equals("for") ){
			if( !tms.hasMoreElements() ){
				throw new Exception(help);
			}
			tmp = (String) tms.nextElement();
			tmp = tmp.toLowerCase();
			if( tmp.equals("all") ){
				String result = calcDecimalSum(this.tableModel,colname);
				if( !tms.hasMoreElements() ){
					throw new Exception(help);
				}
				if( !((String) tms.nextElement()).equals(")") ){
					throw new Exception(help);
				}
				return result;
			}else if( tmp.equals("group") ){
				String result = "";
				//==============如果发现紧跟着是一个")",则啥条件也没有
				if(tms.hasMoreElements()){
					if( !((String) tms.nextElement()).equals(")") ){
						if( !tms.hasMoreElements() ){
							throw new Exception(help);
						}
						if( !((String) tms.nextElement()).equals(")") ){
							throw new Exception(help);
						}
					}
				}
				return "";
			}else if( tmp.equals("page") ){
				return "";
			}
			
			return "";
		}
		//==============如果发现紧跟着是一个")",则啥条件也没有
		if( tmp.equals(")") ){
			return calcDecimalSum(this.tableModel,colname);
		}
		//============可能的话,分解出里面的表达式，依表达式外的项循环计算
		String expr = colname + tmp;
		boolean expseof = false;
		int depth = (colname.equals("(") ? 1 : 0) + (tmp.equals("(") ? 1 : 0);
		for(;tms.hasMoreElements();){
			String ttmp = (String) tms.nextElement();
			if( ttmp.equals(")") ){
				if( depth == 0 ){
					expseof = true;
					break;
				}
				depth--;
			}else if( ttmp.equals("(") )
				depth++;
			expr += ttmp;
		}
		// If the tokens run out before a ")" at depth 0, expseof stays false and the usage message
		// is thrown.
		if( expseof ){
			// A separate calculator evaluates each row so that this calculator's stacks are left
			// untouched. Values are added from "0", so an empty model sums to "0".
			ExprBase eb = this.recreate();
			String sumv = "0";
			for(int i = 0; i<this.tableModel.getRowCount();i++){
				String da = eb.calc(i,expr);
				sumv = DecimalHelper.add(sumv,da,10);
			}
			return sumv;
		}else
			throw new Exception(help);
	}
	/* (non-Javadoc)
	 * @see com.callebex.np.util.ExprBase#recreate()
	 */
	protected ExprBase recreate() {
		return new RptExprCalcer(this.tableModel);
	}


}
