package fensatec.android;

import android.content.Context;

import fensatec.android.database.Database;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		Field instance = Database.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopService() {
		service.stop();
	}
}
