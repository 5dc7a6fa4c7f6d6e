/*
 * Shows the signed-in user's account screen: email, number of books in the local database, and the
 * balance fetched from the server. Navigation buttons send broadcasts to whatever screen is
 * listening and then close this activity, and logout clears the login state in both the database
 * and the "MyFileRef" preferences. SoDuTask reloads the balance when the activity is created and
 * again whenever ACTION_REFRESH_TAI_KHOAN arrives. NapVoucherTask redeems a voucher code. Both
 * tasks share the userID and MONEY_USER preference keys, and the receiver lives from onCreate
 * until onDestroy.
 */
package fensatec.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.britevio.easyfacebookconnect.ui.EasyFacebookFragmentActivity;

import fensatec.android.database.Database;
import fensatec.android.hesman.R;
import fensatec.android.objects.User;
import fensatec.android.search.SearchActivity;
import fensatec.android.utils.MyUtils;
import fensatec.android.utils.WebServices;
import fensatec.android.widgets.MyProgressDialog;

public class TaiKhoanActivity extends Activity {
	/**
	 * Any component broadcasting this action makes an open account screen reload the balance and
	 * show a confirmation toast.
	 */
	public final static String ACTION_REFRESH_TAI_KHOAN = "ACTION_REFRESH_TAI_KHOAN";
	/**
	 * Preference key for the last known balance, written by both tasks and read back for display;
	 * it defaults to 0 when never written.
	 */
	public final static String MONEY_USER = "MONEY_USER";

	private Context context = this;
	private Activity activity = this;
	private ImageView menuButton, imageList, btnSearch;
	private TextView txtEmail, txtThongBao, txtMoney;
	private Database db;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private Button btnDangXuat, btnMuaSach, btnNap, btnNapVoucher;
	private EditText txtVoucher;
	private NapVoucherTask napVoucherTask = null;
	/**
	 * The voucher result code maps to an index as index = -result - 1, so -3 picks index 2 and -4
	 * picks index 3.
	 */
	private String[] thongBaoArray = { "Voucher đã qua sử dụng",
			"Voucher hết hạn", "Sai mã",
			"Chưa liên lạc được với server, kiểm tra internet và thử lại" };
	private WebServices services;
	private BroadcastReceiver receiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tai_khoan);

		menuButton = (ImageView) findViewById(R.id.menuButton);
		txtEmail = (TextView) findViewById(R.id.txtEmail);
		txtThongBao = (TextView) findViewById(R.id.txtThongBao);
		txtMoney = (TextView) findViewById(R.id.txtMoney);
		imageList = (ImageView) findViewById(R.id.imageList);
		btnDangXuat = (Button) findViewById(R.id.btnDangXuat);
		btnMuaSach = (Button) findViewById(R.id.btnMuaSach);
		btnNap = (Button) findViewById(R.id.btnNap);
		btnNapVoucher = (Button) findViewById(R.id.btnNapVoucher);
		txtVoucher = (EditText) findViewById(R.id.txtVoucher);
		btnSearch = (ImageView) findViewById(R.id.btnSearch);

		//Search
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TaiKhoanActivity.this, SearchActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		menuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TaiKhoanActivity.this.finish();
			}
		});

		// This file holds userID, which is 0 or absent when signed out, and MONEY_USER; the tasks
		// and the logout handler read it as well.
		sp = getSharedPreferences("MyFileRef", MODE_PRIVATE);
		services = new WebServices(this);

		// get Database instance
		db = Database.getInstance(this);

		// The receiver is registered before the login check, so it also exists when the activity
		// closes at once; onDestroy removes it.
		registerReceiver();

		if (sp.getInt("userID", 0) > 0) {
			// User đã đăng nhập
			btnNap.setVisibility(View.VISIBLE);
			btnNap.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (MyUtils.checkInternetConnection(context)) {
						Intent intent = new Intent(TaiKhoanActivity.this,NapTheCaoActivity.class);
						intent.putExtra("ONLY_ADD_MONEY_TO_CARD", true);
						startActivity(intent);
					} else {
						MyUtils.showThongBao(activity);
					}
				}
			});

			// Passing false means the first load shows no toast.
			new SoDuTask(false).execute();
		} else {
			// chưa đăng nhập
			btnNap.setVisibility(View.GONE);
			txtMoney.setText("Chưa đăng nhập");
			Toast.makeText(context, "Chưa đăng nhập", Toast.LENGTH_SHORT).show();
			// finish() only schedules closing, so the rest of onCreate still runs with userID 0
			// and the listeners are still set.
			finish();
		}
		// When no user is found, the email and book-count views keep their layout text.
		User user = db.getUser(sp.getInt("userID", 0));
		if (user != null) {
			txtEmail.setText(user.getEmail());
			int soluong = db.laySoLuongSach(user.getUserID());
			txtThongBao.setText("Bạn đang có " + soluong + " sách trong tủ");
		}

		btnDangXuat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// set user is not login
				db.setUserIsLogin(sp.getInt("userID", 0), 0);
				// update SharePreferences
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("isLogin", false);
				editor.putInt("userID", 0);
				// commit() writes synchronously, so the preferences already hold the signed-out
				// state before the broadcasts below go out.
				editor.commit();
				Toast.makeText(TaiKhoanActivity.this,
						"Đăng xuất thành công!", Toast.LENGTH_SHORT).show();

				// send action
				Intent intent = new Intent("ACTION_CHANGE_LAYOUT");
				sendBroadcast(intent);

				Intent intent2 = new Intent(
						"ACTION_REFRESH_LIST");
				sendBroadcast(intent2);

				EasyFacebookFragmentActivity act = new EasyFacebookFragmentActivity();
				if(act.isConnected()) {
					act.disconnect();
				}
				
				finish();
			}
		});

		// di chuyển tới tab Mua Sach
		btnMuaSach.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// chuyển tới tab Mua sách ở Menu
				Intent intent = new Intent("ACTION_CHANGE_PAGE");
				// The page index travels as the POSITION extra; intoLibrary sends 0 the same way.
				intent.putExtra("POSITION", 2);
				sendBroadcast(intent);

				// đóng menu lại
				Intent intent2 = new Intent("ACTION_CLOSE_MENU");
				sendBroadcast(intent2);

				finish();
			}
		});

		// di chuyển tới tab Danh sách
		imageList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				intoLibrary();
			}
		});

		// di chuyển tới tab Danh sách
		txtThongBao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				intoLibrary();
			}
		});

		// Nạp voucher
		btnNapVoucher.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MyUtils.checkInternetConnection(context)) {
					String s = txtVoucher.getText().toString().trim();
					// Input that is blank after trimming shows a toast instead of calling the
					// server.
					if (!s.equals("")) {
						// lấy mã voucher thành công
						// chuẩn bị nạp

						if (napVoucherTask == null) {
							// An AsyncTask instance can run only once, so a fresh one is made
							// here, or after the previous task has FINISHED. A tap while a task is
							// pending or running matches neither branch and is ignored.
							napVoucherTask = new NapVoucherTask();
							napVoucherTask.execute(s);
						} else if (napVoucherTask.getStatus() == AsyncTask.Status.FINISHED) {
							napVoucherTask = new NapVoucherTask();
							napVoucherTask.execute(s);
						}

					} else {
						Toast.makeText(context, "Vui lòng nhập đúng mã voucher!",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					MyUtils.showThongBao(activity);
				}
			}
		});

	}

	/**
	 * Shared by the list icon and the book-count text. It closes the menu, switches to page 0 and
	 * finishes this activity.
	 */
	protected void intoLibrary() {
		// đóng menu
		Intent intent = new Intent("ACTION_CLOSE_MENU");
		sendBroadcast(intent);

		// chuyển tới tab Danh sách
		Intent intent2 = new Intent("ACTION_CHANGE_PAGE");
		intent2.putExtra("POSITION", 0);
		sendBroadcast(intent2);

		finish();
	}

	@Override
	public void onBackPressed() {
		// Back behaves like the menu button and just closes this screen.
		finish();
	}

	/**
	 * Reads the balance from the server off the main thread, then saves and shows it; thongBao
	 * also says that the account was refreshed.
	 */
	private class SoDuTask extends AsyncTask<Void, Void, Integer> {
		private boolean thongBao;

		SoDuTask(boolean thongBao) {
			this.thongBao = thongBao;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// -1 marks "no connection", and onPostExecute then keeps the stored balance.
			int money = -1;
			if (MyUtils.checkInternetConnection(context)) {
				// Lấy số dư hiện tại từ server
				money = services.getAccountBalance(sp.getInt("userID", 0));
			}
			return money;
		}

		@Override
		protected void onPostExecute(Integer money) {
			// A negative result leaves the preference untouched, so the display falls back to the
			// last saved balance. For example, offline with 50000 saved, it still shows 50000, or
			// 0 if nothing was ever saved.
			if (money >= 0) {
				// lấy dữ liệu thành công
				// lưu vào SharedPreferences
				editor = sp.edit();
				editor.putInt(MONEY_USER, money);
				editor.commit();
			}

			// hiển thị số dư
			String s = MyUtils.formatMoney(sp.getInt(MONEY_USER, 0));
			txtMoney.setText("Bạn đang có " + s + " VNĐ");

			if (thongBao)
				Toast.makeText(context, "Cập nhật tài khoản thành công!",
						Toast.LENGTH_SHORT).show();
		}
	}

	private void registerReceiver() {
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The IntentFilter already limits this receiver to the refresh action. Passing
				// true adds the success toast.
				if (intent.getAction().equals(ACTION_REFRESH_TAI_KHOAN)) {
					new SoDuTask(true).execute();
				}
			}
		};

		// Calls Context's two-argument registerReceiver, which differs from this class's
		// no-argument method of the same name.
		super.registerReceiver(receiver, new IntentFilter(
				ACTION_REFRESH_TAI_KHOAN));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The null check and reset keep the receiver from being unregistered twice.
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	private class NapVoucherTask extends AsyncTask<String, Void, Integer> {
		/**
		 * Shown in onPreExecute and dismissed at the start of onPostExecute, so it covers the
		 * whole server call.
		 */
		MyProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = MyProgressDialog.show(activity, "", "");
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// A positive kq is the new balance. It is saved on the background thread before
			// returning, so the preferences hold it even before the UI updates.
			int kq = services.napTienVoucher(sp.getInt("userID", 0), params[0]);
			if (kq > 0) {
				// cập nhật lại SharedPreferences
				editor = sp.edit();
				editor.putInt(MONEY_USER, kq);
				editor.commit();
			}
			return kq;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The dialog is dismissed first, for every result code.
			dialog.dismiss();
			super.onPostExecute(result);
			switch (result) {
			case -4:
				// chưa liên lạc được với server
				// kiểm tra lại internet
				MyUtils.showThongBao(activity, thongBaoArray[3]);
				break;
			case -3:
				// mã sai
				MyUtils.showThongBao(activity, thongBaoArray[2]);
				break;
			case -2:
				// voucher đã hết hạn
				MyUtils.showThongBao(activity, thongBaoArray[1]);
				break;
			case -1:
				// voucher đã dùng rồi
				MyUtils.showThongBao(activity, thongBaoArray[0]);
				break;
			default:
				// Zero, or a code below -4, matches no case and shows nothing beyond closing the
				// dialog.
				if (result > 0) {
					// nạp thành công
					String s = MyUtils.formatMoney(result);
					String tb = "Bạn đã nạp thành công. Số tiền trong tài khoản hiện giờ là: "
							+ s + " VNĐ";
					MyUtils.showThongBao(activity, tb);

					// update dữ liệu
					txtMoney.setText("Bạn đang có " + s + " VNĐ");
					txtVoucher.setText("");
				}
				break;
			}
		}

	}
}
