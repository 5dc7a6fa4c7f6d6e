/*
 * Shows a web page whose address comes from the launching intent's "url" extra, in a WebView with
 * JavaScript enabled, and closes itself once navigation reaches one fixed verification address.
 * onCreate wires the close button, hides the progress bar, installs the URL-watching client and
 * only then loads the page. The back key first walks back through the WebView history before
 * closing. Every destruction broadcasts "finish.thanhtoan", so the verification path sends that
 * action twice: once from the client and once from onDestroy.
 */
package fensatec.android.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import fensatec.android.hesman.R;

public class LauchWebPayPalActivity extends Activity{
	
	private WebView _webView;
	private ImageView btnClose;
	private ProgressBar bar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_paypal);
		
		// Programmatically connect the back button to its function
		btnClose = (ImageView) findViewById(R.id.back);

		_webView = (WebView) findViewById(R.id.webView1);
		
		bar=(ProgressBar)findViewById(R.id.web_view_progress_bar);

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Clearing the field makes both branches of onKeyDown skip, so a later back
					// press falls through to the default handling.
					_webView=null;
					finish();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		});
		bar.setVisibility(View.GONE);
		_webView.getSettings().setJavaScriptEnabled(true);
		
		_webView.setWebViewClient(new WebViewClient() {

	        // Only an exact string match triggers the close, so a query string or an https form of
	        // the address is loaded normally; returning false lets the WebView load the URL
	        // itself.
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            // payment verification page reached: notify and close
	            if(url.equals("http://paper.example/verifypaymentpp.aspx"))
	            {
	            	Intent i=new Intent("finish.thanhtoan");
	            	sendBroadcast(i);
	            	finish();
	            	return true;
	            }
	            return false;
	        }
	    });

		// With no extras at all the screen closes at once; with extras but no "url" it stays open
		// on an empty page.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String strUrl = extras.getString("url");

			if (strUrl != null) {
				_webView.loadUrl(strUrl);
				_webView.requestFocus(View.FOCUS_DOWN);
			}
		}
		else
			finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Intent i=new Intent("finish.thanhtoan");
    	sendBroadcast(i);
		
		if(_webView!=null)
			_webView= null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back steps through page history first, and only closes the screen when there is
			// nothing left to go back to.
			if (_webView!=null&&_webView.canGoBack()) {
				_webView.goBack();
				return true;
			}else if (_webView != null) {
				try {
					_webView= null;
					finish();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return true;
			}

		}

		return super.onKeyDown(keyCode, event);
	}
}
