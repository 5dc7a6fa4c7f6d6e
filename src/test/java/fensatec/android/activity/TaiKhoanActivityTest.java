/*
 * Tests the account screen: with a logged-in user it shows the balance and email, tops the balance
 * up with voucher codes and reports each refusal in an alert, reloads from the service on
 * ACTION_REFRESH_TAI_KHOAN, opens the card top-up, moves the main shelves by broadcast and logs
 * out. Logged out, it toasts and closes.
 */
package fensatec.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import fensatec.android.AppTest;
import fensatec.android.database.Database;
import fensatec.android.hesman.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;

public class TaiKhoanActivityTest extends AppTest {
	private TaiKhoanActivity open() {
		TaiKhoanActivity activity = Robolectric.buildActivity(TaiKhoanActivity.class).setup().get();
		AppHost.settle();
		return activity;
	}

	/**
	 * Enters a code, presses the voucher button, settles background work and returns the latest
	 * alert's message; an empty code gives a toast instead, so that case is checked directly.
	 */
	private static String voucher(TaiKhoanActivity activity, String code) {
		((EditText) activity.findViewById(R.id.txtVoucher)).setText(code);
		activity.findViewById(R.id.btnNapVoucher).performClick();
		AppHost.settle();
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private static String text(TaiKhoanActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheBalanceAndTopsItUpWithAVoucher() {
		logInSeededUser();
		TaiKhoanActivity activity = open();
		assertEquals("Bạn đang có 50.000 VNĐ", text(activity, R.id.txtMoney));
		assertEquals("demo@hesman.example", text(activity, R.id.txtEmail));

		// The voucher raises the seeded 50000 to 70000, shown in the alert, in the label and saved
		// as MONEY_USER.
		assertTrue(voucher(activity, "NEW20000").contains("70.000 VNĐ"));
		assertEquals("Bạn đang có 70.000 VNĐ", text(activity, R.id.txtMoney));
		assertEquals(70000, context.getSharedPreferences("MyFileRef", 0).getInt("MONEY_USER", 0));

		// Zeroing the saved balance shows that the refresh broadcast reloads 70000 from the
		// service, not from preferences.
		context.getSharedPreferences("MyFileRef", 0).edit().putInt("MONEY_USER", 0).commit();
		activity.sendBroadcast(new Intent("ACTION_REFRESH_TAI_KHOAN"));
		AppHost.settle();
		assertEquals("Bạn đang có 70.000 VNĐ", text(activity, R.id.txtMoney));
		assertEquals("Cập nhật tài khoản thành công!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachVoucherRefusalAndAnEmptyCodeGiveTheirMessage() {
		logInSeededUser();
		TaiKhoanActivity activity = open();
		assertEquals("Voucher đã qua sử dụng", voucher(activity, "USED10000"));
		assertEquals("Voucher hết hạn", voucher(activity, "OLD10000"));
		assertEquals("Sai mã", voucher(activity, "KHONGCO"));
		((EditText) activity.findViewById(R.id.txtVoucher)).setText("");
		activity.findViewById(R.id.btnNapVoucher).performClick();
		assertEquals("Vui lòng nhập đúng mã voucher!", ShadowToast.getTextOfLatestToast());
		// With the service stopped the voucher call fails and the connection message is shown in
		// the alert.
		service.stop();
		assertEquals("Chưa liên lạc được với server, kiểm tra internet và thử lại",
				voucher(activity, "NEW50000"));
	}

	@Test
	public void movesTheShelvesOpensTheTopUpAndLogsOut() {
		logInSeededUser();
		TaiKhoanActivity activity = open();
		activity.findViewById(R.id.btnNap).performClick();
		assertEquals(NapTheCaoActivity.class.getName(), shadowOf(activity).getNextStartedActivity()
				.getComponent().getClassName());
		activity.findViewById(R.id.btnMuaSach).performClick();
		// btnMuaSach asks for shelf 2 and imageList for shelf 0, each as ACTION_CHANGE_PAGE with
		// POSITION.
		assertEquals(2, lastPage());
		activity.findViewById(R.id.imageList).performClick();
		assertEquals(0, lastPage());

		// Logging out sets userID to 0 in preferences and removes the user's logged-in record.
		activity.findViewById(R.id.btnDangXuat).performClick();
		assertEquals(0, context.getSharedPreferences("MyFileRef", 0).getInt("userID", -1));
		assertEquals(null, Database.getInstance(context).getUserLogined(1));
	}

	@Test
	public void notLoggedInItSaysSoAndCloses() {
		TaiKhoanActivity activity = open();
		assertEquals("Chưa đăng nhập", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Scans every recorded broadcast so the latest ACTION_CHANGE_PAGE wins; -1 means none was
	 * sent.
	 */
	private static int lastPage() {
		int page = -1;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("ACTION_CHANGE_PAGE".equals(intent.getAction()))
				page = intent.getIntExtra("POSITION", -1);
		return page;
	}
}
