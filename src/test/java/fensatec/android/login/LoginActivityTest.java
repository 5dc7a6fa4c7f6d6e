/*
 * Covers the login screen's paths: email and password against the service, validation and
 * wrong-password messages, offline login for a user already stored on the device, the
 * create-account and forgot-password links, and Facebook and Google sign-in. open, submit and sp
 * are shared helpers. The session is read back from the MyFileRef preferences and the local
 * database.
 */
package fensatec.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.EditText;

import com.britevio.easyfacebookconnect.ui.EasyFacebookFragmentActivity;

import fensatec.android.AppTest;
import fensatec.android.database.Database;
import fensatec.android.hesman.R;
import fensatec.android.utils.MyUtils;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;

public class LoginActivityTest extends AppTest {
	private LoginActivity open(Intent intent) {
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	private void submit(LoginActivity activity, String email, String password) {
		((EditText) activity.findViewById(R.id.login_username)).setText(email);
		((EditText) activity.findViewById(R.id.login_password)).setText(password);
		activity.findViewById(R.id.login_submit).performClick();
		AppHost.settle();
	}

	private SharedPreferences sp() {
		return context.getSharedPreferences("MyFileRef", 0);
	}

	@Test
	public void emailAndPasswordLogInThroughTheServiceAndSetUpTheSession() {
		// fromActivity marks the login as coming from the order screen.
		LoginActivity activity = open(new Intent().putExtra("fromActivity", "OrderActivity"));
		submit(activity, "demo@hesman.example", "123456");

		// A login fills the session with the flag, user id 1, an md5 of the email as the key, the
		// email and the 50000 balance. It also stores the user rows in the database, syncs the
		// library with issue 301 and saves that issue's cover under Pictures/1/Images_AnPham.
		assertTrue(sp().getBoolean("isLogin", false));
		assertEquals(1, sp().getInt("userID", 0));
		assertEquals(MyUtils.md5("demo@hesman.example"), sp().getString("userKey", ""));
		assertEquals("demo@hesman.example", sp().getString("EMAIL", ""));
		assertEquals(50000, sp().getInt("MONEY_USER", 0));
		Database db = Database.getInstance(context);
		assertEquals(1, db.getUserLogined(1).getUserID());
		assertEquals(1, db.getUserEndLogin(1).getUserID());
		assertTrue(db.isExistAnPhamSapbao_Save(301, 1));
		assertTrue(new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				"1/Images_AnPham/ap301_301.png").exists());
		// The login broadcasts a restart and a list refresh, and then closes the screen.
		assertTrue(broadcast("ACTION_RESTART"));
		assertTrue(broadcast("ACTION_REFRESH_LIST"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void emptyFieldsAWrongPasswordAndAKeptUserOffline() {
		LoginActivity activity = open(new Intent());
		// An empty password fails the check before any service call; a wrong one is refused by the
		// service and leaves isLogin false.
		submit(activity, "demo@hesman.example", "");
		assertEquals("Vui lòng nhập đầy đủ thông tin", ShadowToast.getTextOfLatestToast());
		submit(activity, "demo@hesman.example", "sai");
		assertEquals("Tên đăng nhập hoặc mật khẩu không đúng!", ShadowToast.getTextOfLatestToast());
		assertFalse(sp().getBoolean("isLogin", false));

		logInSeededUser();
		// The session is cleared but the user row written by the earlier login stays in the
		// database. That row is what lets the same email and password log in to id 1 while
		// offline.
		sp().edit().putInt("userID", 0).putBoolean("isLogin", false).commit();
		goOffline();
		submit(open(new Intent()), "demo@hesman.example", "123456");
		assertEquals(1, sp().getInt("userID", 0));
	}

	@Test
	public void createAccountAndForgotPasswordOpenTheirScreens() {
		LoginActivity activity = open(new Intent());
		((EditText) activity.findViewById(R.id.login_username)).setText("demo@hesman.example");
		activity.findViewById(R.id.create_account).performClick();
		assertEquals(CreateAccountActivity.class.getName(), shadowOf(activity)
				.getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.login_forgot_password).performClick();
		Intent forgot = shadowOf(activity).getNextStartedActivity();
		assertEquals(RequestPasswordActivity.class.getName(), forgot.getComponent().getClassName());
		// The forgot-password screen receives the email already typed in the username field.
		assertEquals("demo@hesman.example", forgot.getStringExtra("email"));
	}

	@Test
	public void facebookSignsInOnlyTheIdentityGiven() {
		// With no identity given, the Facebook flow fails and no user id is stored. The last line
		// resets the identity so it does not leak into other tests.
		EasyFacebookFragmentActivity.signInAs(null, null, null);
		LoginActivity activity = open(new Intent());
		activity.findViewById(R.id.btnFacebook).performClick();
		AppHost.settle();
		assertEquals("Facebook login failed", ShadowToast.getTextOfLatestToast());
		assertEquals(0, sp().getInt("userID", 0));

		EasyFacebookFragmentActivity.signInAs("fb-77", "fb@hesman.example", "Fb");
		activity.findViewById(R.id.btnFacebook).performClick();
		AppHost.settle();
		// A new Facebook identity creates user 2 and sets LOGIN_BY_FACEBOOK.
		assertEquals(2, sp().getInt("userID", 0));
		assertTrue(sp().getBoolean("LOGIN_BY_FACEBOOK", false));
		assertEquals(2, Database.getInstance(context).getUserLogined(1).getUserID());
		EasyFacebookFragmentActivity.signInAs(null, null, null);
	}

	@Test
	public void googleSignsInTheDevicesAccountOrSaysThereIsNone() {
		open(new Intent());
		LoginToGooglePlus google = Robolectric.buildActivity(LoginToGooglePlus.class).setup().get();
		// Without a Google account on the device, the screen shows the toast and finishes.
		assertEquals("Không tìm thấy tài khoản Google trên máy", ShadowToast.getTextOfLatestToast());
		assertTrue(google.isFinishing());

		// Once a com.google account exists, sign-in creates user 2, keyed by the md5 of that
		// account's email.
		shadowOf(AccountManager.get(context)).addAccount(new Account("g@hesman.example", "com.google"));
		Robolectric.buildActivity(LoginToGooglePlus.class).setup();
		AppHost.settle();
		assertEquals(2, sp().getInt("userID", 0));
		assertEquals(MyUtils.md5("g@hesman.example"), sp().getString("userKey", ""));
	}

	/**
	 * Scans every broadcast the application has sent so far and returns true if any of them has
	 * the given action.
	 */
	private boolean broadcast(String action) {
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				return true;
		return false;
	}
}
