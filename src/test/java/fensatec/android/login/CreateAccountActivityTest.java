/*
 * Checks the account form's validation messages one at a time, then checks a valid sign-up. The
 * register helper fills the three fields, submits, settles and returns the newest toast. A valid
 * form shows an activation dialog, and confirming it logs in the new user and opens the main
 * screen.
 */
package fensatec.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import fensatec.android.AppTest;
import fensatec.android.hesman.R;
import fensatec.android.main.MainActivity;

import java.text.Normalizer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;

public class CreateAccountActivityTest extends AppTest {
	/**
	 * The toast is normalized to NFC so the composed Vietnamese literals in the asserts compare
	 * equal however the marks were encoded. The result is null when no toast has been shown yet.
	 */
	private String register(CreateAccountActivity activity, String email, String password,
			String repeat) {
		((EditText) activity.findViewById(R.id.register_email)).setText(email);
		((EditText) activity.findViewById(R.id.register_password)).setText(password);
		((EditText) activity.findViewById(R.id.register_rePassword)).setText(repeat);
		activity.findViewById(R.id.btnDangKy).performClick();
		AppHost.settle();
		String toast = ShadowToast.getTextOfLatestToast();
		return toast == null ? null : Normalizer.normalize(toast, Normalizer.Form.NFC);
	}

	@Test
	public void eachCheckOfTheFormGivesItsMessage() {
		CreateAccountActivity activity = Robolectric.buildActivity(CreateAccountActivity.class)
				.setup().get();
		assertEquals("Vui lòng nhập địa chỉ email!", register(activity, "", "abcde", "abcde"));
		// A string without email form gets the same message as an empty one.
		assertEquals("Vui lòng nhập địa chỉ email!", register(activity, "not an email", "abcde", "abcde"));
		// Only the prefix is checked for an email that is already in use, because the message may
		// go on after it.
		assertTrue(register(activity, "demo@hesman.example", "abcde", "abcde").startsWith("Email đã được sử dụng."));
		// The username and the password must differ, so using the email as the password is
		// refused. These form messages end in a newline, which the expected strings include.
		assertEquals("Tên đăng nhập không được trùng mật khẩu.\n",
				register(activity, "new@hesman.example", "new@hesman.example", "new@hesman.example"));
		// "abcd" has 4 characters, one below the 5-character minimum.
		assertEquals("Mật khẩu từ 5 - 20 ký tự.\n", register(activity, "new@hesman.example", "abcd", "abcd"));
		assertEquals("Nhập lại mật khẩu không trùng.\n", register(activity, "new@hesman.example", "abcde", "abcdf"));
	}

	@Test
	public void aGoodFormCreatesTheAccountShowsTheActivationNoticeThenLogsIn() {
		CreateAccountActivity activity = Robolectric.buildActivity(CreateAccountActivity.class)
				.setup().get();
		register(activity, "new@hesman.example", "abcde", "abcde");
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());

		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		// The new account gets user id 2, after the seeded user 1, and is stored in the MyFileRef
		// preferences.
		assertEquals(2, context.getSharedPreferences("MyFileRef", 0).getInt("userID", 0));
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity()
				.getComponent().getClassName());
	}
}
