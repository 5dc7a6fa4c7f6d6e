package fensatec.android.optimize_list;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fensatec.android.hesman.R;

/**
 * Row view for the list of articles. It inflates layout_article_row into itself: the page image,
 * the title (txtDesc) and the text (txtMoTa).
 */
public class CustomViewGroupSearch2 extends LinearLayout {
	public ImageView image;
	public TextView txtDesc;

	public CustomViewGroupSearch2(Context context) {
		super(context);
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.layout_article_row, this, true);
		image = (ImageView) findViewById(R.id.image);
		txtDesc = (TextView) findViewById(R.id.txtDesc);
	}
}
