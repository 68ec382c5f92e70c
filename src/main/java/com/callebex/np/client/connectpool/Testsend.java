/*
 * Probes an HTTP server by hand over a raw socket, repeating 2000 times. Each probe sends an
 * HTTP/1.0 GET with "Connection: close", collects the reply byte by byte into lines, picks the
 * charset and Content-Length from header lines, prints them, then reads and discards that many
 * further bytes. main then blocks on the object's monitor so the process stays alive.
 */
package com.callebex.np.client.connectpool;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class Testsend {
    String serverUrl="http://203.0.113.10:83/npserver/";
    void probeResponse(){
        Socket sock = null;
        try {
            URL url = new URL(serverUrl);
            String targetip = url.getHost();
             // URL.getPort returns -1 when the URL names no port, so the server URL must carry one
             // explicitly, as it does here.
             int port = url.getPort();
            sock = new Socket(targetip, port);
            OutputStream out = sock.getOutputStream();
            
            StringBuffer request = new StringBuffer();
            request.append("GET ").append(url.getFile()).append(" HTTP/1.0\n");
            request.append("Connection: close\n");
            request.append("User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/535.2 (KHTML, like Gecko) Chrome/14.0.835.163 Safari/535.2\n");
            request.append("\n");
            out.write(request.toString().getBytes());
            out.flush();
            ByteArrayOutputStream bouts = new ByteArrayOutputStream();

            InputStream is = sock.getInputStream();
            int icur;
            String charsetname="GBK";
            int contentlen=0;
            // Bytes are buffered until a newline, and each completed line, newline included, is
            // then examined as one header line.
            while ((icur=is.read())>=0) {
                bouts.write(icur);
                if(icur!='\n'){
                    continue;
                }
                byte[] abby = bouts.toByteArray();
                bouts = new ByteArrayOutputStream();
                if(abby.length==0) break;
                String strpoint = new String(abby);
                if(strpoint.startsWith("Content-Type")){
                    // For "Content-Type: text/html; charset=UTF-8\r\n" this yields "UTF-8", the
                    // trim removing the line ending.
                    charsetname=strpoint.substring(strpoint.indexOf("charset=")+"charset=".length()).trim();
                }else if(strpoint.startsWith("Content-Length:")){
                    // For "Content-Length: 512\r\n" the text after the fixed prefix trims to
                    // "512".
                    contentlen=Integer.parseInt(strpoint.substring("Content-Length: ".length()).trim());
                }
            }
            System.out.println("charset="+charsetname+",contentlength="+contentlen);
            // Reads the declared number of body bytes one at a time and discards them.
            for(int i=0;i<contentlen;i++){
                is.read();
            }
            
        } catch (Exception e) {
          e.printStackTrace();
        }
    }
    public static void main(String[] args){
        Testsend tsend = new Testsend();
        for(int i=0;i<2000;i++){
            tsend.probeResponse();
            System.out.println();
        }
        // Waits on the object's monitor after all probes; with no notify in this class it ends
        // only on interruption.
        synchronized(tsend){
            try {
                tsend.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
