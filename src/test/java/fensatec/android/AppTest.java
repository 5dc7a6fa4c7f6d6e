package fensatec.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import fensatec.android.database.Database;
import fensatec.android.objects.User;
import fensatec.android.utils.WebServices;

import java.lang.reflect.Field;
import java.text.Normalizer;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;
import service.MobileServiceStub;

/**
 * Runs a test against the web service stand-in, started in-process on a free port, that the
 * app's fixed service address reaches through the JVM's proxy setting; each test starts with an
 * empty database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected MobileServiceStub service;
	protected Context context;

	@Before
	public void startService() throws Exception {
		service = MobileServiceStub.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(service.port()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(service.tunnelPort()));
		AppHost.refuseNetworkOnMainThread();
		Field instance = Database.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopService() {
		service.stop();
		Database.getInstance(context).close();
	}

	/** Logs in the stand-in's seeded user as a previous session left it in the database. */
	protected void logInSeededUser() {
		User user = new User();
		user.setUserID(1);
		user.setEmail("demo@hesman.example");
		user.setPassword("123456");
		user.setIsLogin(1);
		user.setIsEndLogin(1);
		Database.getInstance(context).insertUser(user);
		context.getSharedPreferences("MyFileRef", 0).edit().putInt("userID", 1)
				.putBoolean("isLogin", true).commit();
	}

	/** The latest toast, in composed Unicode (the code writes some texts decomposed). */
	protected static String toast() {
		String text = ShadowToast.getTextOfLatestToast();
		return text == null ? null : Normalizer.normalize(text, Normalizer.Form.NFC);
	}

	/** The class name of the next screen the app started, or null. */
	protected static String started() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** Runs the test's own call to the service off the main thread, as the device asks. */
	protected static <T> T offMain(Callable<T> call) {
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		try {
			return task.get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Syncs the user's library from the service, off the main thread. */
	protected void syncLibrary(final int userID) {
		offMain(() -> {
			new WebServices(context).dongBo_myLibrary(-1, userID);
			return null;
		});
	}

	private NetworkInfo online;

	protected void goOffline() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	protected void goOnline() {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(online);
	}
}
