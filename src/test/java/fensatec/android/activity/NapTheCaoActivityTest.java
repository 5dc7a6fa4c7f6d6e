/*
 * Drives the card top-up screen: each run picks a carrier, enters a PIN and serial and presses the
 * charge button, then the tests check the toast, the balance the service reports and the last
 * broadcast sent. The ONLY_ADD_MONEY_TO_CARD extra chooses between a plain top-up, which refreshes
 * the account, and one that goes on to a wallet payment.
 */
package fensatec.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import fensatec.android.AppTest;
import fensatec.android.hesman.R;
import fensatec.android.utils.WebServices;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import host.AppHost;

public class NapTheCaoActivityTest extends AppTest {
	/**
	 * onlyTopUp fills the ONLY_ADD_MONEY_TO_CARD extra; the screen is created, filled and
	 * submitted, and background work settles before it is returned.
	 */
	private NapTheCaoActivity charge(boolean onlyTopUp, String pin, String serial) {
		NapTheCaoActivity activity = Robolectric.buildActivity(NapTheCaoActivity.class,
				new Intent().putExtra("ONLY_ADD_MONEY_TO_CARD", onlyTopUp)).setup().get();
		activity.findViewById(R.id.rdMobiFone).performClick();
		((EditText) activity.findViewById(R.id.txtMaTheCao)).setText(pin);
		((EditText) activity.findViewById(R.id.txtSerialTheCao)).setText(serial);
		activity.findViewById(R.id.btnNap).performClick();
		AppHost.settle();
		return activity;
	}

	@Test
	public void emptyFieldsAndTheGatewaysRefusalGiveTheirMessages() {
		logInSeededUser();
		charge(true, "", "SERI1");
		assertEquals("Vui lòng nhập đầy đủ thông tin", toast());
		// With no card value set on the service the card is refused, and the seeded balance stays
		// 50000.
		charge(true, "123456789", "SERI1");
		assertEquals("Mã thẻ nạp không đúng hoặc đã được sử dụng", toast());
		assertEquals(50000, (int) offMain(() -> new WebServices(context).getAccountBalance(1)));
	}

	@Test
	public void aPaidCardIsDepositedAndTheAccountOrThePaymentGoesOn() {
		logInSeededUser();
		// Each accepted card adds 20000: 50000 becomes 70000, then 90000.
		service.setCardCharge(20000);
		NapTheCaoActivity activity = charge(true, "123456789", "SERI1");
		assertEquals("Đã nạp 20.000 thành công!", toast());
		assertEquals(70000, (int) offMain(() -> new WebServices(context).getAccountBalance(1)));
		assertTrue(activity.isFinishing());
		assertEquals("ACTION_REFRESH_TAI_KHOAN", lastBroadcast());

		// With the extra false, the top-up is followed by the wallet-payment broadcast instead of
		// the account refresh.
		charge(false, "987654321", "SERI2");
		assertEquals(90000, (int) offMain(() -> new WebServices(context).getAccountBalance(1)));
		assertEquals("ACTION_THANH_TOAN_BANG_VI_SAP_BAO", lastBroadcast());
	}

	private static String lastBroadcast() {
		// Broadcasts are recorded in send order, so the last entry is the newest.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}
}
