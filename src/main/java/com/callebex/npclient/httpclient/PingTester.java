/*
 * Posts 100 numbered ping objects to a fixed URL, prints each returned reply, then shuts the
 * shared HTTP client down.
 */
package com.callebex.npclient.httpclient;

import com.callebex.springboot.ping.PingRequest;
import com.callebex.springboot.ping.PingResponse;

import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.concurrent.FutureCallback;

/**
 * Sends a series of ping requests.
 */
public class PingTester {

	public static void main(String[] args) {
		PingTester tester = new PingTester();
		try {
			// Pings are numbered 1 to 100, and the first exception thrown leaves the loop, so
			// later numbers are not sent.
			for (int i = 1; i <= 100; i++)
				tester.sendPing(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after the loop whether or not a ping failed, since the catch only prints the
		// exception.
		HttpclientUtils.shutDown();
	}

	/**
	 * Sends one ping request and prints the response.
	 *
	 * @param messageid ping request sequence number
	 * @throws Exception
	 */
	private void sendPing(int messageid) throws Exception {
		String url = "http://203.0.113.104:89/ping";
		PingRequest request = new PingRequest();
		// The loop counter is the sequence number carried in each request.
		request.setPingreqseq(messageid);
		PingResponse response = HttpclientUtils.httpPostObject(url, null, request, PingResponse.class, 5, TimeUnit.SECONDS,
				new FutureCallback<HttpResponse>() {

					@Override
					public void failed(Exception arg0) {
						System.err.println("失败" + arg0.getMessage());

					}

					@Override
					public void completed(HttpResponse arg0) {
						// Each callback branch only writes a short status word to standard error;
						// the reply itself is printed by sendPing.
						System.err.println("成功");
					}

					@Override
					public void cancelled() {
						System.err.println("取消");

					}
				});

		System.out.println(response);

	}
}
