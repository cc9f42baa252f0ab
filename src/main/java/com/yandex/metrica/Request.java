/*
 * Holds one HTTP exchange for RequestSenderThread: the url, body and encoding go out, and the
 * response code and body come back. Subclasses answer shouldSend, checked before the first
 * attempt, and isComplete, which ends retries when true.
 */
package com.yandex.metrica;

abstract class Request {
	private String url;
	private int type = 1;
	private byte body[];
	private int responseCode;
	private byte responseBody[];
	private String encoding;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getType() {
		return type;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		// Type 2 makes the sender write the body when it is non-empty; no setter returns the type
		// to 1, even for a null body.
		type = 2;
		this.body = body;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public byte[] getResponseBody() {
		return responseBody;
	}

	public void setResponseBody(byte[] responseBody) {
		this.responseBody = responseBody;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	public abstract boolean isComplete();
	public abstract boolean shouldSend();
}
