/*
 * Static HTTP helpers over one shared async client and one shared blocking client, both created
 * from HttpclientFactory when the class loads. They are closed by shutDown, which is registered in
 * DefaultNPParam.servershutdowncalls. The GET and POST helpers add optional headers and either
 * return a Future or block on it, and the optional timeout applies to that wait. On top of these,
 * httpPostObject exchanges Gson JSON, postNpRequest exchanges deflate-compressed ClientRequest and
 * ServerResponse data, and httpGetNotifyAsync passes a download to an HttpdownloadNotify listener.
 */
package com.callebex.npclient.httpclient;

import com.google.gson.Gson;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.util.DefaultNPParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.nio.client.methods.HttpAsyncMethods;
import org.apache.http.nio.entity.NByteArrayEntity;
import org.apache.http.nio.protocol.HttpAsyncRequestProducer;
import org.apache.http.util.Args;
import org.apache.log4j.Category;

public class HttpclientUtils {
	/**
	 * Sent as the User-Agent header by both clients built in initialize.
	 */
	public final static String useragent="Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/535.2 (KHTML, like Gecko) Chrome/14.0.835.163 Safari/535.2";
	static Category logger = Category.getInstance("HttpclientUtils");
	static CloseableHttpAsyncClient asyncClient;
	static CloseableHttpClient syncClient;
	static{
		initialize();
	}
	static void initialize(){
		HttpclientFactory factory = new HttpclientFactory();
		 asyncClient = factory.createHttpAsyncClient();
		 syncClient = factory.createHttpClient();
		 
		 // Registers shutDown so the shared clients are closed during server shutdown.
		 DefaultNPParam.servershutdowncalls.add(()->shutDown());
	}
    public static Future<HttpResponse> httpGetAsync(String url,HashMap<String,String>headmaps,FutureCallback<HttpResponse> futurecallback){
   	
    	HttpGet httpget = new HttpGet(url);
    	if(headmaps!=null){
			for(String key:headmaps.keySet()){
				httpget.addHeader(key, headmaps.get(key));
			}
    	}	    	
    	Future<HttpResponse>f1=asyncClient.execute(httpget, futurecallback);
    	return f1;
    }

     
    public static HttpResponse httpGet(String url,HashMap<String,String>headmaps,FutureCallback<HttpResponse> futurecallback) throws Exception{
    	// Blocks without a time limit; futurecallback, if given, still gets notified by the async
    	// client.
    	return httpGetAsync(url, headmaps,futurecallback).get();
    }	
    
    public static Future<HttpResponse> httpPostAsync(String url,HashMap<String,String>headmaps,HttpEntity httpentity,FutureCallback<HttpResponse> futurecallback ){
    	HttpPost httppost = new HttpPost(url);
    	if(headmaps!=null){
			for(String key:headmaps.keySet()){
				httppost.addHeader(key, headmaps.get(key));
			}
    	}    	
    	httppost.setEntity(httpentity);
    	return asyncClient.execute(httppost, futurecallback);
    }
    
    public static HttpResponse httpPost(String url,HashMap<String,String>headmaps,HttpEntity httpentity) throws Exception{
    	HttpPost httppost = new HttpPost(url);
    	if(headmaps!=null){
			for(String key:headmaps.keySet()){
				httppost.addHeader(key, headmaps.get(key));
			}
    	}
    	httppost.setEntity(httpentity);
    	// The blocking client is used here, not the async one, and there is no timeout beyond the
    	// configured socket and connect limits.
    	HttpResponse resp=syncClient.execute(httppost);
    	int sc=resp.getStatusLine().getStatusCode();
    	// For a status outside 200 to 299, the request is aborted but the response is still
    	// returned, so the caller can read its status line.
    	if(sc<200 || sc>299){
	    	//终止请求
	    	httppost.abort();
    	}
    	return resp;
    }  
    
    public static HttpResponse httpPost(String url,HashMap<String,String>headmaps,HttpEntity httpentity ,int waitfor,TimeUnit timeunit,FutureCallback<HttpResponse> futurecallback) throws Exception{
    	Future<HttpResponse> f1=httpPostAsync(url, headmaps, httpentity, futurecallback);
    	// Future.get with a timeout throws TimeoutException if no response arrives within waitfor
    	// units of timeunit.
    	return f1.get(waitfor, timeunit);
    } 
	public static <R> R httpPostObject(String url,HashMap<String,String>headmaps,Object requestobj, Class<R>respcls
			,int waitfor,TimeUnit timeunit,FutureCallback<HttpResponse> futurecallback) throws Exception{
		Gson gson = new Gson();
		String jsons=gson.toJson(requestobj);
		// The body is the request object as Gson JSON, sent as UTF-8 with the application/json
		// content type.
		byte[]data = jsons.getBytes("UTF-8");
		HttpEntity entity = new NByteArrayEntity(data, ContentType.APPLICATION_JSON);
		HttpResponse resp =httpPostAsync(url, headmaps, entity, futurecallback).get(waitfor, timeunit);
		// Only exactly 200 is accepted; any other status, 204 included, throws with the status
		// line as the message.
		if(resp.getStatusLine().getStatusCode()!=200){
			throw new Exception(resp.getStatusLine().toString());
		}
		InputStream pin = resp.getEntity().getContent();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[]buf=new byte[1024*10];
		int count;
		// The body is copied in 10 KB chunks until read returns -1 at end of stream, then decoded
		// as UTF-8 and parsed into respcls.
		while((count=pin.read(buf))>0){
			bos.write(buf,0,count);
		}
		pin.close();
		bos.close();
	
		String jsonresp=new String(bos.toByteArray(),"UTF-8");
		return gson.fromJson(jsonresp, respcls);
	}
    public static ServerResponse postNpRequest(String url,ClientRequest req,int waitfor,TimeUnit timeunit,FutureCallback<HttpResponse> futurecallback) throws Exception{
		// msgid is taken from the request context only for the two log lines, so the send and its
		// result can be matched.
		String msgid=req.getContextvalue("msgid");
		logger.info("准备发送到"+url+",msgid="+msgid);
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DeflaterOutputStream cout = new DeflaterOutputStream(bos);
		try{
			req.writeData(cout);
			// finish flushes the remaining compressed data into bos without closing it, so
			// toByteArray below holds the complete deflate stream. A failure while writing is
			// logged and not rethrown, and whatever bytes were produced are still posted.
			cout.finish();
		}catch(Exception e){
			logger.error("Error",e);
		}
		HttpEntity entity = new ByteArrayEntity(bos.toByteArray(), ContentType.APPLICATION_OCTET_STREAM);
		
		HttpResponse resp=null;
		ServerResponse retresp=null;
		
			// Sent through the async client with the caller's timeout and no extra headers.
			resp=HttpclientUtils.httpPost(url, null, entity, waitfor, timeunit, futurecallback);
			logger.info("结果:"+resp.getStatusLine()+",url="+url+",msgid="+msgid);
			
			if(resp.getStatusLine().getStatusCode()!=200){
				throw new Exception( resp.getStatusLine().toString());
			}
			InputStream pin = resp.getEntity().getContent();
			// The response body is expected to be deflate-compressed just like the request, so it
			// is inflated before ServerResponse.readData parses it.
			InflaterInputStream cin = new InflaterInputStream(pin);
			try{
				retresp=new ServerResponse();
				retresp.readData(cin);
				cin.close();
				pin.close();
				return retresp;
			}finally{
				if(cin!=null)cin.close();
				if(pin!=null)pin.close();
			}
	
    }    
  
    public static void shutDown(){
		// Each client is closed separately and any IOException is logged, so a failure on one does
		// not stop the other from closing.
		if(asyncClient!=null){
			try {
				asyncClient.close();
			} catch (IOException e) {
				logger.error("error",e);
			}
		}
		if(syncClient!=null){
			try {
				syncClient.close();
			} catch (IOException e) {
				logger.error("error",e);
			}
		}
    	
    }
    
    
    
    public static Future<HttpResponse> httpGetNotifyAsync(String url,HashMap<String,String>headmaps,
    		HttpdownloadNotify listener,FutureCallback<HttpResponse> futurecallback) throws Exception{
    	HttpGet get = new HttpGet(url);
    	if(headmaps!=null){
			for(String key:headmaps.keySet()){
				get.addHeader(key, headmaps.get(key));
			}
    	}    	
    	// HttpAsyncMethods.create needs an explicit target host, which resolveHost takes from the
    	// request URI.
    	HttpAsyncRequestProducer producer = HttpAsyncMethods.create(resolveHost(get), get);
    	// The response goes to an HttpresponseConsumer built around the listener instead of the
    	// client's default consumer.
    	HttpresponseConsumer consumer = new HttpresponseConsumer(listener);
    	return asyncClient.execute(producer, consumer, futurecallback);
    }	
    
    
    static HttpHost resolveHost(final HttpUriRequest request) throws ClientProtocolException {
        Args.notNull(request, "HTTP request");

        HttpHost target = null;

        final URI requestURI = request.getURI();
        // A relative URI leaves target null. An absolute URI whose host cannot be extracted, such
        // as one with an empty authority, throws ClientProtocolException.
        if (requestURI.isAbsolute()) {
            target = URIUtils.extractHost(requestURI);
            if (target == null) {
                throw new ClientProtocolException(
                        "URI does not specify a valid host name: " + requestURI);
            }
        }
        return target;
    }     
}
