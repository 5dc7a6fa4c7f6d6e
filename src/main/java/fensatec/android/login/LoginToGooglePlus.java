package fensatec.android.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Google sign-in: takes the device's Google account and broadcasts ACTION_RECEIVE_DATA with its
 * ID and EMAIL to the login screens, then closes; with no account it says so and closes.
 */
public class LoginToGooglePlus extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		if (accounts.length > 0) {
			Intent intent = new Intent(LoginActivity.ACTION_RECEIVE_DATA);
			intent.putExtra("ID", accounts[0].name);
			intent.putExtra("EMAIL", accounts[0].name);
			sendBroadcast(intent, LoginActivity.PERMISSION_RECEIVE_DATA);
		} else
			Toast.makeText(this, "Không tìm thấy tài khoản Google trên máy", Toast.LENGTH_LONG)
					.show();
		finish();
	}
}
