/*
 * Runs the payment screen through its wallet, SMS and NganLuong buttons for the seeded user, whose
 * balance starts at 50000. The pay helper fetches the issue record through offMain, launches the
 * screen with it and the isOne flag, clicks one button and settles the pending work. inLibrary
 * then asks the local database whether the issue was saved for user 1. Every test logs the seeded
 * user in first, because the balance and library checks are all for user 1.
 */
package fensatec.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.peacesoft.nganluong.NganLuong;
import com.peacesoft.nganluong.NganLuongCheckoutActivity;

import fensatec.android.AppTest;
import fensatec.android.database.Database;
import fensatec.android.hesman.R;
import fensatec.android.show.SimpleViewPagerActivity;
import fensatec.android.utils.WebServices;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import host.AppHost;

public class ThanhToanVNDActivityTest extends AppTest {
	/**
	 * isOne picks between buying one issue (true) and its whole series (false). The record travels
	 * to the screen as the ANPHAM extra.
	 */
	private ThanhToanVNDActivity pay(int maAnPham, boolean isOne, int button) {
		Intent intent = new Intent().putExtra("isOne", isOne).putExtra("ANPHAM",
				offMain(() -> new WebServices(context).layThongTinAnPham(maAnPham, 1)));
		ThanhToanVNDActivity activity = Robolectric.buildActivity(ThanhToanVNDActivity.class, intent)
				.setup().get();
		activity.findViewById(button).performClick();
		AppHost.settle();
		return activity;
	}

	private boolean inLibrary(int maAnPham) {
		return Database.getInstance(context).isExistAnPhamSapbao_Save(maAnPham, 1);
	}

	@Test
	public void theWalletPaysAnIssueOrTheDiscountedSeriesWhileTheBalanceCoversIt() {
		logInSeededUser();
		// Buying 303 alone takes its 15000 price from the 50000 balance, leaving 35000, and then
		// opens the reader.
		pay(303, true, R.id.btnViSapBao);
		assertEquals("Thanh toán thành công!", toast());
		assertTrue(inLibrary(303));
		assertEquals(35000, (int) offMain(() -> new WebServices(context).getAccountBalance(1)));
		assertEquals(SimpleViewPagerActivity.class.getName(), started());

		// The series of 304 is not covered by the 35000 left, so the balance stays the same and
		// the top-up screen opens instead.
		pay(304, false, R.id.btnViSapBao);
		assertEquals(35000, (int) offMain(() -> new WebServices(context).getAccountBalance(1)));
		assertEquals("Cần nạp thêm để thanh toán.", toast());
		assertEquals(NapTheCaoActivity.class.getName(), started());

		// Issue 502 is refused with the minimum-price toast instead of being paid.
		pay(502, true, R.id.btnViSapBao);
		assertEquals("Ấn phẩm phải bán với giá tối thiểu là 2000đ.", toast());
	}

	@Test
	public void theWholeSeriesIsPaidWithItsDiscount() {
		logInSeededUser();
		pay(303, false, R.id.btnViSapBao);
		// The 50000 start minus the 48000 discounted series price leaves 2000. The sync then pulls
		// 305, another issue of the series, into the local library.
		assertEquals(50000 - 48000, (int) offMain(() -> new WebServices(context).getAccountBalance(1)));
		syncLibrary(1);
		assertTrue(inLibrary(305));
	}

	@Test
	public void smsSendsTheServicesCodeAndASentMessageAddsTheIssue() {
		logInSeededUser();
		ThanhToanVNDActivity activity = pay(303, true, R.id.btnSMS);
		// The SMS button starts an activity for result. Its intent carries the text "sapbao
		// HM1000" to the number 8777.
		ShadowActivity.IntentForResult sms = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("sapbao HM1000", sms.intent.getStringExtra("sms_body"));
		assertEquals("8777", sms.intent.getStringExtra("address"));
		// The service is made to receive the SMS before RESULT_OK is returned. The issue is then
		// checked locally, and again after a sync pulls the server's library.
		service.receiveSms(sms.intent.getStringExtra("sms_body"));
		shadowOf(activity).receiveResult(sms.intent, Activity.RESULT_OK, null);
		AppHost.settle();
		assertTrue(inLibrary(303));
		syncLibrary(1);
		assertTrue(inLibrary(303));
	}

	@Test
	public void nganLuongAddsTheIssueOnlyWhenPaid() {
		logInSeededUser();
		ThanhToanVNDActivity activity = pay(303, true, R.id.btnNganLuong);
		checkout(activity);
		assertEquals("Giao dịch chưa được thanh toán", toast());
		assertFalse(inLibrary(303));

		// The paid flag is turned on only for the second checkout and turned off again before the
		// asserts, so it does not carry into later tests.
		NganLuong.setPaid(true);
		activity.findViewById(R.id.btnNganLuong).performClick();
		AppHost.settle();
		checkout(activity);
		NganLuong.setPaid(false);
		assertEquals("Thanh toán thành công!", toast());
		assertTrue(inLibrary(303));
	}

	/**
	 * Takes the checkout request the payment screen started for result and runs
	 * NganLuongCheckoutActivity with the same intent. It then feeds that activity's result code
	 * and intent back to the payment screen and settles, just as a finished checkout would.
	 */
	private static void checkout(Activity activity) {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(NganLuongCheckoutActivity.class.getName(), request.intent.getComponent().getClassName());
		Activity checkout = Robolectric.buildActivity(NganLuongCheckoutActivity.class, request.intent)
				.setup().get();
		shadowOf(activity).receiveResult(request.intent, shadowOf(checkout).getResultCode(),
				shadowOf(checkout).getResultIntent());
		AppHost.settle();
	}
}
