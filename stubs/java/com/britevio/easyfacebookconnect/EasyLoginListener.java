/*
 * Stand-in for EasyFacebookConnect's login listener (not served by any registry): the callbacks
 * that EasyFacebookFragmentActivity.connect reports a sign-in through. They do nothing themselves.
 */
package com.britevio.easyfacebookconnect;

import com.facebook.FacebookRequestError;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

public class EasyLoginListener {
	public void onStart() {
	}

	public void onSuccess(Response response) {
	}

	public void onError(FacebookRequestError error) {
	}

	public void onClosedLoginFailed(Session session, SessionState state, Exception exception) {
	}

	public void onCreated(Session session, SessionState state, Exception exception) {
	}

	public void onClosed(Session session, SessionState state, Exception exception) {
	}

	public void onFinish() {
	}
}
