/*
 * A search-row view that inflates layout_search_row into itself. It keeps the row's image and
 * title views in public fields so an adapter can fill them without looking them up again.
 */
package fensatec.android.optimize_list;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fensatec.android.hesman.R;

public class CustomViewGroupSearch extends LinearLayout{
	
	public ImageView img;
	public TextView txtTenAnPham;
	public TextView txtNgayPhatHanh;
	public TextView txtSoTrang;
	
	public CustomViewGroupSearch(Context context) {
		super(context);
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true this LinearLayout becomes the parent of the inflated views, so
		// the findViewById calls below search them.
		li.inflate(R.layout.layout_search_row, this, true);
		img = (ImageView)findViewById(R.id.imageSearchRow);
		txtTenAnPham = (TextView)findViewById(R.id.textTenAnPham);
	}
}
