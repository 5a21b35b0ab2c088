/*
 * A plain holder for an ad's name, picture URL, target URL and scope; each setter stores its value
 * as given and each getter returns it, with nothing checked.
 */
package com.taldelor.qihoo.model;

public class Ad {

	private String name;
	private String picUrl;
	private String url;
	/**
	 * May be null, since nothing here sets a default scope.
	 */
	private AdScope scope;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public AdScope getScope() {
		return scope;
	}

	public void setScope(AdScope scope) {
		this.scope = scope;
	}
}
