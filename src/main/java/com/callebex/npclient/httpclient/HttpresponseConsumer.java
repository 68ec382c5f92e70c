/*
 * Streams an asynchronous HTTP response body to an HttpdownloadNotify listener rather than keeping
 * it. The response head is stored when it arrives and is later returned as the result. The
 * entity's length, content type and encoding are reported to the listener first. Each decoded
 * block of body bytes is then read into a ByteBuffer, copied into a reusable byte array, added to
 * a running count and handed to the listener. releaseResources drops the head and both buffers.
 */
package com.callebex.npclient.httpclient;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.ContentDecoder;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.protocol.AbstractAsyncResponseConsumer;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Asserts;

public class HttpresponseConsumer extends AbstractAsyncResponseConsumer<HttpResponse> {
	private final static Log log = LogFactory.getLog(HttpresponseConsumer.class);
	private ByteBuffer contentBuffer;
	private byte[] chunkBuffer;
	HttpdownloadNotify notify;

	public HttpresponseConsumer(int capacity, HttpdownloadNotify notify) {
		this.notify = notify;
		// Both buffers share one capacity, so a full ByteBuffer always fits in chunkBuffer when it
		// is copied.
		this.contentBuffer = ByteBuffer.allocate(capacity);
		this.chunkBuffer = new byte[capacity];
	}

	public HttpresponseConsumer(HttpdownloadNotify notify) {
		this(8 * 1024, notify);
	}

	public HttpdownloadNotify getNotify() {
		return notify;
	}

	public void setNotify(HttpdownloadNotify notify) {
		this.notify = notify;
	}

	public int getTotalread() {
		return totalread;
	}

	public void setTotalread(int totalread) {
		this.totalread = totalread;
	}

	protected void onByteReceived(final ByteBuffer buf, final IOControl ioctrl) throws IOException {
		// After the flip in onContentReceived, the limit equals the bytes just read. For example,
		// reading 3000 bytes into an 8192-byte buffer gives position 0 and limit 3000, so 3000
		// bytes are copied.
		int len = buf.limit();

		buf.get(this.chunkBuffer, 0, len);
		totalread += len;
		// The listener receives the shared chunkBuffer, which the next block overwrites, so it
		// must use or copy the bytes before returning.
		if (this.notify != null)
			this.notify.receiveBytes(this.chunkBuffer, len);

	}

	protected void onEntityEnclosed(final HttpEntity entity, final ContentType contentType) throws IOException {

		long len = entity.getContentLength();
		// Missing content-type or encoding headers are reported to the listener as empty strings
		// rather than null.
		String contentTypestr = "";
		String contentEncodingstr = "";

		Header ct = entity.getContentType();
		if (ct != null)
			contentTypestr = ct.getValue();

		Header cEnc = entity.getContentEncoding();
		if (cEnc != null)
			contentEncodingstr = cEnc.getValue();

		if (this.notify != null)
			this.notify.responseReceived(len, contentTypestr, contentEncodingstr);

		log.info("contentLength=" + len);

	}

	int totalread = 0;

	protected final void onContentReceived(final ContentDecoder decoder, final IOControl ioctrl) throws IOException {

		Asserts.notNull(this.contentBuffer, "Byte buffer");

		int len = decoder.read(contentBuffer);
		// A read of zero bytes, or -1 at end of stream, reaches neither the counter nor the
		// listener.
		if (len <= 0)
			return;
		contentBuffer.flip();
		this.onByteReceived(contentBuffer, ioctrl);

		contentBuffer.clear();

	}

	@Override
	protected void releaseResources() {
		response = null;
		contentBuffer = null;
		chunkBuffer = null;

	}

	private volatile HttpResponse response;

	@Override
	protected void onResponseReceived(final HttpResponse response) throws HttpException, IOException {
		this.response = response;
	}

	@Override
	protected HttpResponse buildResult(final HttpContext context) throws Exception {
		return response;
	}

	@Override
	protected void onClose() throws IOException {
		log.info("onClose");
		super.onClose();
	}
}
