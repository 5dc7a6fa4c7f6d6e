/*
 * Covers the two password screens. The forgot-password screen checks for an empty field, then asks
 * the service about the email and finishes after a reset is sent. The change-password screen
 * checks its form and the old password, then changes the password at the service and in the local
 * user table.
 */
package fensatec.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import fensatec.android.AppTest;
import fensatec.android.database.Database;
import fensatec.android.hesman.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;

public class PasswordScreensTest extends AppTest {
	@Test
	public void forgotPasswordAsksTheServiceForAKnownEmail() {
		RequestPasswordActivity activity = Robolectric.buildActivity(RequestPasswordActivity.class,
				new Intent().putExtra("email", "")).setup().get();
		// The empty-email check runs before any background work, so the toast is read without
		// settling.
		activity.findViewById(R.id.btnGui).performClick();
		assertEquals("Vui lòng nhập email", ShadowToast.getTextOfLatestToast());

		((EditText) activity.findViewById(R.id.txtEmail)).setText("nobody@hesman.example");
		activity.findViewById(R.id.btnGui).performClick();
		AppHost.settle();
		// An email the service doesn't know is reported, and the screen stays open.
		assertEquals("Email không tồn tại", ShadowToast.getTextOfLatestToast());

		((EditText) activity.findViewById(R.id.txtEmail)).setText("demo@hesman.example");
		activity.findViewById(R.id.btnGui).performClick();
		AppHost.settle();
		assertEquals("Mật khẩu mới đã được gửi tới email của bạn", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void changePasswordChecksTheFormAndChangesItAtTheServiceAndOnTheDevice() {
		logInSeededUser();
		ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class)
				.setup().get();
		assertEquals("Vui lòng nhập đầy đủ thông tin", change(activity, "123456", "", ""));
		assertEquals("Mật khẩu nhập lại không khớp", change(activity, "123456", "abcdef", "abcdeg"));
		assertEquals("Mật khẩu cũ không đúng", change(activity, "sai", "abcdef", "abcdef"));
		assertEquals("Đổi mật khẩu thành công", change(activity, "123456", "abcdef", "abcdef"));
		// After the change, the local user table accepts the new password for the seeded email.
		assertTrue(Database.getInstance(context).userIsExists("demo@hesman.example", "abcdef"));
	}

	/**
	 * Fills the old, new and repeated password fields, submits, settles and returns the newest
	 * toast.
	 */
	private static String change(ChangePasswordActivity activity, String old, String password,
			String repeat) {
		((EditText) activity.findViewById(R.id.txtOldPassword)).setText(old);
		((EditText) activity.findViewById(R.id.txtNewPassword)).setText(password);
		((EditText) activity.findViewById(R.id.txtRePassword)).setText(repeat);
		activity.findViewById(R.id.btnDoiMatKhau).performClick();
		AppHost.settle();
		return ShadowToast.getTextOfLatestToast();
	}
}
