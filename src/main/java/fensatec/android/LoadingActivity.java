/*
 * At launch this screen decides whether the user counts as logged in, writes that state and
 * screen-size facts into the "MyFileRef" preferences, and builds a per-user image cache folder. It
 * then runs LoadingTask in the background. When online with a user id above 0, that task syncs the
 * user's library and loads a list of publications into arrayAnPham. When it finishes,
 * onPostExecute hands that list to DownloadImageTask, which saves each publication's image into
 * cacheDir, and opens MainActivity. cacheDir must be set in onCreate before any download starts.
 */
package fensatec.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.hesman.R;
import fensatec.android.main.MainActivity;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.User;
import fensatec.android.utils.MyUtils;
import fensatec.android.utils.Utils;
import fensatec.android.utils.WebServices;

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

public class LoadingActivity extends Activity {
	private int heightScreen, widthScreen,orientation;
	private float density;
	private int densityDPI;
	/**
	 * Static, so it can be reached through the class once onCreate has assigned it.
	 */
	public static Database db;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	/**
	 * Filled by dongbo on the background thread and read in LoadingTask.onPostExecute; it stays
	 * empty when offline or when userID is 0, so no images are fetched.
	 */
	private ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();

	private DownloadImageTask task;
	private File cacheDir;
	public static final String LOGIN_BY_FACEBOOK = "LOGIN_BY_FACEBOOK";
	public static final String LOGIN_BY_GOOGLE = "LOGIN_BY_GOOGLE";

	private WebServices getWebServices;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_startup_screen);
		
		getWebServices = new WebServices(LoadingActivity.this);
		db = Database.getInstance(LoadingActivity.this);
		sp = getSharedPreferences("MyFileRef", MODE_PRIVATE);
		// A stored Facebook or Google login flag counts as logged in without touching userID;
		// otherwise userID and the shop/library flags are reset first, so a stale id cannot
		// survive if the database has no user.
		if (sp.getBoolean(LOGIN_BY_FACEBOOK, false) == true || sp.getBoolean(LOGIN_BY_GOOGLE, false) == true) {
			editor = sp.edit();
			editor.putBoolean("isLogin", true);
			editor.commit();
			isLogin = true;
		} else {
			editor = sp.edit();
			editor.putInt("userID", 0);
			editor.putBoolean("isShopExist", false);
			editor.putBoolean("isLibraryExist", false);
			editor.commit();

			// If the database returns a user, its id and a key built from its email by
			// Cache.setUserKey are stored; if not, the previously saved isLogin flag is used.
			User u = db.getUserLogined(1);
			if (u != null) {
				editor = sp.edit();
				editor.putInt("userID", u.getUserID());
				editor.putBoolean("isLogin", true);
				editor.putString("userKey", Cache.setUserKey(u.getEmail()));
				editor.commit();
				isLogin = true;
			} else
				isLogin = sp.getBoolean("isLogin", false);
		}

		// Images go under external Pictures/<userID>/Images_AnPham, e.g. userID 12 gives
		// .../12/Images_AnPham, and userID 0 shares one folder.
		cacheDir = new File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), sp.getInt("userID", 0) + "");
		if (cacheDir.exists() == false)
			cacheDir.mkdirs();
		cacheDir = new File(cacheDir, "Images_AnPham");

		if (cacheDir.exists() == false)
			cacheDir.mkdirs();

		widthScreen = this.getWindowManager().getDefaultDisplay().getWidth();
		heightScreen = this.getWindowManager().getDefaultDisplay().getHeight();
		orientation = this.getWindowManager().getDefaultDisplay()
				.getOrientation();

		// Replaces the display's rotation value, so only Cache.changeOrientation's result is used
		// below.
		orientation = Cache.changeOrientation(widthScreen, heightScreen);

		density = getResources().getDisplayMetrics().density;
		densityDPI = getResources().getDisplayMetrics().densityDpi;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Diagonal in inches, truncated: 1280x800 pixels at 216 dpi gives 5.93² + 3.70² ≈ 48.8,
		// whose root 6.99 becomes 6, so typeScreen is 0.
		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
		int screenInches = (int) Math.sqrt(x + y);

		Log.d("debug", "Screen inches : " + screenInches);
		// Under 7 maps to 0, exactly 7 to 1, over 7 to 2; because of truncation, diagonals from
		// 7.0 up to just under 8 count as 7.
		if (screenInches < 7) {
			editor = sp.edit();
			editor.putInt("typeScreen", 0);
			editor.commit();
		} else if (screenInches == 7) {
			editor = sp.edit();
			editor.putInt("typeScreen", 1);
			editor.commit();
		} else if (screenInches > 7) {
			editor = sp.edit();
			editor.putInt("typeScreen", 2);
			editor.commit();
		}
		// Reset on every launch and set only for two exact width, height and density combinations
		// chosen by orientation; when set, both branches below force typeScreen to 1.
		Cache.isChina = false;
		if (orientation == 1 || orientation == 3) {
			if (widthScreen == 480 && heightScreen == 764 && density == 0.75)
				Cache.isChina = true;
		} else {
			if (widthScreen == 800 && heightScreen == 444 && density == 0.75)
				Cache.isChina = true;
		}

		if (orientation == 0 || orientation == 2) {
			if (Cache.isChina) {
				editor = sp.edit();
				editor.putInt("typeScreen", 1);
				editor.commit();
			}
		} else {
			if (Cache.isChina) {
				editor = sp.edit();
				editor.putInt("typeScreen", 1);
				editor.commit();
			}
		}
		new LoadingTask().execute();

	}

	private boolean isLogin = false;
	/**
	 * Exceptions are printed and swallowed, so onPostExecute always runs; the 3 second sleep when
	 * offline keeps the startup screen visible.
	 */
	private class LoadingTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (checkInternetConnection())
					dongbo();
			else 				Thread.sleep(3000);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread after dongbo has filled arrayAnPham; the download continues on
			// its own after this activity finishes.
			task = new DownloadImageTask();
			task.execute(arrayAnPham);
			Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}

	}

	private boolean checkInternetConnection() {
		return MyUtils.checkInternetConnection(LoadingActivity.this);
	}

	private class DownloadImageTask extends
			AsyncTask<ArrayList<AnPhamSapBao>, Void, Void> {
		@Override
		protected Void doInBackground(ArrayList<AnPhamSapBao>... params) {
			ArrayList<AnPhamSapBao> ar = params[0];
			// Images are fetched one at a time, in list order.
			for (AnPhamSapBao ap : ar) {
				insertBitmap(ap);
			}

			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Only records whether a service is bound, in the bound field.
	 */
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			bound = false;

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			bound = true;
		}
	};
	private boolean bound;

	// Syncs the user's library with the server and reloads the followed publications
	public void dongbo() {
		// Connectivity is checked again here. The sync call gets -1 and the user id; the query
		// then keeps the user's rows with isremove=0 and maloaianpham=3, newest ngayphathanh
		// first.
		if (checkInternetConnection()) {
			if (sp.getInt("userID", 0) > 0) {
				getWebServices.dongBo_myLibrary(-1, sp.getInt("userID", 0));
				String sql = "select distinct *  from anpham  where isremove=0  and userid="
						+ sp.getInt("userID", 0)
						+ " and maloaianpham=3 order by ngayphathanh desc";
				arrayAnPham = db.getAllAnPham_Follow(sql);
			} else {
				SystemClock.sleep(3000);
			}
		}

	}

	/**
	 * Files already present in cacheDir are skipped, so later launches download only new images.
	 */
	private void insertBitmap(AnPhamSapBao ap) {
		String picturePath = ap.getHinhDaiDien();
		File pictureFile = new File(cacheDir, ap.getTenHinh());
		try {
			if (pictureFile.exists() == false) {
				if (checkInternetConnection()) {
					// Backslashes in the stored path are turned into slashes before the URL is
					// parsed.
					URL url = new URL(picturePath.replace("\\", "/"));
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
					// The whole response is buffered before it is written to the file.
					BufferedHttpEntity b_entity = new BufferedHttpEntity(entity);
					InputStream input = b_entity.getContent();

					OutputStream output = new FileOutputStream(pictureFile);

					Utils.CopyStream(input, output);

					output.close();
					input.close(); // down xuong
				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Logs the Base64 SHA digest of each signing certificate of the named package; lookup and
	 * digest errors are only logged.
	 */
	private void getHashKey() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					"fensatec.android.namsaigon", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:",
						"key="
								+ Base64.encodeToString(md.digest(),
										Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("name not found", e.toString());
		} catch (NoSuchAlgorithmException e) {
			Log.e("no such an algorithm", e.toString());
		} catch (Exception e) {
			Log.e("exception", e.toString());
		}
	}

}
