/*
 * Stand-in for EasyFacebookConnect's sign-in activity (not served by any registry), a sign-in
 * service that is not rebuilt here: it signs in only the identity that the system properties
 * facebook.id, facebook.email and facebook.name or a test's own call to signInAs give it, and
 * otherwise reports a failed login. The session is the process's, as a real one would be.
 */
package com.britevio.easyfacebookconnect.ui;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.britevio.easyfacebookconnect.EasyLoginListener;
import com.facebook.SessionState;

public class EasyFacebookFragmentActivity extends FragmentActivity {
	private static String userId = System.getProperty("facebook.id");
	private static String userEmail = System.getProperty("facebook.email");
	private static String userName = System.getProperty("facebook.name");
	private static boolean connected;

	/** The identity the next sign-in gives; null for none. */
	public static void signInAs(String id, String email, String name) {
		userId = id;
		userEmail = email;
		userName = name;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public void connect(EasyLoginListener listener) {
		listener.onStart();
		if (userId != null) {
			connected = true;
			listener.onCreated(null, SessionState.OPENED, null);
			listener.onSuccess(null);
		} else {
			Toast.makeText(this, "Facebook login failed", Toast.LENGTH_LONG).show();
			listener.onClosedLoginFailed(null, SessionState.CLOSED_LOGIN_FAILED, null);
		}
		listener.onFinish();
	}

	public void disconnect() {
		connected = false;
	}

	public String getUserId_2() {
		return userId;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public String getUserName() {
		return userName;
	}
}
