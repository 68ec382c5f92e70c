/*
 * Encodes print-plan group assignments into a delimited Apinfo value and decodes them back into
 * PrintplanGroup entries. setPrintGroups collects plan names per group name in a map and writes
 * group:plan‖plan segments joined by commas. setPrintNoGroups writes every plan under one
 * placeholder group in the same segment shape, so getPrintGroups can read either value.
 */
package com.callebex.npx.ste;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * 生产管理专用的分组维护的实现，此类与PrintapHelper是继承关系
 *
 */
public class PrintapHelper_prod extends PrintapHelper{

	//将分组信息设置为 Apinfo
    public static Apinfo setPrintGroups(Vector<PrintplanGroup> printplangroups){
    	//将分组信息以分组名分组
    	Map printgroupsmap = new HashMap<String, Vector<String>>();
    	// Plans keep their input order within a group, and a repeated group name extends that
    	// group's existing list.
    	for(int i=0; i<printplangroups.size();i++){
    		PrintplanGroup printplangroup = printplangroups.get(i);
    		String groupname = printplangroup.getGroupname();
    		String planname = printplangroup.getPlanname();
    		if(printgroupsmap.containsKey(groupname)){
    			Vector groups = (Vector) printgroupsmap.get(groupname);
    			groups.add(planname);
    			printgroupsmap.replace(groupname, groups);
    		}else{
    			Vector groups = new Vector<String>();
    			groups.add(planname);
    			printgroupsmap.put(groupname, groups);
    		}
    	}
    	
    	
    	//将map转化为字符串
    	StringBuffer printgroupsSb = new StringBuffer();
    	
    	// Groups come out in HashMap iteration order, not input order. For example
    	// (p1,G1),(p2,G1),(p3,G2) gives G1:p1‖p2 and G2:p3 joined by a comma, with the two
    	// segments in either order. Empty input gives an empty value.
    	for (String str : (Set<String>) printgroupsmap.keySet()) {
    		if(printgroupsSb.length() > 0){
    			printgroupsSb.append(",");
    		}
    		printgroupsSb.append(str+":");
    		Vector plannames = (Vector) printgroupsmap.get(str);
    		StringBuffer plannameSb = new StringBuffer();
    		for (String str2 : (Vector<String>) plannames) {
    			if(plannameSb.length() > 0){
    				plannameSb.append("‖");
    			}
    			plannameSb.append(str2);
			};
    		printgroupsSb.append(plannameSb);
		};
    	return new Apinfo(Apinfo.APNAME_PRINTPLANGROUPS,"param", printgroupsSb.toString());
    }
    
    
    public static Apinfo setPrintNoGroups(Vector<PrintplanGroup> printplangroups){
    	StringBuffer printplanname = new StringBuffer();
    	// Group names are ignored here. Null or empty input yields an empty value with no
    	// placeholder prefix, while p1 and p2 give the placeholder, a colon, then p1‖p2.
    	if(printplangroups != null && !printplangroups.isEmpty()){
    		for(int i=0;i<printplangroups.size();i++){
    			String planname = printplangroups.get(i).getPlanname();
    			if(printplanname.length() > 0){
    				printplanname.append("‖");
    				printplanname.append(planname);
    			}else{
    				printplanname.append(planname);
    			}
    		}
    	}
    	if(printplanname.length() > 0){
    		printplanname.insert(0, "无分组:");//在开头插入占位的分组名
    	}
    	return new Apinfo(Apinfo.APNAME_PRINTPLANNOGROUPS, "param", printplanname.toString());
    }
    
    //从Apinfo中获取分组设置列表
    public static Vector<PrintplanGroup> getPrintGroups(String apvalue, Vector<PrintplanGroup> plangroups){

    	//判断是否有多个分组
    	if(apvalue.contains(",")){
    		// Names must not contain ',', ':' or '‖'. A segment such as G: splits to one part and
    		// is skipped, and parts after the second are ignored.
    		String[] printgroupArr = apvalue.split(",");
    		for (String str : printgroupArr) {
    			String[] printgroupInfo = str.split(":");
    			if(printgroupInfo!=null && printgroupInfo.length>=2){
					String groupname = printgroupInfo[0];
					String planArr = printgroupInfo[1];
					if(planArr.contains("‖")){
						for(String plan : planArr.split("‖")){
							plangroups.add(new PrintplanGroup(plan, groupname));
						}
					}else{
						plangroups.add(new PrintplanGroup(planArr, groupname));
					}
				}
			}
    		
    	}else{
    		// Without a comma the whole value is one segment, decoded the same way. For example
    		// G1:p1‖p2 adds (p1,G1) and (p2,G1) to the caller's vector.
    		String[] printgroupInfo = apvalue.split(":");
			if(printgroupInfo!=null && printgroupInfo.length>=2){
				String groupname = printgroupInfo[0];
				String planArr = printgroupInfo[1];
				if(planArr.contains("‖")){
					for(String plan : planArr.split("‖")){
						plangroups.add(new PrintplanGroup(plan, groupname));
					}
				}else{
					plangroups.add(new PrintplanGroup(planArr, groupname));
				}
			}
    	}

    	return plangroups;
    }
}
