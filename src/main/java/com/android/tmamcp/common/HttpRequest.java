/*
 * Holds one server request: a target URL plus a form body of name=value pairs joined by '&'.
 * TMAMData.send posts body() to url.
 */
package com.android.tmamcp.common;

/**
 * TMAM 서버 요청 (url + 이미 인코딩된 파라미터)
 */
public class HttpRequest {
	public static final String PARAM_APP_KEY = "appkey";
	public static final String PARAM_TYPE = "type";
	public static final String PARAM_APP_NAME = "appname";
	public static final String PARAM_NAME = "name";
	public static final String PARAM_VALUE = "value";
	public static final String PARAM_DETAIL = "detail";
	public static final String PARAM_EXTRA = "extra";
	public static final String PARAM_TIME = "time";
	public static final String PARAM_USER_ID = "userid";
	public static final String PARAM_AD_ID = "adid";

	final String url;
	private final StringBuilder params = new StringBuilder();

	public HttpRequest(String url) {
		this.url = url;
	}

	public void addParam(String name, String value) {
		// The separator goes only before the second and later pairs; e.g. addParam("appkey","k")
		// then addParam("userid","u") gives appkey=k&userid=u.
		if (params.length() > 0) params.append('&');
		// Names and values go in as given, with no encoding, so callers must pass text that is
		// already encoded; a null value becomes an empty one, as in name=.
		params.append(name).append('=').append(value == null ? "" : value);
	}

	String body() {
		return params.toString();
	}
}
