/*
 * Shows one AnPhamSapBao received under the "ANPHAM" intent extra, reloads its details from
 * WebServices, and offers a VND checkout screen, a PayPal checkout, a preview, or, when the item
 * is not on sale, adding it to the user's library. Four galleries below it list other items, and
 * tapping one makes it the shown item. onCreate wires the views and starts InitTask; when that
 * task finishes it builds the image loaders, calls initUI, sets the adapters and starts the four
 * list loaders. The ap field is shared: InitTask and ClickTask replace it on background threads,
 * and the UI handlers read it afterwards. orderID and url carry PayPal state from PayPalTask to
 * the broadcast receiver, which is registered in onCreate and unregistered in onDestroy.
 */
package fensatec.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.hesman.R;
import fensatec.android.login.LoginActivity;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.shop.LauchWebPayPalActivity;
import fensatec.android.show.PreViewActivity;
import fensatec.android.utils.MyUtils;
import fensatec.android.utils.SetImageOnline;
import fensatec.android.utils.SetImageOnline_One_Image;
import fensatec.android.utils.WebServices;
import fensatec.android.widgets.MyProgressDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class OrderActivity extends Activity {
	private static final String TAG = OrderActivity.class.getSimpleName();
	private int widthScreen;
	private int heightScreen;
	/**
	 * widthLarge and heightLarge are set by initSizeImage on InitTask's background thread;
	 * InitTask.onPostExecute then uses them to size imgCover and to build the single-image loader.
	 */
	private int widthLarge; // image cover;
	private int heightLarge; // image cover;
	/**
	 * widthSmall and heightSmall size each gallery thumbnail; while heightSmall is 0 the adapters
	 * leave the image at its inflated layout size.
	 */
	private int widthSmall; // image gallery
	private int heightSmall; // image gallery;
	/**
	 * Holds the value from Cache.changeOrientation, which replaces the display reading;
	 * initSizeImage compares it with the Configuration orientation constants.
	 */
	private int orientation;
	private SharedPreferences sp;
	private LayoutInflater inflater;
	private WebServices services;
	private Database db;
	private File cacheDir;
	/**
	 * Both fields point at this activity so anonymous listeners and tasks can pass it without
	 * writing OrderActivity.this.
	 */
	private Context context = this;
	private Activity activity = this;
	/**
	 * Both loaders stay null until InitTask.onPostExecute creates them; the adapters check
	 * setImageSmall for null because a gallery can draw before then.
	 */
	private SetImageOnline setImageSmall;
	private SetImageOnline_One_Image setImageLarge;
	private ScrollView scrollViewMain;

	private Gallery galleryMoiNhat;
	private Gallery galleryNoiBat;
	private Gallery galleryNhieuNguoiDoc;
	private Gallery galleryMienPhi;

	private TextView txtTruyenMoiNhat;
	private TextView txtTruyenNoiBat;
	private TextView txtNhieuNguoiDoc;
	private TextView txtTruyenMienPhi;

	private LinearLayout linearMuaTronBo;
	private ImageView imgCover;
	private ImageView imgAbove;
	private TextView txtTen;
	private TextView txtKy;
	private LinearLayout linearMua;
	private Button btnGia_USD_1;
	private Button btnGia_VND_1;
	private Button btnGia_USD_2;
	private Button btnGia_VND_2;
	private Button btnPreview;
	private LinearLayout linearThemVaoTruyenCuaToi;
	private Button btnAddToLibrary;

	/**
	 * Each Load task replaces its whole list rather than filling it. The adapters read the field
	 * on every call, so a new list shows once notifyDataSetChanged runs.
	 */
	private ArrayList<AnPhamSapBao> listMoiNhat = new ArrayList<AnPhamSapBao>();
	private ArrayList<AnPhamSapBao> listNoiBat = new ArrayList<AnPhamSapBao>();
	private ArrayList<AnPhamSapBao> listNhieuNguoiDoc = new ArrayList<AnPhamSapBao>();
	private ArrayList<AnPhamSapBao> listMienPhi = new ArrayList<AnPhamSapBao>();
	private MoiNhatAdapter moiNhatAdapter;
	private NoiBatAdapter noiBatAdapter;
	private NhieuNguoiDocAdapter nhieuNguoiDocAdapter;
	private MienPhiAdapter mienPhiAdapter;

	/**
	 * Starts as the intent extra and is replaced with the server copy by InitTask and ClickTask;
	 * every purchase, preview and library action works on whatever this field holds when it runs.
	 */
	private AnPhamSapBao ap = null;
	/**
	 * Each task field follows one guard: a new task starts only when none exists or the previous
	 * one has FINISHED, so taps made while a task runs are ignored.
	 */
	private InitTask initTask = null;
	private AddToLibraryTask addToLibraryTask;
	private ClickTask click = null;

	/**
	 * Item count passed to each of the four list service calls.
	 */
	private int soLuong = 10;
	/**
	 * -1 means this instance has not yet requested a PayPal order, and proccessResultPayPalWebView
	 * skips the status check in that case.
	 */
	private int orderID = -1;

	// payPal
	private PayPalTask task = null;
	/**
	 * PayPal progress dialog. The other tasks declare their own dialog field, which hides this one
	 * inside them.
	 */
	private MyProgressDialog dialog = null;
	/**
	 * PayPalTask resets this to "" before each request, so an empty value after the task means no
	 * checkout value was obtained.
	 */
	private String url = "";

	// receiver
	private BroadcastReceiver receiver = null;
	// intent bao ket qua thanh toan PayPal
	public final static String ACTION_PAYPAL_CASH_SUCCESS = "finish.thanhtoan";
	/**
	 * Together with ACTION_PAYPAL_CASH_SUCCESS, these are the actions the receiver from
	 * registerReceiver acts on.
	 */
	public static final String ACTION_FINISH_ACTIVITY = "ACTION_FINISH_ACTIVITY";
	public static final String ACTION_RESTART = "ACTION_RESTART";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// "userID" in these preferences is read across the file; a value above 0 counts as logged
		// in, and 0 is the default. "typeScreen" selects the image sizing rules.
		sp = getSharedPreferences("MyFileRef", MODE_PRIVATE);
		widthScreen = getWindowManager().getDefaultDisplay().getWidth();
		heightScreen = getWindowManager().getDefaultDisplay().getHeight();
		orientation = getWindowManager().getDefaultDisplay().getOrientation();
		orientation = Cache.changeOrientation(widthScreen, heightScreen);
		services = new WebServices(context);
		// The receiver is registered before any task runs, so a payment result or a restart
		// request can arrive while the data is still loading.
		registerReceiver();
		db = Database.getInstance(this);

		// Builds a per-user folder, the app's external pictures folder, then the userID, then
		// "Images_AnPham". Each level is created when missing.
		cacheDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), String.valueOf(sp.getInt("userID", 0)));
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		cacheDir = new File(cacheDir, "Images_AnPham");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		
		// Sends the "finish.preview" action once while this screen is being created.
		Intent intent = new Intent("finish.preview");
		sendBroadcast(intent);
		//trong xml nut back, doi xu ly suk kien
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		scrollViewMain = (ScrollView) findViewById(R.id.scrollViewMain);
		galleryMoiNhat = (Gallery) findViewById(R.id.galleryMoiNhat);
		galleryNoiBat = (Gallery) findViewById(R.id.galleryNoiBat);
		galleryNhieuNguoiDoc = (Gallery) findViewById(R.id.galleryNhieuNguoiDoc);
		galleryMienPhi = (Gallery) findViewById(R.id.galleryMienPhi);

		txtTruyenMoiNhat = (TextView) findViewById(R.id.txtTruyenMoiNhat);
		txtTruyenNoiBat = (TextView) findViewById(R.id.txtTruyenNoiBat);
		txtNhieuNguoiDoc = (TextView) findViewById(R.id.txtNhieuNguoiDoc);
		txtTruyenMienPhi = (TextView) findViewById(R.id.txtTruyenMienPhi);

		linearMuaTronBo = (LinearLayout) findViewById(R.id.linearMuaTronBo);
		// Both purchase blocks start hidden; initUI and its price task decide which one appears.
		linearMuaTronBo.setVisibility(View.GONE);
		imgCover = (ImageView) findViewById(R.id.imgCover);
		imgAbove = (ImageView) findViewById(R.id.imgAbove);
		txtTen = (TextView) findViewById(R.id.txtTen);
		txtKy = (TextView) findViewById(R.id.txtKy);

		linearMua = (LinearLayout) findViewById(R.id.linearMua);
		linearMua.setVisibility(View.GONE);
		linearThemVaoTruyenCuaToi = (LinearLayout) findViewById(R.id.linearThemVaoTruyenCuaToi);
		btnAddToLibrary = (Button) findViewById(R.id.btnAddToLibrary);
		btnGia_USD_1 = (Button) findViewById(R.id.btnGia_USD_1);
		btnGia_VND_1 = (Button) findViewById(R.id.btnGia_VND_1);
		btnGia_USD_2 = (Button) findViewById(R.id.btnGia_USD_2);
		btnGia_VND_2 = (Button) findViewById(R.id.btnGia_VND_2);
		btnPreview = (Button) findViewById(R.id.btnPreview);

		// When no item was passed, InitTask skips the fetch and initSizeImage, so the cover is
		// sized 0 by 0 and initUI does nothing.
		ap = (AnPhamSapBao) getIntent().getSerializableExtra("ANPHAM");
		// On a new instance this field is still null, so the task starts here.
		if (initTask == null) {
			initTask = new InitTask();
			initTask.execute(ap);
		} else if (initTask.getStatus() == AsyncTask.Status.FINISHED) {
			initTask = new InitTask();
			initTask.execute(ap);
		}

		// The position is checked against the current list because a Load task can replace the
		// list after the gallery was laid out. ClickTask receives only the item id and fetches the
		// rest.
		galleryMoiNhat.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (position < listMoiNhat.size()) {
					if (click == null) {
						click = new ClickTask();
						click.execute(listMoiNhat.get(position).getMaAnPham());
					} else if (click.getStatus() == AsyncTask.Status.FINISHED) {
						click = new ClickTask();
						click.execute(listMoiNhat.get(position).getMaAnPham());
					}
				}
			}
		});

		galleryNoiBat.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (position < listNoiBat.size()) {
					if (click == null) {
						click = new ClickTask();
						click.execute(listNoiBat.get(position).getMaAnPham());
					} else if (click.getStatus() == AsyncTask.Status.FINISHED) {
						click = new ClickTask();
						click.execute(listNoiBat.get(position).getMaAnPham());
					}
				}
			}
		});

		galleryNhieuNguoiDoc.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (position < listNhieuNguoiDoc.size()) {
					if (click == null) {
						click = new ClickTask();
						click.execute(listNhieuNguoiDoc.get(position).getMaAnPham());
					} else if (click.getStatus() == AsyncTask.Status.FINISHED) {
						click = new ClickTask();
						click.execute(listNhieuNguoiDoc.get(position).getMaAnPham());
					}
				}
			}
		});

		galleryMienPhi.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (position < listMienPhi.size()) {
					if (click == null) {
						click = new ClickTask();
						click.execute(listMienPhi.get(position).getMaAnPham());
					} else if (click.getStatus() == AsyncTask.Status.FINISHED) {
						click = new ClickTask();
						click.execute(listMienPhi.get(position).getMaAnPham());
					}
				}
			}
		});

	}

	/**
	 * If the item is already saved locally for this user, TaiThongTinActivity handles it;
	 * otherwise initUI rebuilds the purchase area for it. A null item does nothing.
	 */
	private void onItemGalleryClick(AnPhamSapBao ap) {
		if (ap != null) {
			boolean isExists = db.isExistAnPhamSapbao_Save(ap.getMaAnPham(), sp.getInt("userID", 0));
			if (isExists) {
				TaiThongTinActivity tai = new TaiThongTinActivity(this, ap);
				tai.xuLy();
			} else {
				initUI();
			}

		}
	}

	/**
	 * The login screen receives this class's simple name under "fromActivity".
	 */
	private void requestLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("fromActivity",
				OrderActivity.class.getSimpleName());
		startActivity(intent);
	}

	/**
	 * Acts only when an item is loaded and its allowPreview flag is exactly 1. With no connection
	 * it shows MyUtils.showThongBao and records nothing.
	 */
	private void preview() {
		if (ap != null) {
			if (ap.getAllowPreview() == 1) {
				if (MyUtils.checkInternetConnection(context)) {
					// The view is recorded, off the main thread, before the preview screen opens,
					// and only when a connection is available.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							services.updateUserView(sp.getInt("userID", 0),
									ap.getMaAnPham(), 3, 2,Cache.getLocalIpAddress());
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							// onPostExecute runs on the UI thread after updateUserView returns, so
							// the preview screen opens whatever that call produced.
							Intent intent = new Intent(OrderActivity.this, PreViewActivity.class);
							intent.putExtra("ANPHAM", ap);
							intent.putExtra("fromActivity",
									OrderActivity.class.getSimpleName());
							startActivity(intent);
						}
					}.execute();
				} else {
					MyUtils.showThongBao(activity);
				}
			}
		}
	}

	/**
	 * Builds one of two modes. An item with saleOnline 0 or priceOnline 0 shows only the
	 * add-to-library block, and a cover tap also adds it. Otherwise the price buttons are shown,
	 * and a cover tap opens the preview. The listeners are set again on every call, so the cover's
	 * behaviour follows the current item.
	 */
	private void initUI() {
		if (ap != null) {
			txtTen.setText(ap.getTenLoaiAnPham().toUpperCase());
			txtKy.setText(ap.getTenAnPham());
			if (ap.getSaleOnline() == 0 || ap.getPriceOnline() == 0) {// anpham
																		// nay
																		// dang
																		// ko
																		// ban
				linearMua.setVisibility(View.GONE);
				linearThemVaoTruyenCuaToi.setVisibility(View.VISIBLE);
				btnAddToLibrary.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only a logged-in user (userID above 0) can add to the library; anyone
						// else is sent to the login screen.
						if (sp.getInt("userID", 0) > 0) {
							if (addToLibraryTask == null) {
								addToLibraryTask = new AddToLibraryTask();
								addToLibraryTask.execute();
							} else if (addToLibraryTask.getStatus() == AsyncTask.Status.FINISHED) {
								addToLibraryTask = new AddToLibraryTask();
								addToLibraryTask.execute();
							}
						} else {
							requestLogin();
						}
					}
				});
				imgCover.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (sp.getInt("userID", 0) > 0) {
							if (addToLibraryTask == null) {
								addToLibraryTask = new AddToLibraryTask();
								addToLibraryTask.execute();
							} else if (addToLibraryTask.getStatus() == AsyncTask.Status.FINISHED) {
								addToLibraryTask = new AddToLibraryTask();
								addToLibraryTask.execute();
							}
						} else {
							requestLogin();
						}
					}
				});
			} else {// anpham dang ban
				linearThemVaoTruyenCuaToi.setVisibility(View.GONE);
				// "%,d" groups digits by the default locale. For example, gia 15000 gives "15,000"
				// in a comma-grouping locale, followed by the currency suffix.
				int gia = ap.getPriceOnline();
				btnGia_VND_1.setText(new StringBuilder(String.valueOf(String.format("%,d", gia))).toString() + " \u0110");

				// The background step only copies four values from ap. All visibility changes
				// happen in onPostExecute, and linearMua is made visible last.
				new AsyncTask<Void, Void, Void>() {

					int soky = 0;
					int tongTien = 0;
					double usd = 0, usdNhieuKy = 0;

					@Override
					protected Void doInBackground(Void... params) {
						soky = ap.getSoKy();
						tongTien = ap.getPriceTotal();
						usd = ap.getPriceOnlineUSD();
						usdNhieuKy = ap.getPriceTotalUSD();
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Locale.US currency format turns usd 1.99 into "$1.99". A USD value of 0
						// or below hides that PayPal button.
						NumberFormat fmt = NumberFormat.getCurrencyInstance(Locale.US);
						if (usd > 0) {
							btnGia_USD_1.setText(fmt.format(usd));
							btnGia_USD_1.setVisibility(View.VISIBLE);
						} else {
							btnGia_USD_1.setVisibility(View.GONE);
						}
						// soky 0 or 1 hides the whole-series block, and soky above 1 shows it.
						if (soky <= 1) {
							linearMuaTronBo.setVisibility(View.GONE);
						} else if (soky > 1) {// chuc nang mua tron bo dc su dung neu truyen chi gom tu 2 ky tro len
							linearMuaTronBo.setVisibility(View.VISIBLE);
							// tongTien is formatted like the single price, for example 45000 as
							// "45,000" with the same suffix.
							btnGia_VND_2.setText(new StringBuilder(String.valueOf(String.format("%,d", tongTien))).toString() + " \u0110");
							if (usdNhieuKy > 0) {
								btnGia_USD_2.setText(fmt.format(usdNhieuKy));
								btnGia_USD_2.setVisibility(View.VISIBLE);
							} else {
								btnGia_USD_2.setVisibility(View.GONE);
							}
						}
						linearMua.setVisibility(View.VISIBLE);
					}
				}.execute();
			
				// preview() acts only when the flag equals 1; a value of 0 hides the button.
				if (ap.getAllowPreview() == 0) {
					btnPreview.setVisibility(View.GONE);
				} else {
					btnPreview.setVisibility(View.VISIBLE);
				}

				btnGia_VND_1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (sp.getInt("userID", 0) > 0) {
							if (ap != null) {
								// isOne true marks the single-price button. Its pair below sends
								// false and lives in linearMuaTronBo, which shows only when soKy
								// is above 1.
								Intent intent = new Intent(OrderActivity.this, ThanhToanVNDActivity.class);
								intent.putExtra("ANPHAM", ap);
								intent.putExtra("isOne", true);
								startActivity(intent);
							}
						} else {
							requestLogin();
						}
					}
				});
				btnGia_VND_2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (sp.getInt("userID", 0) > 0) {
							if (ap != null) {
								Intent intent = new Intent(OrderActivity.this, ThanhToanVNDActivity.class);
								intent.putExtra("ANPHAM", ap);
								intent.putExtra("isOne", false);
								startActivity(intent);
							}
						} else {
							requestLogin();
						}
					}
				});
				// The USD buttons go through payPalCash, which checks the connection and the login
				// itself.
				btnGia_USD_1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						payPalCash(true);
					}
				});
				btnGia_USD_2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						payPalCash(false);
					}
				});
				btnPreview.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						preview();
					}
				});
				// This replaces the add-to-library cover listener set when an earlier item was not
				// on sale.
				imgCover.setOnClickListener(new View.OnClickListener() {// bam vao anh bia de xem truoc

					@Override
					public void onClick(View v) {
						preview();
					}
				});
			}

			// setImageLarge must exist before initUI runs; InitTask creates it just before the
			// first call. The scroll returns to the top when a gallery tap loads another item.
			setImageLarge.download(ap, imgCover); //set lai anh
			scrollViewMain.smoothScrollTo(0, 0);
		}
	}

	/**
	 * Local check only: the item counts as in the library when the database has it saved under the
	 * current userID.
	 */
	private boolean isInMyLIB(int maAnPham) {
		return db.isExistAnPhamSapbao_Save(maAnPham, sp.getInt("userID", 0));
	}

	/**
	 * Offline it does nothing and shows no message. "noValue" is passed as the voucher argument,
	 * and only one PayPalTask runs at a time.
	 */
	private void payPalCash(boolean isOne) {
		if (MyUtils.checkInternetConnection(context)) {
			String _strVouchers_ID = "noValue"; // khong dung ma giam gia
			if (sp.getInt("userID", 0) > 0) { //kiem tra nguoi da co account
				if (task == null) {
				    task = new PayPalTask(isOne);
					task.execute(_strVouchers_ID);
				} else if (task.getStatus() == AsyncTask.Status.FINISHED) {
					task = new PayPalTask(isOne);
					task.execute(_strVouchers_ID);
				}
			} else {
				requestLogin();//neu chua co acc, bat dang nhap
			}
		}
	}

	/**
	 * Fetches the item and computes image sizes off the UI thread, then builds the screen. In
	 * onPostExecute the loaders must exist before initUI, and the adapters before the Load tasks,
	 * whose onPostExecute calls notifyDataSetChanged on them.
	 */
	private class InitTask extends AsyncTask<AnPhamSapBao, Void, Void> {

		private MyProgressDialog dialog;

		@Override
		protected void onPreExecute() {// khởi tạo dialog
			dialog = MyProgressDialog.show(context, "", "");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(AnPhamSapBao... params) {
			// This local ap is the item passed in; the activity field is then replaced with the
			// server's copy.
			AnPhamSapBao ap = params[0];
			if (ap != null) {
				OrderActivity.this.ap = services.layThongTinAnPham(
						ap.getMaAnPham(), sp.getInt("userID", 0));
				// Runs after the fetch because it reads the new ap's image to get the aspect
				// ratio. It may make a network request, which is why it runs on the background
				// thread.
				initSizeImage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			super.onPostExecute(result);
			imgCover.setLayoutParams(new FrameLayout.LayoutParams(widthLarge, heightLarge));
			// Overlay icon: the read icon when there is no item or it is already in the library,
			// the hot icon when option1 is 1, otherwise the unread icon.
			if (ap == null || isInMyLIB(ap.getMaAnPham())) {
				imgAbove.setImageResource(R.drawable.ic_read);
			} else {
				if (ap.getOption1() == 1) {
					imgAbove.setImageResource(R.drawable.ic_hot);
				} else {
					imgAbove.setImageResource(R.drawable.ic_unread);
				}
			}
			setImageLarge = new SetImageOnline_One_Image(OrderActivity.this, widthLarge); //class xu ly in : set anh size
			setImageSmall = new SetImageOnline(OrderActivity.this, widthSmall);
			initUI();

			// NHỮNG TRUYỆN MỚI NHẤT
			moiNhatAdapter = new MoiNhatAdapter();
			galleryMoiNhat.setAdapter(moiNhatAdapter);
			// NỔI BẬT
			noiBatAdapter = new NoiBatAdapter();
			galleryNoiBat.setAdapter(noiBatAdapter);
			// NHIỀU NGƯỜI ĐỌC
			nhieuNguoiDocAdapter = new NhieuNguoiDocAdapter();
			galleryNhieuNguoiDoc.setAdapter(nhieuNguoiDocAdapter);
			// TRUYỆN MIỄN PHÍ
			mienPhiAdapter = new MienPhiAdapter();
			galleryMienPhi.setAdapter(mienPhiAdapter);

			new LoadMoiNhatTask().execute();
			new LoadNoiBatTask().execute();
			new LoadNhieuNguoiDocTask().execute();
			new LoadMienPhiTask().execute();
		}

	}

	private class ClickTask extends AsyncTask<Integer, Void, Void> {

		private MyProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = MyProgressDialog.show(context, "", "");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Integer... params) {
			// The fetch is skipped when the tapped id equals the item already shown, so tapping
			// the current item only reruns onItemGalleryClick.
			if (ap == null || ap.getMaAnPham() != params[0]) {
				ap = services.layThongTinAnPham(params[0],
						sp.getInt("userID", 0));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			super.onPostExecute(result);
			// Runs on the UI thread after the dialog closes, using the possibly replaced ap.
			onItemGalleryClick(ap);
		}

	}

	/**
	 * Adds the current item to the server library and then to the local database. It returns false
	 * when the item is already saved locally or the server call fails, and the user then sees
	 * MyUtils.showThongBao.
	 */
	private class AddToLibraryTask extends AsyncTask<Void, Void, Boolean> {

		private MyProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = MyProgressDialog.show(OrderActivity.this, "", "");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean kq = false;
			if (!isInMyLIB(ap.getMaAnPham())) {
				boolean result = services.addToLibrary(sp.getInt("userID", 0),
						ap.getMaAnPham());
				if (result) {
					kq = true;
					// The item is stamped with the userID before it is inserted, which is the key
					// isInMyLIB later looks up.
					ap.setUserID(sp.getInt("userID", 0));
					db.insertAnPhamSapBao_Save(ap);
				}
			}
			return kq;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				Toast.makeText(OrderActivity.this, "\u0110\u00e3 th\u00eam th\u00e0nh c\u00f4ng!",
						Toast.LENGTH_SHORT).show();
				// After a successful add, the item is handed to TaiThongTinActivity, and
				// ACTION_REFRESH_LIST with ONLY_LOAD true is broadcast so that other screens can
				// reload their lists.
				TaiThongTinActivity tai = new TaiThongTinActivity(OrderActivity.this, ap);
				tai.xuLy();
				// REFRESH_LIST
				Intent intent = new Intent("ACTION_REFRESH_LIST");
				intent.putExtra("ONLY_LOAD", true);
				sendBroadcast(intent);
			} else {
				MyUtils.showThongBao(activity);
			}
			dialog.dismiss();
			dialog = null;
		}

	}

	/**
	 * The four adapters share one design: getItem returns the position and getItemId returns 0.
	 * Rows inflate layout_shop_item_2, hide the title, and load the thumbnail through
	 * setImageSmall. Only this adapter sets FIT_XY scaling.
	 */
	private class MoiNhatAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listMoiNhat.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			View v = convertView;
			// A new row is sized to the small thumbnail size when it is known. Its Holder is
			// stored as the view tag so that recycled rows skip findViewById.
			if (v == null) {
				try {
					v = inflater
							.inflate(R.layout.layout_shop_item_2, null);
					holder = new Holder();
					holder.imageView = (ImageView) v
							.findViewById(R.id.imageLibraryItem);
					holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					if (heightSmall > 0) {
						holder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(
								widthSmall, heightSmall));
					}
					holder.text = (TextView) v
							.findViewById(R.id.textTitle);

					holder.text.setTextColor(Color.WHITE);
					holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
					holder.text.setVisibility(View.GONE);

					v.setTag(holder);
				} catch (Exception e) {
					e.printStackTrace();
					v = null;
				}
			} else {
				holder = (Holder) v.getTag();
			}

			// Rechecked against getCount because the list may have been replaced; images load only
			// after InitTask has created setImageSmall.
			if (position < getCount() && setImageSmall != null) {
				setImageSmall.download(listMoiNhat.get(position),
						holder.imageView);
			}
			return v;
		}

		/**
		 * Caches a row's child views on the row's tag.
		 */
		final class Holder {
			ImageView imageView;
			ImageView logoFree;
			TextView text;
		}

	}

	/**
	 * Loads listMoiNhat with getSingleIssueList(0, 3, soLuong, userID). The Boolean result is
	 * always null and is never read.
	 */
	private class LoadMoiNhatTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			listMoiNhat = services.getSingleIssueList(0, 3, soLuong,
					sp.getInt("userID", 0));
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Display rule shared by all four loaders: an empty list changes nothing; one item
			// hides both header and gallery; two items show them; three or more also select index
			// 2, so the gallery opens on the third item.
			if (listMoiNhat.size() > 0) {
				txtTruyenMoiNhat.setVisibility(View.VISIBLE);
				moiNhatAdapter.notifyDataSetChanged();
				if (listMoiNhat.size() > 2) {
					galleryMoiNhat.setSelection(2);
				}
				if (listMoiNhat.size() == 1) {
					txtTruyenMoiNhat.setVisibility(View.GONE);
					galleryMoiNhat.setVisibility(View.GONE);
				}
			}
		}

	}

	/**
	 * Same as MoiNhatAdapter, but backed by listNoiBat and without FIT_XY scaling.
	 */
	private class NoiBatAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listNoiBat.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			View v = convertView;
			if (v == null) {
				try {
					v = inflater
							.inflate(R.layout.layout_shop_item_2, null);
					holder = new Holder();
					holder.imageView = (ImageView) v
							.findViewById(R.id.imageLibraryItem);
					if (heightSmall > 0) {
						holder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(
								widthSmall, heightSmall));
					}
					holder.text = (TextView) v
							.findViewById(R.id.textTitle);

					holder.text.setTextColor(Color.WHITE);
					holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
					holder.text.setVisibility(View.GONE);

					v.setTag(holder);
				} catch (Exception e) {
					e.printStackTrace();
					v = null;
				}
			} else {
				holder = (Holder) v.getTag();
			}

			if (position < getCount() && setImageSmall != null) {
				setImageSmall.download(listNoiBat.get(position),
						holder.imageView);
			}
			return v;
		}

		final class Holder {
			ImageView imageView;
			ImageView logoFree;
			TextView text;
		}

	}

	/**
	 * Loads listNoiBat with getNewsListByOpt(soLuong, 3, 1, userID). The display rules in
	 * onPostExecute are the same as LoadMoiNhatTask's.
	 */
	private class LoadNoiBatTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			listNoiBat = services.getNewsListByOpt(soLuong, 3, 1,
					sp.getInt("userID", 0));
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (listNoiBat.size() > 0) {
				txtTruyenNoiBat.setVisibility(View.VISIBLE);
				noiBatAdapter.notifyDataSetChanged();
				if (listNoiBat.size() > 2) {
					galleryNoiBat.setSelection(2);
				}
				if (listNoiBat.size() == 1) {
					txtTruyenNoiBat.setVisibility(View.GONE);
					galleryNoiBat.setVisibility(View.GONE);
				}
			}
		}

	}

	/**
	 * Same row building as NoiBatAdapter, backed by listNhieuNguoiDoc.
	 */
	private class NhieuNguoiDocAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listNhieuNguoiDoc.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			View v = convertView;
			if (v == null) {
				try {
					v = inflater
							.inflate(R.layout.layout_shop_item_2, null);
					holder = new Holder();
					holder.imageView = (ImageView) v
							.findViewById(R.id.imageLibraryItem);
					if (heightSmall > 0) {
						holder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(
								widthSmall, heightSmall));
					}
					holder.text = (TextView) v
							.findViewById(R.id.textTitle);

					holder.text.setTextColor(Color.WHITE);
					holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
					holder.text.setVisibility(View.GONE);

					v.setTag(holder);
				} catch (Exception e) {
					e.printStackTrace();
					v = null;
				}
			} else {
				holder = (Holder) v.getTag();
			}

			if (position < getCount() && setImageSmall != null) {
				setImageSmall.download(listNhieuNguoiDoc.get(position),
						holder.imageView);
			}
			return v;
		}

		final class Holder {
			ImageView imageView;
			ImageView logoFree;
			TextView text;
		}

	}

	/**
	 * Loads listNhieuNguoiDoc with getBestSellerListByEdition(3, soLuong, userID) and then applies
	 * the shared display rules.
	 */
	private class LoadNhieuNguoiDocTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			listNhieuNguoiDoc = services.getBestSellerListByEdition(3, soLuong,
					sp.getInt("userID", 0));
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (listNhieuNguoiDoc.size() > 0) {
				txtNhieuNguoiDoc.setVisibility(View.VISIBLE);
				nhieuNguoiDocAdapter.notifyDataSetChanged();
				if (listNhieuNguoiDoc.size() > 2) {
					galleryNhieuNguoiDoc.setSelection(2);
				}
				if (listNhieuNguoiDoc.size() == 1) {
					txtNhieuNguoiDoc.setVisibility(View.GONE);
					galleryNhieuNguoiDoc.setVisibility(View.GONE);
				}
			}
		}

	}

	/**
	 * Same row building as NoiBatAdapter, backed by listMienPhi.
	 */
	private class MienPhiAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listMienPhi.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			View v = convertView;
			if (v == null) {
				try {
					v = inflater
							.inflate(R.layout.layout_shop_item_2, null);
					holder = new Holder();
					holder.imageView = (ImageView) v
							.findViewById(R.id.imageLibraryItem);
					if (heightSmall > 0) {
						holder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(
								widthSmall, heightSmall));
					}
					holder.text = (TextView) v
							.findViewById(R.id.textTitle);

					holder.text.setTextColor(Color.WHITE);
					holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
					holder.text.setVisibility(View.GONE);

					v.setTag(holder);
				} catch (Exception e) {
					e.printStackTrace();
					v = null;
				}
			} else {
				holder = (Holder) v.getTag();
			}

			if (position < getCount() && setImageSmall != null) {
				setImageSmall.download(listMienPhi.get(position),
						holder.imageView);
			}
			return v;
		}

		final class Holder {
			ImageView imageView;
			ImageView logoFree;
			TextView text;
		}

	}

	/**
	 * Loads listMienPhi with getNewsListFree(soLuong, 3, userID) and then applies the shared
	 * display rules.
	 */
	private class LoadMienPhiTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// lay anpham mien phi
			listMienPhi = services.getNewsListFree(soLuong, 3,
					sp.getInt("userID", 0));
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (listMienPhi.size() > 0) {
				txtTruyenMienPhi.setVisibility(View.VISIBLE);
				mienPhiAdapter.notifyDataSetChanged();
				if (listMienPhi.size() > 2) {
					galleryMienPhi.setSelection(2);
				}
				if (listMienPhi.size() == 1) {
					txtTruyenMienPhi.setVisibility(View.GONE);
					galleryMienPhi.setVisibility(View.GONE);
				}
			}
		}

	}

	/**
	 * Widths come from screen size and typeScreen. For example, a portrait screen of height 1280
	 * with typeScreen 1 gives widthLarge 426 and widthSmall 340. Heights are width times the
	 * image's height/width ratio: a ratio of 1.5 gives 639 and 510. When no online ratio is
	 * available, the placeholder's ratio is used instead.
	 */
	private void initSizeImage() {
		if(orientation == Configuration.ORIENTATION_PORTRAIT || orientation == Configuration.ORIENTATION_SQUARE ) {

			if (sp.getInt("typeScreen", 0) == 2 || sp.getInt("typeScreen", 0) == 1) {
				widthLarge = heightScreen / 3;
				widthSmall = (heightScreen / 4) + 20;
			} else {
				widthLarge = heightScreen / 2;
				widthSmall = heightScreen / 2;
			}
		} else {
			// Landscape always gives the cover 6/10 of the width; thumbnails get a sixth for
			// typeScreen 1 or 2 and a quarter otherwise.
			if (sp.getInt("typeScreen", 0) == 2 || sp.getInt("typeScreen", 0) == 1) {
				widthLarge = widthScreen * 6 / 10;
				widthSmall = widthScreen / 6;
			} else {
				widthLarge = widthScreen * 6 / 10;
				widthSmall = widthScreen / 4;
			}

		}

		// tinhs ty le
		if (ap == null) {
			getRatioOffline();
		} else {
			double r = MyUtils.getRatioImageOnline(ap.getHinhDaiDien(), context);//dk co ket noi mi roi moi tinh dc ti le
			// A ratio of 0 counts as no result from the online image and falls back to the
			// placeholder's proportions.
			if (r != 0) {
				heightLarge = (int) (widthLarge * r);
				heightSmall = (int) (widthSmall * r);
			} else {
				getRatioOffline();
			}
		}
	}

	/**
	 * inJustDecodeBounds reads only the placeholder's dimensions into outWidth and outHeight,
	 * without allocating a bitmap.
	 */
	private void getRatioOffline() {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.bg_placeholder_small, o);
		int w = o.outWidth;
		int h = o.outHeight;

		float r = (float) h / w;
		heightLarge = (int) (widthLarge * r);
		// With typeScreen 0, thumbnails use integer division: a 200 by 300 placeholder gives r = 1
		// instead of 1.5, so a 320-wide thumbnail becomes 320 high rather than 480.
		if(sp.getInt("typeScreen", 0) == 0) {
			// ty le lam tron xuong so nguyen
			r = h / w;
		}
		heightSmall = (int) (widthSmall * r);
	}
	
	/**
	 * Blocking download that decodes the response stream into a Bitmap. It returns null after an
	 * IOException and must run off the main thread.
	 */
	private Bitmap getImageBitmap(String url) {
		Bitmap bm = null;
		try {
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
		} catch (IOException e) {
			Log.e("TAG", "Error getting bitmap", e);
		}
		return bm;
	}

	/**
	 * Creates an order on the server, then fetches the PayPal value for it. The progress dialog is
	 * kept in the activity's dialog field, and onPostExecute closes it and clears the field.
	 */
	private class PayPalTask extends AsyncTask<String, Void, Void> {

		private boolean isOne = true;

		public PayPalTask(boolean isOne) {
			this.isOne = isOne;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = MyProgressDialog.show(OrderActivity.this, "", "\u0110ang x\u01b0\u0309 ly\u0301...");
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// The voucher argument is passed unchanged to both order calls.
				String maPhieuGiamGia = params[0];
				url = "";
				if (ap != null) {
					// isOne true orders by the item id through getOrderSingleIssue; false orders
					// by getMaLoaiAnPham through getOrderMultiIssue. Both pass 7 and the current
					// userID.
					if (isOne) {
						orderID = services.getOrderSingleIssue(ap.getMaAnPham(), 7, sp.getInt("userID", 0), maPhieuGiamGia);
					} else {
						orderID = services.getOrderMultiIssue(ap.getMaLoaiAnPham(), 7, sp.getInt("userID", 0), maPhieuGiamGia);
					}
					// An orderID of 0 leaves url empty, so onPostExecute shows the toast. An
					// exception thrown by any call also leaves url empty.
					if (orderID != 0) {
						url = services.getPayPalUrl(orderID);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A non-empty value is passed to launchMyWeb as the checkout token.
			if ( !url.equals("")) {
				launchMyWeb(url);
			} else {
				Toast.makeText(OrderActivity.this, "Token can't create!", Toast.LENGTH_SHORT).show();
			}
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		}

		/**
		 * The token is appended as the token query parameter of the express-checkout address,
		 * which LauchWebPayPalActivity receives under "url". The local url hides the field of the
		 * same name.
		 */
		private void launchMyWeb(String token) {
			String url = "https://www.paypal.com/cgi-bin/webscr?cmd=_express-checkout" + "&token=" + token; //tra thang ve trang thanh toan
			Intent intent = new Intent(OrderActivity.this, LauchWebPayPalActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
		}
	}
	
	/**
	 * Runs when ACTION_PAYPAL_CASH_SUCCESS arrives. The server, not the broadcast, decides the
	 * result: only a true getOrderPayStatus for the stored orderID leads to the post-payment
	 * steps, and false does nothing.
	 */
	private void proccessResultPayPalWebView() {
		if (orderID != -1) {
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					//ket qua cua service
					return services.getOrderPayStatus(orderID);
				}

				@Override
				protected void onPostExecute(Boolean status) {
					if (status) { // web service xac nhan da thanh toan
						xuLySauKhiThanhToanThanhCong();
					}
				}
			}.execute();
		}
	}
	
	/**
	 * Marks the paid item as owned. It stamps the userID, saves the item so isInMyLIB becomes
	 * true, broadcasts the list refresh, and hands the item to TaiThongTinActivity. These are the
	 * same steps as a successful library add, without the toast.
	 */
	private void xuLySauKhiThanhToanThanhCong() {
		ap.setUserID(sp.getInt("userID", 0));
		db.insertAnPhamSapBao_Save(ap);
		Log.i(TAG,"insert anpham");
		// REFRESH_LIST
		Intent intent = new Intent("ACTION_REFRESH_LIST");
		intent.putExtra("ONLY_LOAD", true);
		sendBroadcast(intent);
		TaiThongTinActivity tai = new TaiThongTinActivity(this, ap);
		tai.xuLy();
	}
	
	/**
	 * One receiver object is registered with three filters, one per action. The single
	 * unregisterReceiver call in onDestroy removes all three.
	 */
	private void registerReceiver() {
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
			if ( intent.getAction().equals(ACTION_PAYPAL_CASH_SUCCESS)) {
				proccessResultPayPalWebView();
			}
			if(intent.getAction().equals(ACTION_FINISH_ACTIVITY)) {
				OrderActivity.this.finish();
			}
			// Restart reuses the intent that launched this screen, with the current ap in
			// "ANPHAM", so the new instance opens on the item being shown rather than the first
			// one.
			if(intent.getAction().equals(ACTION_RESTART)) {
				
				Intent intent2 = OrderActivity.this.getIntent();
				intent2.putExtra("ANPHAM", ap);
				OrderActivity.this.finish();
				OrderActivity.this.startActivity(intent2);
			}
			}
		};
		registerReceiver(receiver, new IntentFilter(ACTION_PAYPAL_CASH_SUCCESS));
		registerReceiver(receiver, new IntentFilter(ACTION_FINISH_ACTIVITY));
		registerReceiver(receiver, new IntentFilter(ACTION_RESTART));
	}
	
	@Override
	protected void onDestroy() {
		// The null check and the reset to null keep unregisterReceiver from running for a receiver
		// that is already removed.
		if(receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}
}
