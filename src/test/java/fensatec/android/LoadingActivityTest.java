/*
 * Checks LoadingActivity's start-up: each run must open MainActivity and finish itself, whether
 * the service answers, is stopped or the device is offline. The preferences then show the restored
 * user, the login flag and key, and the screen class chosen from the configured size; a run with
 * the service up also syncs the library into the database and stores the cover file.
 */
package fensatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Environment;

import fensatec.android.database.Database;
import fensatec.android.main.MainActivity;
import fensatec.android.utils.MyUtils;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import host.AppHost;

public class LoadingActivityTest extends AppTest {
	/**
	 * Sets up the activity, lets background work settle, then asserts the hand-off to MainActivity
	 * and returns the preferences for the caller's checks.
	 */
	private SharedPreferences start() {
		LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		AppHost.settle();
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity()
				.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		return context.getSharedPreferences("MyFileRef", 0);
	}

	@Test
	public void restoresTheLoggedInUserSyncsTheLibraryAndOpensTheMainScreen() {
		logInSeededUser();
		// Clearing userID shows that it is restored from the database's logged-in user, not kept
		// from before.
		context.getSharedPreferences("MyFileRef", 0).edit().putInt("userID", 0).commit();

		SharedPreferences sp = start();

		assertEquals(1, sp.getInt("userID", 0));
		assertTrue(sp.getBoolean("isLogin", false));
		// userKey holds the MD5 of the seeded user's email.
		assertEquals(MyUtils.md5("demo@hesman.example"), sp.getString("userKey", ""));
		assertTrue(Database.getInstance(context).isExistAnPhamSapbao_Save(301, 1));
		assertTrue(new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				"1/Images_AnPham/ap301_301.png").exists());
	}

	@Test
	public void opensTheMainScreenOfflineAndWhenTheServiceFails() {
		logInSeededUser();
		// With the service stopped the start still succeeds, but no library item is saved.
		service.stop();
		start();
		assertFalse(Database.getInstance(context).isExistAnPhamSapbao_Save(301, 1));

		goOffline();
		start();
	}

	@Test
	public void keepsAFacebookLoginAndClassifiesTheScreenBySize() {
		context.getSharedPreferences("MyFileRef", 0).edit().putBoolean("LOGIN_BY_FACEBOOK", true)
				.putInt("userID", 7).commit();
		SharedPreferences sp = start();
		assertEquals(7, sp.getInt("userID", 0));
		assertTrue(sp.getBoolean("isLogin", false));
		assertEquals(0, sp.getInt("typeScreen", -1));

		// Larger configured screens map to typeScreen 1 and 2, where the default configuration
		// gave 0.
		RuntimeEnvironment.setQualifiers("w600dp-h1024dp-mdpi");
		assertEquals(1, start().getInt("typeScreen", -1));
		RuntimeEnvironment.setQualifiers("w800dp-h1280dp-mdpi");
		assertEquals(2, start().getInt("typeScreen", -1));
	}
}
