package com.qq.thessian.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The HTTP connection of one parallel call. The call is written to getOutputStream(); send() puts
 * the whole request on the wire and returns without reading the answer, which
 * getResponseCode() and getInputStream() read later.
 */
public class ParallelConnection {
	private final URL url;
	private final HttpURLConnection conn;
	private final ByteArrayOutputStream request = new ByteArrayOutputStream();

	public ParallelConnection(URL url) throws IOException {
		this.url = url;
		this.conn = (HttpURLConnection) url.openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
	}

	public void setConnectTimeout(int timeout) {
		conn.setConnectTimeout(timeout);
	}

	/**
	 * A timeout of 0 or less (the factory's default is -1) means none.
	 */
	public void setReadTimeout(int timeout) {
		if (timeout > 0)
			conn.setReadTimeout(timeout);
	}

	public void setRequestProperty(String key, String value) {
		conn.setRequestProperty(key, value);
	}

	public OutputStream getOutputStream() {
		return request;
	}

	public void send() throws IOException {
		byte[] bytes = request.toByteArray();
		conn.setFixedLengthStreamingMode(bytes.length);
		OutputStream os = conn.getOutputStream();
		os.write(bytes);
		os.close();
	}

	public int getResponseCode() throws IOException {
		return conn.getResponseCode();
	}

	/**
	 * The body of the answer, the error body for an error status.
	 */
	public InputStream getInputStream() throws IOException {
		return conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
	}

	public String getHost() {
		return url.getHost();
	}

	public void disconnect() {
		conn.disconnect();
	}
}
