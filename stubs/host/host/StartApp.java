/*
 * Stand-in, with AppHost, for the device and its launcher: the start command's run (see the
 * README). It starts the web service stand-in on loopback, points the app's service address and
 * the phone-card gateway at it by the JVM proxy settings, launches LoadingActivity under
 * Robolectric and follows the screens the app opens, printing what each shows and saving its
 * picture under target/screens.
 */
package host;

import android.app.Activity;

import java.io.File;

import fensatec.android.LoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import service.MobileServiceStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {
	@Test
	public void run() throws Exception {
		MobileServiceStub service = MobileServiceStub.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(service.port()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(service.tunnelPort()));
		System.out.println("Web service stand-in on 127.0.0.1:" + service.port());
		AppHost.refuseNetworkOnMainThread();
		Activity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		show(activity, 1);
		AppHost.settle();
		for (int n = 2; (activity = AppHost.startNext()) != null && n < 20; n++)
			show(activity, n);
		service.stop();
	}

	private static void show(Activity activity, int n) throws Exception {
		String name = activity.getClass().getSimpleName();
		System.out.println("== Screen " + n + ": " + name);
		System.out.println(AppHost.texts(activity));
		File file = new File("target/screens/" + n + "-" + name + ".png");
		AppHost.picture(activity, file);
		System.out.println("(picture: " + file + ")");
	}
}
