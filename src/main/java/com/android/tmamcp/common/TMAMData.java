/*
 * Posts a request's form body to its URL over HTTP and reduces the reply to one status string: the
 * first response line, the HTTP code as text, or "network".
 */
package com.android.tmamcp.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * TMAM 서버 전송
 */
public class TMAMData {

	/**
	 * HTTP POST 로 요청을 보낸다.
	 * @return 서버의 응답 상태, 연결할 수 없으면 "network" (null 을 반환하지 않는다)
	 */
	public static String send(HttpRequest request) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(request.url).openConnection();
			// Five-second limits on connecting and reading keep a stalled server from holding up
			// the calling thread for long.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(request.body().getBytes("UTF-8"));
			out.close();
			// A status other than 200 is returned as its number, e.g. "404", and will not equal
			// the "OK" that callers test for.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				return String.valueOf(code);
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			// Only the first body line counts; an empty body gives "", and trimming makes " OK "
			// match "OK".
			String status = reader.readLine();
			reader.close();
			return status == null ? "" : status.trim();
		} catch (IOException e) {
			// Connection, timeout and stream failures all become "network" instead of an
			// exception.
			return "network";
		} finally {
			// Runs on every path, including the early return of a non-200 code.
			if (conn != null) conn.disconnect();
		}
	}
}
