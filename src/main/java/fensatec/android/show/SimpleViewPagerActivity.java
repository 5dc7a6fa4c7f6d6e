/*
 * Shows the pages of one issue in a ViewPager: one page per item when orientation is 0 or 2, and
 * two-page spreads when it is 1 or 3. KhoiTaoTask gets the page list from the local database or
 * the web service and sets up the bitmap LruCache. It then looks up the next issue to offer, sets
 * the pager adapter, restores the saved position, may start DownloadImageTask and builds the
 * header and thumbnail footer. Each pager item loads its bitmap through a SetImageTask tied to the
 * ImageView by an AsyncDrawable; the bitmap comes from the cache, from an AESCrypt-encrypted file
 * or from the network. Reaching the last item opens ShowThongBaoTask's notice dialog, whose
 * buttons buy, preview, add or open the next issue. Broadcasts move or close the pager, and
 * onDestroy stores the position in the database.
 */
package fensatec.android.show;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fensatec.android.activity.TaiThongTinActivity;
import fensatec.android.activity.ThanhToanPayPal;
import fensatec.android.activity.ThanhToanVNDActivity;
import fensatec.android.adapter.MyGalleryAdapter;
import fensatec.android.adapter.MyGalleryHorizontalAdapter;
import fensatec.android.cache.Cache;
import fensatec.android.cryptography.AESCrypt;
import fensatec.android.database.Database;
import fensatec.android.hesman.R;
import fensatec.android.login.LoginActivity;
import fensatec.android.mucluc.MucLucActivity;
import fensatec.android.mylibrary.PagerAdapter;
import fensatec.android.mylibrary.ViewPager;
import fensatec.android.mylibrary.ViewPager.OnPageChangeListener;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.Articles;
import fensatec.android.objects.Page;
import fensatec.android.objects.TOC;
import fensatec.android.thumbnail.ThumbActivity;
import fensatec.android.utils.MyUtils;
import fensatec.android.utils.Utils;
import fensatec.android.utils.WebServices;
import fensatec.android.widgets.MyProgressDialog;
import fensatec.android.widgets.ScaleImageView;
import fensatec.android.xmlpaser.UtilsPaser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The public static views and values are assigned in each onCreate, so they always refer to the
 * most recently created instance.
 */
public class SimpleViewPagerActivity extends Activity {
	/**
	 * Delay in milliseconds before hideToolBar's runnable hides the thumbnail bar; 6000 is six
	 * seconds.
	 */
	private static final int TIMEOUT = 6000;
	/**
	 * Lookup table for LocDauVaKTDacBiet: every character in row i (1 to 15) is replaced by
	 * character i-1 of row 0, so row 1 maps to 'a', row 12 to 'D' and the last row, punctuation
	 * and the space, to '-'.
	 */
	private static String[] VietNamChar = new String[] {
			"aAeEoOuUiIdDyY-",
			"áàạảãâấầậẩẫăắằặẳẵ",
			"ÁÀẠẢÃÂẤẦẬẨẪĂẮẰẶẲẴ",
			"éèẹẻẽêếềệểễ",
			"ÉÈẸẺẼÊẾỀỆỂỄ",
			"óòọỏõôốồộổỗơớờợởỡ",
			"ÓÒỌỎÕÔỐỒỘỔỖƠỚỜỢỞỠ",
			"úùụủũưứừựửữ",
			"ÚÙỤỦŨƯỨỪỰỬỮ",
			"íìịỉĩ",
			"ÍÌỊỈĨ",
			"đ",
			"Đ",
			"ýỳỵỷỹ",
			"ÝỲỴỶỸ",
			"*<>?!%$#^&(){}[]`+_=;,.':|/\\\" " };
	/**
	 * Preferences file "MyFileRef"; the code reads userID, typeScreen and BackgroundDownloading,
	 * and writes isShowPagerExist and LibraryDownloading.
	 */
	private SharedPreferences sp;
	private Database db;
	/**
	 * Taken from the intent extras; when it is not above 0, KhoiTaoTask loads nothing and the
	 * activity finishes for lack of pages.
	 */
	private int maAnPham = 0;
	private int maLoaiAnPham = 0;
	private MyPagerAdapter pagerAdapter;
	private Dialog alert;
	/**
	 * Page count after the preview trim in KhoiTaoTask.onPostExecute; the spread mapping in
	 * showButtonText_Horizoltal and combineImages depends on its parity.
	 */
	private int size = 0;
	/**
	 * Pages in reading order. In single-page mode the pager item equals the index; in spread mode
	 * item k covers indexes 2k-1 and 2k.
	 */
	private ArrayList<Page> arrayPage = new ArrayList<Page>();
	/**
	 * Pager item to show. It is converted between a page index and a spread index whenever it
	 * crosses modes.
	 */
	private int vitri = 0;
	private WebServices services;
	public static Context context;
	private ConnectivityManager conMgr;
	private MyGalleryHorizontalAdapter gallery_horizoltal;
	private MyGalleryAdapter gallery_vertical;
	private DownloadImageTask downloadTask;
	private LayoutInflater inflater;
	/**
	 * folder is <external pictures>/<userID>/<maAnPham> and holds the full page files and the
	 * <maAnPham>.xml file; folder_thumb is its "thumb" subfolder, created by DownloadImageTask.
	 */
	private File folder, folder_thumb;
	private Button btnTopText, btnThumbnail, btnTOC,btnShowText;
	public static boolean isShowHeaderFooter = false;
	public static LinearLayout header, bottom_Thumb;
	/**
	 * Value from Cache.changeOrientation: 0 or 2 selects single pages, 1 or 3 selects two-page
	 * spreads.
	 */
	public static int  orientation;
	public static int widthScreen, heightScreen;

	/**
	 * Pages whose related articles the text buttons open; reset on every call to showButtonText_*.
	 */
	private Page p, p1, p2;
	private ImageView btnClose;
	private   TextView txtTieuDe;
	/**
	 * Scratch list used only to cut arrayPage down to its first numberPagePreview pages.
	 */
	private List<Page> arrayPage_Tam = new ArrayList<Page>();
	private PreviewTask previewTask;
	private ArrayList<TOC> listToc = new ArrayList<TOC>();

	/**
	 * Intent extra "PagePreview"; a value from 1 up to the page count keeps only that many pages,
	 * anything else keeps all.
	 */
	private int numberPagePreview = 0;

	private Activity activity = this;
	private String urlXml = "";
	public static Gallery myThumbGallery;

	public static ViewPager myPager = null;
	private String tenLoaiAnPham = "";
	/**
	 * True when anPhamKeTiep came from the web service, false when it came from the local
	 * database; this selects which buttons the notice dialog shows.
	 */
	public boolean isNeedInternet = false;
	public Button btnDocTruyen;
	public ImageView imageTB;
	private Button btnGia_VND_1;
	private Button btnGia_USD_1;
	private LinearLayout linearGia;
	public TextView txtKyPhatHanh;
	private TextView txtTenAnPham;
	public LinearLayout linearTB;
	/**
	 * Target width of the notice image, one seventh of the screen width, e.g. 720 / 7 = 102
	 * pixels.
	 */
	private int widthImageThongBao;
	/**
	 * widthImageView is the per-page width passed to the decryptor: the full screen width for
	 * single pages, half of it for spreads.
	 */
	private int widthImageView, heightImageView;

	private MyProgressDialog dialog;
	private ShowThongBaoTask thongBaoTask;

	public Button btnPreview;
	private ImageView btnCloseDialog;
	/**
	 * anpham is the saved record of the open issue, read in KhoiTaoTask.onPreExecute; anPhamKeTiep
	 * is the issue offered at the end, loaded once per instance.
	 */
	private AnPhamSapBao anPhamKeTiep, anpham;

	public OnPageChangeListener listener = new OnPageChangeListener() {
		@Override
		public void onPageSelected(final int position) {
			// Selecting the last item opens the next-issue notice.
			if (position == myPager.getAdapter().getCount() - 1) {
				thongBaoMua();
			}
			if (orientation == 0 || orientation == 2) {
				showButtonText_Verticle();
			} else {
				showButtonText_Horizoltal();
			}
			// The empty background step only moves setSelection to a later main-thread turn in
			// onPostExecute, after this callback returns; gallery position equals pager position.
			if (bottom_Thumb.getVisibility() == View.VISIBLE) {
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						return null;
					}

					@SuppressLint("NewApi")
					@Override
					protected void onPostExecute(Void result) {
						try {
							if (myThumbGallery != null
									&& myThumbGallery.getVisibility() == View.VISIBLE) {
								myThumbGallery.setSelection(position);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}.execute();
			}
		}

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};
	private float density;
	/**
	 * Both receivers are created in onResume, where any previous pair is unregistered first, and
	 * removed in onDestroy.
	 */
	private BroadcastReceiver receiver = null, receiverFinish = null;
	private IntentFilter filter = new IntentFilter(MY_ACTION);
	static final String MY_ACTION = "thumb_to_swipe";
	/**
	 * Lets only the first onResume after onCreate jump the pager to vitri.
	 */
	private boolean isOncreate = false;
	private SetImageTask task_vert;
	/**
	 * True when this instance was rebuilt from, or is handing over to, a configuration change.
	 * While it is set, onDestroy keeps the memory cache and the download, and KhoiTaoTask skips
	 * its progress dialog and the online TOC fetch. The close button and the back key clear it
	 * before finishing.
	 */
	private boolean isOnRetainNonConfigurationInstance = false;
	/**
	 * Non-null only when getLastNonConfigurationInstance returned the previous instance's state.
	 */
	private ObjectSave objSave;
	private ScaleImageView image = null;
	/**
	 * Pager positions currently instantiated; SetImageTask and combineImages give up on a position
	 * that has left this list.
	 */
	private List<Integer> listPosition = new ArrayList<Integer>();
	/**
	 * While true, SetImageTask.onPostExecute drops its result instead of showing it.
	 */
	private boolean mExitTasksEarly = false;
	private AESCrypt aes;
	private int scale = 1;
	private int wRoot = 0;
	/**
	 * Spread size remembered from the first spread built; 0 until then, which makes combineImages
	 * size the spread from its left page.
	 */
	private int width, height;
	/**
	 * Shared paint for the black half of the first and last spreads.
	 */
	private Paint paint = new Paint();
	/**
	 * Placeholder shown while a page loads and when loading returns null.
	 */
	private Bitmap mLoadingBitmap;
	/**
	 * Keyed by the page's full URL, with sizes counted in bytes; handed to the next instance
	 * through ObjectSave.
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	private Handler handler = new Handler();
	private KhoiTaoTask taskKhoiTao;
	/**
	 * Hides the thumbnail bar with the hide animation if it is still visible; posted by
	 * hideToolBar.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (bottom_Thumb.getVisibility() == View.VISIBLE) {
				bottom_Thumb.setAnimation(AnimationUtils.loadAnimation(
						getApplicationContext(),
						R.anim.hide_toolbar));
				bottom_Thumb.setVisibility(View.INVISIBLE);
			}
		}
	};
	private int memClass;
	private Bitmap imgThongBao;
	private int isSaleOnline = 0;
	private double usd = 0;
	/**
	 * Set by the notice dialog when the next issue already has pages stored; onDestroy then opens
	 * a new reader for it.
	 */
	private boolean isReadNext = false;
	private AddToLibraryTask addToLibraryTask;
	private File cacheDir;
	private Editor editor;

	private boolean checkInternetConnection() {
		return MyUtils.checkInternetConnection(this);
	}

	// Lay danh sach trang
	private void khoiTaoArrayPage(int maAnPham) throws TimeoutException {
		if (arrayPage.size() > 0) {
			arrayPage.clear();
		}
		// The list is replaced, not filled, so the clear above only empties the old list object.
		arrayPage = db.getAllPage(maAnPham, sp.getInt("userID", 0));
		if (arrayPage.size() > 0) {
			Cache.setArrayPage(arrayPage);
		} else {
			if (checkInternetConnection()) {
				arrayPage = services.khoiTaoArrayPage(maAnPham,
						sp.getInt("userID", 0));
				if (arrayPage.size() > 0) {
					Cache.setArrayPage(arrayPage);
				}
			}
		}
		// xml
		Cache.listLinks.clear();
		// The link file is named after the issue number inside folder.
		File f = new File(folder, Integer.toString(maAnPham) + ".xml");
		if (f != null && f.exists()) {
			Cache.listLinks = UtilsPaser.getAllLinksOffline(f
					.getAbsolutePath());
		} else {
			if (checkInternetConnection()) {
				try {
					urlXml = services.getXmlLink(maAnPham);
					// An empty URL means the service has no XML for this issue and the link list
					// stays empty.
					if (!urlXml.equals("")) {
						Cache.listLinks = UtilsPaser.getAllLinksOnline(urlXml);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	@SuppressWarnings("deprecation")
	private void khoiTaoMemoryCache(Context context) {
		memClass = ((ActivityManager) context
				.getSystemService(ACTIVITY_SERVICE)).getMemoryClass();
		final int memoryClass = 1024 * 1024 * memClass;
		int cacheSize = memoryClass / 6;
		Log.e("tag", "total=" + memClass + "<br>use=" + cacheSize);

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

			// Cache size is in bytes, so each entry is measured in bytes
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return getBitmapSize(value);
			}
		};

	}

	@SuppressLint("NewApi")
	public static int getBitmapSize(Bitmap bitmap) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			return bitmap.getByteCount();
		}
		// Pre HC-MR1
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	/**
	 * Does nothing when the cache has not been created, or when the key or bitmap is null. An
	 * existing entry is never replaced, so the first bitmap stored for a URL stays. The check and
	 * the put run under the cache's lock as one step.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (mMemoryCache != null) {
			synchronized (mMemoryCache) {
				if (getBitmapFromMemCache(key) == null) {
					if (key != null && bitmap != null) {
						mMemoryCache.put(key, bitmap);
					}
				}
			}
		}

	}

	/**
	 * Throws if the cache was never created; callers test mMemoryCache for null first.
	 */
	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("MyFileRef", MODE_PRIVATE);
		// typeScreen 2 leaves rotation free; every other value locks the screen to portrait.
		if (sp.getInt("typeScreen", 0) != 2){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.layout_show);
		isOncreate = true;
		editor=sp.edit();
		// isShowPagerExist is true for the lifetime of this activity and reset to false in
		// onDestroy.
		editor.putBoolean("isShowPagerExist", true);
		editor.commit();
		myPager = (ViewPager) findViewById(R.id.myfivepanelpager);
		services = new WebServices(this);
		db = Database.getInstance(this);
		context = this;
		
		
		conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		header=(LinearLayout) findViewById(R.id.top_header);
		btnClose=(ImageView) findViewById(R.id.btnShowClose);
		txtTieuDe=(TextView) findViewById(R.id.txtBookName);
		btnTopText=	(Button) findViewById(R.id.btnFooterText);
		btnThumbnail=	(Button) findViewById(R.id.btnFooterThumb);
		btnTOC=(Button) findViewById(R.id.btnHeaderText);
		btnShowText=(Button) findViewById(R.id.btnShowText);
		bottom_Thumb=(LinearLayout) findViewById(R.id.bottom_Thumb);
		myThumbGallery=(Gallery) findViewById(R.id.myThumbGallery);
		widthScreen = getWindowManager().getDefaultDisplay().getWidth();
		heightScreen=getWindowManager().getDefaultDisplay().getHeight();	
		density = getResources().getDisplayMetrics().density;
		orientation = getWindowManager().getDefaultDisplay().getOrientation();
		// The value read from getOrientation on the line above is replaced by one derived from the
		// screen's width and height.
		orientation=Cache.changeOrientation(widthScreen, heightScreen);
		// If the decryptor cannot be built, aes stays null and decodeFile returns null for every
		// page.
		try {
			aes = new AESCrypt(this);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Spread mode: each page is half the screen wide and one item is kept on each side;
		// typeScreen 1 and 2 allow zoom to 1.4, any other value to 1.6 with MAX_SCALE 2.0.
		if (orientation == 1 || orientation == 3) {
			
			widthImageView = widthScreen / 2;
			mLoadingBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.bg_wait);

			float scale = 1f;
			if (sp.getInt("typeScreen", 0) == 2) {
				myPager.setOffscreenPageLimit(1);
				scale = 1.4f;
			}
			else if (sp.getInt("typeScreen", 0) == 1) {
				myPager.setOffscreenPageLimit(1);
				scale = 1.4f;
			}
			else {
				ScaleImageView.MAX_SCALE = 2.0f;
				myPager.setOffscreenPageLimit(1);
				scale = 1.6f;
			}

			ScaleImageView.setmMaxScale(scale);


		} else {
		
			// Single-page mode: pages are full width and two items are kept on each side, three
			// for typeScreen 2.
			widthImageView = widthScreen;
			mLoadingBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.bg_wait);


			float scale = 1f;

			if (sp.getInt("typeScreen", 0) == 2) {
				myPager.setOffscreenPageLimit(3);
				scale = 1.4f;
			}
			else if (sp.getInt("typeScreen", 0) == 1) {
				myPager.setOffscreenPageLimit(2);
				scale = 1.4f;
			}
			else {
				ScaleImageView.MAX_SCALE = 2.0f;
				myPager.setOffscreenPageLimit(2);
				scale = 1.6f;
			}

			ScaleImageView.setmMaxScale(scale);
		}

		// Get the dimensions of the bitmap
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(),
				R.drawable.thumbnail_placeholder_small, o);
		int w = o.outWidth;
		int h = o.outHeight;

		float r = ((float) h / w);
		heightImageView = (int) (widthImageView * r);

		// Without extras, folder stays null and maAnPham stays 0.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			maAnPham = b.getInt("maAnPham");
			maLoaiAnPham = b.getInt("maLoaiAnPham");
			tenLoaiAnPham = b.getString("tenLoaiAnPham");
			numberPagePreview = b.getInt("PagePreview");
			folder = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
					Integer.toString(sp
							.getInt("userID", 0)));
			if (!folder.exists()) {
				folder.mkdirs();
			}

			folder = new File(folder, Integer.toString(maAnPham));
			if (!folder.exists()) {
				folder.mkdirs();
			}

		}

		// Notice images are looked up in <external pictures>/<userID>/Images_AnPham by
		// getBitmapOffline.
		cacheDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				Integer.toString(sp
						.getInt("userID", 0)));
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		cacheDir = new File(cacheDir, "Images_AnPham");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		
		// A non-null result marks a rebuild after a configuration change and lets KhoiTaoTask
		// reuse the retained pages and cache.
		objSave = (ObjectSave) getLastNonConfigurationInstance();

		if (objSave != null) {
			isOnRetainNonConfigurationInstance = true;
		}

		myPager.setOnPageChangeListener(listener);

		widthImageThongBao = widthScreen / 7;

		// Started last, once every field it reads has been set.
		taskKhoiTao=new KhoiTaoTask();
		taskKhoiTao.execute();

	}

	/**
	 * Reads ap's image from cacheDir in two passes, bounds first and then a sampled decode, and
	 * returns null when the file is missing or anything fails. E.g. an 800x1200 file with
	 * widthImage 102: reqHeight = 153 and scale = round(800/102) = 8. Then 960,000 / 64 = 15,000
	 * is not above the cap of 102 x 153 x 2 = 31,212, so scale stays 8.
	 */
	private Bitmap getBitmapOffline(AnPhamSapBao ap, int widthImage) {
		Bitmap b = null;

		try {
			String name = ap.getTenHinh();
			File f = new File(cacheDir, name);
			if (f.exists()) {
				InputStream is = new FileInputStream(f);
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, o);
				is.close();
				int width_tmp = o.outWidth, height_tmp = o.outHeight;
				int scale = 1;
				float r = ((float) height_tmp / width_tmp);
				int reqWidth = widthImage;
				int reqHeight = (int) (reqWidth * r);
				if (height_tmp > reqHeight || width_tmp > reqWidth) {
					// The ratio is taken on the shorter side; reqHeight shares the file's aspect
					// ratio, so both ratios are close.
					if (width_tmp > height_tmp) {
						scale = Math.round((float) height_tmp
								/ (float) reqHeight);
					} else {
						scale = Math
								.round((float) width_tmp / (float) reqWidth);
					}

					final float totalPixels = width_tmp * height_tmp;

					final float totalReqPixelsCap = reqWidth * reqHeight * 2;

					// Raises the sample size until the decoded pixel count is at most twice the
					// requested area.
					while (totalPixels / (scale * scale) > totalReqPixelsCap) {
						++scale;
					}

				}

				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inJustDecodeBounds = false;
				o2.inDither = false;
				// BitmapFactory may round the sample size down to a power of two.
				o2.inSampleSize = scale;
				o2.inScaled = false;
				o2.inPreferredConfig = Bitmap.Config.RGB_565;
				o2.inPurgeable = true;
				o2.inInputShareable = true;
				o2.inTempStorage = new byte[64 * 1024];
				// A fresh stream is opened because the bounds pass has consumed the first one.
				InputStream is1 = new FileInputStream(f);
				try {
					b = BitmapFactory.decodeStream(is1, null, o2);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					Runtime.getRuntime().gc();
					b = BitmapFactory.decodeStream(is1, null, o2);

				} catch (Exception e) {
					e.printStackTrace();
				}
				is1.close();

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return b;
	}

	/**
	 * Called once from KhoiTaoTask.onPostExecute, after the adapter is set, because the text
	 * buttons read the pager's current item.
	 */
	private void createHeaderFooter() {
		createHeader();

		btnThumbnail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// ThumbActivity gets the page list through Cache, and the current item and mode
				// through extras.
				Cache.setArrayPage(arrayPage);
				Intent intent = new Intent(SimpleViewPagerActivity.this,
						ThumbActivity.class);
				intent.putExtra("vitri", myPager.getCurrentItem());
				intent.putExtra("orientation", orientation);
				startActivity(intent);

			}
		});

		if (orientation == 0 || orientation == 2) {
			showButtonText_Verticle();
		} else {
			showButtonText_Horizoltal();
		}

		String folderStr = Integer.toString(maAnPham);
		// The gallery adapter and spacing match the mode: no gap between single-page thumbnails,
		// 10 dp between spread thumbnails.
		if (arrayPage.size() > 0 && myThumbGallery != null) {
			if (orientation == 0 || orientation == 2) {
				try {
					gallery_vertical = new MyGalleryAdapter(this, arrayPage,
							folderStr);
					myThumbGallery.setAdapter(gallery_vertical);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				try {
					gallery_horizoltal = new MyGalleryHorizontalAdapter(this,
							arrayPage, folderStr);
					myThumbGallery.setAdapter(gallery_horizoltal);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			if (orientation == 0 || orientation == 2) {
				int spacing = (int) (0 * density);
				myThumbGallery.setSpacing(spacing);
			} else {
				int spacing = (int) (10 * density);
				myThumbGallery.setSpacing(spacing);
			}
		}
		if (myThumbGallery != null) {
			// A thumbnail tap ends any fake drag in progress, then smooth-scrolls the pager to the
			// same position.
			myThumbGallery.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					try {
						if (myPager.ismFakeDragging()) {
							myPager.endFakeDrag();
						}
						myPager.setCurrentItem(position, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

	}

	private void createHeader() {
		// The title shows the saved issue's name; when no saved record exists it keeps its layout
		// text.
		AnPhamSapBao ap = db.getAnPham_Sapbao_Save(maAnPham,
				sp.getInt("userID", 0));
		if (ap != null) {

			String tacGia = ap.getTenLoaiAnPham();
			String ky = ap.getTenAnPham();

			txtTieuDe.setText(ky);

		}

		// Lay muc luc
		try {
			listToc = db
					.getListTOC_MaAnPham(maAnPham, sp.getInt("userID", 0));
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		if (listToc.size() == 0) {
			// The online fetch is skipped after a configuration change.
			if (!isOnRetainNonConfigurationInstance) {
				if (checkInternetConnection()) {
					// Fetched off the main thread; the button shows when the entries come.
					new AsyncTask<Void, Void, ArrayList<TOC>>() {
						@Override
						protected ArrayList<TOC> doInBackground(Void... params) {
							return services.getListTOC(maAnPham,
									sp.getInt("userID", 0));
						}

						@Override
						protected void onPostExecute(ArrayList<TOC> result) {
							listToc = result;
							if (listToc.size() > 0) {
								Cache.getListToc().clear();
								btnTOC.setVisibility(View.VISIBLE);
								Cache.setListToc(listToc);
							}
						}
					}.execute();
				}
			}

		}
		// This runs before the fetch above returns, so with no local entries the button is GONE
		// until onPostExecute shows it.
		if (listToc.size() > 0) {
			if (Cache.getListToc().size() > 0) {
				Cache.getListToc().clear();
			}
			btnTOC
					.setVisibility(View.VISIBLE);
			Cache.setListToc(listToc);
		} else {
			btnTOC.setVisibility((View.GONE));
		}

		// The TOC screen gets only maAnPham; the entries reach it through Cache.setListToc.
		btnTOC.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (listToc.size() > 0) {
					Intent intent = new Intent(SimpleViewPagerActivity.this,
							MucLucActivity.class);
					intent.putExtra("maAnPham", maAnPham);
					startActivity(intent);
				}
			}

		});

		btnClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			    // Clearing the flag makes onDestroy evict the cache and cancel the download.
			    isOnRetainNonConfigurationInstance=false;
				finish();

			}
		});

	}

	/**
	 * Returns str with every character found in rows 1 to 15 of VietNamChar replaced by its row 0
	 * counterpart; e.g. "Đà Nẵng" becomes "Da-Nang", since the space maps to '-'. A null argument
	 * throws.
	 */
	public static String LocDauVaKTDacBiet(String str) {

		for (int i = 1; i < VietNamChar.length; i++) {
			for (int j = 0; j < VietNamChar[i].length(); j++)
				str = str.replace(VietNamChar[i].charAt(j),
						VietNamChar[0].charAt(i - 1));
		}
		return str;
	}

	/**
	 * Single-page mode: the text buttons show only when the current page has related articles. One
	 * article opens NewViewTextForSwipeActivity with its content; several go through Cache to
	 * ListTextActivity. The title comes from the saved record of the page's own issue.
	 */
	private void showButtonText_Verticle() {

		if (arrayPage.size() > 0 && myPager != null) {
			p = null;
			p = arrayPage.get(myPager.getCurrentItem());

			// The listeners capture articles now but read the field p when tapped; both are
			// refreshed together on every page change.
			final Articles[] articles = p.getBaiVietLienQuan();
			if (articles != null && articles.length > 0) {
				if (btnShowText != null) {
					btnShowText.setVisibility((View.VISIBLE));
					btnShowText.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							AnPhamSapBao ap = db.getAnPham_Sapbao_Save(
									p.getMaAnPham(), sp.getInt("userID", 0));
							String tenAnPham = ap.getTenAnPham();
							if (articles.length != 1) {
								// The shared Cache list is emptied and refilled rather than
								// replaced.
								ArrayList<Articles> listArticles = Cache.getListArticles();
								if (listArticles.size() > 0) {
									listArticles.clear();
								}
								for (int i = 0; i < articles.length; i++) {
									listArticles.add(articles[i]);
								}
								Cache.setListArticles(listArticles);

								Intent intent = new Intent(
										SimpleViewPagerActivity.this,
										ListTextActivity.class);
								intent.putExtra("tenAnPham", tenAnPham);
								startActivity(intent);

							} else {

								Intent intent = new Intent(
										SimpleViewPagerActivity.this,
										NewViewTextForSwipeActivity.class);
								intent.putExtra("noidung", p
										.getBaiVietLienQuan()[0].getNoiDung());
								intent.putExtra("tenAnPham", tenAnPham);
								startActivity(intent);
							}
						}
					});

				}

				if (btnTopText != null) {
					btnTopText.setVisibility((View.VISIBLE));
					btnTopText.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							AnPhamSapBao ap = db.getAnPham_Sapbao_Save(
									p.getMaAnPham(), sp.getInt("userID", 0));
							String tenAnPham = ap.getTenAnPham();
							if (articles.length != 1) {
								ArrayList<Articles> listArticles = Cache.getListArticles();
								if (listArticles.size() > 0) {
									listArticles.clear();
								}
								for (int i = 0; i < articles.length; i++) {
									listArticles.add(articles[i]);
								}
								Cache.setListArticles(listArticles);

								Intent intent = new Intent(
										SimpleViewPagerActivity.this,
										ListTextActivity.class);
								intent.putExtra("tenAnPham", tenAnPham);
								startActivity(intent);

							} else {

								Intent intent = new Intent(
										SimpleViewPagerActivity.this,
										NewViewTextForSwipeActivity.class);
								intent.putExtra("noidung", p
										.getBaiVietLienQuan()[0].getNoiDung());
								intent.putExtra("tenAnPham", tenAnPham);
								startActivity(intent);
							}
						}
					});

				}

			} else {

				if (btnTopText != null) {
					btnTopText.setVisibility((View.INVISIBLE));
				}
				if (btnShowText != null) {
					btnShowText.setVisibility((View.INVISIBLE));
				}

			}

		} else {
			{
				// This branch hides btnTopText without a null check.
				btnTopText.setVisibility((View.INVISIBLE));
			}
			if (btnShowText != null) {
				btnShowText.setVisibility((View.INVISIBLE));
			}

		}
	}

	/**
	 * Spread mode: gathers the related articles of the pages in the current spread. Item 0 uses
	 * page 0. With an even count the last item uses the last page. Any other item k uses pages
	 * 2k-1 and 2k. E.g. 10 pages give 6 items, item 3 using pages 5 and 6 and item 5 page 9; with
	 * 9 pages, item 4 uses pages 7 and 8. The buttons show only when the list is non-empty.
	 */
	private void showButtonText_Horizoltal() {

		// Khoi tao thong tin
		p = null;
		p1 = null;
		p2 = null;
		final ArrayList<Articles> listArticles = new ArrayList<Articles>();
		// Lay vi tri hien tai
		int position = myPager.getCurrentItem();

		if (arrayPage.size() > 0) {
			// Truong hop so trang chan
			if (this.size % 2 == 0) {
				if (position == 0) {
					p = arrayPage.get(0);
					if (p != null && p.getBaiVietLienQuan() != null
							&& p.getBaiVietLienQuan().length > 0) {

						if (btnShowText != null) {
							btnShowText.setVisibility((View.VISIBLE));
						}
						btnTopText.setVisibility((View.VISIBLE));
						for (int i = 0; i < p.getBaiVietLienQuan().length; i++) {
							listArticles.add(p.getBaiVietLienQuan()[i]);
						}
					} else {
						if (btnShowText != null) {
							btnShowText.setVisibility((View.INVISIBLE));
						}
						btnTopText.setVisibility((View.INVISIBLE));
					}
				} else {
					if (position == (myPager.getAdapter().getCount() - 1)) {
						p = arrayPage.get(arrayPage.size() - 1);
						if (p != null && p.getBaiVietLienQuan() != null
								&& p.getBaiVietLienQuan().length > 0) {
							if (btnShowText != null) {
								btnShowText.setVisibility((View.VISIBLE));
							}
							btnTopText.setVisibility((View.VISIBLE));
							for (int i = 0; i < p.getBaiVietLienQuan().length; i++) {
								listArticles.add(p.getBaiVietLienQuan()[i]);
							}
						} else {
							if (btnShowText != null) {
								btnShowText.setVisibility((View.INVISIBLE));
							}
							btnTopText.setVisibility((View.INVISIBLE));
						}
					} else {

						p1 = arrayPage.get(position * 2 - 1);
						p2 = arrayPage.get(position * 2);

						if (p1 != null && p1.getBaiVietLienQuan() != null
								&& p1.getBaiVietLienQuan().length > 0) {

							for (int i = 0; i < p1.getBaiVietLienQuan().length; i++) {
								listArticles.add(p1.getBaiVietLienQuan()[i]);
							}

						}
						if (p2 != null && p2.getBaiVietLienQuan() != null
								&& p2.getBaiVietLienQuan().length > 0) {
							for (int i = 0; i < p2.getBaiVietLienQuan().length; i++) {
								listArticles.add(p2.getBaiVietLienQuan()[i]);
							}

						}

						if (listArticles.size() > 0) {
							if (btnShowText != null) {
								btnShowText.setVisibility((View.VISIBLE));
							}

							btnTopText.setVisibility((View.VISIBLE));
						} else {
							if (btnShowText != null) {
								btnShowText.setVisibility((View.INVISIBLE));
							}

							btnTopText.setVisibility((View.INVISIBLE));
						}

					}

				}
			}
			// Le
			else {
				if (position == 0) {
					p = arrayPage.get(0);
					if (p != null && p.getBaiVietLienQuan() != null
							&& p.getBaiVietLienQuan().length > 0) {

						if (btnShowText != null) {
							btnShowText.setVisibility((View.VISIBLE));
						}

						btnTopText.setVisibility((View.VISIBLE));

						for (int i = 0; i < p.getBaiVietLienQuan().length; i++) {
							listArticles.add(p.getBaiVietLienQuan()[i]);
						}
					} else {
						if (btnShowText != null) {
							btnShowText.setVisibility((View.INVISIBLE));
						}

						btnTopText.setVisibility((View.INVISIBLE));
					}
				}
				// Cac trang sau
				else {
					p1 = arrayPage.get(position * 2 - 1);
					p2 = arrayPage.get(position * 2);

					if (p1 != null && p1.getBaiVietLienQuan() != null
							&& p1.getBaiVietLienQuan().length > 0) {

						for (int i = 0; i < p1.getBaiVietLienQuan().length; i++) {
							listArticles.add(p1.getBaiVietLienQuan()[i]);
						}

					}
					if (p2 != null && p2.getBaiVietLienQuan() != null
							&& p2.getBaiVietLienQuan().length > 0) {
						for (int i = 0; i < p2.getBaiVietLienQuan().length; i++) {
							listArticles.add(p2.getBaiVietLienQuan()[i]);
						}

					}
					if (listArticles.size() > 0) {
						if (btnShowText != null) {
							btnShowText.setVisibility((View.VISIBLE));
						}

						btnTopText.setVisibility((View.VISIBLE));
					} else {
						if (btnShowText != null) {
							btnShowText.setVisibility((View.INVISIBLE));
						}

						btnTopText.setVisibility((View.INVISIBLE));
					}
				}
			}
			if (btnShowText != null) {
				// Unlike single-page mode, the title comes from the open issue's record; with no
				// articles a tap does nothing.
				btnShowText.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						AnPhamSapBao ap = db.getAnPham_Sapbao_Save(maAnPham,
								sp.getInt("userID", 0));
						String tenAnPham = ap.getTenAnPham();
						if (listArticles.size() == 1) {
							Intent intent = new Intent(
									SimpleViewPagerActivity.this,
									NewViewTextForSwipeActivity.class);
							intent.putExtra("noidung", listArticles.get(0)
									.getNoiDung());
							intent.putExtra("tenAnPham", tenAnPham);
							startActivity(intent);
						} else if (listArticles.size() > 1) {
							Cache.setListArticles(listArticles);
							Intent intent = new Intent(
									SimpleViewPagerActivity.this,
									ListTextActivity.class);
							intent.putExtra("tenAnPham", tenAnPham);
							startActivity(intent);
						}

					}
				});
			}

			btnTopText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					AnPhamSapBao ap = db.getAnPham_Sapbao_Save(maAnPham,
							sp.getInt("userID", 0));
					String tenAnPham = ap.getTenAnPham();
					if (listArticles.size() == 1) {
						Intent intent = new Intent(SimpleViewPagerActivity.this,
								NewViewTextForSwipeActivity.class);
						intent.putExtra("noidung", listArticles.get(0)
								.getNoiDung());
						intent.putExtra("tenAnPham", tenAnPham);
						startActivity(intent);
					} else if (listArticles.size() > 1) {
						Cache.setListArticles(listArticles);
						Intent intent = new Intent(SimpleViewPagerActivity.this,
								ListTextActivity.class);
						intent.putExtra("tenAnPham", tenAnPham);
						startActivity(intent);
					}
				}
			});

		} else {
			{
				btnTopText.setVisibility((View.INVISIBLE));
			}
			if (btnShowText != null) {
				btnShowText.setVisibility((View.INVISIBLE));
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Any task that finishes from here on shows its bitmap.
		mExitTasksEarly = false;

		if (isOncreate) {
			myPager.setCurrentItem(vitri, true);
			isOncreate = false;
		}

		// onPause keeps the receivers, so the old pair is removed here before new ones register,
		// which stops them from piling up.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}

		if (receiverFinish != null) {
			unregisterReceiver(receiverFinish);
		}

		receiver = new BroadcastReceiver() {

			@SuppressWarnings("deprecation")
			@Override
			public void onReceive(Context context, Intent intent) {

				// Handles a position sent with MY_ACTION: hides the toolbars, then moves the pager
				// to the extra "vitri" after converting it to this activity's mode.
				if (intent.getAction().equals(MY_ACTION)) {

					// Set false just before the test, so the hide branch of each pair runs.
					isShowHeaderFooter = false;

					// With typeScreen 2 both bars hide; otherwise only the header does.
					if (sp.getInt("typeScreen", 0) == 2) {
						if (isShowHeaderFooter == true) {
							header.setAnimation(AnimationUtils.loadAnimation(
									getApplicationContext(),
									R.anim.show_toolbar));
							header.setVisibility(View.VISIBLE);
							bottom_Thumb.setAnimation(AnimationUtils
									.loadAnimation(getApplicationContext(),
											R.anim.show_toolbar));
							bottom_Thumb.setVisibility(View.VISIBLE);
							hideToolBar();

						} else {
							header.setAnimation(AnimationUtils.loadAnimation(
									getApplicationContext(),
									R.anim.hide_toolbar));
							header.setVisibility(View.INVISIBLE);
							bottom_Thumb.setAnimation(AnimationUtils
									.loadAnimation(getApplicationContext(),
											R.anim.hide_toolbar));
							bottom_Thumb.setVisibility(View.INVISIBLE);
						}
					} else {
						if (isShowHeaderFooter == true) {
							header.setAnimation(AnimationUtils.loadAnimation(
									getApplicationContext(),
									R.anim.show_toolbar));
							header.setVisibility(View.VISIBLE);
							bottom_Thumb.setAnimation(AnimationUtils
									.loadAnimation(getApplicationContext(),
											R.anim.hide_toolbar));
							bottom_Thumb.setVisibility(View.INVISIBLE);
							hideToolBar();
						} else {
							header.setAnimation(AnimationUtils.loadAnimation(
									getApplicationContext(),
									R.anim.hide_toolbar));
							header.setVisibility(View.INVISIBLE);
						}
					}

					Bundle b = intent.getExtras();

					vitri = b.getInt("vitri");
					int orientationReceive = b.getInt("orientation");
					boolean fromSrearch = b.getBoolean("fromSearch");

					// A search result is a page index; in spread mode page 2k-1 or 2k becomes
					// spread k, e.g. page 5 gives 2 + 1 = 3, page 6 gives 3 and page 0 gives 0.
					if (fromSrearch) {
						if (orientation == 1 || orientation == 3) {
							int phanNguyen = vitri / 2;
							int phanDu = vitri % 2;
							if (phanDu == 0) {
								vitri = phanNguyen;
							} else {
								vitri = phanNguyen + 1;
							}
						}
					}

					if ((orientation == 0 || orientation == 2)
							&& (orientationReceive == 1 || orientationReceive == 3)) {
						// A spread index becomes its left page: spread k holds pages 2k-1 and
						// 2k, and spread 0 the first page alone.
						vitri = Math.max(vitri * 2 - 1, 0);
					}

					myPager.setCurrentItem(vitri, true);

				}

			}

		};

		registerReceiver(receiver, filter);

		// Any sender of "finish.viewpager" closes this reader.
		receiverFinish = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("finish.viewpager")) {
					SimpleViewPagerActivity.this.finish();
				}
			}
		};

		registerReceiver(receiverFinish, new IntentFilter("finish.viewpager"));

	}

	@Override
	protected void onPause() {
		super.onPause();
		mExitTasksEarly = false;
	}

	/**
	 * Frees the thumbnail adapter cache for the current mode, drops this activity's reference to
	 * that adapter, empties the page cache and asks for finalization and collection.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.e("MEMORY", String.valueOf(Debug.getNativeHeapAllocatedSize()));
		Log.e("FreeMEMORY", String.valueOf(Debug.getNativeHeapFreeSize()));
		if(orientation == 0 || orientation == 2){
			if (gallery_vertical != null) {
				gallery_vertical.setOffline.clearCache();
				gallery_vertical=null;
			}
		}else{
			if (gallery_horizoltal != null) {
				gallery_horizoltal.setOffline.clearCache();
				gallery_horizoltal=null;
			}
		}
		if (mMemoryCache != null) {
			mMemoryCache.evictAll();
		}
		System.runFinalization();
		Runtime.getRuntime().gc();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(alert!=null){
			try { 
			alert.cancel();
			}catch(Exception ex) {
			ex.printStackTrace();
			}

		}
		
		editor=sp.edit();
		editor.putBoolean("isShowPagerExist", false);
		editor.commit();
		
		if(dialog!=null){
			dialog.dismiss();
			dialog=null;
		}
		
		// A retained cache is already held by ObjectSave for the next instance, so it must not be
		// evicted here.
		if (!isOnRetainNonConfigurationInstance) {
			if (mMemoryCache != null) {
				mMemoryCache.evictAll();
			}
			if (downloadTask != null) {
				if (downloadTask.getStatus() != Status.FINISHED) {
					downloadTask.cancel(true);
				}
				downloadTask = null;
			}
		}

		try {
			if (receiver != null) {
				unregisterReceiver(receiver);
			}
			if (receiverFinish != null) {
				unregisterReceiver(receiverFinish);
			}
			handler = null;

			if(orientation == 0 || orientation == 2){
				if (gallery_vertical != null) {
					gallery_vertical.clearCache();
					gallery_vertical=null;
				}
			}else{
				if (gallery_horizoltal != null) {
					gallery_horizoltal.setOffline.clearCache();
					gallery_horizoltal=null;
				}
			}
			if (task_vert != null) {
				if (task_vert.getStatus() != Status.FINISHED) {
					task_vert.cancel(true);
				}
				task_vert = null;
			}

			if (myPager != null) {

				// Shadows the field; the saved value is a page index in both modes.
				int vitri = myPager.getCurrentItem();
				
				if(orientation == 1 || orientation == 3) {
					// Spread k becomes its left page 2k-1, e.g. spread 3 gives page 5; spread 0
					// gives -1, which KhoiTaoTask reads as no saved position.
					vitri = vitri * 2 - 1 ;
				}
				
				
				db.updatePosition(vitri, maAnPham, sp
						.getInt("userID", 0));
				myPager.removeAllViewsInLayout();
				myPager.removeAllViews();
				myPager = null;
			}
			pagerAdapter = null;
			image = null;
			if (listToc != null) {
				listToc.clear();
			}
			if (myThumbGallery != null) {
				myThumbGallery = null;
			}

			// The new reader gets the next issue's number, type and type name; without
			// "PagePreview" it shows all its pages.
			if (isReadNext) {
				Intent mIntent = new Intent(activity,
						SimpleViewPagerActivity.class);
				mIntent.putExtra("maAnPham", anPhamKeTiep.getMaAnPham());
				mIntent.putExtra("maLoaiAnPham", anPhamKeTiep.getMaLoaiAnPham());
				mIntent.putExtra("tenLoaiAnPham", anPhamKeTiep.getTenLoaiAnPham());
				startActivity(mIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Keeps position, pages and memory cache across configuration changes
	@Override
	public ObjectSave onRetainNonConfigurationInstance() {
		// vitri is stored in the current mode's units, and setting the flag keeps the cache and
		// download alive through the onDestroy that follows.
		vitri = myPager.getCurrentItem();
		isOnRetainNonConfigurationInstance = true;
		objSave = new ObjectSave();
		objSave.setViTri(vitri);
		objSave.setArrayPage(arrayPage);
		objSave.setmMemoryCache(mMemoryCache);
		return objSave;
	}

	// Checks whether an ARGB_8888 bitmap of the given size fits in the remaining memory
	public static boolean checkBitmapFitsInMemory(long bmpwidth, long bmpheight, int bmpdensity) {
		// Free memory is the VM heap limit minus the native heap in use; the image needs four
		// bytes per pixel, e.g. 1600x1200 needs 7,680,000. bmpdensity takes no part.
		boolean b = false;
		long freeMemory = Runtime.getRuntime().maxMemory() - Debug.getNativeHeapAllocatedSize();
		long imageMemory = bmpwidth * bmpheight * 4;
		Log.i("MEMORY", "free memory= " + freeMemory + ", image memory= " + imageMemory);
		if (freeMemory >= imageMemory) {
			b = true;
		}
		return b;
	}

	/**
	 * Carries the position, the page list and the memory cache from
	 * onRetainNonConfigurationInstance to the next instance's KhoiTaoTask.
	 */
	private class ObjectSave {
		private int viTri;
		private ArrayList<Page> arrayPage = new ArrayList<Page>();
		private MyPagerAdapter adapter;
		private LruCache<String, Bitmap> mMemoryCache;

		public int getViTri() {
			return viTri;
		}

		public void setViTri(int viTri) {
			this.viTri = viTri;
		}

		public ArrayList<Page> getArrayPage() {
			return arrayPage;
		}

		public void setArrayPage(ArrayList<Page> arrayPage) {
			this.arrayPage = arrayPage;
		}

		public LruCache<String, Bitmap> getmMemoryCache() {
			return mMemoryCache;
		}

		public void setmMemoryCache(LruCache<String, Bitmap> mMemoryCache) {
			this.mMemoryCache = mMemoryCache;
		}

	}

	/**
	 * Tries the local file named by getTenHinhFull in folder, and downloads only when that is
	 * missing or fails to decode and the device is online. After a download, Cache.tyle is set to
	 * wRoot divided by the decoded width.
	 */
	private Bitmap getBitmap(Page p) {
		Bitmap b = null;

		File f = new File(folder, p.getTenHinhFull());
		if (f != null && f.exists()) {
			b = decodeFile(f);
			Log.e("tag", "decoding....");
		}
		if (b == null) {
			Log.e("tag", "from internet....");
			if (checkInternetConnection()) {
				b = getBitmapFromUrl(p);
				if (b != null) {
					Cache.tyle = (float) wRoot / (float) b.getWidth();
				}

			}

		}

		return b;

	}

	/**
	 * The file is read and scaled to widthImageView by the decryptor; returns null when aes could
	 * not be built.
	 */
	private Bitmap decodeFile(File f) {
		Bitmap b = null;

		if (aes != null) {
			b = aes.decryptBitmap(f, widthImageView);
		}

		return b;

	}

	public Object fetch(String address) throws MalformedURLException,
			IOException {
		URL url = new URL(address);
		return url.getContent();
	}

	/**
	 * Downloads the page to folder under the last path segment of its URL, decodes it through the
	 * decryptor, then marks the page fully downloaded for this user. Returns null offline or on an
	 * I/O failure.
	 */
	private Bitmap getBitmapFromUrl(Page p) {
		Bitmap b = null;
		if (checkInternetConnection()) {
			// Backslashes become slashes, and the text after the last slash is the file name.
			String urlStr = p.getFullUrl().replace("\\", "/");
			String filename = urlStr
					.substring(urlStr.lastIndexOf("/") + 1);
			File f = new File(folder, filename);

			try {
				URL url = new URL(urlStr);
				HttpGet httpRequest = null;

				try {
					httpRequest = new HttpGet(url.toURI());
				} catch (URISyntaxException e) {
					e.printStackTrace();

				}

				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient
						.execute(httpRequest);

				final HttpEntity entity = response.getEntity();
				// BufferedHttpEntity holds the whole response in memory before it is written to
				// the file.
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						entity);

				InputStream is = bufHttpEntity.getContent();

				OutputStream os = new FileOutputStream(f);

				Utils.CopyStream(is, os);
				is.close();
				os.close();

				b = decodeFile(f);
				db.setFullDownloaded(sp.getInt("userID", 0), 1,
						p.getMaTrang());

			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return b;

	}

	/**
	 * Opening sequence: the main thread shows a progress dialog, the worker loads pages, cache and
	 * next issue, and the main thread then sets up the pager and its controls.
	 */
	private class KhoiTaoTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Read on every start, a configuration change included: the offline notice and the
			// download mark need the item.
			anpham = db.getAnPham_Sapbao_Save(maAnPham,
					sp.getInt("userID", 0));
			if (!isOnRetainNonConfigurationInstance) {
				dialog = MyProgressDialog.show(SimpleViewPagerActivity.this,
						"", "");
				// Shown only for a partial download; e.g. 12 of 40 pages gives 12 x 100 / 40 =
				// 30%. The first check also ensures pageSum is above 0.
				int numberDownloaded = db.getNumberPageDownloaded(maAnPham,
						sp.getInt("userID", 0));
				int pageSum = db.getNumberPage(maAnPham,
						sp.getInt("userID", 0));
				if (numberDownloaded > 0 && numberDownloaded < pageSum) {
					Toast.makeText(
							SimpleViewPagerActivity.context,
							"Đã tải được "
									+ numberDownloaded * 100 / pageSum + "%",
							Toast.LENGTH_SHORT).show();
				}
			}

		}

		@Override
		protected Void doInBackground(Void... params) {

			// With no issue number, nothing loads and onPostExecute finishes for lack of pages.
			if (maAnPham > 0) {
				// After a configuration change the retained pages and cache are reused, and the
				// cache is not rebuilt; an empty retained list is loaded again.
				if (objSave != null) {
					try {
						arrayPage = objSave.getArrayPage();
						if (arrayPage.size() == 0) {
							khoiTaoArrayPage(maAnPham);
						}
						mMemoryCache = objSave.getmMemoryCache();

					} catch (TimeoutException e) {
						e.printStackTrace();
					}
				} else {
					try {
						khoiTaoArrayPage(maAnPham);
						khoiTaoMemoryCache(SimpleViewPagerActivity.this);
					} catch (TimeoutException e) {
						e.printStackTrace();
					}
				}
				if (pagerAdapter == null || pagerAdapter.getCount() == 0) {
					pagerAdapter = new MyPagerAdapter();
				}

				// Online, the next issue, its image and USD price come from the web service;
				// offline, they come from the local database.
				if (anPhamKeTiep == null) {

					if (MyUtils.checkInternetConnection(SimpleViewPagerActivity.context)) {
						anPhamKeTiep = services.moiMuaTapTiepTheo(sp.getInt(
								"userID", 0));

						if (anPhamKeTiep != null) {
							if (anPhamKeTiep != null) {
								isNeedInternet = true;
								imgThongBao = getBitmapThongBao(
										anPhamKeTiep.getHinhDaiDien(),
										widthImageThongBao);
								usd = anPhamKeTiep.getPriceOnlineUSD();
							}
						}
					} else {
						loadThongBaoOffline();
					}

				}
			}

			return null;
		}

		/**
		 * Finds the next locally saved issue after the open issue's release date; anpham must
		 * already be set by onPreExecute.
		 */
		private void loadThongBaoOffline() {
			isNeedInternet = false;

			anPhamKeTiep = db.getAnPham_SapBao_KeTiep(maAnPham,
					anpham.getNgayPhatHanh(), sp.getInt("userID", 0));
			if (anPhamKeTiep != null) {
				imgThongBao = getBitmapOffline(anPhamKeTiep,
						widthImageThongBao);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// E.g. 20 pages with PagePreview 3 keep pages 0 to 2.
			if (numberPagePreview > 0 && numberPagePreview <= arrayPage.size()) {
				for (int i = 0; i < numberPagePreview; i++) {
					arrayPage_Tam.add(arrayPage.get(i));
				}
				arrayPage.clear();
				arrayPage.addAll(arrayPage_Tam);
				arrayPage_Tam.clear();

			}

			size = arrayPage.size();
			// finish is requested, but the method runs on, so the code below must cope with an
			// empty list.
			if (size == 0) {
				Toast.makeText(SimpleViewPagerActivity.this,
						"Không đọc được dữ liệu...", Toast.LENGTH_SHORT).show();
				finish();

			}
			if (size > 0) {
				if(myPager!=null){
					myPager.setAdapter(pagerAdapter);	
				}
					
				boolean isdownloaded = db.isAnPhamSapBaoSaveDownloaded(maAnPham,
						sp.getInt("userID", 0));
				if (isdownloaded == false) {
					if (checkInternetConnection()) {
						// The background download starts only for an issue not marked downloaded,
						// while online, when BackgroundDownloading does not hold this issue and no
						// earlier task is still running.
						if (sp.getInt("BackgroundDownloading", 0) != maAnPham) {
							if (downloadTask == null) {
								downloadTask = new DownloadImageTask();
								downloadTask.execute(arrayPage);
							} else if (downloadTask.getStatus() == Status.FINISHED) {
								downloadTask = new DownloadImageTask();
								downloadTask.execute(arrayPage);
							}
						}
					}
				}

			}
			if (objSave == null) {
				// Fresh start: the stored page index, -1 meaning none, becomes a spread index in
				// spread mode, e.g. page 5 gives 3 and page 6 gives 3.
				vitri = db.getPosition(maAnPham,
						sp.getInt("userID", 0));
				if (vitri != -1) {
					if (orientation == 1 || orientation == 3) {
						int phanNguyen = vitri / 2;
						int phanDu = vitri % 2;
						if (phanDu == 0) {
							vitri = phanNguyen;
						} else {
							vitri = phanNguyen + 1;
						}
					}

					myPager.setCurrentItem(vitri);
				}

			} else {

				// The conversion assumes the retained value came from the other mode: spread k
				// becomes page 2k-1 in single-page mode, and page 2k-1 or 2k becomes spread k in
				// spread mode.
				vitri = objSave.getViTri();

				if (orientation == 0 || orientation == 2) {
					vitri = vitri * 2 - 1;
				} else {
					int phanNguyen = vitri / 2;
					int phanDu = vitri % 2;
					if (phanDu == 0) {
						vitri = phanNguyen;
					} else {
						vitri = phanNguyen + 1;
					}

				}

				myPager.setCurrentItem(vitri);
			}
			createHeaderFooter();

			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}

		}
	}

	/**
	 * Downloads the full and thumbnail images of every page in turn, marking each in the database.
	 * It stops with false on lost connection, cancellation or any page error. While it runs, the
	 * LibraryDownloading preference holds this issue number; it returns to 0 afterwards.
	 */
	public class DownloadImageTask extends AsyncTask<ArrayList<Page>, Integer, Boolean> {
		private ArrayList<Page> myArrayPage = new ArrayList<Page>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (maAnPham > 0) {
				setLibraryDownloadingState(maAnPham);
			}
		}

		@Override
		protected Boolean doInBackground(ArrayList<Page>... params) {

			Log.i("tag", "downloading... " + maAnPham);

			// This is the activity's arrayPage list object itself, passed to execute.
			myArrayPage = params[0];

			folder_thumb = new File(folder, "thumb");
			if (!folder_thumb.exists()) {
				folder_thumb.mkdirs();
			}

			if (myArrayPage.size() > 0) {
				try {
					for (int i = 0; i < myArrayPage.size(); i++) {
						if (!checkInternetConnection()) {
							return false;
						}
						Page p = myArrayPage.get(i);
						if (isCancelled()) {
							return false;
						}
						try {
							boolean b = db.isFullDownloaded(
									p.getMaTrang(),
									sp.getInt("userID", 0));
							// The full image is fetched only when the database does not mark it
							// downloaded; the thumbnail step skips files already present.
							if (!b) {
								if (!checkInternetConnection()) {
									return false;
								}
								downloadFullBitmap(p);
							}
							downloadThumbBitmap(p);

						} catch (Exception e) {
							e.printStackTrace();
							return false;
						}
					}

				} catch (ConcurrentModificationException e) {
					e.printStackTrace();
				}

			}

			return true;

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			setLibraryDownloadingState(0);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			setLibraryDownloadingState(0);
			if(result&&!isCancelled()){
				int numberDownloaded=db.getNumberPageDownloaded(maAnPham,  sp.getInt("userID", 0));
				int pageSum=db.getNumberPage(maAnPham,sp.getInt("userID", 0));
				
				if(numberDownloaded==pageSum&&anpham!=null){
					anpham.setIsDownloaded(1);
					db.updateAnPham_Sapbao_Downloaded(anpham);
				}
				Intent intent = new Intent("update.list");
				sendBroadcast(intent);
			}

		}

	}

	public class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Spread mode has size / 2 + 1 items, e.g. 10 pages give 6 and 9 pages give 5,
			// matching the mapping in combineImages.
			return (orientation == 0 || orientation == 2) ? arrayPage.size()
					: ((arrayPage.size() / 2) + 1);

		}

		/**
		 * Each item inflates a fresh view, registers its position, starts an async load and is
		 * added at child index 0.
		 */
		@Override
		public Object instantiateItem(View collection, int position) {
			View view=collection;
			try {

				view = inflater.inflate(
						R.layout.layout_show_item,
						null);
				image = (ScaleImageView) view
						.findViewById(R.id.imageShow);
				
				
				// Records the position and the next one, unless the position is already listed;
				// destroyItem removes one copy of the position.
				if (!listPosition.contains(position)) {
					listPosition.add(position);
					listPosition.add(position + 1);
				}  

				Log.e("set", "set=" + position);

				loadImage(position, image);

				((ViewPager) collection).addView(view, 0);

			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return view;
		}

		@Override
		public void destroyItem(View collection, int position, Object object) {
			View view = (View) object;
			((ViewPager) collection).removeView(view);
			if (listPosition.contains(position)) {
				// Integer.valueOf removes the value, not the element at that index. Only one
				// entry goes per call.
				listPosition.remove(Integer.valueOf(position));
			}

		}

		@Override
		public void finishUpdate(View collection) {

		}

		@Override
		public boolean isViewFromObject(View collection, Object object) {
			// Views are their own keys, so a view matches only its own item.
			return collection == ((View) object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved; position survives through ObjectSave and the database
			// instead.
			return null;
		}

		@Override
		public void startUpdate(View collection) {
			Log.i("aaaaaaa", "update.....................");

		}

	}

	/**
	 * The placeholder drawable holds the new task weakly, and the task holds the view weakly, so
	 * each can check the other is still current.
	 */
	private void loadImage(int position, ScaleImageView imageView) {
		Log.e("set", "load=" + position);
		if (cancelSetImageTask(position, imageView)) {
			SetImageTask task = new SetImageTask(imageView);
			AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(),
					mLoadingBitmap, task);
			imageView.setImageDrawable(asyncDrawable);
			task.execute(position);

		}

	}

	/**
	 * Returns false, so no new load starts, when the view's task already has this position.
	 * Otherwise any other task is cancelled and true is returned. A task's position stays -1 until
	 * doInBackground runs, so a queued task is always replaced.
	 */
	private static boolean cancelSetImageTask(int position,
			ScaleImageView image) {
		boolean file = true;
		SetImageTask task = getSetImageTask(image);

		if (task != null) {
			int viTri = task.position;
			if ((viTri != -1) && (viTri == position)) {
				return false;
			}
			task.cancel(true);
		}
		Log.e("set", "cancel " + position + "=" + file);
		return file;
	}

	private static SetImageTask getSetImageTask(ScaleImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getSetImageTask();
			}
		}
		return null;
	}

	/**
	 * Placeholder drawable that tells a view which SetImageTask owns it, without keeping the task
	 * alive.
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		private WeakReference<SetImageTask> reference;

		public AsyncDrawable(Resources res, Bitmap bitmap, SetImageTask task) {
			super(res, bitmap);
			reference = new WeakReference<SetImageTask>(task);
		}

		public SetImageTask getSetImageTask() {
			return reference.get();
		}

	}

	private class SetImageTask extends AsyncTask<Integer, Void, Bitmap> {
		int position = -1;
		private final WeakReference<ScaleImageView> reference;
		Bitmap b = null;

		public SetImageTask(ScaleImageView image) {
			reference = new WeakReference<ScaleImageView>(image);
		}

		/**
		 * Single-page mode takes the bitmap from the cache or loads it and caches it. Spread mode
		 * makes up to 20 attempts at combineImages, collecting garbage between tries, and gives up
		 * when cancelled or when the position leaves listPosition.
		 */
		@Override
		protected Bitmap doInBackground(Integer... params) {
			Bitmap bitmap = null;
			Log.e("set", "background=" + position);
			this.position = params[0];

			if (orientation == 0 || orientation == 2) {
				if (b != null) {
					return null;
				}
				if (isCancelled()) {
					return null;
				}

				if (mMemoryCache != null) {
					b = getBitmapFromMemCache(arrayPage.get(position)
							.getFullUrl());
				}

				if (b == null) {
					b = getBitmap(arrayPage.get(position));
					addBitmapToMemoryCache(arrayPage.get(position).getFullUrl(),
							b);
				}
			} else {
				if (isCancelled()) {
					return null;
				}
				for (int i = 0; i < 20; i++) {
					if (isCancelled() == true
							|| listPosition.contains(position) == false) {
						return null;
					}

					b = combineImages(position);
					if (b != null) {
						break;
					}
					System.runFinalization();
					Runtime.getRuntime().gc();
					System.gc();
				}

			}
			bitmap = b;
			return bitmap;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.e("set", "cancel=" + position);
			// A portrait page stays in the memory cache and may be on screen, so only a landscape
			// spread, built for this task alone, is recycled.
			if (b != null && orientation != 0 && orientation != 2) {
				b.recycle();
				b = null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			// A cancelled or dropped spread result is recycled, since no cache holds it.
			if (isCancelled() || mExitTasksEarly) {
				if (result != null && orientation != 0 && orientation != 2) {
					result.recycle();
				}
				return;
			}
			if (!isCancelled()) {
				// Shows the result, or the placeholder when loading returned null, only if the
				// view still belongs to this task.
				final ScaleImageView image = getAttachedImageView();
				if (image != null) {
					if (result != null) {
						image.setImageBitmap(result);
					} else {
						image.setImageBitmap(mLoadingBitmap);
					}
					Log.e("set", "setbitmap=" + position);
				}
			} else {
				if (result != null) {
					result.recycle();
				}
			}
		}

		/**
		 * Returns the view only when its drawable still names this task, so a reused view shows
		 * only its latest load.
		 */
		private ScaleImageView getAttachedImageView() {
			ScaleImageView imageView = reference.get();
			SetImageTask task = getSetImageTask(imageView);
			if (this == task) {
				return imageView;
			}
			return null;
		}

	}

	/**
	 * Builds the landscape spread for pager item position. Item 0 puts the first page on the right
	 * half, with the left half black. With an even page count, item size/2 puts the last page on
	 * the left half, with the right half black. Any other item k joins pages 2k-1 and 2k. With 10
	 * pages, item 0 is page 0, item 3 is pages 5 and 6, and item 5 is page 9; with 9 pages, item 4
	 * is pages 7 and 8. Returns null when the item has left
	 * listPosition, when the memory check fails or when decoding runs out of memory, so
	 * SetImageTask can try again.
	 */
	public Bitmap combineImages(int position) {
		Bitmap cs = null;
		Bitmap image = null;
		Page p = null;
		// Offset that turns spread k into its left page index 2k-1.
		int pos = 1;
		if (listPosition.contains(position) == false) {
			Log.e("position", "non contain=" + position);
			return null;
		} else {
			Log.e("position", "contain=" + position);
		}
		// Uses the size remembered from the last spread; at 0 x 0 the check passes.
		if (!checkBitmapFitsInMemory(width, height, 2)) {
			return null;
		}
		try {
			p = arrayPage.get(position);
				if (position == 0) {
					if (!checkBitmapFitsInMemory(width, height, 2)) {
						return null;
					}
					if (mMemoryCache != null) {
						image = getBitmapFromMemCache(p.getFullUrl());
					}
					if (image == null) {
						image = getBitmap(p);
						addBitmapToMemoryCache(p.getFullUrl(), image);
					}
					if (image != null) {
						try {
							// The first spread sets the width and height fields to twice the page
							// width and the page height; later spreads reuse them.
							width = image.getWidth() * 2;
							height = image.getHeight();
							cs = Bitmap.createBitmap(width, height,
									image.getConfig());
						} catch (Exception e) {
							e.printStackTrace();
							return null;
						}

						Canvas comboImage = new Canvas(cs);
						Rect rect = new Rect(0, 0, image.getWidth(),
								image.getHeight());
						paint.setColor(Color.BLACK);
						// The left half is filled black and the first page is drawn at x = page
						// width, on the right half.
						comboImage.drawRect(rect, paint);
						comboImage.drawBitmap(image, image.getWidth(), 0, null);

					}
				} else if (position == size / 2 && size % 2 == 0) {
					if (!checkBitmapFitsInMemory(width, height, 2)) {
						return null;
					}
					p = arrayPage.get(size - 1);
					if (mMemoryCache != null) {
						image = getBitmapFromMemCache(p.getFullUrl());
					}
					if (image == null) {
						image = getBitmap(p);
						addBitmapToMemoryCache(p.getFullUrl(), image);
					}
					if (image != null) {
						// Locals shadow the fields, so the last spread leaves the remembered size
						// unchanged.
						int width = image.getWidth();
						int height = image.getHeight();
						cs = Bitmap
								.createBitmap(width * 2, height,
										image.getConfig());
						Canvas comboImage = new Canvas(cs);
						comboImage.drawBitmap(image, 0, 0, null);
						Rect rect = new Rect(width, 0, width * 2,
								height);
						paint.setColor(Color.BLACK);
						comboImage.drawRect(rect, paint);

					}
				} else {
					// The left page is read only when its index is inside the list; otherwise p
					// keeps the page at index position.
					if (position * 2 - pos < size) {
						p = arrayPage.get(position * 2 - pos);
					}
					if (width > 0 && height > 0) {
						if (!checkBitmapFitsInMemory(width, height, 2)) {
							return null;
						}
						Log.e("Imge", width + "x" + height);
						try {
							if (listPosition.contains(position) == false) {
								return null;
							}
							// The spread uses the remembered size; the right page is drawn at half
							// that width.
							cs = Bitmap.createBitmap(width, height,
									Bitmap.Config.RGB_565);
						} catch (Exception e) {
							e.printStackTrace();
							return null;
						}

						Canvas comboImage = new Canvas(cs);
						if (mMemoryCache != null) {
							image = getBitmapFromMemCache(p.getFullUrl());
						}
						if (image == null) {
							if (listPosition.contains(position) == false) {
								return null;
							}
							image = getBitmap(p);
							addBitmapToMemoryCache(p.getFullUrl(), image);
						}
						if (image != null) {
							comboImage.drawBitmap(image, 0f, 0f, null);
							if (image.isMutable()) {
								image.recycle();
							}
							image = null;
						}

						p = arrayPage.get(position * 2);
						if (mMemoryCache != null) {
							image = getBitmapFromMemCache(p.getFullUrl());
						}
						if (image == null) {
							if (listPosition.contains(position) == false) {
								return null;
							}
							image = getBitmap(p);
							addBitmapToMemoryCache(p.getFullUrl(), image);
						}
						if (image != null) {
							comboImage
									.drawBitmap(image, width / 2, 0f, null);
							if (image.isMutable()) {
								image.recycle();
							}
						} else {
							// Without a right page the spread is dropped and null returned, so
							// SetImageTask tries again.
							cs.recycle();
							cs = null;
						}
					} else {
						if (mMemoryCache != null) {
							image = getBitmapFromMemCache(p.getFullUrl());
						}
						if (image == null) {
							if (listPosition.contains(position) == false) {
								return null;
							}
							image = getBitmap(p);
							addBitmapToMemoryCache(p.getFullUrl(), image);
						}
						if (image != null) {
							width = image.getWidth() * 2;
							height = image.getHeight();
							if (!checkBitmapFitsInMemory(
									width, height, 2)) {
								return null;
							}

							try {
								if (listPosition.contains(position) == false) {
									return null;
								}
								cs = Bitmap.createBitmap(width, height,
										Bitmap.Config.RGB_565);
							} catch (Exception e) {
								e.printStackTrace();
								return null;
							}
							Canvas comboImage = new Canvas(cs);
							comboImage.drawBitmap(image, 0f, 0f, null);
							image = null;
							p = arrayPage.get(position * 2);
							if (mMemoryCache != null) {
								image = getBitmapFromMemCache(p.getFullUrl());
							}
							if (image == null) {
								if (listPosition.contains(position) == false) {
									return null;
								}
								image = getBitmap(p);
								addBitmapToMemoryCache(p.getFullUrl(), image);
							}
							if (image != null) {
								if (listPosition.contains(position) == false) {
									return null;
								}

								comboImage.drawBitmap(image, width / 2, 0f,
										null);
							} else {
								cs.recycle();
								cs = null;
							}
						}
					}

				}

		} catch (OutOfMemoryError e) {
			// The partial spread is freed and null returned, so the caller retries after
			// collection.
			if (cs != null) {
				cs.recycle();
				cs = null;
			}
			e.printStackTrace();

			System.runFinalization();
			Runtime.getRuntime().gc();
			System.gc();
		}
		return cs;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back clears the retain flag, finishes and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isOnRetainNonConfigurationInstance=false;
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void hideToolBar() {
		try {
			// Once onDestroy has cleared handler, the post throws and is caught here.
			handler.postDelayed(runnable, TIMEOUT);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 0 marks that no download is running.
	 */
	private void setLibraryDownloadingState(int maAnPham) {
	  editor=sp.edit();
	  editor.putInt("LibraryDownloading", maAnPham);
	  editor.commit();
	}

	/**
	 * Stores the thumbnail in folder_thumb under its URL's file name, skipping files already
	 * there, and marks it downloaded for this user.
	 */
	private void downloadThumbBitmap(Page p) {
		String urlStr = p.getThumbUrl().replace("\\", "/");
		String filename = urlStr
				.substring(urlStr.lastIndexOf("/") + 1);
		File f = new File(folder_thumb, filename);

		if (f == null || !f.exists()) {
			if (checkInternetConnection()) {
				try {
					URL url = new URL(urlStr);
					HttpGet httpRequest = null;

					try {
						httpRequest = new HttpGet(url.toURI());
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}

					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response = httpclient
							.execute(httpRequest);

					final HttpEntity entity = response.getEntity();
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
							entity);

					InputStream is = bufHttpEntity.getContent();

					OutputStream os = new FileOutputStream(f);

					Utils.CopyStream(is, os);
					os.close();

					is.close();
					db.setThumbDownloaded(
							sp.getInt("userID", 0), 1, p.getMaTrang());

				} catch (FileNotFoundException ex) {
					ex.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

	}

	/**
	 * A file already present only marks the page as fully downloaded; otherwise it is downloaded
	 * first and then marked.
	 */
	private void downloadFullBitmap(Page p) {
		String urlStr = p.getFullUrl().replace("\\", "/");
		String filename = urlStr
				.substring(urlStr.lastIndexOf("/") + 1);
		File f = new File(folder, filename);
		if (f != null && f.exists()) {
			db.setFullDownloaded(
					sp.getInt("userID", 0), 1, p.getMaTrang());
		} else {
			if (checkInternetConnection()) {

				try {

					URL url = new URL(urlStr);
					HttpGet httpRequest = null;

					try {
						httpRequest = new HttpGet(url.toURI());
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}

					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response = httpclient
							.execute(httpRequest);

					final HttpEntity entity = response.getEntity();
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
							entity);

					InputStream is = bufHttpEntity.getContent();
					OutputStream os = new FileOutputStream(f);

					Utils.CopyStream(is, os);
					os.close();
					is.close();
					db.setFullDownloaded(
							sp.getInt("userID", 0), 1, p.getMaTrang());

				} catch (FileNotFoundException ex) {
					ex.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					Runtime.getRuntime().gc();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	/**
	 * Runs only once a next issue is known, and starts a new dialog task only when none has run or
	 * the previous one has finished.
	 */
	private void thongBaoMua() {
		if (anPhamKeTiep != null) {
			if ((thongBaoTask == null)) {
				thongBaoTask = new ShowThongBaoTask();
				thongBaoTask.execute();
			} else if (thongBaoTask.getStatus() ==
					AsyncTask.Status.FINISHED) {
				thongBaoTask = new ShowThongBaoTask();
				thongBaoTask.execute();
			}
		}
	}

	/**
	 * True when the database reports stored pages for that issue.
	 */
	private boolean kiemTraThongTin(AnPhamSapBao ap) {
		boolean b = false;
		int size = db.checkPage(ap.getMaAnPham(), sp
				.getInt("userID", 0));
		if (size > 0) {
			b = true;
		}
		return b;
	}
	
	
	private boolean isInMyLIB(int maAnPham) {
		return db.isExistAnPhamSapbao_Save(maAnPham, sp
				.getInt("userID", 0));
	}

	
	/**
	 * onPreExecute builds and wires the notice dialog; doInBackground hands back the image already
	 * loaded by KhoiTaoTask; onPostExecute fills prices and image and shows it.
	 */
	private class ShowThongBaoTask extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			alert = new Dialog(SimpleViewPagerActivity.this,
					android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			alert.setContentView(R.layout.layout_explore_thongbao_moi_mua);
			alert.setTitle("Thông báo");
			linearTB = (LinearLayout) alert
					.findViewById(R.id.linearExploreTB);
			imageTB = (ImageView) alert.findViewById(R.id.imageExploreTB);
			btnCloseDialog = (ImageView) alert
					.findViewById(R.id.btnCloseDialog);
			txtTenAnPham = (TextView) alert
					.findViewById(R.id.tenAnPhamExploreText);
			txtKyPhatHanh = (TextView) alert
					.findViewById(R.id.kyPhatHanhExploreText);
			btnGia_USD_1 = (Button) alert.findViewById(R.id.btnGia_USD_1);
			btnGia_VND_1 = (Button) alert.findViewById(R.id.btnGia_VND_1);
			linearGia = (LinearLayout) alert.findViewById(R.id.linearGia);
			btnDocTruyen = (Button) alert.findViewById(R.id.btnThemVaoThuVien);
			btnPreview = (Button) alert.findViewById(R.id.btnPreview);
			linearTB.getBackground().setAlpha(150);

			txtTenAnPham.setText(anPhamKeTiep.getTenLoaiAnPham());
			txtKyPhatHanh.setText(anPhamKeTiep.getTenAnPham());

			// Online with sale flag 0, the add button shows and the preview button becomes exit.
			// Flag 1 shows the prices instead. Offline, only the add button shows.
			if (isNeedInternet) {

				if (anPhamKeTiep.getSaleOnline() == 0) {
					linearGia.setVisibility(View.GONE);
					btnDocTruyen
							.setVisibility(View.VISIBLE);
					btnPreview.setText(getResources().getString(R.string.thoat));
				} else if (anPhamKeTiep.getSaleOnline() ==
						1) {
					linearGia.setVisibility(View.VISIBLE);
					btnDocTruyen.setVisibility(View.GONE);
				}
			} else {
				linearGia.setVisibility(View.GONE);
				btnDocTruyen
						.setVisibility(View.VISIBLE);
				btnPreview.setText(getResources().getString(R.string.thoat));
			}

			// USD purchase: starts the payment flow for the next issue when online, else shows the
			// connection notice.
			btnGia_USD_1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (MyUtils.checkInternetConnection(SimpleViewPagerActivity.context)) {
						if (anPhamKeTiep != null) {
							ThanhToanPayPal thanhToan = new ThanhToanPayPal(
									SimpleViewPagerActivity.this,
									anPhamKeTiep);
							thanhToan.payPalCash(true);
						}
					} else {
						MyUtils.showThongBao(activity);
					}
				}
			});

			btnGia_VND_1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// VND purchase requires a logged-in user, else opens the login screen.
					if (MyUtils.checkInternetConnection(SimpleViewPagerActivity.context)) {
						if (sp.getInt("userID", 0) > 0) {

							if (anPhamKeTiep != null) {
								Intent intent = new Intent(
										SimpleViewPagerActivity.this,
										ThanhToanVNDActivity.class);
								intent.putExtra("ANPHAM", anPhamKeTiep);
								intent.putExtra("isOne", true);
								startActivity(intent);
							}
						} else {
							requestLogin();
						}
					} else {
						MyUtils.showThongBao(activity);
					}
				}
			});

			btnDocTruyen.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Online, this adds the issue to the library when the user is logged in, or
					// asks them to log in and closes. The add task, which shows its dialog and
					// opens the issue on this reader, closes it only when the add fails.
					if (isNeedInternet) {

						if (sp.getInt("userID", 0) > 0) {

							if (addToLibraryTask == null) {
								addToLibraryTask = new AddToLibraryTask();
								addToLibraryTask.execute();
							} else if (addToLibraryTask.getStatus() ==
									Status.FINISHED) {
								addToLibraryTask = new AddToLibraryTask();
								addToLibraryTask.execute();
							}

						} else {
							requestLogin();
							SimpleViewPagerActivity.this.finish();
						}
						alert.cancel();

					} else {

						// Offline: an issue with stored pages is opened by setting isReadNext and
						// finishing, so onDestroy starts it. Without stored pages its information
						// is fetched when online.
						boolean isDownloaded = kiemTraThongTin(anPhamKeTiep);

						if (isDownloaded) {
							alert.cancel();

							if (anPhamKeTiep != null) {
								isReadNext = true;
								SimpleViewPagerActivity.this.finish();
							}

						} else {
							if (MyUtils.checkInternetConnection(SimpleViewPagerActivity.context)) {
								TaiThongTinActivity tai = new TaiThongTinActivity(
										activity, anPhamKeTiep);
								tai.xuLy();
							} else {
								MyUtils.showThongBao(activity);
							}
						}
					}
				}
			});

			btnPreview.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Preview runs only online for an issue on sale; every other case just closes
					// the dialog.
					if (isNeedInternet) {

						if (anPhamKeTiep.getSaleOnline() == 0) {
							alert.cancel();
						} else if (anPhamKeTiep.getSaleOnline() ==
								1) {
							preview();
						}
					} else {
						alert.cancel();
					}

				}
			});
			imageTB.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
			btnCloseDialog.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					alert.cancel();
				}
			});

		}

		/**
		 * Closes the dialog and starts one PreviewTask at a time.
		 */
		private void preview() {
			if (MyUtils.checkInternetConnection(SimpleViewPagerActivity.context)) {
				alert.cancel();
				if (previewTask == null) {
					previewTask = new PreviewTask(anPhamKeTiep);
					previewTask.execute();
				} else if (previewTask.getStatus() == Status.FINISHED) {
					previewTask = new PreviewTask(anPhamKeTiep);
					previewTask.execute();
				}

			} else {
				MyUtils.showThongBao(activity);
			}
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return imgThongBao;

		}

		@SuppressLint("DefaultLocale")
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			
			int gia = anPhamKeTiep.getPriceOnline();

			// The VND price uses grouping, e.g. 25000 gives "25,000 Đ" in a locale with comma
			// grouping; the USD price uses US currency style, e.g. 1.99 gives "$1.99".
			btnGia_VND_1
					.setText(String.format("%,d", gia).toString() + " Đ");
			NumberFormat fmt = NumberFormat.getCurrencyInstance(Locale.US);
			btnGia_USD_1.setText(fmt.format(usd));
			
			if (result != null) {
				int width = result.getWidth();
				int height = result.getHeight();
				// The image view is sized to the bitmap's own pixel size.
				LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
						width, height);

				imageTB.setLayoutParams(layout);
				imageTB.setImageBitmap(result);
			}
			
			if (alert != null) {
				try {
					// Guarded, since showing a dialog for an activity that is finishing can throw.
					alert.show();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

	}

	/**
	 * Downloads the notice image and samples it down with the same rule as getBitmapOffline. An
	 * empty URL or any failure gives null.
	 */
	private Bitmap getBitmapThongBao(String urlStr, int widthImage) {
		Bitmap bitmap = null;
		boolean isEmpty = urlStr.equals("");

		try {
			if (!isEmpty) {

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

				final HttpEntity entity = response.getEntity();
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						entity);

				InputStream is = bufHttpEntity.getContent();

				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, o);
				int width_tmp = o.outWidth, height_tmp = o.outHeight;
				int scale = 1;
				float r = ((float) height_tmp / width_tmp);
				int reqWidth = widthImage;
				int reqHeight = (int) (reqWidth * r);
				if (height_tmp > reqHeight || width_tmp > reqWidth) {
					if (width_tmp > height_tmp) {
						scale = Math.round((float) height_tmp
								/ (float) reqHeight);
					} else {
						scale = Math
								.round((float) width_tmp / (float) reqWidth);
					}

					final float totalPixels = width_tmp * height_tmp;

					final float totalReqPixelsCap = reqWidth * reqHeight * 2;

					while (totalPixels / (scale * scale) > totalReqPixelsCap) {
						++scale;
					}

				}

				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inJustDecodeBounds = false;
				o2.inDither = false;
				o2.inSampleSize = scale;
				o2.inScaled = false;
				o2.inPreferredConfig = Bitmap.Config.RGB_565;

				is.close();
				// A BufferedHttpEntity can be read again, so the sampled decode gets a fresh
				// stream over the same bytes.
				InputStream is2 = bufHttpEntity.getContent();

				bitmap = BitmapFactory.decodeStream(is2, null, o2);
				is2.close();

			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;

	}

	private void requestLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		// The login screen is told which activity sent the user.
		intent.putExtra("fromActivity", SimpleViewPagerActivity.class
				.getSimpleName());
		startActivity(intent);

	}

	/**
	 * Adds the next issue to the user's library on the server and in the database, unless it is
	 * already in the local library, which counts as failure. On success it fetches the issue's
	 * information and broadcasts a list refresh; on failure it shows a toast and finishes.
	 */
	private class AddToLibraryTask extends AsyncTask<Void, Void, Boolean> {
		private MyProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = MyProgressDialog.show(SimpleViewPagerActivity.this, "", "");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean kq = false;

			if (!isInMyLIB(anPhamKeTiep.getMaAnPham())) {
				if (services.addToLibrary(sp.getInt("userID", 0),
						anPhamKeTiep.getMaAnPham())) {
					kq = true;
					db.insertAnPhamSapBao_Save(anPhamKeTiep);

				}
			}

			return kq;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				TaiThongTinActivity tai = new TaiThongTinActivity(
						SimpleViewPagerActivity.this, anPhamKeTiep);
				tai.xuLy();

				Intent intent = new Intent("ACTION_REFRESH_LIST");
				intent.putExtra("ONLY_LOAD", true);
				sendBroadcast(intent);
			} else {
				Toast.makeText(SimpleViewPagerActivity.this,
						"Chưa thêm được vào thư viện!", Toast.LENGTH_SHORT)
						.show();
			}

			dialog.dismiss();
			dialog = null;
			if (!result)
				finish();
		}

	}

	/**
	 * Reports a view of the issue to the service with the user's ID, the fixed codes 3 and 2 and
	 * the local IP. It then broadcasts "finish.preview", opens PreViewActivity for the issue and
	 * finishes this reader.
	 */
	private class PreviewTask extends AsyncTask<Void, Void, Void> {
		private AnPhamSapBao ap;
		private MyProgressDialog dialog;

		public PreviewTask(AnPhamSapBao ap) {
			this.ap = ap;

		}

		@Override
		protected void onPreExecute() {
			dialog = MyProgressDialog.show(SimpleViewPagerActivity.this, "", "");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			services.updateUserView(sp.getInt(
					"userID", 0), ap.getMaAnPham(), 3, 2,
					Cache.getLocalIpAddress());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Intent intent = new Intent("finish.preview");
			sendBroadcast(intent);

			Intent intent1 = new Intent(SimpleViewPagerActivity.this, PreViewActivity.class);
			intent1.putExtra("ANPHAM", ap);
			intent1.putExtra("fromActivity",
					SimpleViewPagerActivity.class.getSimpleName());
			startActivity(intent1);
			dialog.dismiss();
			dialog = null;
			SimpleViewPagerActivity.this.finish();

		}

	}

}
