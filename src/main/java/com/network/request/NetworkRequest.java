/*
 * Holds the settings of one HTTP call that AsyncExecutor reads: method type, URL, optional
 * headers, form name-value pairs, a cache flag and the response handler. Subclasses set the type,
 * URL and headers through protected setters. Callers set the body, cache flag and handler through
 * public ones.
 */
package com.network.request;

import com.network.HttpResponseHandler;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public abstract class NetworkRequest {

	public static final byte POST = 0;
	public static final byte GET = 1;
	public static final byte PUT = 2;

	/**
	 * Requests stay POST unless a subclass calls setType.
	 */
	private byte type = POST;

	private String url;

	private boolean isCacheEnabled;

	private HashMap<String, String> headerMap;

	private List<NameValuePair> mNameValuePairs;

	// Callback notified with the response of this request
	private HttpResponseHandler responseHandler;

	public boolean isCacheEnabled() {
		return isCacheEnabled;
	}

	public void setCacheEnabled(boolean isCacheEnabled) {
		this.isCacheEnabled = isCacheEnabled;
	}

	public void setNameValuePair(List<NameValuePair> nameValuePair) {
		mNameValuePairs = nameValuePair;
	}

	public List<NameValuePair> getNameValuePair() {
		return mNameValuePairs;
	}

	public void setNetworkResponseHandler(HttpResponseHandler responseHandler) {
		this.responseHandler = responseHandler;
	}

	public HttpResponseHandler getResponseHandler() {
		return responseHandler;
	}

	public byte getType() {
		return this.type;
	}

	protected void setType(byte byteType) {
		type = byteType;
	}

	public String getUrl() {
		return url;
	}

	protected void setUrl(String requestUrl) {
		url = requestUrl;
	}

	/**
	 * Replaces the whole header map, so a second call drops the entries from the first map.
	 */
	protected void addHeader(HashMap<String, String> headers) {
		this.headerMap = headers;
	}

	public HashMap<String, String> getHeaderMap() {
		return headerMap;
	}
}
