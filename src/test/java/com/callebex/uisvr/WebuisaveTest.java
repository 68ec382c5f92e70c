package com.callebex.uisvr;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.server.Testlogin;
import com.callebex.npclient.system.NpopManager;

/** The page of op 200 saves through putmodifydata: a row the database refuses is an error reply, a good change is saved. */
class WebuisaveTest {

	static JSONObject post(String body) {
		HttpRequest req = new HttpRequest();
		req.append(ByteBuffer.wrap(body.getBytes(StandardCharsets.UTF_8)));
		return JSON.parseObject(new String(new HttppostProcessor().doPost(req, null).getData(), StandardCharsets.UTF_8));
	}

	static JSONObject save(JSONObject row, String opname) {
		row.put("opname", opname);
		row.put("dbstatus", 2);
		JSONObject cmd = new JSONObject();
		cmd.put("command", "putmodifydata");
		cmd.put("opid", "200");
		cmd.put("reqdata", new JSONArray(java.util.List.of(row)));
		return post(cmd.toJSONString());
	}

	@Test
	void refusedRowIsStatus1AndAGoodChangeIsSaved() throws Exception {
		Testlogin.login();
		RemotesqlHelper sql = new RemotesqlHelper();
		NpopManager.getInst().build(sql.doSelect("select * from np_op", 0, 1000));
		JSONObject row = null;
		for (Object o : post("{\"command\":\"query\",\"opid\":\"200\",\"startrow\":0,\"pagesize\":1000}").getJSONObject("respdata").getJSONArray("tabledata"))
			if ("902".equals(((JSONObject) o).getString("opid")))
				row = (JSONObject) o;
		JSONObject resp = save(row, "");
		assertEquals(1, resp.getIntValue("status"));
		assertTrue(resp.getString("msg").contains("opname"), resp.getString("msg"));
		assertEquals("密码策略", sql.doSelect("select opname from np_op where opid=902", 0, 1).getItemValue(0, 0));
		try {
			assertEquals(0, save(row, "密码策略2").getIntValue("status"));
			assertEquals("密码策略2", sql.doSelect("select opname from np_op where opid=902", 0, 1).getItemValue(0, 0));
		} finally {
			assertEquals(0, save(row, "密码策略").getIntValue("status"));
		}
	}
}
