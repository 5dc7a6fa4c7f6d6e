/*
 * Stand-in for the NganLuong payment SDK (not served by any registry), a billing service that is
 * not rebuilt here: checkout gives the Intent of NganLuongCheckoutActivity, which answers unpaid
 * unless a test's own call to setPaid says otherwise.
 */
package com.peacesoft.nganluong;

import android.app.Activity;
import android.content.Intent;

public class NganLuong {
	private static final NganLuong instance = new NganLuong();
	static boolean paid;

	public static NganLuong getInstance() {
		return instance;
	}

	/** For tests only: whether the next checkouts answer paid. */
	public static void setPaid(boolean paid) {
		NganLuong.paid = paid;
	}

	public void initWithAppID(Activity activity, String appID, String appKey, int serviceID) {
	}

	public Intent checkout(Activity activity, NganLuongPayment payment) {
		return new Intent(activity, NganLuongCheckoutActivity.class)
				.putExtra("order_code", payment.orderCode);
	}
}
