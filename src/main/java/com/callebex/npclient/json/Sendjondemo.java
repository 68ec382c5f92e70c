/*
 * Runs a sample session: it sets the server address, logs in, fetches up to 100 rows from a goods
 * table and prints each row's goodsid and goodsname.
 */
package com.callebex.npclient.json;

import org.apache.log4j.Category;

public class Sendjondemo {
    static Category log=Category.getInstance(Sendjondemo.class);
    static void runDemo() throws Exception{
        Sendhelpjson.setServeripport("203.0.113.10",80); 
        Userruninfojson info = Sendhelpjson.login("3", "PASSWORD", "",false);
        log.info("登录成功"+info);
        DBTableModelJson model=Sendhelpjson.select("select * from pub_goods",0, 100);
        log.info("查询到记录"+model.getRowCount());
        int rowcount=model.getRowCount();
        for (int i=0;i<rowcount;i++){
            String goodsid=model.getItemValue(i, "goodsid");
            String goodsname=model.getItemValue(i, "goodsname");
            System.out.println(goodsid+","+goodsname);
        }
    }

    /**
     * Any failure in login, the query or the network is only printed, and the program still ends
     * normally.
     */
    public static void main(String[] args) {
       try{
           runDemo();
       }catch(Exception e){
           e.printStackTrace();
       }     
    }
}
