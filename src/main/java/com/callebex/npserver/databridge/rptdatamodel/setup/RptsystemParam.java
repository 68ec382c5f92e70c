/*
 * Turns named system parameters for reports into string values. User-related names are read from
 * the Userruninfo passed at construction, and date names are taken from the system clock at the
 * moment of each call.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import com.callebex.np.auth.Userruninfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 代入系统参数
 *
 */
public class RptsystemParam {

	public static final String systemparamprefix = "系统参数" ;
	public static final String system_sysdate = "系统时间" ; 
	public static final String system_userid = "人员ID" ;
	public static final String system_roleid = "角色ID" ;
	public static final String system_deptid = "部门ID" ;
	public static final String system_entryid = "核算单元ID" ;
	public static final String system_storageid = "保管帐ID" ;
	public static final String system_placepointid = "门店ID" ;
	public static final String system_year = "年" ;
	public static final String system_month = "月" ;
	public static final String system_useyear = "结帐年" ;
	public static final String system_usemonth = "结帐月" ;
	
	/**
	 * The eleven parameter names that getValue recognises.
	 */
	public static final String[] systemparams = new String[]{system_sysdate,
		system_userid , system_roleid
		,system_deptid, system_entryid, system_storageid, system_placepointid
		, system_year, system_month
		, system_useyear , system_usemonth  };
	
	Userruninfo user;
	public RptsystemParam( Userruninfo user ){
		this.user = user ;
	}

	/**
	 * 获取系统参数列对应值
	 * @param systemparam 系统参数名
	 * @return 参数值
	 */
	public String getValue(String systemparam) {
	     // Dates are formatted again on each call, so the results follow the clock: the date as
	     // yyyy-MM-dd, the year as four digits and the month as two zero-padded digits.
	     SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
	     Calendar sysdate = Calendar.getInstance() ; //缺省当前日期
	     String datestring = datefmt.format(sysdate.getTime() );
	     String year = new SimpleDateFormat("yyyy" ).format(sysdate.getTime() );
	     String month = new SimpleDateFormat("MM" ).format(sysdate.getTime() );
	     
	     if( systemparam.equals( system_sysdate )){
	    	 return datestring ;
	     }
	     else if( systemparam.equals( system_userid )){
	    	 return user.getUserid() ;
	     }
	     else if( systemparam.equals( system_roleid )){
	    	 return user.getRoleid() ;
	     }
	     else if( systemparam.equals( system_deptid )){
	    	 return user.getDeptid() ;
	     }
	     else if( systemparam.equals( system_entryid )){
	    	 return user.getEntryid() ;
	     }
	     else if( systemparam.equals( system_storageid )){
	    	 return user.getStorageid() ;
	     }
	     else if( systemparam.equals( system_placepointid )){
	    	 return user.getPlacepointid() ;
	     }
	     else if( systemparam.equals( system_year ) || systemparam.equals( system_useyear )){
	    	 return year ;
	     }
	     else if( systemparam.equals( system_month ) || systemparam.equals( system_usemonth )){
	    	 return month ;
	     }
	     
	     // An unknown name does not raise an error. Instead, the result is a message string
	     // followed by that name, and the caller receives it as the value.
	     return "不明系统参数:"+systemparam ;
	}

}
