/*
 * Stand-in for the Facebook Android SDK 3.x (a sign-in service that can't be had here): only the
 * members the app calls. A request is a real HTTP call of its graph path on an http:// Graph host,
 * so it reaches whatever server the JVM's proxy setting points at.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

public class Request {
	/**
	 * The SDK's own Graph host uses https, not http.
	 */
	static final String GRAPH_URL = "http://graph.facebook.com/";

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters == null ? new Bundle() : parameters;
		this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		this.callback = callback;
	}

	/**
	 * Here each request is its own HTTP call, run in order, and its callback runs right after it
	 * on the calling thread; the SDK sends several requests together as one batch call.
	 */
	public static List<Response> executeBatchAndWait(Collection<Request> requests) {
		List<Response> responses = new ArrayList<Response>();
		for (Request request : requests) {
			Response response = request.execute();
			responses.add(response);
			if (request.callback != null) request.callback.onCompleted(response);
		}
		return responses;
	}

	Response execute() {
		try {
			StringBuilder query = new StringBuilder("access_token=").append(URLEncoder.encode(session.getAccessToken(), "UTF-8"));
			for (String key : parameters.keySet()) {
				query.append('&').append(key).append('=').append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
			}
			HttpURLConnection conn;
			if (httpMethod == HttpMethod.GET) {
				conn = (HttpURLConnection) new URL(GRAPH_URL + graphPath + "?" + query).openConnection();
			} else {
				conn = (HttpURLConnection) new URL(GRAPH_URL + graphPath).openConnection();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			StringBuilder body = new StringBuilder();
			for (String line; (line = reader.readLine()) != null; ) body.append(line);
			reader.close();
			JSONObject json = new JSONObject(body.toString());
			if (json.has("error")) {
				return new Response(null, new FacebookRequestError(json.getJSONObject("error").optString("message")));
			}
			return new Response(new GraphObject(json), null);
		} catch (Exception e) {
			return new Response(null, new FacebookRequestError(e.toString()));
		}
	}
}
