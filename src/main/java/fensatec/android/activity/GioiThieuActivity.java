/*
 * Shows a fixed introduction page from the app's bundled assets in a WebView, with a top bar whose
 * menu button closes the screen and whose search button opens the search screen in its place. All
 * wiring happens once in onCreate, and back simply finishes the activity.
 */
package fensatec.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import fensatec.android.hesman.R;
import fensatec.android.search.SearchActivity;

public class GioiThieuActivity extends Activity {
	private ImageView menuButton,btnSearch;
	private WebView wvGioiThieu;
	private SharedPreferences sp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gioi_thieu);

		menuButton = (ImageView) findViewById(R.id.menuButton);
		wvGioiThieu = (WebView) findViewById(R.id.wvGioiThieu);
		sp=getSharedPreferences("MyFileRef", MODE_PRIVATE);
		
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnSearch=(ImageView)findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				Intent intent=new Intent(GioiThieuActivity.this,SearchActivity.class);
				startActivity(intent);
				// Finishing after starting the search screen replaces this screen, so pressing
				// back from search does not return here.
				finish();
			}
			
		});
 
		
		WebSettings webSettings=wvGioiThieu.getSettings(); 
		// Local HTML that declares no charset is decoded as UTF-8 instead of the WebView default.
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
 
		wvGioiThieu.loadUrl("file:///android_asset/gioithieu/GioiThieu.html");
 
		wvGioiThieu.setOnTouchListener(null);
		
	}
	@Override
	public void onBackPressed() {
		finish();
	}
}
