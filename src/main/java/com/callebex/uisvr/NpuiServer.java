/*
 * Runs a non-blocking HTTP server on WebuiConfig.serverport. launcher starts the selector loop on
 * a pool thread. The loop accepts connections and, for every other ready key, runs the Handler
 * attached to that key. Each Handler is a per-connection state machine: it reads and parses the
 * request, hands GET and POST work to the shared worker pool, writes the head and then the body in
 * chunks as the socket accepts them, and finally resets for the next keep-alive request or closes.
 * Pool tasks and the selector thread share each handler's response field.
 */
package com.callebex.uisvr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Category;

public class NpuiServer implements Runnable {
	
	//提供线程池
	//提供静态文件
    //提供Java代码，可以一次完成数据库访问 
	final Category logger=Category.getInstance(this.getClass());
	
	private boolean started=false;
	/**
	 * Read from WebuiConfig when the instance is created; later changes to the setting are not
	 * seen.
	 */
	int port=WebuiConfig.serverport;
	private ServerSocket serverSocket;
	private ServerSocketChannel serverChannel;
	private Selector selector;
	/**
	 * Runs both the selector loop and every GET and POST task, so while the server runs, one of
	 * its threads is held by run().
	 */
	ExecutorService workerPool=null;
	public NpuiServer() {
		super();
	    int corePoolSize=10;
	    int maximumPoolSize=20;
	    BlockingQueue<Runnable>workQueue   = new LinkedBlockingQueue<Runnable>();
		// ThreadPoolExecutor adds threads beyond the core size only when its queue refuses a task.
		// An unbounded LinkedBlockingQueue never refuses, so at most 10 threads run and extra
		// tasks wait.
		workerPool=new ThreadPoolExecutor(
				  corePoolSize,
				  maximumPoolSize,
				  1,
				  TimeUnit.MINUTES,
				  workQueue,
                  new NamedThreadFactory());

	}
	/**
	 * Names pool threads npwebui-pool-thread-1, -2 and so on, and marks them as daemons, so they
	 * do not keep the JVM alive on their own.
	 */
	static class NamedThreadFactory implements ThreadFactory {
	    private final ThreadGroup group;
	    private final AtomicInteger threadNumber = new AtomicInteger(1);
	    private final String namePrefix;

	    NamedThreadFactory() {
	        group = Thread.currentThread().getThreadGroup();
	        namePrefix = "npwebui-pool-thread-"; }

	    public Thread newThread(Runnable r) {
	        Thread t = new Thread(group, r,
	                              namePrefix + threadNumber.getAndIncrement(),
	                              0);
	        t.setDaemon(true);
	        return t;
	    }
	}
	
	@Override
	public void run() {
		try {
			ServerSocketChannel server= openServerChannel();
			
			selector=Selector.open();
			SelectionKey serverkey= server.register(selector, SelectionKey.OP_ACCEPT);
			logger.info("server port="+this.port);
			
			try {
				// select wakes at least every 5 seconds, so an interrupt of this thread ends the
				// loop even when there is no traffic.
				while(!Thread.interrupted()) {
					selector.select(5000);
					Set keyset=selector.selectedKeys();
					Iterator iterator=keyset.iterator();
					while(iterator.hasNext()) {
						SelectionKey key=(SelectionKey)iterator.next();
						int ops=key.readyOps();
						// This is an equality test, so only a key whose ready set is exactly
						// OP_ACCEPT is treated as the server key.
						if(ops==SelectionKey.OP_ACCEPT) {
								SocketChannel channelconnect=server.accept();
								if(null!=channelconnect) {
								    logger.info("accepct channel="+channelconnect);
								    // The Handler constructor registers the channel and attaches
								    // itself to its key; the else branch below finds it that way.
								    Handler task=new Handler(selector,channelconnect);
								}
						}else {
							//不是accepted
							Runnable task=(Runnable)key.attachment();
							// Reading and sending run here on the selector thread; only building
							// the response goes to the pool.
							task.run();
						}
					}
					// The selector never removes keys from the selected set itself, so without
					// this clear they would be handled again on the next pass.
					keyset.clear();
				}
			}catch(IOException e) {
				logger.error("error",e);
			}
			
		}catch(IOException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Binds to the configured port on all interfaces. Non-blocking mode is required before the
	 * channel can be registered with a selector.
	 */
	private ServerSocketChannel openServerChannel() throws IOException {
		serverChannel=ServerSocketChannel.open();
		serverSocket= serverChannel.socket();
		serverSocket.bind(new InetSocketAddress(port));
		serverChannel.configureBlocking(false);
		return serverChannel;
		
	}
	
	/**
	 * Holds per-connection state: state 0 reads, 1 sends, and 99 and 10 are final. One 8192-byte
	 * buffer collects incoming bytes. pending keeps the last write, so a partial write is finished
	 * before anything new is written.
	 */
	public class Handler implements Runnable{
		final SocketChannel channel;
		final SelectionKey selectionKey;
		ByteBuffer buffer=ByteBuffer.allocate(8192);
		int state=0;//0--reading 1--sending ,99--cancal  10-ioerror
		private StaticUIHandler staticHandler=new StaticUIHandler();
		private HttppostProcessor postHandler=new HttppostProcessor();
		private HttpRequest request;
		private HttpResponse response;
		private ByteBuffer pending;
		//测试目录
		private File distDir=new File("D:\\vue1\\table2\\dist");
		private InetSocketAddress remoteAddress;
		/**
		 * Registers with no interest first so the key exists to attach to, then asks for read and
		 * write readiness. wakeup makes a select that is already blocked see the new interest set.
		 */
		public Handler(Selector sel, SocketChannel socketChannel) throws IOException {
			super();
			this.channel=socketChannel;
			this.channel.configureBlocking(false);
			selectionKey=this.channel.register(sel, 0);
			this.selectionKey.attach(this);
			this.selectionKey.interestOps(SelectionKey.OP_READ|SelectionKey.OP_WRITE);
			sel.wakeup();
		}
		
		boolean isRequestComplete() {
			return request.isInputcompleted();
		}
		boolean isResponseBodySent() {
			return response.isBodysendComplete();
		}
		
		
		/**
		 * Called on the selector thread once the request is complete. OPTIONS is answered inline
		 * by CorsProcessor. GET and POST are built on the worker pool and assigned to response
		 * when done, and sendResponse waits until that response reports it is ready. Any other
		 * method cancels the key and closes the channel.
		 */
		void processRequest() {
			try {
				remoteAddress=(InetSocketAddress)channel.getRemoteAddress();
				logger.info("remoteaddr="+remoteAddress.getHostName());
			}catch(IOException e) {
				logger.error("Error",e);
			}
			
			logger.info("process:"+request.getMethod()+" "+request.getUrl());
			response=new HttpResponse();
			if(request.getMethod().equals("OPTIONS")) {
				//预检
				response=CorsProcessor.processCors(request);
				response.bodyReady();
			}else	if(request.getMethod().equals("GET")) {
				//在线程池里执行，必须注意线程安全
				workerPool.execute(()->{
						response=staticHandler.process(request);
						response.bodyReady();
				});
			}else if(request.getMethod().equals("POST")) {
				//在线程池里执行，必须注意线程安全
				workerPool.execute(()->{
					InetSocketAddress addr=null;
					try {
				        addr=(InetSocketAddress)channel.getRemoteAddress();
					}catch(IOException e) {
						logger.error("Error",e);
					}
					response=postHandler.doPost(request,addr);
					response.bodyReady();
			     });
			}else {
				selectionKey.cancel();
				try {
					channel.close();
				}catch(IOException e) {
					logger.error("Error",e);
				}
			}
			
		}

		/**
		 * States 10 and 99 ignore further events; an IOException from reading or sending is only
		 * logged here.
		 */
		public void run() {
			
			try{
				if(state==10) {
					return;
				}
				if(state==99) {
					return;
				}
				if(state==0) {
					this.readRequest();
				}else if(state==1) {
					this.sendResponse();
				};
			}catch(IOException e) {
				logger.error("Error",e);
			}
		
		}
		
		/**
		 * Reads into buffer. On the first read of a request it parses the head, takes
		 * Content-Length once, and passes any body bytes already received to the request. Later
		 * reads carry only body bytes. Once the request reports complete, it is dispatched and the
		 * state becomes sending.
		 */
		void readRequest() throws IOException {
			
			int readed=0;
			try {
				readed=channel.read(buffer);
			}catch(IOException e) {
				logger.error("error",e);
				selectionKey.cancel();
				channel.close();
				state=10;
				logger.info("因为ioerror,state=IOERROR");
				return;
			}
			// A read of 0 waits for more data. A read of -1 means the peer closed, so the key is
			// cancelled and the channel closed.
			if(readed<=0) {
				if(readed<0) {
					selectionKey.cancel();
					channel.close();
				}
				return;
			}
			logger.info("NpuiServer readed="+readed);
			if(this.request==null) {
				//第1次处理，需要划分head和body
				try {
					request=this.parseRequest(buffer.position());
				}catch(NumberFormatException e) {
					//Content-Length不是数字
					logger.error("error",e);
					// A non-numeric Content-Length closes the connection and marks state 10.
					selectionKey.cancel();
					channel.close();
					state=10;
					return;
				}
				if(request==null) {
					// parseRequest flipped the buffer. Restoring the limit lets the next read
					// append after the bytes already held, and the next parse starts again from
					// the beginning of the buffer.
					buffer.limit(buffer.capacity());
					return;
				}
				String lenstr=request.getHead("Content-Length");
				if(null!=lenstr) {
					if(lenstr.length()>0) {
						request.setContentlength(Integer.parseInt(lenstr));
						this.readBody(request);
					}
				}
			}else {
				//第2/3/4次.....全是
				buffer.flip();
				this.readBody(request);
			}
			// Cleared after each read because its bytes were either copied into the request or
			// belong to a head that was already parsed.
			buffer.clear();
			if(isRequestComplete()) {
				this.processRequest();
				// The state moves to sending right after dispatch, while the response may still be
				// built on the pool.
				state=1;
				logger.info("state=SENDING");
			}
		}
	    /**
	     * Hands the unread part of buffer, from position to limit, to the request. After head
	     * parsing, that is whatever followed the blank line.
	     */
	    private void readBody(HttpRequest req) {
	    	logger.info("read body,pos="+buffer.position()+",limit="+buffer.limit());
	    	if(buffer.position()<buffer.limit()) {
			   req.append(buffer);
	    	}
	    }
		/**
		 * Scans the first newread bytes line by line, splitting on LF and decoding with the
		 * platform charset. The first line is split at its first and last spaces into method and
		 * URL, so "GET /a b HTTP/1.1" gives the URL "/a b". Later lines split at the first colon
		 * into a trimmed header. A one-character line, the lone CR of the blank line, ends the
		 * head and leaves the buffer positioned at the body. Returns null if no request line was
		 * completed.
		 */
		private HttpRequest parseRequest(int newread) {
			HttpRequest req=null;
			buffer.flip();
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
			int lastcount=0;
			while(lastcount<newread) {
				byte onechar=buffer.get();
				lastcount++;
				if(onechar==10) {
					String oneline=new String(baos.toByteArray());
					if(oneline.length()==1) {
						//解析出空行，head结束，返回
						break;
					}
					if(null==req) {
						req=new HttpRequest();
						 int firstspacepos=oneline.indexOf(" ");
						 if(firstspacepos>0) {
							 req.setMethod(oneline.substring(0,firstspacepos));
					         String urlstr=oneline.substring(firstspacepos+1);
						     int secondspacepos= urlstr.lastIndexOf(" ");
						     if(secondspacepos>=0) {
						    	 urlstr=urlstr.substring(0,secondspacepos);
						     }
						     req.setUrl(urlstr);
						 }else {
							 req.setMethod("BAD");
							 logger.error("不明请求"+oneline);
						 }
					}else {//分析head头
						int spostion=oneline.indexOf(":");
						if(spostion>0) {
							req.addHead(oneline.substring(0, spostion),oneline.substring(spostion+1).trim());
						}else {
							logger.error("不明head"+oneline);
						}
					}
					baos=new ByteArrayOutputStream();
					continue;
				}
				baos.write(onechar);
			}
			return req;
			

		}

		

		/**
		 * Called on each writable event and does nothing until the response exists and is ready.
		 * Each call makes at most one write: first any leftover of the previous write, then the
		 * head (the CORS head for OPTIONS), then body chunks of up to 8192 bytes. For example, a
		 * 20000-byte body goes out as 8192, 8192 and 3616.
		 */
		void sendResponse() throws IOException {
			if(null==this.response) {
				return;
			}
			if(!this.response.isReady()) {
				return;
			}
			
			try{
				
				if(pending!=null && pending.hasRemaining()) {
					channel.write(pending);
				}else if(!response.isHeadsend()) {
					
					//写http head
					if(response.isOptions()) {
						channel.write(pending=ByteBuffer.wrap(response.getOptionshead().getBytes()));
					}else {
						channel.write(pending=ByteBuffer.wrap(response.getHttphead().getBytes()));
					}
					response.setHeadsend(true);
					
					logger.info("process send() sent http head");
				}else {
					//write可能分多次发送，未发完的部分保存在pending
					int CHUNKSIZER=8192;
					int totalsize=response.getContentlength();
					int startpos=response.getBodysendcount();
					int thiscount=Math.min(totalsize-startpos, CHUNKSIZER);
					String url=request.getUrl();
					channel.write(pending=ByteBuffer.wrap(response.getRemainbody(thiscount)));
					logger.info("sent "+url+", startpos="+startpos+",thiscount="+thiscount+",remoteaddr="+this.remoteAddress);
				}
			   
			}catch(IOException e)
			{
				logger.error("Error",e);
				selectionKey.cancel();
				channel.close();
				logger.info(request.getUrl()+" ioerror force cancel send"+",remoteaddr="+this.remoteAddress);
				return;
			 }
		
		  // A partial write leaves bytes in pending, which the next writable event sends before
		  // anything else.
		  if(pending!=null && pending.hasRemaining()) {
			  return;
		  }
		  if(isResponseBodySent()) 
		  {
			// Only the exact value keep-alive keeps the connection open. Clearing request and
			// response makes the next read parse a fresh head.
			if("keep-alive".equals(request.getHead("Connection")))
			{
				//继续处理下一次请求
				logger.info("keep-alive,"+request.getUrl()+" finished"+",remoteaddr="+this.remoteAddress);
				 request=null;
				 response=null;
				 this.state=0;
				 logger.info("reset state=READING");
				 return;
			}			
			 //结束了
			 state=99;
			 selectionKey.cancel();
		  	channel.close();
		  	logger.info("not keep-alive"+request.getUrl()+" finished"+",remoteaddr="+this.remoteAddress);
		  }
		}
		
		
		
	}
	
	
	
	/**
	 * Starts the server on the pool and keeps the main thread alive, because the pool's daemon
	 * threads would not hold the JVM open.
	 */
	public static void main(String []args) {
		new NpuiServer().launcher(args);
		while(true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Submits run() to the worker pool, so the selector loop takes one of its threads.
	 */
	public void launcher(String[] args) {
		this.workerPool.execute(this);
	}
	
}
