/*
 * Offers payment choices for one publication (AnPhamSapBao) passed in the launching intent under
 * "ANPHAM": SMS, PayPal, a NganLuong SDK checkout, and an in-app account wallet. onCreate reads
 * the item and the isOne flag, computes the online price (a discounted total for multi-issue
 * purchases) and hides the SMS button when it does not apply. Network steps run in AsyncTasks; SMS
 * and NganLuong hand off to another activity and finish in onActivityResult, while the wallet path
 * debits the balance directly. Each success path ends in xuLySauKhiThanhToanThanhCong, which saves
 * the item locally and broadcasts a list refresh. A dynamically registered receiver lets other
 * screens close this one or start a wallet payment.
 */
package fensatec.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.peacesoft.nganluong.NganLuong;
import com.peacesoft.nganluong.NganLuongItem;
import com.peacesoft.nganluong.NganLuongPayment;

import fensatec.android.database.Database;
import fensatec.android.hesman.R;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.utils.MyUtils;
import fensatec.android.utils.WebServices;
import fensatec.android.widgets.MyProgressDialog;

public class ThanhToanVNDActivity extends Activity {

	private static final String TAG = ThanhToanVNDActivity.class
			.getSimpleName();

	/**
	 * Request codes tell onActivityResult whether the SMS composer or the NganLuong checkout
	 * returned.
	 */
	private static final int REQUEST_CODE_SMS = 111;
	private static final int REQUEST_CODE_NGAN_LUONG = 222;

	/**
	 * Handled by the receiver from registerReceiver: this action finishes the activity, the next
	 * one starts a wallet payment.
	 */
	public static final String ACTION_FINISH_ACTIVITY = "ACTION_FINISH_ACTIVITY";

	public static final String ACTION_THANH_TOAN_BANG_VI_SAP_BAO = "ACTION_THANH_TOAN_BANG_VI_SAP_BAO";

	private Button btnSMS;
	private Button btnPaypal;
	private Button btnNganluong;
	private Button btnViSapBao;
	private Button btnThoat;

	/**
	 * Aliases of this, so anonymous listeners and tasks can reach the activity without a qualified
	 * this.
	 */
	private Context context = this;
	private Activity activity = this;

	private SharedPreferences sp;
	private Database db;

	private WebServices services;

	private Intent intent;

	private int maAnPham = 0;
	private int maLoaiAnPham;
	private String tenLoaiAnPham;

	// Gia Online: mua le 1 ky: gia online ghi tren anpham
	private int priceOnline;
	// Gia Online: mua theo so ky (khi do priceOnline = soKy*priceOnline *
	// (1-giamgia/100))
	private int priceOnlineRoot; // price root of priceOnline
	/**
	 * Percentage discount, applied in onCreate only to multi-issue purchases with soKy above 1.
	 */
	private int giamGia;
	private int soKy; // so ky dang ky
	private boolean isOne; // mua 1 ky = true;

	// Gia SMS
	private int priceSMS;
	/**
	 * True only when ap.getSaleSMS() == 1; together with isOne it decides whether the SMS button
	 * stays visible.
	 */
	private boolean saleSMS;

	/**
	 * Stays null when the intent has no "ANPHAM" extra; PayPal then does nothing and the prices
	 * stay 0.
	 */
	private AnPhamSapBao ap = null;
	/**
	 * Starts at -1 and is set by an order request; a returned 0 is treated as a failed order by
	 * both payment tasks.
	 */
	private int orderID = -1;

	private View.OnClickListener l = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.btnThoat:
				finish();
				break;
			case R.id.btnSMS:
				// SMS runs only when a positive "userID" is stored; otherwise the click does
				// nothing.
				if (sp.getInt("userID", 0) > 0) {
					new AsyncTask<Void, Void, String[]>() {
						@Override
						protected String[] doInBackground(Void... params) {
							String[] arrString = services.createSMSOrder(
									sp.getInt("userID", 0), maAnPham);
							return arrString;
						}

						@Override
						protected void onPostExecute(String[] arrString) {
							// A null reply is treated as not logged in: a toast is shown and the
							// screen closes.
							if (arrString != null) {
								// A two-element reply gives the message code in [0], sent as
								// "sapbao " plus that code, and the destination number in [1]; any
								// other length means the item has no SMS option.
								if (arrString.length == 2) {
									String cuPhap = "sapbao " + arrString[0];
									String soDT = arrString[1];

									Intent sendIntent = new Intent("android.intent.action.VIEW");
									sendIntent.putExtra("sms_body", cuPhap);
									sendIntent.putExtra("address", soDT);
									sendIntent.setType("vnd.android-dir/mms-sms");
									// The result comes back under REQUEST_CODE_SMS, where
									// RESULT_OK counts as a completed payment.
									startActivityForResult(sendIntent, REQUEST_CODE_SMS);
								} else {
									Toast.makeText(getApplicationContext(),
											"Ấn phẩm này không thanh toán qua SMS",
											Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(getApplicationContext(),
										"Chưa đăng nhập!", Toast.LENGTH_SHORT).show();
								finish();
							}
						}
					}.execute();
				}

				break;
			case R.id.btnPayPal:
				if (ap != null) {
					ThanhToanPayPal paypal = new ThanhToanPayPal(
							ThanhToanVNDActivity.this, ap);
					paypal.payPalCash(isOne);
				}
				break;
			case R.id.btnNganLuong:
				if (MyUtils.checkInternetConnection(context)) {
					// An AsyncTask instance runs only once, so a new one is made when none exists
					// or the last has finished; clicks while one is running are ignored.
					if (nganLuongTask == null) {
						nganLuongTask = new NganLuongTask();
						nganLuongTask.execute();
					} else {
						if (nganLuongTask.getStatus() == AsyncTask.Status.FINISHED) {
							nganLuongTask = new NganLuongTask();
							nganLuongTask.execute();
						}
					}
				} else {
					MyUtils.showThongBao(activity);
				}
				break;
			case R.id.btnViSapBao:
				thanhToanBangViSapBao();
				break;

			}
		}

	};

	private ViSapBaoTask sapBaoTask = null;

	/**
	 * Wallet payment entry point, reached from the button and from the
	 * ACTION_THANH_TOAN_BANG_VI_SAP_BAO broadcast.
	 */
	private void thanhToanBangViSapBao() {
		if (MyUtils.checkInternetConnection(context)) {
			// priceOnlineRoot already holds the discounted multi-issue total from onCreate, so
			// this reset charges exactly that value.
			priceOnline = priceOnlineRoot;
			// Below 2000 no server call is made; a toast is shown and the activity closes.
			if (priceOnline < 2000) {
				Toast.makeText(
						this,
						"\u00c2\u0301n ph\u00e2\u0309m pha\u0309i ba\u0301n v\u01a1\u0301i gia\u0301 t\u00f4\u0301i thi\u00ea\u0309u la\u0300 2000\u0111.",
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				if (sapBaoTask == null) {
					sapBaoTask = new ViSapBaoTask();
					sapBaoTask.execute();
				} else {
					if (sapBaoTask.getStatus() == AsyncTask.Status.FINISHED) {
						sapBaoTask = new ViSapBaoTask();
						sapBaoTask.execute();
					}
				}
			}
		} else {
			MyUtils.showThongBao(activity);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_thanhtoan_vnd);

		db = Database.getInstance(this);

		services = new WebServices(this);

		// "userID" in these preferences marks the logged-in user; 0 or less makes the payment
		// paths skip their server calls.
		sp = getSharedPreferences("MyFileRef", Activity.MODE_PRIVATE);

		btnSMS = (Button) findViewById(R.id.btnSMS);
		btnPaypal = (Button) findViewById(R.id.btnPayPal);
		btnNganluong = (Button) findViewById(R.id.btnNganLuong);
		btnViSapBao = (Button) findViewById(R.id.btnViSapBao);
		btnThoat = (Button) findViewById(R.id.btnThoat);

		btnSMS.setOnClickListener(l);
		btnPaypal.setOnClickListener(l);
		btnNganluong.setOnClickListener(l);
		btnViSapBao.setOnClickListener(l);
		btnThoat.setOnClickListener(l);

		// Without the "ANPHAM" extra all price setup below is skipped, leaving isOne and saleSMS
		// false.
		ap = (AnPhamSapBao) getIntent().getSerializableExtra("ANPHAM");
		if (ap != null) {

			Bundle b = getIntent().getExtras();
			if (b != null) {
				isOne = b.getBoolean("isOne");
				maAnPham = ap.getMaAnPham();

				// Gia Online
				priceOnlineRoot = ap.getPriceOnline();
				priceOnline = ap.getPriceOnline();
				// Gia SMS
				priceSMS = ap.getPriceSMS();
				// Label example: priceSMS 15000 formatted with %,d gives "15,000" (separator
				// follows the default locale), so the button reads "SMS (15,000 Đ)".
				if (priceSMS > 0) {
					String ps = String.valueOf(priceSMS);
					StringBuilder sb = new StringBuilder(ps);
					String s = sb.toString();

					String pf = String.valueOf(String.format("%,d", priceSMS));
					sb = new StringBuilder(pf);
					String priceSMSString = sb.append(" Đ").toString();
					btnSMS.setText("SMS (" + priceSMSString + ")");
				}
				saleSMS = (ap.getSaleSMS() == 1) ? true : false;

				maLoaiAnPham = ap.getMaLoaiAnPham();
				soKy = ap.getSoKy();
				giamGia = ap.getGiamGia();
				tenLoaiAnPham = ap.getTenLoaiAnPham();

				if (!isOne) {
					if (priceOnlineRoot > 0) {
						// Example: soKy 3, priceOnlineRoot 10000, giamGia 10 gives tongTien 30000,
						// minus 10*30000/100 = 3000, so 27000 is stored in both price fields;
						// integer division truncates any fraction.
						if (soKy > 1) { // > 1kỳ mới sử dụng giảm giá
							int tongTien = soKy * priceOnlineRoot;
							tongTien -= (giamGia * tongTien / 100);
							priceOnline = priceOnlineRoot = tongTien;
						}
					}
				}
			}

		}

		// The SMS button stays visible only when both saleSMS and isOne are true.
		if (!saleSMS) {
			btnSMS.setVisibility(View.GONE);
		}
		if (!isOne) {
			btnSMS.setVisibility(View.GONE);
		}
		// Paired with the unregister in onDestroy.
		registerReceiver();
	}

	private NganLuongTask nganLuongTask = null;

	/**
	 * Builds the NganLuong checkout intent and creates the server order off the UI thread;
	 * onPostExecute launches the checkout.
	 */
	private class NganLuongTask extends AsyncTask<Void, Void, Integer> {

		MyProgressDialog dialog;
		/**
		 * This field shadows the activity's intent, so onPostExecute sees only the checkout intent
		 * built in doInBackground.
		 */
		Intent intent;

		@Override
		protected void onPreExecute() {
			dialog = MyProgressDialog.show(ThanhToanVNDActivity.this, "", "");
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {

			priceOnline = priceOnlineRoot;

			String maPhieuGiamGia = "noValue";

			// Under 2000 no checkout intent is built, so onPostExecute launches nothing.
			if (priceOnline < 2000) {
				// Toast va finish phai chay tren UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								ThanhToanVNDActivity.this,
								"\u00c2\u0301n ph\u00e2\u0309m pha\u0309i ba\u0301n v\u01a1\u0301i gia\u0301 t\u00f4\u0301i thi\u00ea\u0309u la\u0300 2000\u0111.",
								Toast.LENGTH_SHORT).show();
						finish();
					}
				});

			} else {
				// With no logged-in user the intent stays null and the checkout is skipped.
				if (sp.getInt("userID", 0) > 0) {

					NganLuong nganLuong = NganLuong.getInstance();

					// Khoi tao thong tin ung dung: app_id, key, service_id
					nganLuong.initWithAppID(ThanhToanVNDActivity.this,
							"YOUR_APP_ID", "YOUR_APP_KEY", 1);

					// Khoi tao thong tin giao dich: nguoi nhan tien, ten
					// method, ma don hang
					NganLuongPayment payment = new NganLuongPayment();
					payment.setRecipient("payments@merchant.example");
					payment.setMethodName("SetMobileAppCheckoutPayment");
					// The order code joins "sapbao_" and the item id, e.g. "sapbao_42".
					payment.setOrderCode("sapbao_"+maAnPham);

					// Don hang gom mot san pham (ten, so luong, gia)
					NganLuongItem item = new NganLuongItem();
					item.setName("AnPham_" + maAnPham);
					item.setQuantity(1);
					// Amount is priceOnline: the single-issue price or the discounted multi-issue
					// total.
					item.setAmount(priceOnline);
					payment.addItem(item);

					intent = NganLuong.getInstance().checkout(
							ThanhToanVNDActivity.this, payment);
					// The order is created per item for a single issue or per item type for
					// multi-issue, with "noValue" as coupon code; orderID is used later by
					// updateOrderPaySuccess.
					if (isOne) {
						orderID = services.getOrderSingleIssue(maAnPham, 4,
								sp.getInt("userID", 0), maPhieuGiamGia);
					} else {
						orderID = services.getOrderMultiIssue(maLoaiAnPham, 4,
								sp.getInt("userID", 0), maPhieuGiamGia);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			dialog.dismiss();

			super.onPostExecute(result);

			// The intent and orderID are set in the same branch, so checkout starts only after
			// both calls ran and the order request did not return 0.
			if (intent != null && orderID != 0) {
				ThanhToanVNDActivity.this.startActivityForResult(intent,
						REQUEST_CODE_NGAN_LUONG);
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The two request codes are checked independently.
		if (requestCode == REQUEST_CODE_SMS) {
			if (resultCode == Activity.RESULT_OK) {
				String reply = "Gửi thành công!";
				Toast.makeText(this, reply, Toast.LENGTH_SHORT).show();
				xuLySauKhiThanhToanThanhCong();

			} else {
				Toast.makeText(this, "Tin nhắn chưa được gửi!",
						Toast.LENGTH_SHORT).show();

			}

		}
		if (requestCode == REQUEST_CODE_NGAN_LUONG) {
			if (resultCode == RESULT_OK) {
				// The checkout returns error_code and error_msg extras; only "00" counts as
				// success, otherwise error_msg is shown.
				String token = data.getExtras().getString("token");
				String errorCode = data.getExtras().getString("error_code");
				String errorMsg = data.getExtras().getString("error_msg");
				if (errorCode.equals("00") == true) {
					Toast.makeText(this, "Thanh toán thành công!",
							Toast.LENGTH_LONG).show();
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							// Giao dich cap nhat order
							for (int i = 0; i < 10; i++) {
								boolean isSuccess = services
										.updateOrderPaySuccess(orderID);
								Log.i(TAG, "isSuccess=" + isSuccess);
								if (isSuccess) {
									break;
								}
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							// Xu ly sau khi thanh toan thanh cong
							xuLySauKhiThanhToanThanhCong();
						}
					}.execute();

				} else {
					Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
				}

			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "\u0110a\u0303 hu\u0309y giao di\u0323ch!", Toast.LENGTH_LONG)
						.show();
			}

		}

	}

	/**
	 * Shared completion for the SMS, NganLuong and wallet paths: stamps ap with the current
	 * userID, saves it, broadcasts "ACTION_REFRESH_LIST" with ONLY_LOAD true, then hands ap to
	 * TaiThongTinActivity.xuLy; it expects ap to be non-null.
	 */
	private void xuLySauKhiThanhToanThanhCong() {
		ap.setUserID(sp.getInt("userID", 0));
		db.insertAnPhamSapBao_Save(ap);
		Log.i(TAG, "insert anpham");
		// Reuses the activity-level intent field for the refresh broadcast.
		intent = new Intent("ACTION_REFRESH_LIST");
		intent.putExtra("ONLY_LOAD", true);
		sendBroadcast(intent);
		TaiThongTinActivity tai = new TaiThongTinActivity(
				ThanhToanVNDActivity.this, ap);
		tai.xuLy();
	}

	/**************************************************************
	 ** VI SAP BAO
	 **************************************************************/
	private class ViSapBaoTask extends AsyncTask<Void, Void, Boolean> {

		MyProgressDialog dialog;
		/**
		 * Stays -1 when no balance was read, which onPostExecute handles as insufficient funds.
		 */
		int money = -1;

		@Override
		protected void onPreExecute() {
			dialog = MyProgressDialog.show(ThanhToanVNDActivity.this, "", "");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// False only without a connection; a missing user still returns true with orderID
			// unchanged.
			Boolean b = true;
			if (MyUtils.checkInternetConnection(context)) {

				if (sp.getInt("userID", 0) > 0) {
					String maPhieuGiamGia = "noValue";
					if (isOne == true) {
						orderID = services.getOrderSingleIssue(maAnPham, 8,
								sp.getInt("userID", 0), maPhieuGiamGia);
					} else {
						orderID = services.getOrderMultiIssue(maLoaiAnPham, 8,
								sp.getInt("userID", 0), maPhieuGiamGia);
					}
					// The balance is read at most twice, stopping once a non-negative value
					// arrives.
					if (orderID != 0) {
						for (int i = 0; i < 2; i++) {
							money = services.getAccountBalance(sp.getInt(
									"userID", 0));
							if (money >= 0) {
								break;
							}
						}
					}
				}

			} else {
				b = false;
			}

			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();

			super.onPostExecute(result);
			if (result) {
				// Checked in order: orderID 0 shows a retry message; a balance of at least
				// priceOnline is debited (e.g. 30000 against 27000); anything else opens the
				// top-up screen.
				if (orderID == 0) {
					Toast.makeText(getApplicationContext(),
							"Chưa thanh toán được. Vui lòng thử lại!",
							Toast.LENGTH_SHORT).show();
				} else if (money >= priceOnline) {
					new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Void... params) {
							// Debits priceOnline from the wallet; only when that succeeds is the
							// order marked paid, with up to 10 tries, and success handled.
							boolean kq = services.updateAccountBalance(sp.getInt(
									"userID", 0), priceOnline);
							if (kq == true) {

								// Cap nhat order, thu lai toi da 10 lan
								for (int i = 0; i < 10; i++) {
									boolean isSuccess = services
											.updateOrderPaySuccess(orderID);
									Log.i(TAG, "isSuccess=" + isSuccess);
									if (isSuccess) {
										break;
									}
								}
							}
							return kq;
						}

						@Override
						protected void onPostExecute(Boolean kq) {
							if (kq == true) {
								Toast.makeText(getApplicationContext(),
										"Thanh toán thành công!", Toast.LENGTH_SHORT)
										.show();

								xuLySauKhiThanhToanThanhCong();
							} else {
								Toast.makeText(getApplicationContext(),
										"Chưa thanh toán được. Vui lòng thử lại!",
										Toast.LENGTH_SHORT).show();
							}
						}
					}.execute();

				} else {
					Toast.makeText(getApplicationContext(),
							"Cần nạp thêm để thanh toán.", Toast.LENGTH_SHORT)
							.show();
					Intent intent = new Intent(ThanhToanVNDActivity.this,
							NapTheCaoActivity.class);
					// NapTheCaoActivity is told, through ONLY_ADD_MONEY_TO_CARD set to false, that
					// this is not a top-up-only visit.
					intent.putExtra("ONLY_ADD_MONEY_TO_CARD", false);
					startActivity(intent);
				}
			} else {
				MyUtils.showThongBao(activity);
			}
		}

	}

	/**
	 * Shows an OK dialog whose button opens NapTheCaoActivity without extras.
	 */
	private void showThongBaoNapTien() {
		TextView txt = new TextView(this);
		txt.setText("Tài khoản không đủ. Bạn có muốn nạp tiền vào tài khoản không?");

		new AlertDialog.Builder(this).setTitle("Thông báo").setView(txt)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(ThanhToanVNDActivity.this,
								NapTheCaoActivity.class);
						startActivity(intent);
					}
				}).show();
	}

	private BroadcastReceiver receiver = null;

	/**
	 * One receiver is registered twice, once per action filter; onReceive compares the action to
	 * choose between finishing and wallet payment.
	 */
	private void registerReceiver() {

		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(ACTION_FINISH_ACTIVITY))
					finish();
				if (intent.getAction().equals(
						ACTION_THANH_TOAN_BANG_VI_SAP_BAO))
					thanhToanBangViSapBao();
			}

		};

		registerReceiver(receiver, new IntentFilter(ACTION_FINISH_ACTIVITY));
		registerReceiver(receiver, new IntentFilter(
				ACTION_THANH_TOAN_BANG_VI_SAP_BAO));
	}

	@Override
	protected void onDestroy() {
		// unregisterReceiver drops every filter registered for this receiver, so one call undoes
		// both registrations; the null reset prevents a second unregister.
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}

		super.onDestroy();
	}

}
