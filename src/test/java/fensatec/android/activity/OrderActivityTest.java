/*
 * Exercises the issue order screen: open fetches an issue by code off the main thread and passes
 * it as the ANPHAM extra. The tests check the VND and USD prices, the series offer, preview and
 * add-to-library controls, how a tap on another issue in the newest gallery redraws them, adding a
 * free issue with its download and opening, the login prompt when logged out, and a checkout that
 * adds the issue only after the order is paid.
 */
package fensatec.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import fensatec.android.AppTest;
import fensatec.android.database.Database;
import fensatec.android.hesman.R;
import fensatec.android.login.LoginActivity;
import fensatec.android.shop.LauchWebPayPalActivity;
import fensatec.android.show.SimpleViewPagerActivity;
import fensatec.android.utils.WebServices;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import host.AppHost;

public class OrderActivityTest extends AppTest {
	private OrderActivity activity;

	private OrderActivity open(int maAnPham) {
		// userID is read before the call, so a test that logs in first gets the issue as that user
		// sees it; 0 means logged out.
		int userID = context.getSharedPreferences("MyFileRef", 0).getInt("userID", 0);
		Intent intent = new Intent().putExtra("ANPHAM",
				offMain(() -> new WebServices(context).layThongTinAnPham(maAnPham, userID)));
		// The field holds the latest screen, which text and visibility read, so a second open in
		// one test replaces it.
		activity = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
		AppHost.settle();
		return activity;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void anIssueOnSaleShowsItsPricesTheSeriesOfferThePreviewAndTheGalleries() {
		open(303);
		assertEquals("15,000 Đ", text(R.id.btnGia_VND_1));
		assertEquals("$0.99", text(R.id.btnGia_USD_1));
		assertEquals(View.VISIBLE, visibility(R.id.linearMuaTronBo));
		assertEquals("48,000 Đ", text(R.id.btnGia_VND_2));
		assertEquals("$2.38", text(R.id.btnGia_USD_2));
		assertEquals(View.VISIBLE, visibility(R.id.btnPreview));
		// The add-to-library row stays hidden for an issue that is sold.
		assertEquals(View.GONE, visibility(R.id.linearThemVaoTruyenCuaToi));

		Gallery newest = (Gallery) activity.findViewById(R.id.galleryMoiNhat);
		assertEquals(6, newest.getAdapter().getCount());
		assertTrue(((Gallery) activity.findViewById(R.id.galleryMienPhi)).getAdapter().getCount() > 0);
		// Tapping a gallery issue loads it into this same screen, changing the title shown.
		newest.performItemClick(null, 0, 0);
		AppHost.settle();
		assertEquals("Hesman tập 6: Quyết chiến", text(R.id.txtKy));

		// A tap made offline is followed by the same tap online, after which the second issue's
		// title shows.
		goOffline();
		tap(newest, 1);
		goOnline();
		tap(newest, 1);
		assertEquals("Hesman tập 5: Trở về", text(R.id.txtKy));
	}

	private void tap(Gallery gallery, int position) {
		gallery.performItemClick(null, position, 0);
		AppHost.settle();
	}

	@Test
	public void eachGalleryIssueShowsOnlyTheSeriesOfferTheUsdPriceAndThePreviewThatApply() {
		// Issue 502 has neither a series offer nor a USD price, so each later tap must recompute
		// all three controls rather than keep the previous issue's.
		open(502);
		assertEquals(View.GONE, visibility(R.id.linearMuaTronBo));
		assertEquals(View.GONE, visibility(R.id.btnGia_USD_1));
		Gallery newest = (Gallery) activity.findViewById(R.id.galleryMoiNhat);
		tap(newest, 1);
		assertEquals("Hesman tập 5: Trở về", text(R.id.txtKy));
		assertEquals(View.VISIBLE, visibility(R.id.linearMuaTronBo));
		assertEquals(View.VISIBLE, visibility(R.id.btnGia_USD_1));
		assertEquals(View.GONE, visibility(R.id.btnPreview));
		tap(newest, 0);
		assertEquals(View.GONE, visibility(R.id.btnGia_USD_1));
		assertEquals(View.VISIBLE, visibility(R.id.btnPreview));
		tap(newest, 2);
		assertEquals(View.VISIBLE, visibility(R.id.btnGia_USD_1));
	}

	@Test
	public void aFreeIssueIsAddedDownloadedAndOpenedOnceOnly() {
		logInSeededUser();
		open(302);
		// A free issue hides the buy row.
		assertEquals(View.GONE, visibility(R.id.linearMua));
		activity.findViewById(R.id.btnAddToLibrary).performClick();
		AppHost.settle();
		assertEquals("Đã thêm thành công!", toast());
		assertTrue(Database.getInstance(context).isExistAnPhamSapbao_Save(302, 1));
		// The first page lands as userID/issue/issue_1.png under the app's pictures folder, and
		// the reader is started.
		assertTrue(new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				"1/302/302_1.png").exists());
		assertEquals(SimpleViewPagerActivity.class.getName(), started());

		// started() consumed the reader's intent, so null here means a second add for an owned
		// issue only shows a dialog.
		activity.findViewById(R.id.btnAddToLibrary).performClick();
		AppHost.settle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(null, started());
	}

	@Test
	public void buyingOrAddingAsksForTheLoginWhenLoggedOut() {
		open(303);
		// Logged out, a price button opens LoginActivity and names the caller in fromActivity.
		activity.findViewById(R.id.btnGia_VND_1).performClick();
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("OrderActivity", login.getStringExtra("fromActivity"));
		open(302);
		activity.findViewById(R.id.btnAddToLibrary).performClick();
		assertEquals(LoginActivity.class.getName(), started());
		// After logging in, the same screen adds the issue without being reopened.
		logInSeededUser();
		activity.findViewById(R.id.btnAddToLibrary).performClick();
		AppHost.settle();
		assertTrue(Database.getInstance(context).isExistAnPhamSapbao_Save(302, 1));
	}

	@Test
	public void payPalOpensTheCheckoutAndAddsTheIssueOnlyWhenPaid() {
		logInSeededUser();
		open(303);
		// The USD price starts the checkout screen, whose url ends with the token the service
		// returned.
		activity.findViewById(R.id.btnGia_USD_1).performClick();
		AppHost.settle();
		Intent checkout = shadowOf(activity).getNextStartedActivity();
		assertEquals(LauchWebPayPalActivity.class.getName(), checkout.getComponent().getClassName());
		assertTrue(checkout.getStringExtra("url").endsWith("&token=EC-1000"));

		// finish.thanhtoan makes the screen check the order: while unpaid nothing is added, and
		// after payOrder the same broadcast adds the issue.
		activity.sendBroadcast(new Intent("finish.thanhtoan"));
		AppHost.settle();
		assertFalse(Database.getInstance(context).isExistAnPhamSapbao_Save(303, 1));

		service.payOrder(1000);
		activity.sendBroadcast(new Intent("finish.thanhtoan"));
		AppHost.settle();
		assertTrue(Database.getInstance(context).isExistAnPhamSapbao_Save(303, 1));
	}
}
