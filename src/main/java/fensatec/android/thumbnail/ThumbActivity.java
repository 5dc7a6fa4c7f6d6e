/*
 * Shows the pages held in Cache as a grid of thumbnails and closes itself when the user leaves or
 * picks a page. onCreate reads the page index from the intent extras and turns it into a grid row.
 * It picks the column count from the stored typeScreen value and the rotation, then hands the page
 * list to ThumbAdapter_Offline, which loads the images and handles taps. The row is kept in vitri
 * through selection events and carried across a configuration change by
 * onRetainNonConfigurationInstance. The isOnRetainNonConfigurationInstance flag then decides in
 * onDestroy whether the adapter's image cache is cleared.
 */
package fensatec.android.thumbnail;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.hesman.R;
import fensatec.android.objects.Page;

import java.io.File;
import java.util.ArrayList;

public class ThumbActivity extends Activity {

	private GridView gv;
	private ImageView btnClose;
	private ThumbAdapter_Offline adapter_offline;
	private ArrayList<Page> arrPage = new ArrayList<Page>();
	private int size = 0;
	private int orientation = 0;
	private int heightScreen, widthScreen;
	private Database db;
	private SharedPreferences sp;
	private File folder;
	/**
	 * vitri is the grid row to show: it comes first from the intent, then from selection events or
	 * the retained object. orientationReceive is the rotation passed in by the caller.
	 */
	private int vitri = 0, orientationReceive;
	private ObjectSave obj;
	/**
	 * True while a configuration change is under way; the close button and Back set it false so
	 * onDestroy clears the thumbnail cache.
	 */
	private boolean isOnRetainNonConfigurationInstance = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sp = getSharedPreferences("MyFileRef", MODE_PRIVATE);

		// Any typeScreen other than 2 locks the screen to portrait; with 2 the screen may rotate.
		if (sp.getInt("typeScreen", 0) != 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.layout_thumb);

		widthScreen = getWindowManager().getDefaultDisplay().getWidth();
		heightScreen = getWindowManager().getDefaultDisplay().getHeight();
		orientation = getWindowManager().getDefaultDisplay().getOrientation();
		// The rotation worked out from width against height replaces the display's own value, and
		// this is the one used below.
		orientation = Cache.changeOrientation(widthScreen, heightScreen);

		db = Database.getInstance(this);

		Bundle bundle = getIntent().getExtras();
		vitri = bundle.getInt("vitri");
		orientationReceive = bundle.getInt("orientation");

		// the grid shows two pages per row, so the page index is halved
		if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
			// For example, an incoming 7 becomes 3, since integer division drops the remainder.
			vitri = vitri / 2;
		} else {
			if (orientationReceive == Surface.ROTATION_0 || orientationReceive == Surface.ROTATION_180) {
				vitri = vitri / 2;
			}
		}

		gv = (GridView) findViewById(R.id.gridview);

		// Without a typeScreen of 1 or 2 the grid has one column upright and two sideways; with
		// either value it has two and three.
		if ((sp.getInt("typeScreen", 0) != 2)
				&& (sp.getInt("typeScreen", 0) != 1)) {
			if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
				gv.setNumColumns(1);
			} else {
				gv.setNumColumns(2);
			}
		} else {
			if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
				gv.setNumColumns(2);
			} else {
				gv.setNumColumns(3);
			}
		}

		btnClose = (ImageView) findViewById(R.id.btnShowClose);
		arrPage = Cache.getArrayPage();
		size = arrPage.size();

		// With no pages no adapter is set and the grid stays empty, but the close button still
		// works.
		if (size > 0) {
			int maAnPham = arrPage.get(0).getMaAnPham();
			String folderStr = maAnPham + "";

			// Pictures live under the external pictures folder, then userID, then the first page's
			// getMaAnPham value; mkdirs creates each missing level.
			folder = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "" + sp.getInt("userID", 0));
			if (!folder.exists()) {
				folder.mkdirs();
			}

			folder = new File(folder, folderStr);
			if (!folder.exists()) {
				folder.mkdirs();
			}

			// After a configuration change, the previous position is reused. The adapter is made
			// anew, because it holds the screen that its taps finish.
			obj = (ObjectSave) getLastNonConfigurationInstance();
			if (obj != null) {
				isOnRetainNonConfigurationInstance = true;
				vitri = obj.getViTri();
			}
			adapter_offline = new ThumbAdapter_Offline(this, arrPage, folderStr);
			gv.setAdapter(adapter_offline);
			// The stored row is compared against the page count, and a larger value is not passed
			// to setSelection.
			if (vitri < arrPage.size()) {
				gv.setSelection(vitri);
			}
		}

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isOnRetainNonConfigurationInstance = false;
				finish();
			}
		});

		gv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Keeps vitri in step with the selected row so that a rotation restores it.
				vitri = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Shows the row being saved for the next instance.
		Toast.makeText(getApplicationContext(), "save=" + vitri, Toast.LENGTH_SHORT).show();
		// Only the position is handed to the next instance, which makes its own adapter. Setting
		// the flag keeps onDestroy from clearing the cache; the old adapter is left to the
		// collector.
		isOnRetainNonConfigurationInstance = true;
		obj = new ObjectSave();

		obj.setViTri(vitri);
		return obj;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Asks the VM to collect garbage once the screen is no longer visible.
		System.gc();
	}

	/**
	 * Carries the row across a configuration change; onRetainNonConfigurationInstance sets only
	 * viTri.
	 */
	private class ObjectSave {
		private int viTri;
		private ThumbAdapter_Offline adapter_offline;

		public int getViTri() {
			return viTri;
		}

		public void setViTri(int viTri) {
			this.viTri = viTri;
		}

		public ThumbAdapter_Offline getAdapter_offline() {
			return adapter_offline;
		}

		public void setAdapter_offline(ThumbAdapter_Offline adapter_offline) {
			this.adapter_offline = adapter_offline;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The cache is released only when the screen closes, not on a configuration change.
		if (isOnRetainNonConfigurationInstance == false) {
			if (adapter_offline != null) {
				adapter_offline.setOffline.clearCache();
				adapter_offline = null;
			}
		}
		// Drops the grid reference so it is not held after destruction.
		gv = null;
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back acts like the close button: it clears the flag so the cache is released, and
		// returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isOnRetainNonConfigurationInstance = false;
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
