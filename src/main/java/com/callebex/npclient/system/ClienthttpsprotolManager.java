/*
 * Singleton that probes a host to decide whether the client talks to it over http or https,
 * keeping the answer for getHttpprotocal. testHostProtocal sends a ping request to
 * /npserver/clientrequest.do over http. Status 200 selects http, and status 400 leads to a retry
 * over https, where 200 selects https. The result stays null when no probe returns 200 or an
 * exception is thrown. A repeat call with the same host returns at once and keeps the previous
 * result.
 */
package com.callebex.npclient.system;

import com.callebex.np.client.connectpool.Sendworker;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.StringCommand;

import org.apache.log4j.Category;

/**
 * 客户端http协议管理类
 * 服务器应该既支持http,又支持https,但是客户端只练某一种,通过初始化探测是用哪种方式
 */
public class ClienthttpsprotolManager {
    private static ClienthttpsprotolManager instance;

    private ClienthttpsprotolManager() {

    }

    private String httpProtocol = null;

    public static ClienthttpsprotolManager getInstance() {
        if (instance == null) {
            instance = new ClienthttpsprotolManager();
        }
        return instance;
    }

    /**
     * Set before probing, so a failed probe is not repeated on the next call with the same host.
     */
    String lastHost = null;

    /**
     * 服务器应该既支持http,又支持https,但是客户端只用在某一种,通过探测确定选用哪一种
     */
    public void testHostProtocal(String host) {
        if (lastHost != null && lastHost.equals(host)) {
            return;
        }
        lastHost = host;
        Category logger = Category.getInstance(getClass());
        String url = "http://" + host + "/npserver/clientrequest.do";
        // Cleared before probing, so a failed probe leaves getHttpprotocal returning null rather
        // than the previous host's answer.
        httpProtocol = null;
        StringCommand cmd=new StringCommand("ping");
        ClientRequest req=new ClientRequest();
        req.addCommand(cmd);
        Object s=null;
        Sendworker s1=new Sendworker("test",url,req,null);
        try {
            // run is called directly, so the probe blocks the calling thread until the request
            // finishes.
            s1.run();
            logger.info("test url=" + url + ",responsecode=" + s1.getLasthttpresponsecode());
            if (s1.getLasthttpresponsecode() == 200) {
                httpProtocol = "http";
            } else if (s1.getLasthttpresponsecode() == 400) {//应该是协议问题
                String httpstr = "http://";
                if (url.startsWith(httpstr)) {
                    String asurl = url.substring(httpstr.length());
                    String httpsurl = "https://" + asurl;//换成https试一下
                    s1 = new Sendworker("test", httpsurl, req, null);
                    s1.run();
                    logger.info("test url=" + httpsurl + ",responsecode=" + s1.getLasthttpresponsecode());
                    if (s1.getLasthttpresponsecode() == 200) {
                        httpProtocol = "https";
                    }
                }
                s1.getSvrresp();
            } else if(s1.getLasthttpresponsecode() == -400){
                String httpstr = "https://";
                if (url.startsWith(httpstr)) {
                    String asurl = url.substring(httpstr.length());
                    String ashttpurl = "http://" + asurl;//换成http试一下
                    s1 = new Sendworker("test", ashttpurl, req, null);
                    s1.run();
                    if (s1.getLasthttpresponsecode() == 200) {
                        httpProtocol = "http";
                    }
                }
            }
            s1.getSvrresp();
        } catch (Exception e) {
            logger.error("Error", e);
        }
        logger.info("test result,client http protocol=" + httpProtocol);
    }

    /**
     * 获取客户端协议
     */
    public String getHttpprotocal() {
        return httpProtocol;
    }
}
