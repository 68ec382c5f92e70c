/*
 * JSON form of a parameter command; getValue scans the pairs linearly and returns the value of the
 * first pair with that name, or null when none matches or names are null.
 */
package com.callebex.npclient.json;

import java.util.Vector;

import com.callebex.np.communicate.NVPair;

import lombok.Data;

//名称/值参数的命令,按加入的顺序
@Data
public class ParamCommandJson {
	protected Vector<NVPair> nvpairs = new Vector<NVPair>();

	public void addParam(String name, String value) {
		nvpairs.add(new NVPair(name, value));
	}

	public String getValue(String name) {
		for (NVPair nv : nvpairs) {
			if (nv.name != null && nv.name.equals(name)) {
				return nv.value;
			}
		}
		return null;
	}
}
