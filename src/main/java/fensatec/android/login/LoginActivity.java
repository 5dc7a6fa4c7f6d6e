/*
 * Signs a user in through one of three routes: email and password, checked against the local
 * Database first and then by the KiemTraDangNhap SOAP call; Facebook, through the helpers
 * inherited from EasyFacebookFragmentActivity; or Google Plus, whose account data comes back as an
 * ACTION_RECEIVE_DATA broadcast. Each successful route records isLogin, userID and userKey in the
 * "MyFileRef" preferences, calls taoLaiCache, marks the user's local row as logged in and last
 * logged in, starts SendToServer, and ends in xuLyKhiLoginThanhCong, which notifies other screens
 * and finishes the activity. The network routes also synchronise the user's library and download
 * cover images into cacheDir. That download only works after taoLaiCache has set cacheDir. The
 * routes share state through the sp preferences, the editor field, cacheDir, arrayAnPham and the
 * userId field.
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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.common.SignInButton;
import com.britevio.easyfacebookconnect.EasyLoginListener;
import com.britevio.easyfacebookconnect.ui.EasyFacebookFragmentActivity;

import fensatec.android.activity.OrderActivity;
import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.explore.ExploreActivity;
import fensatec.android.hesman.R;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.ThongTinThietBi;
import fensatec.android.objects.User;
import fensatec.android.search.SearchActivity;
import fensatec.android.show.PreViewActivity;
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * The Facebook helpers called below (isConnected, connect with a listener, getUserId_2,
 * getUserEmail, getUserName) are not defined in this class and come from
 * EasyFacebookFragmentActivity.
 */
public class LoginActivity extends EasyFacebookFragmentActivity {
	private EditText txtEmail, txtPassword;
	private Button btnLogin, btnforgotPassword, btnCreateAccount,
			btnThoat, btnFacebook;
	private SignInButton btnGooglePlus;
	private MyProgressDialog dialog;
	private ArrayList<AnPhamSapBao> arrayLibrary = new ArrayList<AnPhamSapBao>();
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private int size = 0, soluong = 0;
	private Database db;
	/**
	 * Stays null until taoLaiCache runs; insertBitmap writes each image file under whatever
	 * directory it holds at that moment.
	 */
	private File cacheDir;
	/**
	 * Filled on background threads, either from the local database after a library sync or by
	 * DongBoTask, and then handed to DownloadImageTask.
	 */
	private ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();
	private TextView email, password;
	private int maAnPham;
	private WebServices getWebServices;
	private DownloadImageTask task;
	/**
	 * Set only when the email and password typed into this screen match a local row; it stays 0
	 * otherwise. The SOAP, Facebook and Google handlers read this field, not the server's id, to
	 * choose between updateUserIdEqualZero and setUserIsLogin.
	 */
	private int userId = 0;
	private ImageView btnSearch, icon, sapBao, khamPha;
	public static final int MY_ACTIVITYS_AUTH_REQUEST_CODE = 1;
	/**
	 * Endpoint of the SOAP service; the value is taken from Cache.
	 */
	private static final String URL = Cache.URL; 
	private static final String METHOD_NAME = "KiemTraDangNhap";
	private static final String NAMESPACE = "http://tempuri.org/";
	/**
	 * Must equal NAMESPACE followed by METHOD_NAME, because the service dispatches on this action
	 * header.
	 */
	private static final String SOAP_ACTION = "http://tempuri.org/KiemTraDangNhap";
	private PropertyInfo para;
	public static final int REQUEST_CODE_PLUS_CLIENT_FRAGMENT = 0;
	private WebServices services;
	/**
	 * Kept so that anonymous listeners and tasks can reach the activity, since inside them this
	 * refers to the inner object.
	 */
	private Context context = this;
	private Activity activity = this;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance when the framework asks to retain
	 * state across a configuration change.
	 */
	private boolean isOnRetainNonConfigurationInstance = false;
	// Hệ thông tự đong menu
	private LinearLayout linearMenu;
	/**
	 * Runs the auto-hide runnable on the main thread. showMenu posts it, and hideMenu removes any
	 * pending post.
	 */
	private Handler handler = new Handler();
	private String activityName;

	/**
	 * Fires Cache.timeout milliseconds after showMenu and closes the footer menu.
	 */
	private Runnable runnable = new Runnable() { 
		@Override
		public void run() {
			hideMenu();
		}
	};

	/**
	 * Looks up the package by the fixed name given, hashes each of its signing certificates with
	 * SHA, and logs each digest in Base64. A missing package or algorithm is only logged, and
	 * nothing is returned.
	 */
	private void checkID() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					"fensatec.android.cotichdzui",
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.e("AppID: ",
						Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Test", e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			Log.e("Test", e.getMessage());
		}
	}

	/**
	 * Binds the views, reads the launch extras, registers the broadcast receiver, pre-fills the
	 * last account and attaches a click handler to every button. A handler only runs after the
	 * user taps, so sp has been assigned by then.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_login);

		getWebServices = new WebServices(this);
		db = Database.getInstance(this);

		linearMenu = (LinearLayout) findViewById(R.id.linear_footer);
		btnThoat = (Button) findViewById(R.id.btnThoat);
		icon = (ImageView) findViewById(R.id.imgLogin);
		btnSearch = (ImageView) findViewById(R.id.btnSearch);
		btnFacebook = (Button) findViewById(R.id.btnFacebook);
		btnGooglePlus = (SignInButton) findViewById(R.id.btnGooglePlus);

		// Replaces the label of the first TextView child of the Google sign-in button; break stops
		// after that child, so any later text children keep their text.
		for (int i = 0; i < btnGooglePlus.getChildCount(); i++) {
			View v = btnGooglePlus.getChildAt(i);

			if (v instanceof TextView) {
				TextView tv = (TextView) v;
				tv.setText(getString(R.string.dangnhap));
				break;
			}
		}

		services = new WebServices(this);

		Bundle bundle = getIntent().getExtras();
		// A caller that passes any extras must include fromActivity, because toString is called on
		// it without a null check. The name is compared later in xuLyKhiLoginThanhCong.
		if (bundle != null) {
			activityName = bundle.getCharSequence("fromActivity").toString();
			maAnPham = bundle.getInt("maAnPham");
		}

		registerReceiver();

		// Private preferences shared with other screens through keys such as isLogin, userID,
		// userKey, typeScreen, isShopExist and MONEY_USER.
		sp = getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);

		txtEmail = (EditText) findViewById(R.id.login_username);
		txtPassword = (EditText) findViewById(R.id.login_password);

		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/DroidSansFallback.ttf");

		txtEmail.setTypeface(face);
		txtPassword.setTypeface(face);

		txtEmail.setText("");
		txtPassword.setText("");

		btnLogin = (Button) findViewById(R.id.login_submit);
		btnforgotPassword = (Button) findViewById(R.id.login_forgot_password);
		btnCreateAccount = (Button) findViewById(R.id.create_account);

		// Load tài khoản người dùng trước đó
		User user = db.getUserEndLogin(1);

		// Pre-fills only an account flagged as the last login whose stored password is not empty.
		// Social accounts are saved with "" as the password, so a last login through Facebook or
		// Google leaves the field blank.
		if (user != null) {
			if (!user.getPassword().equals("")) {
				txtEmail.setText(user.getEmail());
				txtPassword.setText("");
				txtPassword.requestFocus();
			}
		}

		// Mặc định ẩn bàn phím ảo
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Together with SOFT_INPUT_STATE_ALWAYS_HIDDEN, this keeps the keyboard closed even though
		// focus may have moved to the password field.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtEmail.getWindowToken(), 1);

		// Nút quay lại ở phần header
		if (icon != null) {
			// The header icon acts as a back button and simply closes this screen.
			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		// Footer buttons are wired only for screen types 1 and 2. For type 0 the footer is toggled
		// with the menu key instead (see onKeyDown).
		if (sp.getInt("typeScreen", 0) == 2 || sp.getInt("typeScreen", 0) == 1) {
			sapBao = (ImageView) findViewById(R.id.sapBaoButton);
			khamPha = (ImageView) findViewById(R.id.khamPhaButton);

			if (sapBao != null) {
				sapBao.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (checkInternetConnection()) {
							if (!sp.getBoolean("isShopExist", false))
								finish();
							else
								finish();
						} else {
							showThongBao();
						}
					}
				});
			}

			if (khamPha != null) {
				khamPha.setVisibility(View.GONE);
				khamPha.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (checkInternetConnection()) {
							// Closes any open explore and featured-category screens first, so that
							// the ExploreActivity started below is the only instance.
							Intent intent = new Intent("finish.explore");
							sendBroadcast(intent);

							Intent intent2 = new Intent("finish.chuyenmuc_noibat");
							sendBroadcast(intent2);

							Intent intent3 = new Intent(LoginActivity.this,
									ExploreActivity.class);
							startActivity(intent3);
							finish();
						} else {
							showThongBao();
						}
					}
				});
			}

		}

		// Tries the offline check first: if the local database knows this email and password, the
		// user is signed in without a network round trip. Only otherwise is the SOAP service
		// asked.
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String email = txtEmail.getText().toString();
				final String password = txtPassword.getText().toString();

				if (!email.equals("") && !password.equals("")) 
				{
					// The result is captured as final because the nested SOAP task later uses it
					// to decide between inserting a new row and updating an existing one.
					final boolean b = db.userIsExists(email, password);
					if (b && !email.equals("") && !password.equals("")) {
						userId = db.getUserId(email, password);
					}

					if (userId > 0) {
						editor = sp.edit();
						editor.putBoolean("isLogin", true);
						editor.putInt("userID", userId);
						editor.putString("userKey",
								Cache.setUserKey(email));
						editor.commit();

						// taoLaiCache reads userID from the preferences, so it must run after the
						// commit above, or the cache folder would be built for the old id.
						taoLaiCache();

						// The order matters: first every row's last-login flag is cleared, then it
						// is set on this user. Reversing the two calls would leave no row flagged,
						// and getUserEndLogin would then find nothing on the next launch.
						db.setUserIsLogin(sp.getInt("userID", 0), 1);
						db.setAllUserIsEndLogin(0);
						db.setUserIsEndLogin(sp.getInt("userID", 0), 1);

						new SendToServer().execute(userId);
						xuLyKhiLoginThanhCong();
					}				
					else 
					{
						if (checkInternetConnection()) 
						{
							// The property names must match the parameters of the KiemTraDangNhap
							// operation. Email and password are concatenated with "" so that a
							// String is always sent.
							SoapObject soapObject = new SoapObject(NAMESPACE,METHOD_NAME);
							soapObject.addProperty("Email", "" + email);
							soapObject.addProperty("Password", "" + password);
							soapObject.addProperty("SystemID", WebServices.systemID);
							soapObject.addProperty("SPassword", WebServices.sPassword);

							final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
									SoapEnvelope.VER11);
							// dotNet makes ksoap2 write the body in the namespace-qualified form
							// that .NET web services expect.
							envelope.dotNet = true;
							envelope.setOutputSoapObject(soapObject);

							new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(Void... params) {
									// Exceptions are only printed here. After a failed call,
									// reading the response in onPostExecute throws and lands in
									// the catch that shows the retry toast.
									HttpTransportSE httpTransport = new HttpTransportSE(URL,WebServices.TIMEOUT);
									try {
										httpTransport.call(SOAP_ACTION, envelope);
									} catch (Exception e) 
									{
										e.printStackTrace();
									}
									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									try 
									{
										Object response = envelope.getResponse();
										// The reply must be a plain integer. For example, "57"
										// signs in user 57, while "0" or a negative value shows
										// the wrong-credentials toast, and a non-numeric reply
										// throws into the catch below.
										final int userID = Integer.parseInt(response.toString());
								
										if (userID > 0) 
										{
											Toast.makeText(getBaseContext(),"Đăng nhập thành công!",Toast.LENGTH_LONG).show();
											// Does the local bookkeeping and library sync off the
											// main thread, with a progress dialog shown in
											// onPreExecute and dismissed in onPostExecute before
											// xuLyKhiLoginThanhCong closes the screen.
											new AsyncTask<Void, Void, Void>() 
											{
												@Override
												protected Void doInBackground(
														Void... params) 
												{
													new SendToServer().execute(userID);

													editor = sp.edit();
													editor.putBoolean("isLogin", true);
													editor.putInt("userID", userID);
													editor.putString("userKey",Cache.setUserKey(email));
													editor.commit();
											
													taoLaiCache();

													User user = new User();
													user.setUserID(userID);
													user.setEmail(email);
													user.setPassword(password);
													user.setIsLogin(1);
													user.setIsEndLogin(1);

													// There are three cases. If no local row matched,
													// the account is inserted. If a row matched but had
													// no id (userId still 0), that row gets the server
													// id. Otherwise the existing row is only marked as
													// logged in.
													if (!b)
														db.insertUser(user);
													else {
														if (userId == 0)
															db.updateUserIdEqualZero(user);
														else
															db.setUserIsLogin(sp.getInt("userID",0), 1);
													}

													db.setAllUserIsEndLogin(0);
													db.setUserIsEndLogin(sp.getInt("userID", 0),1);

													if (checkInternetConnection()) {
														// Pulls the user's library from the server into the
														// local database, then reads the local rows back so
														// their cover images can be downloaded.
														getWebServices.dongBo_myLibrary(-1,sp.getInt("userID", 0));
														String sql = "select distinct"
																+ " * "
																+ " from anpham " 
																+ " where isremove=0 "
																+ " and userid="+ sp.getInt("userID", 0)
																+ " and maloaianpham=3 order by ngayphathanh desc";
														arrayAnPham = db.getAllAnPhamSapBao(sp.getInt("userID",0));
														// The download writes into cacheDir, which
														// taoLaiCache set a few lines above for this user.
														task = new DownloadImageTask();
														task.execute(arrayAnPham);
													}
													return null;
												}

												@Override
												protected void onPostExecute(Void result) {
													super.onPostExecute(result);
													if (dialog != null) {
														dialog.dismiss();
														dialog = null;
													}
													xuLyKhiLoginThanhCong();
												}

												@Override
												protected void onPreExecute() {
													super.onPreExecute();
													dialog = MyProgressDialog.show(LoginActivity.this,"", "Đang xử lý...");
												}

											}.execute();
										}
										else
											Toast.makeText(getBaseContext(),"Tên đăng nhập hoặc mật khẩu không đúng!",Toast.LENGTH_LONG).show();
									} catch (Exception exception) 
									{
										exception.printStackTrace();
										Toast.makeText(getBaseContext(),"Vui lòng thử lại!",Toast.LENGTH_LONG).show();
									}
								}
							}.execute();
						} 
						else 
						{
							showThongBao();
						}
					}
				}
				else
				{
					Toast.makeText(activity, "Vui lòng nhập đầy đủ thông tin", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Passes whatever is in the email box to the reset screen, which may be empty.
		btnforgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkInternetConnection()) {
					Intent intent = new Intent(LoginActivity.this,
							RequestPasswordActivity.class);
					intent.putExtra("email", txtEmail.getText().toString());
					startActivity(intent);
				} else {
					showThongBao();
				}
			}
		});

		// Needs a connection because account creation happens on the server.
		btnCreateAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkInternetConnection()) {
					Intent intent = new Intent(LoginActivity.this,
							CreateAccountActivity.class);
					startActivity(intent);
				} else {
					showThongBao();
				}
			}
		});

		// If the shop screen exists, this screen just closes; otherwise the user is asked to
		// confirm leaving the whole app.
		if (btnThoat != null) {
			btnThoat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (sp.getBoolean("isShopExist", false))
						finish();
					else
						thoat();
				}
			});
		}

		// Opens search and removes this screen from the back stack.
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						SearchActivity.class);
				startActivity(intent);
				finish();
			}
		});

		// connect() either reuses an existing Facebook session or starts the Facebook sign-in
		// flow.
		btnFacebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MyUtils.checkInternetConnection(context))
					connect();
				else
					MyUtils.showThongBao(activity);
			}
		});

		// The receiver in registerReceiver handles ACTION_RECEIVE_DATA broadcasts that carry ID
		// and EMAIL, and registers them with the server as a Google Plus account.
		btnGooglePlus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MyUtils.checkInternetConnection(context)) {
					Intent openActivityAuthLogin = new Intent(
							LoginActivity.this, LoginToGooglePlus.class);
					startActivity(openActivityAuthLogin);
				} else
					MyUtils.showThongBao(activity);
			}

		});
	}

	/**
	 * The common last step of every successful sign-in. It stores the email text as EMAIL, which
	 * is why the social routes put the account email into txtEmail before calling it.
	 */
	private void xuLyKhiLoginThanhCong() {
		editor = sp.edit();
		editor.putString("EMAIL", txtEmail.getText().toString().trim());
		editor.commit();

		Intent intent = new Intent("ACTION_CHANGE_LAYOUT");
		// ACTION_CHANGE_LAYOUT and ACTION_REFRESH_LIST let open screens redraw themselves for the
		// signed-in user.
		sendBroadcast(intent);

		Intent i = new Intent("ACTION_REFRESH_LIST");
		sendBroadcast(i);

		// *************** Lấy thông tin số TK của user ***************/
		if (MyUtils.checkInternetConnection(this)) {
			// Fetches the account balance in the background. This task outlives finish() below,
			// but it only touches preferences.
			final WebServices services = new WebServices(this);
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					int money = services.getAccountBalance(sp.getInt("userID", 0));
					// A negative balance is treated as a failed lookup, and the previously stored
					// MONEY_USER is kept.
					if (money >= 0) {
						editor = sp.edit();
						editor.putInt("MONEY_USER", money);
						editor.commit();
					}
					return null;
				}
			}.execute();
		}

		// Neu mo tu trang dat mua hoac xem truoc thi bao trang do khoi dong lai
		if (activityName != null) {
			// The match uses simple class names, so the value passed in fromActivity must be
			// exactly "OrderActivity" or "PreViewActivity" to restart that screen.
			if (activityName.equals(OrderActivity.class.getSimpleName())) {
				Intent intent1 = new Intent("ACTION_RESTART");
				sendBroadcast(intent1);
			} else if (activityName.equals(PreViewActivity.class
					.getSimpleName())) {
				Intent intent1 = new Intent("ACTION_RESTART");
				sendBroadcast(intent1);
			}

		}

		finish();
	}

	/**
	 * Asks the database whether the item is marked as downloaded for the user currently stored in
	 * preferences.
	 */
	private boolean isDownloaded(int maAnPham) {
		boolean b = false;
		b = db.isAnPhamSapBaoSaveDownloaded(maAnPham, sp.getInt("userID", 0));
		return b;
	}

	/**
	 * True when the item is saved in the current user's library table.
	 */
	private boolean isMyLIB(int maAnPham) {
		return db.isExistAnPhamSapbao_Save(maAnPham, sp.getInt("userID", 0));
	}

	/**
	 * Only the first list argument is used. isCancelled is checked before each image, so a cancel
	 * takes effect between downloads, not during one.
	 */
	private class DownloadImageTask extends
			AsyncTask<ArrayList<AnPhamSapBao>, Void, Void> {
		@Override
		protected Void doInBackground(ArrayList<AnPhamSapBao>... arrayLists) {
			for (int i = 0; i < arrayLists[0].size(); i++) {
				AnPhamSapBao ap = arrayLists[0].get(i);
				if (!isCancelled()) {
					insertBitmap(ap);
				}
			}
			return null;
		}
	}

	/**
	 * The image is stored as cacheDir/getTenHinh(). An existing file counts as already cached and
	 * is never downloaded again, and nothing is fetched while offline.
	 */
	private void insertBitmap(AnPhamSapBao ap) {
		String urlStr = ap.getHinhDaiDien();
		File f = new File(cacheDir, ap.getTenHinh());
		try {
			if (!f.exists() && checkInternetConnection()) {
				// Backslashes in the stored path are turned into forward slashes so that the URL
				// parses.
				URL url = new URL(urlStr.replace("\\", "/"));
				HttpGet httpRequest = null;
				// If the URI conversion fails, httpRequest stays null, execute throws, and the
				// outer catch skips this image.
				try {
					httpRequest = new HttpGet(url.toURI());
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}

				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient
						.execute(httpRequest);

				HttpEntity entity = response.getEntity();
				// Buffers the whole response in memory before copying it to the file.
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						entity);
				InputStream is = bufHttpEntity.getContent();
				OutputStream os = new FileOutputStream(f);
				try {
					Utils.CopyStream(is, os);
				} finally {
					os.close();
					is.close();
				}
			}
		} catch (Exception ex) {
			// Any failure only affects this one image; the loop in DownloadImageTask goes on with
			// the next one.
			ex.printStackTrace();
		}
	}

	/*
	 * Kiem tra ket noi internet
	 */
	private boolean checkInternetConnection() {
		// Delegates to MyUtils for the connectivity check, with this activity as the context.
		return MyUtils.checkInternetConnection(this);
	}

	/**
	 * Shown whenever a network check fails; the OK button only closes the dialog.
	 */
	private void showThongBao() {
		LayoutInflater inflater = getLayoutInflater();
		final View layout = inflater.inflate(R.layout.layout_thongbao, null);

		AlertDialog thongbao = new AlertDialog.Builder(this)
				.setTitle("Thông báo").setView(layout)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();
	}

	/**
	 * Dismisses a progress dialog that may still be open so its window does not outlive the
	 * activity. A single unregisterReceiver removes both filters, because both were registered
	 * with the same receiver object.
	 */
	public void onDestroy() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		if (receiver != null)
			unregisterReceiver(receiver);

		System.gc();

		super.onDestroy();
	}

	/**
	 * Records the configuration change and returns the parent's retained object unchanged.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		isOnRetainNonConfigurationInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * On confirmation, broadcasts a finish action for each of the app's main screens so that any
	 * that listen close themselves, then closes this one. "Không" only dismisses the dialog.
	 */
	private void thoat() {
		TextView tv = new TextView(this);
		tv.setText(" Bạn muốn thoát ứng dụng? ");

		new AlertDialog.Builder(this)
				.setTitle("Thông báo")
				.setView(tv)
				.setPositiveButton("Thoát",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								Intent intent = new Intent("finish.list");
								sendBroadcast(intent);

								Intent intent1 = new Intent("finish.library");
								sendBroadcast(intent1);

								Intent intent2 = new Intent("finish.viewpager");
								sendBroadcast(intent2);

								Intent intent3 = new Intent(
										"finish.danhsachanpham");
								sendBroadcast(intent3);

								Intent intent4 = new Intent("finish.order");
								sendBroadcast(intent4);

								Intent intent5 = new Intent(
										"finish.recyclebin");
								sendBroadcast(intent5);

								Intent intent6 = new Intent("finish.search");
								sendBroadcast(intent6);

								Intent intent7 = new Intent(
										"finish.notdownloaded");
								sendBroadcast(intent7);

								Intent intent8 = new Intent("finish.shop");
								sendBroadcast(intent8);

								Intent intent9 = new Intent("finish.explore");
								sendBroadcast(intent9);

								Intent intent10 = new Intent(
										"finish.chuyenmuc_noibat");
								sendBroadcast(intent10);

								finish();
							}
						}).setNegativeButton("Không", null).show();
	}

	/**
	 * postDelayed takes milliseconds, so Cache.timeout is the footer's visible time in
	 * milliseconds.
	 */
	private void setTimeOutMenu() {
		handler.postDelayed(runnable, Cache.timeout);
	}

	/**
	 * Each show starts a new auto-hide timer.
	 */
	private void showMenu() {
		if (linearMenu != null) {
			linearMenu.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.show_toolbar));
			linearMenu.setVisibility(View.VISIBLE);
			setTimeOutMenu();
		}
	}

	/**
	 * Removes any pending auto-hide first, so a timer posted earlier cannot fire after a manual
	 * hide.
	 */
	private void hideMenu() {
		handler.removeCallbacks(runnable);

		if (linearMenu != null) {
			linearMenu.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.hide_toolbar));
			linearMenu.setVisibility(View.GONE);
		}
	}

	/**
	 * Toggles the footer: shows it when it is GONE, otherwise hides it.
	 */
	private void dieuKhienMenu() {
		if (linearMenu != null) {
			if (linearMenu.getVisibility() == View.GONE) {
				showMenu();
			} else {
				hideMenu();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the footer only for screen type 0, the case in which onCreate wires
		// no footer buttons.
		if (keyCode == KeyEvent.KEYCODE_MENU && sp.getInt("typeScreen", 0) == 0) {
			dieuKhienMenu();
		}

		// Back is consumed and always just finishes this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stays null until registerReceiver runs; onDestroy checks for null before unregistering.
	 */
	private BroadcastReceiver receiver = null;
	public static final String ACTION_FINISH_LOGIN = "finish.login";
	public static final String ACTION_RECEIVE_DATA = "ACTION_RECEIVE_DATA";
	// Only this app holds it, so no other app can send the sign-in data.
	public static final String PERMISSION_RECEIVE_DATA = "fensatec.android.hesman.permission.RECEIVE_DATA";

	/**
	 * A single receiver serves both actions: finish.login closes the screen, and
	 * ACTION_RECEIVE_DATA signs in with a Google account. A broadcast missing either ID or EMAIL
	 * is ignored.
	 */
	private void registerReceiver() {
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(final Context context, Intent intent) {
				if (intent.getAction().equals(ACTION_FINISH_LOGIN))
					finish();

				if (intent.getAction().equals(ACTION_RECEIVE_DATA)) {
					Bundle b = intent.getExtras();
					if (b != null) {
						final String id = b.getString("ID");
						final String email = b.getString("EMAIL");

						if (id != null && email != null) {
							new AsyncTask<Void, Void, Void>() {
								int userID = 0;

								@Override
								protected Void doInBackground(Void... params) {
									// While offline, userID stays 0 and onPostExecute shows the
									// retry toast.
									if (MyUtils.checkInternetConnection(context))
										userID = services.getUserID(id, email,
												"", "Google Plus");
									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									if (userID > 0) {
										editor = sp.edit();
										editor.putBoolean("isLogin", true);
										editor.putInt("userID", userID);
										editor.putString("userKey", Cache
												.setUserKey(email));
										editor.putBoolean("LOGIN_BY_FACEBOOK",
												true);
										editor.commit();

										taoLaiCache();

										User user = new User();
										user.setUserID(userID);
										user.setEmail(email);
										user.setPassword("");
										user.setIsLogin(1);
										user.setIsEndLogin(1);

										new SendToServer().execute(userID);

										// Social accounts are stored with an empty password, so
										// the lookup passes "" rather than a password.
										boolean kq = db.userIsExists(email, "");

										if (!kq) {
											db.insertUser(user);
										} else {
											// userId is this activity's field from the password
											// route; it is normally still 0 here, which selects
											// the update of a row with no id.
											if (userId == 0) {
												db.updateUserIdEqualZero(user);
											} else {
												db.setUserIsLogin(
														sp.getInt("userID", 0),
														1);
											}
										}
										db.setAllUserIsEndLogin(0);
										db.setUserIsEndLogin(
												sp.getInt("userID", 0), 1);

										// Syncs the library and then downloads its images;
										// taoLaiCache has already pointed cacheDir at this user's
										// folder.
										new DongBoTask().execute();

										Toast.makeText(LoginActivity.this,
												"Đăng nhập thành công!",
												Toast.LENGTH_LONG).show();

										// Put in the email box so that xuLyKhiLoginThanhCong saves
										// this address as EMAIL.
										txtEmail.setText(email);

										xuLyKhiLoginThanhCong();
									} else
										Toast.makeText(LoginActivity.this,
												"Vui lòng thử lại!",
												Toast.LENGTH_LONG).show();
								}
							}.execute();

						}
					}
				}
			}
		};

		// Registered without a permission, so any sender can trigger finish.login.
		registerReceiver(receiver, new IntentFilter(ACTION_FINISH_LOGIN));
		registerReceiver(receiver, new IntentFilter(ACTION_RECEIVE_DATA),
				PERMISSION_RECEIVE_DATA, null);
	}

	/**
	 * Builds <external Pictures dir>/<userID>/Images_AnPham and creates each level if it is
	 * missing. For example, user 42 gets .../Pictures/42/Images_AnPham, so different accounts
	 * never share image files.
	 */
	private void taoLaiCache() {
		cacheDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), ""+sp.getInt("userID", 0));

		if (!cacheDir.exists())
			cacheDir.mkdirs();

		cacheDir = new File(cacheDir, "Images_AnPham");

		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	/**
	 * Same database check as isMyLIB, for the user id in preferences.
	 */
	private boolean isInMyLIB(int maAnPham) {
		return db.isExistAnPhamSapbao_Save(maAnPham, sp.getInt("userID", 0));
	}

	/**
	 * Syncs the library in the background, then reads this user's non-removed items of type 3,
	 * newest release first, and starts the image download on the main thread. While offline the
	 * sync is skipped, and the download runs on whatever arrayAnPham already holds.
	 */
	private class DongBoTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			if (checkInternetConnection()) {
				getWebServices.dongBo_myLibrary(-1, sp.getInt("userID", 0));
				String sql = "select distinct"
						+ " * "
						+ " from anpham "
						+ " where isremove=0 "
						+ " and userid="+ sp.getInt("userID", 0)
						+ " and maloaianpham=3 order by ngayphathanh desc";
				// The query is built from the stored userID, so taoLaiCache and the preferences
				// commit must already have run for the same user.
				arrayAnPham = db.getAllAnPham_Follow(sql);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			task = new DownloadImageTask();
			task.execute(arrayAnPham);
		}
	}

	/**
	 * If the parent already holds an open Facebook session, the user is registered with the server
	 * straight away. Otherwise the Facebook sign-in flow starts, and the listener's onSuccess runs
	 * the same registration.
	 */
	private void connect() {
		if (isConnected()) {
			new AsyncTask<Void, Void, Void>() {
				int userID = 0;

				@Override
				protected Void doInBackground(Void... params) {
					if (MyUtils.checkInternetConnection(context))
						userID = services.getUserID(getUserId_2(),
								getUserEmail(), getUserName(), "Facebook");
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (userID > 0) {
						editor = sp.edit();
						editor.putBoolean("isLogin", true);
						editor.putInt("userID", userID);
						// The user key is derived from the Facebook email, as the password route
						// derives it from the typed email.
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

						taoLaiCache();

						boolean b = db.userIsExists(getUserEmail(), "");

						if (!b) {
							db.insertUser(user);
						} else {
							if (userId == 0)
								db.updateUserIdEqualZero(user);
							else
								db.setUserIsLogin(sp.getInt("userID", 0), 1);
						}

						db.setAllUserIsEndLogin(0);
						db.setUserIsEndLogin(sp.getInt("userID", 0), 1);

						new DongBoTask().execute();

						Toast.makeText(LoginActivity.this,
								"Đăng nhập thành công!", Toast.LENGTH_LONG)
								.show();

						txtEmail.setText(getUserEmail());

						xuLyKhiLoginThanhCong();
					} else
						Toast.makeText(LoginActivity.this,
								"Vui lòng thử lại!", Toast.LENGTH_LONG).show();
				}
			}.execute();
		} else {
			// onStart creates and shows the progress dialog and onFinish dismisses it, so onFinish
			// relies on onStart having run first.
			connect(new EasyLoginListener() {
				ProgressDialog progressDialog;
				@Override
				public void onStart() {
					super.onStart();

					progressDialog = new ProgressDialog(LoginActivity.this);
					progressDialog.setIndeterminate(true);
					progressDialog.setMessage("Đang đăng nhập...");
					progressDialog.show();
				}

				@Override
				public void onSuccess(Response response) {
					super.onSuccess(response);
					Toast.makeText(LoginActivity.this,
							"Đăng nhập thành công!", Toast.LENGTH_LONG).show();

					new AsyncTask<Void, Void, Void>() {
						int userID = 0;

						@Override
						protected Void doInBackground(Void... params) {
							// LoginActivity.this.context is written out because the listener class
							// may have its own context member that would otherwise be used.
							if (MyUtils.checkInternetConnection(LoginActivity.this.context))
								userID = services.getUserID(getUserId_2(),
										getUserEmail(), getUserName(),
										"Facebook");
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							if (userID > 0) {
								editor = sp.edit();
								editor.putBoolean("isLogin", true);
								editor.putInt("userID", userID);
								editor.putString("userKey", Cache
										.setUserKey(getUserEmail()));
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

								// As in the other social routes, the existing-row check uses an
								// empty password.
								boolean b = db
										.userIsExists(getUserEmail(), "");

								if (!b) {
									db.insertUser(user);
								} else {
									if (userId == 0)
										db.updateUserIdEqualZero(user);
									else
										db.setUserIsLogin(
												sp.getInt("userID", 0), 1);
								}

								db.setAllUserIsEndLogin(0);
								db.setUserIsEndLogin(sp.getInt("userID", 0), 1);

								new DongBoTask().execute();

								Toast.makeText(LoginActivity.this,
										"Đăng nhập thành công!",
										Toast.LENGTH_LONG).show();

								txtEmail.setText(getUserEmail());

								xuLyKhiLoginThanhCong();
							} else
								Toast.makeText(LoginActivity.this,
										"Vui lòng thử lại!", Toast.LENGTH_LONG)
										.show();
						}
					}.execute();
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
	}

	//Send information device to server
	private class SendToServer extends AsyncTask<Integer, Void, Void> {

		/**
		 * Reads the user id from the first parameter, then collects the device model, Android
		 * release and manufacturer from Build and sends them to the server with that id. Nothing
		 * is sent while offline.
		 */
		@Override
		protected Void doInBackground(Integer... params) {
			int userID = params[0];
			
			if (MyUtils.checkInternetConnection(context)) {
				ThongTinThietBi thietBi = new ThongTinThietBi();
				thietBi.setUserId(userID);
				thietBi.setModel(Build.MODEL);
				thietBi.setFirmwareVersion(Build.VERSION.RELEASE);
				thietBi.setManufacture(Build.MANUFACTURER);
				getWebServices.sendInformationDevice(thietBi);
			}
			return null;
		}

	}
}
