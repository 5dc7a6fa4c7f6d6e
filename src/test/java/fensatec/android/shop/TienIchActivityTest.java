/*
 * Checks the utilities menu: option 0 opens change password, 1 asks to confirm logout, 2 opens the
 * guide and 3 shows the about dialog. The guide and about screens load their pages from app assets
 * into a WebView. choose clicks a list position and returns the next started intent, which is null
 * when the option only shows a dialog.
 */
package fensatec.android.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import fensatec.android.AppTest;
import fensatec.android.activity.GioiThieuActivity;
import fensatec.android.activity.HuongDanActivity;
import fensatec.android.hesman.R;
import fensatec.android.login.ChangePasswordActivity;
import fensatec.android.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import host.AppHost;

public class TienIchActivityTest extends AppTest {
	private TienIchActivity activity;

	private Intent choose(int option) {
		ListView list = (ListView) activity.findViewById(R.id.lvOption);
		list.performItemClick(null, option, option);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void menuOpensChangePasswordTheGuideAndTheAboutDialog() {
		logInSeededUser();
		activity = Robolectric.buildActivity(TienIchActivity.class).setup().get();
		assertEquals(ChangePasswordActivity.class.getName(), choose(0).getComponent().getClassName());
		Intent guide = choose(2);
		assertEquals(HuongDanActivity.class.getName(), guide.getComponent().getClassName());
		HuongDanActivity huongDan = Robolectric.buildActivity(HuongDanActivity.class, guide).setup().get();
		assertEquals("file:///android_asset/huongdan/index.html",
				shadowOf((WebView) huongDan.findViewById(R.id.webView1)).getLastLoadedUrl());
		// Option 3 starts no activity; it only shows a dialog.
		choose(3);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		GioiThieuActivity about = Robolectric.buildActivity(GioiThieuActivity.class).setup().get();
		assertEquals("file:///android_asset/gioithieu/GioiThieu.html",
				shadowOf((WebView) about.findViewById(R.id.wvGioiThieu)).getLastLoadedUrl());
	}

	@Test
	public void logOutAfterTheConfirmationGoesBackToTheLogin() {
		logInSeededUser();
		activity = Robolectric.buildActivity(TienIchActivity.class).setup().get();
		choose(1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		// Logging out writes user id 0. The default of -1 proves the value was actually stored.
		assertEquals(0, context.getSharedPreferences("MyFileRef", 0).getInt("userID", -1));
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity()
				.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
