/*
 * Stand-in for the Google+ sign-in client. No account can sign in here: connect reports a failure
 * with no resolution, posted to the main thread; disconnect drops an answer still pending.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;

public class PlusClient {
	private static final int SIGN_IN_REQUIRED = 4;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final OnConnectionFailedListener failedListener;

	PlusClient(OnConnectionFailedListener failedListener) {
		this.failedListener = failedListener;
	}

	public void connect() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				failedListener.onConnectionFailed(new ConnectionResult(SIGN_IN_REQUIRED, null));
			}
		});
	}

	public void disconnect() {
		handler.removeCallbacksAndMessages(null);
	}

	public static class Builder {
		private final OnConnectionFailedListener failedListener;

		public Builder(Context context, ConnectionCallbacks callbacks,
				OnConnectionFailedListener failedListener) {
			this.failedListener = failedListener;
		}

		public Builder setScopes(String... scopes) {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(failedListener);
		}
	}
}
