/*
 * Sends a who-has query for one record file as two broadcasts 200 ms apart through the shared
 * Sender, as a manual test run from main.
 */
package com.callebex.p2p.task;

import com.callebex.p2p.command.Whohasfilecmd;
import com.callebex.p2p.udp.Sender;

public class Testsend {

	static void sendWhohas()
	{
		FileURI fileuri=FileURI.createRecordfile("10021", "2102——中国海军骑鲸蹈海.flv");
		Whohasfilecmd cmd = new Whohasfilecmd(fileuri.toString(), "0", "0");
        Sender.getInstance().sendMulticast(cmd);
        try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        Sender.getInstance().sendMulticast(cmd);
	}
	
	public static void main(String[] args)
	{
		sendWhohas();
	}
}
