package fensatec.android.show;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import fensatec.android.hesman.R;

/** The text of one article (HTML), under the name. */
public class NewViewTextForSwipeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_view_text);
		((TextView) findViewById(R.id.txtTenAnPham)).setText(getIntent().getStringExtra("tenAnPham"));
		String noiDung = getIntent().getStringExtra("noidung");
		((TextView) findViewById(R.id.txtNoiDung)).setText(Html.fromHtml(noiDung == null ? ""
				: noiDung));
	}
}
