/*
 * Stand-in for the Facebook Android SDK 3.x (a sign-in service that can't be had here): only the
 * members the app calls. The feed dialog posts its parameters to the "to" user's feed on the
 * Graph host at once and reports the post id to its listener on the main thread.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import java.util.Collections;

public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final Session session;
	private final Bundle parameters;
	private final OnCompleteListener listener;

	WebDialog(Session session, Bundle parameters, OnCompleteListener listener) {
		this.session = session;
		this.parameters = parameters;
		this.listener = listener;
	}

	public void show() {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final Bundle values = new Bundle();
				FacebookException error = null;
				Request request = new Request(session, parameters.getString("to") + "/feed", parameters, HttpMethod.POST, null);
				Response response = Request.executeBatchAndWait(Collections.singletonList(request)).get(0);
				if (response.getError() != null) {
					error = new FacebookException(response.getError().getErrorMessage());
				} else {
					values.putString("post_id", response.getGraphObject().getInnerJSONObject().optString("id"));
				}
				final FacebookException result = error;
				handler.post(new Runnable() {
					public void run() {
						if (listener != null) listener.onComplete(values, result);
					}
				});
			}
		}).start();
	}

	public static class FeedDialogBuilder {
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			this.session = session;
			this.parameters = parameters;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(session, parameters, listener);
		}
	}
}
