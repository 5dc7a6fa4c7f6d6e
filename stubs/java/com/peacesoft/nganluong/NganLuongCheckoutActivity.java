/*
 * Stand-in for the NganLuong payment SDK's checkout screen (not served by any registry): it
 * answers at once with the extras token, error_code and error_msg, unpaid unless a test's own
 * call to NganLuong.setPaid said otherwise.
 */
package com.peacesoft.nganluong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NganLuongCheckoutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		result.putExtra("token", "NL-" + getIntent().getStringExtra("order_code"));
		if (NganLuong.paid) {
			result.putExtra("error_code", "00");
			result.putExtra("error_msg", "");
		} else {
			result.putExtra("error_code", "81");
			result.putExtra("error_msg", "Giao dịch chưa được thanh toán");
		}
		setResult(RESULT_OK, result);
		finish();
	}
}
