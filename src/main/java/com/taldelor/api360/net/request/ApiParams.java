/*
 * Collects what a request carries besides its address: a name fixed at construction, ordered query
 * parameters that subclasses append through addParam, headers, a request type and a raw body.
 * Callers read these back through the getters, and toString joins the parameters into one
 * key=value& string.
 */
package com.taldelor.api360.net.request;

import com.taldelor.api360.net.http.RequestParam;
import com.taldelor.api360.net.http.RequestType;

import java.util.ArrayList;
import java.util.List;

public abstract class ApiParams {

	private String name;
	private List<RequestParam> params = new ArrayList<RequestParam>();
	private List<RequestParam> headers = new ArrayList<RequestParam>();
	private RequestType type;
	private byte[] body;
	
	
	public ApiParams(String name) {
		this.name = name;
	}
	
	public final String getName() {
		return name;
	}
	
	public final List<RequestParam> getParams() {
		return params;
	}
	
	/**
	 * String.valueOf turns a null value into the text "null". A repeated key is appended as a
	 * second entry and does not replace the first.
	 */
	protected final void addParam(String key, String value) {
		RequestParam param = new RequestParam(key, String.valueOf(value));
		params.add(param);
	}
	
	protected final void addParam(String key, int value) {
		RequestParam param = new RequestParam(key, String.valueOf(value));
		params.add(param);
	}

	public final void addHeader(String key,String value){
		RequestParam param = new RequestParam(key, value);
		headers.add(param);
	}
	
	public final void setType(RequestType type) {
		this.type = type;
	}
	
	public final RequestType getType() {
		return type;
	}
	
	/**
	 * Starts true and is returned as-is by isEnabled; a subclass can override isEnabled, as
	 * UploadFileRequest does to return false.
	 */
	private boolean enabled = true;
	
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Each pair is followed by '&', including the last, and nothing is encoded: a=1 and b=2 give
	 * "a=1&b=2&", and no parameters give an empty string.
	 */
	@Override
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		for(RequestParam param : params) {
			sb.append(param.getKey()+"="+param.getValue()+"&");
		}
		return sb.toString();
	}

	public final List<RequestParam> getHeaders() {
		return headers;
	}

	public final byte[] getBody() {
		return body;
	}

	public final void setBody(byte[] body) {
		this.body = body;
	}
	
}
