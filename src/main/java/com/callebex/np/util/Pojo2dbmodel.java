/*
 * Converts between POJOs and DBTableModel rows by reflection over the class's declared fields, one
 * column per field with the field's name. pojoCreateDbmodel types each column number for int,
 * long, float, double and BigDecimal, date for java.util.Date and varchar otherwise, then fills
 * row 0; pojolistCreateDbmodel builds on it and appends one row per further element. dbmodel2Pojo
 * parses a row's text back into each field's type and dbmodelCreatepojolist repeats it for every
 * row. Dates use yyyy-MM-dd HH:mm:ss both ways, and a failure on one field is printed and skipped.
 */
package com.callebex.np.util;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * 
 * 
 * @param <POJO> 仅支持没有继承的 pojo类
 */
public class Pojo2dbmodel< POJO  >
{
	 
	/**
	 创建同结构的表格 dbtablemodel
	 */
	public DBTableModel pojoCreateDbmodel( POJO pojo  )
	{
		// A null pojo yields no model at all.
		if( pojo ==null  )
		{
			return null;
		}
		 
		Field[] fis = pojo.getClass().getDeclaredFields();
		
		Vector colcfg = new Vector();
		for ( Field field:fis) 
		{
		    // 对于每个属性，获取属性名
		    
		    if(!field.isAccessible())  field.setAccessible( true);
		    //------
		    String reftype = field.getType().getName();
		    
		    String type = "varchar";
		    // Types match by class name, so primitive int maps to number while a boxed
		    // java.lang.Integer field falls through to varchar.
		    if ( reftype.equals("int") ||reftype.equals("long") 
		    		||reftype.equals("float") ||reftype.equals("double") 
		    		||reftype.equals("java.math.BigDecimal") )
		    {
		    	type = "number";
		    }else if( reftype.equals("java.util.Date") )
		    {
		    	type = "date";
		    }
		    DBColumnDisplayInfo colinfo = new DBColumnDisplayInfo(field.getName(), type, field.getName());
		    colcfg.add( colinfo);
		}// end of for
		DBTableModel dbmodel = new DBTableModel( colcfg) ;
		// Row 0 must exist before its cells are set.
		dbmodel.appendRow();
		
		// The Field objects were made accessible in the first loop, which lets this loop read
		// private fields.
		for ( Field field:fis) 
		{
			// 对于每个属性，获取属性名
			
			try {
				 
			//------
				String colname = field.getName();
			
				 
			String valstr = null;
			 
			      String reftype = field.getType().getName();
	 
				   
				   valstr = "xx";
				    if ( reftype.equals("int") ) 
				    {
				    	valstr = String.valueOf(field.getInt(pojo)  ) ;
				    } else if ( reftype.equals("long")  )
				    {
				    	valstr =  String.valueOf(field.getLong(pojo)  );
				    } else if ( reftype.equals("float")  )
				    {
				    	valstr =  String.valueOf(field.getFloat(pojo)  );
				    } else if ( reftype.equals("double")  )
				    {
				    	valstr =  String.valueOf(field.getDouble(pojo)  );
				    } else if( reftype.equals("java.math.BigDecimal") )
				    {
				    	// toPlainString avoids exponent form, so 1E+3 is written as 1000.
				    	valstr =  ((java.math.BigDecimal)field.get(pojo)  ).toPlainString();
				    }
				    else if( reftype.equals("java.util.Date") )
				    {
				       java.util.Date utilDate= (java.util.Date)field.get(pojo);
				       SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				       valstr =sdf.format( utilDate);
				    }else
				    {
				    	// A null value here, or a null Date or BigDecimal above, throws; the
				    	// exception is printed and the cell stays unset.
				    	valstr =  field.get(pojo).toString();
				    }
				 
				 
				    dbmodel.setItemValue(0,colname, valstr);
				 
			} catch (Exception e) {
				  
				e.printStackTrace();
			} 
			    //------
			    
		}// end of for
		dbmodel.setdbStatus(0, 0);
		return dbmodel;
	}
	
	/**
	 创建同结构的表格 dbtablemodel
	 */
	public DBTableModel pojolistCreateDbmodel( List<POJO>   pojolist )
	{
		if( pojolist ==null||pojolist.size() == 0 )
		{
			return null;
		}
		// The first element's class defines the columns; later elements are read through its
		// fields.
		POJO pojo = pojolist.get(0);
 
		DBTableModel dbmodel = pojoCreateDbmodel(   pojo  );
		
		
		Field[] fis = pojo.getClass().getDeclaredFields();
		
		 
		// Starts at 1 because pojoCreateDbmodel already filled row 0, so each appendRow creates
		// row i.
		for( int i=1;i<pojolist.size();i++ )
		{
			 
			POJO pojoa =    pojolist.get( i);
			
			dbmodel.appendRow();
			 
			for ( Field field:fis) 
			{
			    // 对于每个属性，获取属性名
			    
			    if(!field.isAccessible())  field.setAccessible( true);
			    //------
			    try 
			    {
			    	String colname = field.getName();
 				 
					String valstr = null;
					 
					      String reftype = field.getType().getName();
			 
						   
						   valstr = "xx";
						    if ( reftype.equals("int") ) 
						    {
						    	valstr = String.valueOf( field.getInt( pojoa ) );
						    } else if ( reftype.equals("long")  )
						    {
						    	valstr =  String.valueOf( field.getLong( pojoa)  );
						    } else if ( reftype.equals("float")  )
						    {
						    	valstr =  String.valueOf(field.getFloat( pojoa )  );
						    } else if ( reftype.equals("double")  )
						    {
						    	valstr =  String.valueOf(field.getDouble( pojoa )  );
						    } else if( reftype.equals("java.math.BigDecimal") )
						    {
						    	valstr =  ( (BigDecimal) field.get(  pojoa)   ).toPlainString();
						    }else if( reftype.equals("java.util.Date") )
						    {
						       java.util.Date utilDate= (java.util.Date)field.get(pojoa);
						       SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						       valstr =sdf.format( utilDate);
						    }else
						    {
						    	valstr =  field.get(pojoa).toString();
						    }
						 
						 
						    dbmodel.setItemValue(i,colname,  valstr );
					 
				} catch (Exception e) {
					  
					e.printStackTrace();
				} 
			    //------
			    
		   }// end of for
			dbmodel.setdbStatus(i, 0);
		}//end for
		
		return dbmodel;
	}
	
	/**
	 * 
	 * @param dm
	 * @param row
	 * @param pojoclazz
	 * @return  支持 int long float double BigDecimal Date 及字符串字段
	 */
	public POJO dbmodel2Pojo( DBTableModel dm,int row,Class<POJO> pojoclazz )
	{
		// A row outside 0 to getRowCount()-1 gives null.
		if( row < 0 ||row>= dm.getRowCount())
		{
			return null;
		}
		
		Object pojo = null;
		try {
			// Needs a reachable no-argument constructor; if it fails, pojo stays null, each
			// instance-field assignment throws and is printed, and null is returned.
			pojo = pojoclazz.newInstance();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		Field[] fis = pojoclazz.getDeclaredFields();
		
		for ( Field field:fis) 
		{
		    try 
		    {
		    	String colname = field.getName();
				 
				String valstr = null;
				 
				      String reftype = field.getType().getName();
		 
				      // Fields without a column keep their default value.
				      if( dm.getColumnindex(colname) <0)
				      {
				    	  continue;  //表格中没有对应的列，跳过
				      }
				      if(!field.isAccessible())  field.setAccessible( true);
				      valstr = dm.getItemValue(row, colname);
				      
				    // Text "42" becomes 42; empty or non-numeric text throws and the field keeps
				    // its default.
				    if ( reftype.equals("int") ) 
				    {
				    	field.setInt(pojo,Integer.parseInt(valstr)  );
				    } else if ( reftype.equals("long")  )
				    {
				    	field.setLong(pojo,Long.parseLong( valstr )  );
				    } else if ( reftype.equals("float")  )
				    {
				    	field.setFloat(pojo,Float.parseFloat( valstr )  );
				    } else if ( reftype.equals("double")  )
				    {
				    	field.setDouble(pojo,Double.parseDouble( valstr )  );
				    } else if( reftype.equals("java.math.BigDecimal") )
				    {
				    	field.set(pojo,new BigDecimal( valstr)  );
				    }
				     else if( reftype.equals("java.util.Date") )
				    {
				       SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				       // Text not in the yyyy-MM-dd HH:mm:ss pattern makes parse throw, leaving
				       // the field unset.
				       field.set(pojo, sdf.parse(valstr) );
				    }else
				    {
				    	// Any other field type gets the raw text, so a field of a non-String type
				    	// rejects it and the error is printed.
				    	field.set(pojo, valstr  );
				    }
				    
		   }catch (Exception e) {
			  
				e.printStackTrace();
			} 
		    //------
		}// end of for
		
		return (POJO)pojo;
		 		 
	}
	
	public List<POJO> dbmodelCreatepojolist( DBTableModel dm,Class<POJO> pojoclazz )
	{
		List<POJO> re = new ArrayList<POJO>();
		
		for( int i =0 ;i< dm.getRowCount() ;i++)
		{
			// If instantiation fails, dbmodel2Pojo returns null and the list holds null for that
			// row.
			POJO pojo = dbmodel2Pojo(  dm, i ,   pojoclazz );
			re.add( pojo);
		}
		return re;
	}
}
