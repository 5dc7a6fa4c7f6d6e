/*
 * Sends a forgotten-password request for an email and reports the outcome; it also hosts
 * askService, the SOAP call that ChangePasswordActivity reuses. The email field is prefilled from
 * the caller's "email" extra, and the click handler only refuses an empty entry. RequestTask makes
 * the call off the main thread behind a progress dialog and closes the screen when the answer is
 * true.
 */
package fensatec.android.login;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import fensatec.android.cache.Cache;
import fensatec.android.hesman.R;
import fensatec.android.utils.WebServices;
import fensatec.android.widgets.MyProgressDialog;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/** Forgot password: asks the service (QuenMatKhau) to send a new password to the email. */
public class RequestPasswordActivity extends Activity {
	private EditText txtEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_request_password);
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		String email = getIntent().getStringExtra("email");
		// A missing extra leaves the field empty instead of null.
		txtEmail.setText(email == null ? "" : email);
		findViewById(R.id.btnGui).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed first, so an entry of only spaces counts as empty.
				String email = txtEmail.getText().toString().trim();
				if (email.equals(""))
					Toast.makeText(RequestPasswordActivity.this, "Vui lòng nhập email",
							Toast.LENGTH_SHORT).show();
				else
					new RequestTask().execute(email);
			}
		});
	}

	/** Calls a web method of the service with those names and values; true when it answers "true". */
	static boolean askService(String method, Object... properties) {
		// Properties are read as name, value pairs: even slots must be String names, and an odd
		// count reads past the array's end. For example, askService("QuenMatKhau", "Email", e)
		// sends Email, then SystemID and SPassword.
		SoapObject request = new SoapObject("http://tempuri.org/", method);
		for (int i = 0; i < properties.length; i += 2)
			request.addProperty((String) properties[i], properties[i + 1]);
		// The Cache credentials are appended after the caller's pairs on every call.
		request.addProperty("SystemID", Cache.systemID);
		request.addProperty("SPassword", Cache.sPassword);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		try {
			// The SOAP action is the namespace followed by the method name.
			new HttpTransportSE(Cache.URL, WebServices.TIMEOUT)
					.call("http://tempuri.org/" + method, envelope);
			// String.valueOf turns a null response into "null", so anything but the exact text
			// true, and any exception caught below, yields false.
			return "true".equals(String.valueOf(envelope.getResponse()));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private class RequestTask extends AsyncTask<String, Void, Boolean> {
		MyProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = MyProgressDialog.show(RequestPasswordActivity.this, "", "");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return askService("QuenMatKhau", "Email", params[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			if (result) {
				Toast.makeText(RequestPasswordActivity.this,
						"Mật khẩu mới đã được gửi tới email của bạn", Toast.LENGTH_LONG).show();
				finish();
			} else
				Toast.makeText(RequestPasswordActivity.this, "Email không tồn tại",
						Toast.LENGTH_SHORT).show();
		}
	}
}
