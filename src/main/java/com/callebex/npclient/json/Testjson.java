/*
 * Runs a manual client session against a JSON command server: it sets the server address, logs in,
 * sends one command with four parameters, then sends a second command and checks whether the table
 * in its reply has rows. A reply whose command text lacks the "+OK" prefix is printed as an error,
 * but the run continues.
 */
package com.callebex.npclient.json;

public class Testjson {
  public static void main(String[] args) throws Exception {
    String extendedpara = "";
    Sendhelpjson.setServeripport("203.0.113.10", 8082);
    Sendhelpjson.login("1000", "PASSWORD_PLACEHOLDER", "", false);
    ServerResponseJson reasponse = null;
    ClientRequestJson request = null;
    request = new ClientRequestJson("pmvideo.登录");
    ParamCommandJson paramCommand = new ParamCommandJson();
    paramCommand.addParam("vuserid", "-9");
    paramCommand.addParam("phaflag", "0");
    paramCommand.addParam("busyflag", "0");
    paramCommand.addParam("prescriptionid", "520");
    request.addCommand(paramCommand);
    System.out.println("authstring=" + Sendhelpjson.getAuthstring());
    reasponse = Sendhelpjson.send(request);
    // Only the reply's command text is checked; the second request still runs after a failure
    // here.
    if (!reasponse.getCommand().startsWith("+OK")){
      String str = reasponse.getCommand();
      System.out.println("-ERROR:" +str );
    }
    request = new ClientRequestJson("pmvideo.药剂师列表");
    reasponse = Sendhelpjson.send(request);
    if (!reasponse.getCommand().startsWith("+OK")){
      String str = reasponse.getCommand();
      System.out.println("-ERROR:" +str );
    }
    // The cast at index 1 throws ClassCastException if that entry has another type.
    DBTableModelJson dbtablemodeljson =(DBTableModelJson) reasponse.commandAt(1);
    // Both a null entry and a zero row count print the second message.
    if (dbtablemodeljson != null && dbtablemodeljson.getRowCount() > 0) {
      System.out.println("有数据" );
    }else{
      System.out.println("没数据" );
    }
  }
}
