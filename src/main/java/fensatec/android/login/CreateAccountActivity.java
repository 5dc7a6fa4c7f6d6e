/*
 * Registers an email and password account through a SOAP web service and then signs the user in,
 * or signs in through a Facebook session or a Google+ flow whose result comes back as an
 * ACTION_RECEIVE_DATA broadcast. The register button validates the input locally, checks on a
 * background thread whether the email is free, then sends the registration call. Only after that
 * call succeeds does isRegisterSuccess let a second press, the notice's OK button or the back key
 * run xuLySauKhiDangKy. Each successful sign-in stores isLogin, userID and userKey in the
 * MyFileRef preferences, updates the login flags in the local Database and finishes the activity.
 * The Facebook and Google+ paths also build a per-user picture folder, sync the library, download
 * cover images into that folder and fetch the account balance.
 */
package fensatec.android.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.common.SignInButton;
import com.britevio.easyfacebookconnect.EasyLoginListener;
import com.britevio.easyfacebookconnect.ui.EasyFacebookFragmentActivity;

import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.hesman.R;
import fensatec.android.main.MainActivity;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.ThongTinThietBi;
import fensatec.android.objects.User;
import fensatec.android.utils.MyUtils;
import fensatec.android.utils.Utils;
import fensatec.android.utils.WebServices;
import fensatec.android.widgets.MyProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Extends EasyFacebookFragmentActivity, which provides the connect(), isConnected(),
 * getUserId_2(), getUserEmail() and getUserName() calls that the Facebook path uses without
 * defining them here.
 */
public class CreateAccountActivity extends EasyFacebookFragmentActivity {

	private static final String NAMESPACE = "http://tempuri.org/";

	/**
	 * Endpoint for the registration and KiemTraDangNhap calls; checkUsername declares its own
	 * local endpoint instead of using this one.
	 */
	private static final String URL = Cache.URL;

	/**
	 * Each SOAP_ACTION is NAMESPACE followed by its method name, and must stay in step with
	 * METHOD_NAME when either one changes.
	 */
	private static final String SOAP_ACTION = "http://tempuri.org/DangKy_A";

	private static final String METHOD_NAME = "DangKy_A";

	private static final String SOAP_ACTION_KTDN = "http://tempuri.org/KiemTraDangNhap";

	private static final String METHOD_NAME_KTDN = "KiemTraDangNhap";
	Database db;
	EditText txtEmail;
	EditText txtPassword2;
	EditText txtPassword;

	/**
	 * Sent as SystemID by the registration and availability calls, whereas the KiemTraDangNhap
	 * call sends WebServices.systemID.
	 */
	int SystemID = 1;
	/**
	 * Collects the validation text for one press; it is reset to "" after the toast, so a later
	 * press does not repeat old messages.
	 */
	String message = "";
	/**
	 * Becomes true only when the server answers the registration with "true"; from then on the
	 * register button and the back key continue to sign-in instead of registering again.
	 */
	private boolean isRegisterSuccess = false;
	private boolean isClicked = false;
	private Context context = this;
	private Activity activity = this;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	/**
	 * Set only by xuLySauKhiDangKy from a matching local row and kept between calls; the branches
	 * below test userId == 0 to choose updateUserIdEqualZero over setUserIsLogin.
	 */
	int userId = 0;
	private ImageView menuButton;
	private ImageView btnSearch;
	/**
	 * Set by taoLaiCache to the user's Images_AnPham folder; insertBitmap writes into it, so
	 * taoLaiCache has to run before any download.
	 */
	private File cacheDir;
	/**
	 * Captured when the register button is pressed and reused later by xuLySauKhiDangKy, after the
	 * dialog or a second press.
	 */
	String email;
	String password;
	Button btnDangKy, btnXoa;
	EmailValidator validator;
	private WebServices services;
	private DownloadImageTask task;
	/**
	 * Written by DongBoTask on its worker thread and read in its onPostExecute; it starts out
	 * empty, so offline runs download nothing.
	 */
	private ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, because Android rejects feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.activity_dangky);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.ic_launcher);

		// Holds the login state shared by every path in this class: isLogin, userID, userKey,
		// EMAIL, LOGIN_BY_FACEBOOK and MONEY_USER.
		sp = getSharedPreferences("MyFileRef", MODE_PRIVATE);
		editor = sp.edit();

		services = new WebServices(context);
		// Registered here so the Google+ result can arrive while this activity is alive; onDestroy
		// unregisters it.
		registerReceiver();

		txtEmail = (EditText) findViewById(R.id.register_email);
		txtPassword = (EditText) findViewById(R.id.register_password);
		txtPassword2 = (EditText) findViewById(R.id.register_rePassword);
		btnDangKy = (Button) findViewById(R.id.btnDangKy);
		btnXoa = (Button) findViewById(R.id.btnXoa);
		menuButton = (ImageView) findViewById(R.id.menuButton);
		btnSearch = (ImageView) findViewById(R.id.btnSearch);

		btnFacebook = (Button) findViewById(R.id.btnFacebook);
		btnGooglePlus = (SignInButton) findViewById(R.id.btnGooglePlus);

		// Replaces the SignInButton's built-in label by setting the text of its first TextView
		// child and then stopping.
		for (int i = 0; i < btnGooglePlus.getChildCount(); i++) {
			View v = btnGooglePlus.getChildAt(i);

			if (v instanceof TextView) {
				TextView tv = (TextView) v;
				tv.setText(getString(R.string.dangnhap));
				break;
			}
		}

		// The font from assets is applied to all three input fields.
		Typeface face = Typeface.createFromAsset(getAssets(),
				"fonts/DroidSansFallback.ttf");
		txtEmail.setTypeface(face);
		txtPassword.setTypeface(face);
		txtPassword2.setTypeface(face);

		validator = new EmailValidator();
		db = Database.getInstance(this);
		services = new WebServices(this);

		menuButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(CreateAccountActivity.this, "searching...",
						Toast.LENGTH_SHORT).show();
			}
		});

		// Clears only the two password fields and keeps the email.
		btnXoa.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				txtPassword.setText("");
				txtPassword2.setText("");
			}
		});

		// Before a successful registration this validates and registers; afterwards it finishes
		// the sign-in with the email and password captured here.
		btnDangKy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isRegisterSuccess) {
					if (MyUtils.checkInternetConnection(context)) {

						email = txtEmail.getText().toString();
						password = txtPassword.getText().toString();
						final String password2 = txtPassword2.getText().toString();

						// An empty email and a badly formed email show the same toast and both
						// clear and refocus the email field.
						if (email.equals("")) {
							Toast.makeText(CreateAccountActivity.this,
									"Vui lo\u0300ng nh\u00e2\u0323p \u0111i\u0323a chi\u0309 email!",
									Toast.LENGTH_LONG).show();
							txtEmail.setText("");
							txtEmail.requestFocus();
						} else {
							if (!validator.isEmailAddress(email)) {
								Toast.makeText(CreateAccountActivity.this,
										"Vui lo\u0300ng nh\u00e2\u0323p \u0111i\u0323a chi\u0309 email!",
										Toast.LENGTH_LONG).show();
								txtEmail.setText("");
								txtEmail.requestFocus();
							} else {
								// checkUsername does blocking network I/O, so it runs in
								// doInBackground and its result is handled on the UI thread.
								new AsyncTask<Void, Void, Boolean>() {
									@Override
									protected Boolean doInBackground(Void... params) {
										return checkUsername(email);
									}

									@Override
									protected void onPostExecute(Boolean available) {
										// The rules run as an else chain, so only the first one
										// that fails is reported: email free, password different
										// from the email, length 5 to 20 inclusive, then the
										// repeated password matching. For example, a 4-character
										// password reports the length rule, and the match is never
										// checked.
										Boolean check = true;
										if (!available) {
											message += "Email \u0111a\u0303 \u0111\u01b0\u01a1\u0323c s\u01b0\u0309 du\u0323ng."
													+ "\n" + "Xin th\u01b0\u0309 email kha\u0301c!";
											txtEmail.setText("");
											txtEmail.requestFocus();
											check = false;
										} else {
											if (email.equals(password)) {
												message += "T\u00ean \u0111\u0103ng nh\u00e2\u0323p kh\u00f4ng \u0111\u01b0\u01a1\u0323c tru\u0300ng m\u00e2\u0323t kh\u00e2\u0309u."
														+ "\n";
												check = false;
											} else {
												if (password.length() < 5
														|| password.length() > 20) {
													message += "M\u00e2\u0323t kh\u00e2\u0309u t\u01b0\u0300 5 - 20 ky\u0301 t\u01b0\u0323."
															+ "\n";
													check = false;
												} else {
													if (!password.equals(password2)) {
														message += "Nh\u00e2\u0323p l\u1ea1i m\u00e2\u0323t kh\u00e2\u0309u kh\u00f4ng tru\u0300ng."
																+ "\n";
														txtPassword2.setText("");
														txtPassword2.requestFocus();
														check = false;
													}
												}
											}
										}
										if (!check) {
											Toast.makeText(CreateAccountActivity.this,
													message, Toast.LENGTH_LONG).show();
											message = "";
										} else {
											// Reached only when every rule passes; sends the
											// registration while a progress dialog is shown.
											new AsyncTask<Void, Void, Boolean>() {

												// This field hides the activity's dialog field, so
												// this dialog is dismissed only in onPostExecute
												// below and not in onDestroy.
												private MyProgressDialog dialog;

												boolean kq = false;

												@Override
												protected void onPreExecute() {
													dialog = MyProgressDialog.show(
															CreateAccountActivity.this,
															null, null);
												}

												@Override
												protected Boolean doInBackground(
														Void... params) {
													// code for client to request a web
													// service on the sever
													SoapObject request = new SoapObject(
															NAMESPACE, METHOD_NAME);
													request.addProperty("Email", email);
													request.addProperty("Password",
															password);
													// FullName and Phone are sent empty because the form
													// does not collect them.
													request.addProperty("FullName", "");
													request.addProperty("Phone", "");
													request.addProperty("SystemID",
															SystemID);
													request.addProperty("SPassword",
															WebServices.sPassword);
													request.addProperty("RegisterOS", 3);
													request.addProperty("RegisterIP",
															Cache.getLocalIpAddress());

													SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
															SoapEnvelope.VER11);
													// dotNet makes ksoap2 serialize the parameters in
													// the form that .NET ASMX services expect.
													envelope.dotNet = true;
													envelope.setOutputSoapObject(request);

													// Timeout of 30 * 1000 = 30000 ms, the same as the
													// other SOAP calls here.
													HttpTransportSE se = new HttpTransportSE(
															URL, 30 * 1000);
													try {
														se.call(SOAP_ACTION, envelope);
														Object response = envelope
																.getResponse();
														// Only the literal reply "true" counts as success;
														// any other reply, or an exception, leaves kq false.
														if (response.toString().equals(
																"true"))
															kq = true;
													} catch (Exception ex) {
														ex.printStackTrace();
													}
													return kq;
												}

												@Override
												protected void onPostExecute(Boolean result) {
													// Success does not sign in yet: showTBKichHoat shows
													// a notice, and its OK button runs xuLySauKhiDangKy.
													if (result) {
														isRegisterSuccess = true;
														showTBKichHoat();
													} else
														Toast.makeText(
																getBaseContext(),
																"\u0110a\u0303 co\u0301 l\u00f4\u0303i trong qua\u0301 tri\u0300nh \u0111\u0103ng ky\u0301.\n Xin th\u01b0\u0309 la\u0323i !",
																Toast.LENGTH_LONG).show();
													if (dialog != null) {
														dialog.dismiss();
														dialog = null;
													}
												}
											}.execute();
										}
									}
								}.execute();
							}
						}
					} else {
						MyUtils.showThongBao(CreateAccountActivity.this);
					}
				} else {
					// A press after a successful registration skips validation and completes the
					// sign-in with the email and password captured on the earlier press.
					Toast.makeText(getBaseContext(),
							"\u0110a\u0303 \u0111\u0103ng k\u00fd th\u00e0nh c\u00f4ng!", Toast.LENGTH_LONG)
							.show();
					Intent intent = new Intent("finish.login");
					sendBroadcast(intent);
					xuLySauKhiDangKy(email, password);
				}
			}
		});

		btnFacebook.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MyUtils.checkInternetConnection(context)) {
					connect();
				} else
					MyUtils.showThongBao(activity);
			}
		});

		// LoginToGooglePlus is started without waiting for a result; this activity learns of a
		// Google+ sign-in only through the ACTION_RECEIVE_DATA receiver.
		btnGooglePlus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MyUtils.checkInternetConnection(context)) {
					Intent intent = new Intent(activity,
							LoginToGooglePlus.class);
					CreateAccountActivity.this.startActivity(intent);
				} else
					MyUtils.showThongBao(activity);
			}
		});
	}

	/**
	 * Signs in with the given credentials: from a matching local Database row if one has a
	 * positive id, otherwise through the KiemTraDangNhap call, whose reply is read as the server
	 * user id. The local branch finishes at once, and the server branch finishes after opening
	 * MainActivity.
	 */
	private void xuLySauKhiDangKy(final String email, final String password) {
		boolean b = db.userIsExists(email, password);
		if (b) {
			userId = db.getUserId(email, password);
		}
		// Positive only when a local row matched, either now or on an earlier call that left
		// userId set.
		if (userId > 0) {
			editor = sp.edit();
			editor.putBoolean("isLogin", true);
			editor.putInt("userID", userId);
			editor.putString("userKey", Cache.setUserKey(email));
			editor.commit();
			// setAllUserIsEndLogin(0) runs before setUserIsEndLogin(id, 1), so this user's flag is
			// the last one written.
			db.setUserIsLogin(sp.getInt("userID", 0), 1);
			db.setAllUserIsEndLogin(0);
			db.setUserIsEndLogin(sp.getInt("userID", 0), 1);
			// The device report is sent only when online and runs on a worker thread, so the
			// activity can finish without waiting for it.
			if (MyUtils.checkInternetConnection(context)) {
				ThongTinThietBi thietBi = new ThongTinThietBi();
				thietBi.setUserId(userId);
				thietBi.setModel(android.os.Build.MODEL);
				thietBi.setFirmwareVersion(android.os.Build.VERSION.RELEASE);
				thietBi.setManufacture(android.os.Build.MANUFACTURER);
				new AsyncTask<ThongTinThietBi, Void, Void>() {
					@Override
					protected Void doInBackground(ThongTinThietBi... params) {
						services.sendInformationDevice(params[0]);
						return null;
					}
				}.execute(thietBi);
			}

			boolean b2 = sp.getBoolean("isShopExist", false);
			Intent intent = new Intent("ACTION_CHANGE_LAYOUT");
			sendBroadcast(intent);
			Intent intent1 = new Intent("finish.login");
			sendBroadcast(intent1);
			finish();
		} else { // chưa ở trong DB, chứng tỏ lần đầu đăng nhập
			// No usable local row, so the credentials are checked against the server.
			if (MyUtils.checkInternetConnection(context)) {
				SoapObject request = new SoapObject(NAMESPACE,
						METHOD_NAME_KTDN);
				request.addProperty("Email", email);
				request.addProperty("Password", password);
				request.addProperty("SystemID", WebServices.systemID);
				request.addProperty("SPassword", WebServices.sPassword);

				// Final so that doInBackground can make the call and onPostExecute can read the
				// reply from the same envelope.
				final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);

				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// A failed call is only logged here; the failure shows up when
						// onPostExecute reads the response.
						HttpTransportSE se = new HttpTransportSE(URL, 30 * 1000);
						try {
							se.call(SOAP_ACTION_KTDN, envelope);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						try {
							Object response = envelope.getResponse();
							// The reply is parsed as the user id; a non-numeric reply makes
							// parseInt throw, and the catch below shows a retry toast.
							final int userID = Integer.parseInt(response.toString());
							// Zero or a negative id means the server rejected the credentials.
							if (userID > 0) {
								Toast.makeText(getBaseContext(),
										"Đăng nhập thành công!", Toast.LENGTH_LONG)
										.show();
								new AsyncTask<Void, Void, Void>() {
									private ArrayList<AnPhamSapBao> arrayAnPham;

									@Override
									protected Void doInBackground(Void... params) {
										ThongTinThietBi thietBi = new ThongTinThietBi();
										thietBi.setUserId(userID);
										thietBi.setModel(android.os.Build.MODEL);
										thietBi.setFirmwareVersion(android.os.Build.VERSION.RELEASE);
										thietBi.setManufacture(android.os.Build.MANUFACTURER);
										services.sendInformationDevice(thietBi);

										editor = sp.edit();
										editor.putBoolean("isLogin", true);
										editor.putInt("userID", userID);
										editor.putString("userKey",
												Cache.setUserKey(email));
										editor.commit();

										User user = new User();
										user.setUserID(userID);
										user.setEmail(email);
										user.setPassword(password);
										user.setIsLogin(1);
										user.setIsEndLogin(1);
										// b is false when no local row exists, so a new row is
										// inserted. When a row exists with userId still 0,
										// updateUserIdEqualZero gives it the server id; otherwise
										// the existing row is marked as logged in.
										if (!b) {
											db.insertUser(user);
										} else {
											if (userId == 0) {
												db.updateUserIdEqualZero(user);
											} else
												db.setUserIsLogin(
														sp.getInt("userID", 0), 1);
										}
										db.setAllUserIsEndLogin(0);
										db.setUserIsEndLogin(sp.getInt("userID", 0), 1);
										// Runs in this same background step, so MainActivity opens
										// only after the library sync has returned.
										services.dongBo_myLibrary(-1,
												sp.getInt("userID", 0));
										return null;
									}

									@Override
									protected void onPostExecute(Void result) {
										super.onPostExecute(result);
										Intent intent = new Intent("finish.login");
										sendBroadcast(intent);
										Intent intent1 = new Intent(
												CreateAccountActivity.this,
												MainActivity.class);
										startActivity(intent1);
										if (dialog != null) {
											dialog.dismiss();
											dialog = null;
										}
										finish();
									}

									@Override
									protected void onPreExecute() {
										super.onPreExecute();
										// Uses the activity-level dialog, so onDestroy can also
										// dismiss it if the activity goes away mid-login.
										dialog = MyProgressDialog.show(
												CreateAccountActivity.this, "",
												"Đang xử lý...");
									}
								}.execute();
							} else
								Toast.makeText(
										getBaseContext(),
										"Tên đăng nhập hoặc mật khẩu không đúng!",
										Toast.LENGTH_LONG).show();
						} catch (Exception ex) {
							ex.printStackTrace();
							Toast.makeText(getBaseContext(), "Vui lòng thử lại!",
									Toast.LENGTH_LONG).show();
						}
					}
				}.execute();
			} else {
				MyUtils.showThongBao(this);
			}
		}
	}

	/**
	 * Returns true when the email is free. The server answers "true" for a taken email, so the
	 * value is inverted. Offline or on any exception the result stays false, which the caller
	 * reports as an email already in use. For example, a server reply of "true" gives false, and
	 * the "email used" message is shown.
	 */
	public Boolean checkUsername(String Email) {
		Boolean result = false;
		if (MyUtils.checkInternetConnection(context)) {
			// code for client to request a web service on the sever
			SoapObject request;

			// These locals hide the class constants of the same names for this call only.
			String NAMESPACE = "http://tempuri.org/";
			String URL = "http://ws.service.example/MobileWS/MobileService.asmx";
			String SOAP_ACTION = "http://tempuri.org/KiemTraTenDangNhap";
			String METHOD_NAME = "KiemTraTenDangNhap";

			request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("Email", Email);
			request.addProperty("SystemID", SystemID);
			request.addProperty("SPassword", WebServices.sPassword);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE httpTransport = new HttpTransportSE(URL, 30 * 1000);
			try {
				httpTransport.call(SOAP_ACTION, envelope);
				Object response = envelope.getResponse();
				if (response.toString().equals("true")) {
					result = false; // không có thể sử dụng được.
				} else
					result = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Shows the post-registration notice from layout_thongbao_kichhoat. OK dismisses it,
	 * broadcasts finish.login and signs in with the email and password captured at registration.
	 */
	private void showTBKichHoat() {
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.layout_thongbao_kichhoat, null);

		new AlertDialog.Builder(this)
				.setTitle("Thông báo")
				.setView(view)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								Intent intent = new Intent("finish.login");
								sendBroadcast(intent);
								xuLySauKhiDangKy(email, password);
							}
						}).show();
	}

	/**
	 * Stays null until registerReceiver runs, which is why onDestroy checks it before
	 * unregistering.
	 */
	private BroadcastReceiver receiver = null;
	private Button btnFacebook;
	private SignInButton btnGooglePlus;
	/**
	 * Progress dialog for the server login in xuLySauKhiDangKy; it is shared with onDestroy so it
	 * can be dismissed if the activity is destroyed first.
	 */
	private MyProgressDialog dialog;

	/**
	 * Unregisters the receiver and dismisses the shared dialog, so no broadcast or dialog window
	 * outlives the activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null)
			unregisterReceiver(receiver);
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isRegisterSuccess) {
				Intent intent = new Intent("finish.login");
				sendBroadcast(intent);
				xuLySauKhiDangKy(email, password);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * With an open Facebook session, the sign-in steps run right away; otherwise the inherited
	 * connect(listener) opens one and onSuccess repeats the same steps. getUserID is called
	 * directly on the calling thread in both cases.
	 */
	private void connect() {
		if (isConnected()) {
			int userID = services.getUserID(getUserId_2(), getUserEmail(),
					getUserName(), "Facebook");
			editor = sp.edit();
			editor.putBoolean("isLogin", true);
			// userID has to be committed before taoLaiCache and the Database calls, because they
			// read it back from preferences.
			editor.putInt("userID", userID);
			editor.putString("EMAIL", getUserEmail());
			editor.putString("userKey", Cache.setUserKey(getUserEmail()));
			editor.putBoolean("LOGIN_BY_FACEBOOK", true);
			editor.commit();

			User user = new User();
			user.setUserID(userID);
			user.setEmail(getUserEmail());
			user.setPassword("");
			user.setIsLogin(1);
			user.setIsEndLogin(1);

			new SendToServer().execute(userID);

			// Builds the picture folder that DongBoTask's downloads write into, so it must come
			// before DongBoTask.
			taoLaiCache();

			// Social accounts are stored with an empty password, so the lookup matches on the
			// email and "".
			boolean b = db.userIsExists(getUserEmail(), "");
			if (!b)
				db.insertUser(user);
			else {
				if (userId == 0) {
					db.updateUserIdEqualZero(user);
				} else
					db.setUserIsLogin(sp.getInt("userID", 0), 1);
			}

			db.setAllUserIsEndLogin(0);
			db.setUserIsEndLogin(sp.getInt("userID", 0), 1);
			// Syncs the library and then downloads cover images for the synced rows into cacheDir.
			new DongBoTask().execute();

			Toast.makeText(activity, "Đăng nhập thành công!", Toast.LENGTH_LONG)
					.show();
			xuLyKhiLoginThanhCong();
		} else
			connect(new EasyLoginListener() {
				// Shown in onStart and dismissed in onFinish.
				ProgressDialog progressDialog;

				@Override
				public void onStart() {
					super.onStart();
					progressDialog = new ProgressDialog(activity);
					progressDialog.setIndeterminate(true);
					progressDialog.setMessage("Đang đăng nhập...");
					progressDialog.show();
				}

				@Override
				public void onSuccess(Response response) {
					super.onSuccess(response);
					Toast.makeText(activity, "Đăng nhập thành công!",
							Toast.LENGTH_LONG).show();

					int userID = services.getUserID(getUserId_2(),
							getUserEmail(), getUserName(), "Facebook");
					editor = sp.edit();
					editor.putBoolean("isLogin", true);
					editor.putInt("userID", userID);
					editor.putString("EMAIL", getUserEmail());
					editor.putString("userKey",
							Cache.setUserKey(getUserEmail()));
					editor.putBoolean("LOGIN_BY_FACEBOOK", true);
					editor.commit();

					User user = new User();
					user.setUserID(userID);
					user.setEmail(getUserEmail());
					user.setPassword("");
					user.setIsLogin(1);
					user.setIsEndLogin(1);

					new SendToServer().execute(userID);

					taoLaiCache();

					boolean b = db.userIsExists(getUserEmail(), "");
					if (!b)
						db.insertUser(user);
					else {
						if (userId == 0) {
							db.updateUserIdEqualZero(user);
						} else
							db.setUserIsLogin(sp.getInt("userID", 0), 1);
					}

					db.setAllUserIsEndLogin(0);
					db.setUserIsEndLogin(sp.getInt("userID", 0), 1);
					new DongBoTask().execute();

					Toast.makeText(activity, "Đăng nhập thành công!",
							Toast.LENGTH_LONG).show();

					xuLyKhiLoginThanhCong();
				}

				@Override
				public void onError(FacebookRequestError error) {
					super.onError(error);
				}

				@Override
				public void onClosedLoginFailed(Session session,
						SessionState state, Exception exception) {
					super.onClosedLoginFailed(session, state, exception);
				}

				@Override
				public void onCreated(Session session, SessionState state,
						Exception exception) {
					super.onCreated(session, state, exception);
				}

				@Override
				public void onClosed(Session session, SessionState state,
						Exception exception) {
					super.onClosed(session, state, exception);
				}

				@Override
				public void onFinish() {
					super.onFinish();
					progressDialog.dismiss();
				}
			});
	}

	/**
	 * Creates each level of <external files>/Pictures/<userID>/Images_AnPham as needed and leaves
	 * cacheDir pointing at the innermost one; for example, userID 42 gives
	 * Pictures/42/Images_AnPham. The userID comes from preferences, so it has to be committed
	 * first.
	 */
	private void taoLaiCache() {
		cacheDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				sp.getInt("userID", 0) + "");
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		cacheDir = new File(cacheDir, "Images_AnPham");

		if (!cacheDir.exists())
			cacheDir.mkdirs();

	}

	/**
	 * Downloads one cover image to cacheDir under getTenHinh(). An existing file is kept and not
	 * fetched again. Backslashes in the URL become forward slashes, so a\b.jpg is requested as
	 * a/b.jpg. BufferedHttpEntity reads the whole body into memory before it is copied to the
	 * file. Any exception is logged and the item is skipped.
	 */
	private void insertBitmap(AnPhamSapBao ap) {
		String urlStr = ap.getHinhDaiDien();
		File f = new File(cacheDir, ap.getTenHinh());

		try {
			if (!f.exists()) {
				if (MyUtils.checkInternetConnection(context)) {
					URL url = new URL(urlStr.replace("\\", "/"));
					HttpGet httpRequest = null;
					try {
						httpRequest = new HttpGet(url.toURI());
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response = httpclient
							.execute(httpRequest);
					HttpEntity entity = response.getEntity();
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
							entity);
					InputStream is = bufHttpEntity.getContent();

					OutputStream os = new FileOutputStream(f);

					try {
						Utils.CopyStream(is, os);
					} finally {
						// Both streams are closed in finally, so an error during the copy does not
						// leave them open.
						os.close();

						is.close();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Broadcasts ACTION_CHANGE_LAYOUT and ACTION_REFRESH_LIST, starts the balance fetch and
	 * finishes. SetMoney keeps running after finish because AsyncTask is not tied to the activity
	 * lifecycle.
	 */
	private void xuLyKhiLoginThanhCong() {
		Intent intent = new Intent("ACTION_CHANGE_LAYOUT");
		sendBroadcast(intent);
		Intent intent1 = new Intent("ACTION_REFRESH_LIST");
		sendBroadcast(intent1);
		new SetMoney().execute();
		finish();
	}

	/**
	 * Fetches the balance for the stored userID; a negative value leaves the stored MONEY_USER
	 * unchanged.
	 */
	private class SetMoney extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			if (MyUtils.checkInternetConnection(context)) {
				int money = services.getAccountBalance(sp.getInt("userID", 0));
				if (money >= 0) {
					editor = sp.edit();
					editor.putInt("MONEY_USER", money);
					editor.commit();
				}
			}
			return null;
		}
	}

	/**
	 * Handles the Google+ result. The broadcast is delivered only from senders holding
	 * LoginActivity.PERMISSION_RECEIVE_DATA, and it is ignored unless both the ID and EMAIL extras
	 * are present. getUserID runs on a worker thread, and a positive id then goes through the same
	 * preference keys, Database updates, sync and finish as the Facebook path.
	 */
	private void registerReceiver() {
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(ACTION_RECEIVE_DATA)) {
					Bundle b = intent.getExtras();
					if (b != null) {
						final String id = b.getString("ID");
						final String email = b.getString("EMAIL");
						if (id != null && email != null) {
							new AsyncTask<Void, Void, Integer>() {
								@Override
								protected Integer doInBackground(Void... params) {
									int userID = services.getUserID(id, email, "",
											"Google Plus");
									return userID;
								}

								@Override
								protected void onPostExecute(Integer userID) {
									if (userID > 0) {
										editor = sp.edit();
										editor.putBoolean("isLogin", true);
										editor.putInt("userID", userID);
										editor.putString("EMAIL", email);
										editor.putString("userKey",
												Cache.setUserKey(email));
										editor.putBoolean("LOGIN_BY_FACEBOOK", true);
										editor.commit();

										taoLaiCache();

										User user = new User();
										user.setUserID(userID);
										user.setEmail(email);
										user.setPassword("");
										user.setIsLogin(1);
										user.setIsEndLogin(1);

										new SendToServer().execute(userID);
								
										boolean kq = db.userIsExists(email, "");
										if (!kq) {
											db.insertUser(user);
										} else {
											// A matching row with userId still 0 gets the server
											// id through updateUserIdEqualZero; otherwise the
											// stored user is marked as logged in.
											if (userId == 0) {
												db.updateUserIdEqualZero(user);
											} else
												db.setUserIsLogin(
														sp.getInt("userID", 0), 1);
										}

										db.setAllUserIsEndLogin(0);
										db.setUserIsEndLogin(sp.getInt("userID", 0), 1);
										new DongBoTask().execute();

										Toast.makeText(activity,
												"Đăng nhập thành công!",
												Toast.LENGTH_LONG).show();
										xuLyKhiLoginThanhCong();
									} else {
										Toast.makeText(activity,
												"Vui lòng thử lại!",
												Toast.LENGTH_LONG).show();
									}
								}
							}.execute();
						}
					}
				}
			}
		};
		registerReceiver(receiver, new IntentFilter(ACTION_RECEIVE_DATA),
				LoginActivity.PERMISSION_RECEIVE_DATA, null);
	}

	/**
	 * Public so the sender of the Google+ result can build a matching intent.
	 */
	public static final String ACTION_RECEIVE_DATA = "ACTION_RECEIVE_DATA";

	/**
	 * When online, syncs the library for the stored userID, then loads that user's anpham rows
	 * with isremove 0 and maloaianpham 3, newest ngayphathanh first. onPostExecute hands the list
	 * to DownloadImageTask.
	 */
	private class DongBoTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (MyUtils.checkInternetConnection(context)) {
				services.dongBo_myLibrary(-1, sp.getInt("userID", 0));

				String sql = "select distinct * "
						+ " from anpham " + " where isremove=0 "
						+ " and userid=" + sp.getInt("userID", 0)
						+ " and maloaianpham=3"
						+ " order by ngayphathanh desc";
				// The query inserts only the stored integer userID, and no text entered by the
				// user.
				arrayAnPham = db.getAllAnPham_Follow(sql); // tu sql

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			task = new DownloadImageTask();
			if (arrayAnPham != null)
				task.execute(arrayAnPham);
		}
	}

	/**
	 * Downloads the covers one at a time through insertBitmap and checks isCancelled before each
	 * one, so a cancel stops it between files.
	 */
	private class DownloadImageTask extends
			AsyncTask<ArrayList<AnPhamSapBao>, Void, Void> {

		@Override
		protected Void doInBackground(final ArrayList<AnPhamSapBao>... params) {

			for (int i = 0; i < params[0].size(); i++) {
				final AnPhamSapBao ap = params[0].get(i);
				if (!isCancelled()) {
					insertBitmap(ap);
				}
			}
			return null;
		}
	}

	/**
	 * Sends model, firmware release and manufacturer for the given user id in the background; it
	 * sends nothing when offline.
	 */
	private class SendToServer extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			int userID = params[0];
			if (MyUtils.checkInternetConnection(context)) {
				ThongTinThietBi thietBi = new ThongTinThietBi();
				thietBi.setUserId(userID);
				thietBi.setModel(android.os.Build.MODEL);
				thietBi.setFirmwareVersion(android.os.Build.VERSION.RELEASE);
				thietBi.setManufacture(android.os.Build.MANUFACTURER);
				services.sendInformationDevice(thietBi);
			}
			return null;
		}
	}
}
