/*
 * Displays the help pages bundled under the app's assets in a WebView, with a close button and a
 * search button like the introduction screen. onDestroy tears the WebView down explicitly when the
 * activity ends.
 */
package fensatec.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import fensatec.android.hesman.R;
import fensatec.android.search.SearchActivity;

public class HuongDanActivity extends Activity {
	private ImageView menuButton,btnSearch;
	WebView wv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_huong_dan);

		menuButton = (ImageView) findViewById(R.id.menuButton);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		wv = (WebView) findViewById(R.id.webView1);
		wv.loadUrl("file:///android_asset/huongdan/index.html");
		
		btnSearch=(ImageView)findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
 
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(HuongDanActivity.this,SearchActivity.class);
				startActivity(intent);
				// Closing this screen lets the search screen take its place in the back stack.
				finish();
			}
			
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The WebView is cleared and destroyed before the reference is dropped, so its resources
		// are released with the activity and wv must not be used afterwards.
		wv.clearView();
		wv.destroy();
		wv=null;
	}
}
