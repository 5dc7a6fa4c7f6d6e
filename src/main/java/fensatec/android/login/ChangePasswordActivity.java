/*
 * Lets the logged-in user replace their password. The click listener checks the three fields on
 * the main thread. ChangeTask then sends the old and new password to the service in the
 * background. Only a true answer updates the local Database and closes the screen. The user id is
 * read once in onCreate and shared by the listener and the task.
 */
package fensatec.android.login;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import fensatec.android.database.Database;
import fensatec.android.hesman.R;
import fensatec.android.widgets.MyProgressDialog;

/**
 * Change password: the old, the new and the repeated password; the service (DoiMatKhau) changes
 * it for the logged-in user, and the kept user takes the new one.
 */
public class ChangePasswordActivity extends Activity {
	private EditText txtOld, txtNew, txtRepeat;
	private int userID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_change_password);
		// Falls back to 0 when no id is stored under "userID"; MainActivity reads the same key to
		// tell whether a user is logged in.
		userID = getSharedPreferences("MyFileRef", MODE_PRIVATE).getInt("userID", 0);
		txtOld = (EditText) findViewById(R.id.txtOldPassword);
		txtNew = (EditText) findViewById(R.id.txtNewPassword);
		txtRepeat = (EditText) findViewById(R.id.txtRePassword);
		findViewById(R.id.btnDoiMatKhau).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String old = txtOld.getText().toString(), password = txtNew.getText().toString();
				// Any empty field stops here before the two new entries are compared, so the
				// mismatch toast only appears when all three fields are filled.
				if (old.equals("") || password.equals("") || txtRepeat.getText().toString().equals(""))
					toast("Vui lòng nhập đầy đủ thông tin");
				else if (!password.equals(txtRepeat.getText().toString()))
					toast("Mật khẩu nhập lại không khớp");
				else
					new ChangeTask().execute(old, password);
			}
		});
	}

	private void toast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private class ChangeTask extends AsyncTask<String, Void, Boolean> {
		MyProgressDialog dialog;
		String password;

		@Override
		protected void onPreExecute() {
			dialog = MyProgressDialog.show(ChangePasswordActivity.this, "", "");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Kept in a field because onPostExecute, which runs on the main thread after this
			// returns, needs the new password to store it locally.
			password = params[1];
			return RequestPasswordActivity.askService("DoiMatKhau", "UserID", userID,
					"OldPassword", params[0], "NewPassword", password);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			if (result) {
				// Runs only after the service has answered true, so the kept password changes only
				// together with the remote one.
				Database.getInstance(ChangePasswordActivity.this).updatePassword(userID, password);
				toast("Đổi mật khẩu thành công");
				finish();
			} else
				toast("Mật khẩu cũ không đúng");
		}
	}
}
