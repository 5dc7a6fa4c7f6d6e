/*
 * Search screen for editions. Tapping the search button runs SearchTask, which reads the typed
 * keyword, queries WebServices off the UI thread, and then swaps the results and a new
 * GridViewAdapter into the grid. Each grid cell gets its thumbnail from one shared SetImageOnline
 * sized to a quarter of the screen. Tapping a cell either runs TaiThongTinActivity.xuLy for items
 * the Database lists for the current userID or opens OrderActivity. Across a configuration change,
 * onRetainNonConfigurationInstance packs the state into ObjectSave, and KhoiTaoTask restores it
 * instead of rebuilding. A FINISH_SEARCH broadcast closes the screen.
 */
package fensatec.android.search;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import fensatec.android.activity.OrderActivity;
import fensatec.android.activity.TaiThongTinActivity;
import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.hesman.R;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.utils.MyUtils;
import fensatec.android.utils.SetImageOnline;
import fensatec.android.utils.WebServices;
import fensatec.android.widgets.MyProgressDialog;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class SearchActivity extends Activity {
	private ImageView btnSearch;
	private EditText txtSearch;
	private GridView grid;
	private int widthImage;
	private int heightImage;
	private Database db;
	private ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();
	private int categoryID = -1;
	/**
	 * No code here changes pageIndex, so every query asks for page 1.
	 */
	private int pageIndex = 1;
	private WebServices services;
	/**
	 * SearchTask declares its own keyword read from txtSearch; this field is only read by
	 * KhoiTaoTask.
	 */
	private String keyword = "";
	private GridViewAdapter adapter;
	private InputMethodManager imm;
	private LayoutInflater inflater;
	private SharedPreferences sp;
	private ObjectSave obj;
	/**
	 * Set in onCreate when a retained ObjectSave exists. KhoiTaoTask then copies state from obj
	 * instead of building a new adapter and skips its progress dialog.
	 */
	private boolean isOnRetainNonConfigurationInstance = false;
	private Context context = this;
	private Activity activity = this;
	private KhoiTaoTask task = null;
	private int heightScreen;
	private int widthScreen;
	private int orientation;
	private SetImageOnline downloader;
	SetImageTask imageTask = null;
	private SearchTask searchTask = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		btnSearch = (ImageView) findViewById(R.id.btnSearch);
		txtSearch = (EditText) findViewById(R.id.txtSearch);
		grid = (GridView) findViewById(R.id.gridSearch);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		sp = getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
		services = new WebServices(this);
		
		registerReceiver();
		
		// Tinh toan kich thuoc anh
		widthScreen = getWindowManager().getDefaultDisplay().getWidth();
		heightScreen = getWindowManager().getDefaultDisplay().getHeight();
		orientation = getWindowManager().getDefaultDisplay().getOrientation();
		// Only the Cache.changeOrientation result, computed from width and height, reaches the
		// rotation test below.
		orientation = Cache.changeOrientation(widthScreen, heightScreen);
		
		// For ROTATION_0 or ROTATION_180 a 720 px wide screen gives a widthImage of 180; in other
		// rotations the screen height is divided by 4 instead.
		if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
			widthImage = widthScreen / 4;
		} else {
			widthImage = heightScreen / 4;
		}

		BitmapFactory.Options o = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the placeholder's dimensions without allocating pixels.
		// Its aspect ratio fixes heightImage: a 100×150 placeholder with widthImage 180 gives r =
		// 1.5 and a heightImage of 270.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.thumbnail_placeholder_small, o);
		int w = o.outWidth; 
		int h = o.outHeight;
		float r = (float) h / w;
		heightImage = (int) (widthImage * r);
		
		db = Database.getInstance(this);
		
		//Khoi tao
		obj = (ObjectSave)getLastNonConfigurationInstance();
		// A retained ObjectSave means this instance was recreated after a configuration change, so
		// its downloader is reused rather than replaced.
		if(obj != null) {
			isOnRetainNonConfigurationInstance = true;
			downloader = obj.getDownloader();
		} else {
			downloader = new SetImageOnline(this, widthImage);
		}				
		
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(MyUtils.checkInternetConnection(context)) {
					// A new SearchTask starts only when none exists or the previous one has
					// finished, so taps during a running search are ignored.
					if(searchTask == null || searchTask.getStatus() == AsyncTask.Status.FINISHED) {
						searchTask = new SearchTask();
						searchTask.execute();
					}
				} else {
					MyUtils.showThongBao(activity);
				}
				
			}
		});

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(MyUtils.checkInternetConnection(context)) {
					int maAnPhamDangChon = arrayAnPham.get(position).getMaAnPham();		
					// Items the Database lists for this userID go through
					// TaiThongTinActivity.xuLy. Other items open OrderActivity with the item as
					// the "ANPHAM" extra.
					if(isInMyLIB(maAnPhamDangChon)){
						TaiThongTinActivity tai = new TaiThongTinActivity(SearchActivity.this, arrayAnPham.get(position));
						tai.xuLy();
					} else {
						Intent intent = new Intent(SearchActivity.this, OrderActivity.class);
						intent.putExtra("ANPHAM", (Serializable) arrayAnPham.get(position));
						startActivity(intent);				
					}			
				} else {
					MyUtils.showThongBao(activity);
				}					
			}
		});
		
		// KhoiTaoTask runs on every creation. On a fresh start keyword is still empty, so it
		// installs an adapter over the empty list.
		task = new KhoiTaoTask();
		task.execute();
	}

	/**
	 * Downloads an item's thumbnail and decodes it downsampled toward widthImage. It blocks on the
	 * network, which is why SetImageTask calls it from doInBackground. It returns null without a
	 * connection, for a null item, or when any step throws.
	 */
	private Bitmap getBitmap(AnPhamSapBao ap) {
		Bitmap bitmap = null;
		if(MyUtils.checkInternetConnection(context)) {
			if(ap != null) {
				String urlStr = ap.getHinhDaiDien();
				try {
					// Backslashes in the stored image path become forward slashes before the
					// string is parsed as a URL.
					URL url = new URL(urlStr.replace("\\", "/"));
	
					HttpGet httpRequest = null;
					try {
						httpRequest = new HttpGet(url.toURI());
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response = httpclient.execute(httpRequest);
					HttpEntity entity = response.getEntity();
	
					BufferedHttpEntity bufHttpEntity = null;
					// BufferedHttpEntity holds the body in memory, so getContent can be read
					// twice: once for the bounds and once for the pixels.
					bufHttpEntity = new BufferedHttpEntity(entity);
					
					InputStream is = bufHttpEntity.getContent();
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
	
					BitmapFactory.decodeStream(is, null, o);
					int width_tmp = o.outWidth, height_tmp = o.outHeight;
					int scale = 1;
					float r = (float) height_tmp / width_tmp;
					int reqWidth = widthImage;
					int reqHeight = (int) (reqWidth * r);
					// Worked example: a 1000×1500 image with widthImage 180 gives r = 1.5 and
					// reqHeight 270. Width is not greater than height, so scale = round(1000/180)
					// = 6. Then 1,500,000/36 ≈ 41,667 is under the cap of 180·270·2 = 97,200, so
					// scale stays 6.
					if(height_tmp > reqHeight || width_tmp > reqWidth) {	
						if(width_tmp > height_tmp) {
							scale = Math.round((float) height_tmp / reqHeight);
						} else {
							scale = Math.round((float) width_tmp / reqWidth);
						}
						
						float totalPixels = width_tmp * height_tmp;
						float totalReqPixelsCap = reqWidth * reqHeight * 2;
						
						// Scale rises until the sampled pixel count fits within twice the
						// requested area.
						while (totalPixels / (scale * scale) > totalReqPixelsCap) {
							scale++;
						}
					}
					
					BitmapFactory.Options o2 = new BitmapFactory.Options();
					o2.inJustDecodeBounds = false;
					o2.inDither = false;
					o2.inSampleSize = scale;
					o2.inScaled = false;
					// RGB_565 uses two bytes per pixel and no alpha, half of ARGB_8888.
					o2.inPreferredConfig = Bitmap.Config.RGB_565;
					is.close();
					
					InputStream is2 = bufHttpEntity.getContent();
					bitmap = BitmapFactory.decodeStream(is2, null, o2);
					is2.close();				
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}	
		}
		return bitmap;
	}
	
	private boolean isDownloaded(int maAnPham) {
		boolean b = false;

		b = db.isAnPhamSapBaoSaveDownloaded(maAnPham,
				sp.getInt("userID", 0));

		return b;
	}
	
	private boolean isInMyLIB(int maAnPham) {		
		return db.isExistAnPhamSapbao_Save(maAnPham, sp.getInt("userID", 0));
	}

	/**
	 * Reads the activity's arrayAnPham field on each call, so the grid follows whatever list that
	 * field holds when it redraws. getItem and getItemId both return the position.
	 */
	private class GridViewAdapter extends BaseAdapter {
			
		@Override
		public int getCount() {
			return arrayAnPham.size();
		}
	
		@Override
		public Object getItem(int position) {
			return position;
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			Holder holder;			
			if (v == null) {				
				// Cells are inflated once and their ImageView is cached in a Holder tag. The
				// widthImage×heightImage size is fixed when a cell is created.
				v = inflater.inflate(R.layout.layout_image_item, null);
				holder = new Holder();

				holder.image = (ImageView) v.findViewById(R.id.imageItemGrid);
				holder.image.setLayoutParams(new LinearLayout.LayoutParams(widthImage, heightImage));
				holder.image.setAdjustViewBounds(true);
				
				v.setTag(holder);
			} 
			else {
				holder = (Holder) v.getTag();
			}
			
			AnPhamSapBao ap = arrayAnPham.get(position);
			
			if(ap != null) {				
				// Each call, including one for a recycled cell, hands the current item and the
				// cell's ImageView to the shared SetImageOnline.
				downloader.download(ap, holder.image);
			}

			return v;
		}
	
		class Holder {
			public ImageView image;
		}
	}

	/**
	 * The keyword is read on the UI thread in onPreExecute, and the query runs on a worker thread.
	 */
	private class SearchTask extends AsyncTask<Void, Void, Void> {
		private MyProgressDialog dialog;
		String keyword = "";
		// The grid reads arrayAnPham until onPostExecute hands the results on.
		private ArrayList<AnPhamSapBao> list;

		@Override
		protected void onPreExecute() {
			dialog = MyProgressDialog.show(SearchActivity.this, "", "");
			keyword = txtSearch.getText().toString().trim();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// An empty keyword skips the query and leaves list and adapter as they were.
			// onPostExecute then shows a toast instead of swapping the grid.
			if (keyword != null && !keyword.equals("")) {
				list = services.getSearchResultByEdition(keyword,
						pageIndex, sp.getInt("userID", 0));
				// The adapter is built here but attached to the grid only in onPostExecute, on the
				// UI thread.
				adapter = new GridViewAdapter();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			super.onPostExecute(result);

			// Example: a search of only spaces trims to empty, so the current results stay and
			// only the toast appears.
			if (keyword.equals("")) {
				Toast.makeText(getApplicationContext(),
						"Vui lo\u0300ng nh\u00e2\u0323p t\u01b0\u0300 kho\u0301a c\u00e2\u0300n ti\u0300m!", Toast.LENGTH_SHORT)
						.show();
			} else {
				arrayAnPham = list;
				grid.setAdapter(adapter);
			}
			imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (txtSearch != null) {
				imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
			}

			// An empty result list shows a toast and clears the field. After an empty keyword this
			// check runs against the previous results.
			if (arrayAnPham.size() == 0) {
				Toast.makeText(SearchActivity.this, "Kh\u00f4ng ti\u0300m th\u00e2\u0301y!",
						Toast.LENGTH_SHORT).show();
				txtSearch.setText("");
			}
		}

	}
	
	/**
	 * Initial load for each instance: after a configuration change it copies the ObjectSave
	 * contents back; otherwise it may query by keyword and builds a new adapter. onPostExecute
	 * attaches whichever adapter was set and hides the keyboard.
	 */
	private class KhoiTaoTask extends AsyncTask<Void, Void, Void> {
		private MyProgressDialog dialog;
		
		@Override
		protected void onPreExecute() {
			// On a restore no dialog is created, so the null check in onPostExecute skips the
			// dismiss.
			if (!isOnRetainNonConfigurationInstance) {
				dialog = MyProgressDialog.show(SearchActivity.this, "", "Vui lo\u0300ng ch\u01a1\u0300...");
			}	
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (isOnRetainNonConfigurationInstance) {		
				arrayAnPham = obj.getArrayAnPham();
				// The saved height replaces the one onCreate computed from the placeholder.
				heightImage = obj.getHeightImage();
				adapter = obj.getAdapter();
			} else {
				if (keyword != null && !keyword.equals("")) {		
					if(MyUtils.checkInternetConnection(context)) {
						arrayAnPham = services.getSearchResultByEdition(keyword, pageIndex, sp.getInt("userID", 0));
					}	
				}
				adapter = new GridViewAdapter();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}		
			}
			grid.setAdapter(adapter);
			imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if(txtSearch != null) {
				imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
			}
			if(keyword != null) {
				// The "not found" toast appears only for a non-empty keyword with no results, so
				// an empty first load stays silent.
				if (!keyword.equals("") && arrayAnPham.size() == 0) {
					Toast.makeText(SearchActivity.this, "Kh\u00f4ng ti\u0300m th\u00e2\u0301y!",
							Toast.LENGTH_SHORT).show();
					txtSearch.setText("");
				}			
			}
		}
	}
	
	/**
	 * Loads one item's bitmap through getBitmap on a worker thread. The result is set only if the
	 * bitmap is non-null and the softly held ImageView is still reachable; otherwise the view is
	 * left unchanged.
	 */
	private class SetImageTask extends AsyncTask<AnPhamSapBao, Void, Bitmap> {
		SoftReference<ImageView> image = null;
		
		public SetImageTask(ImageView img) {
			image = new SoftReference<ImageView>(img);
		}
		
		@Override
		protected Bitmap doInBackground(AnPhamSapBao... params) {
			return getBitmap(params[0]);
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			if(image != null) {
				if(result != null) {
					if (image.get() != null){
						image.get().setImageBitmap(result);
					}					
				}
			}
		}
	}
	
	/**
	 * Carries the list, adapter, image height and downloader from onRetainNonConfigurationInstance
	 * to the next instance, which reads them through getLastNonConfigurationInstance.
	 */
	private class ObjectSave {
		private ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();
		private GridViewAdapter adapter;
		private int heightImage;	
		private SetImageOnline downloader;
		
		public int getHeightImage() {
			return heightImage;
		}
		public void setHeightImage(int heightImage) {
			this.heightImage = heightImage;
		}
		public GridViewAdapter getAdapter() {
			return adapter;
		}
		public void setAdapter(GridViewAdapter adapter) {
			this.adapter = adapter;
		}
		public ArrayList<AnPhamSapBao> getArrayAnPham() {
			return arrayAnPham;
		}
		public void setArrayAnPham(ArrayList<AnPhamSapBao> arrayAnPham) {
			this.arrayAnPham = arrayAnPham;
		}
		public SetImageOnline getDownloader() {
			return downloader;
		}
		public void setDownloader(SetImageOnline downloader) {
			this.downloader = downloader;
		}		
	}
	
	public static final String FINISH_SEARCH = "finish.search";
	private BroadcastReceiver receiver = null;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so the receiver exists only while this
	 * instance does. A FINISH_SEARCH broadcast finishes the screen.
	 */
	private void registerReceiver(){
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(FINISH_SEARCH)) {
					finish();
				}
			}
		};
		registerReceiver(receiver, new IntentFilter(FINISH_SEARCH));
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		ObjectSave save = new ObjectSave();
		save.setArrayAnPham(arrayAnPham);
		save.setAdapter(adapter);
		save.setHeightImage(heightImage);
		save.setDownloader(downloader);
		return save;
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered and the field cleared so that a second pass through here
		// does not unregister it again.
		if(receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		// A load or search still running stops with the screen, and its dialog closes with it.
		if(task != null) {
			task.cancel(true);
			if(task.dialog != null)
				task.dialog.dismiss();
		}
		if(searchTask != null) {
			searchTask.cancel(true);
			if(searchTask.dialog != null)
				searchTask.dialog.dismiss();
		}
		super.onDestroy();
	}
}
