/*
 * Renders each Category as a single text row. The constructor keeps the list, the row layout id, a
 * LayoutInflater and the "MyFileRef" preferences. getView inflates a row only when none is
 * recycled, sizes the name text from the stored "typeScreen" value and writes the category name.
 */
package fensatec.android.optimize_list;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fensatec.android.cache.Cache;
import fensatec.android.hesman.R;
import fensatec.android.objects.Category;

import java.util.ArrayList;

public class CategoryListAdapter extends ArrayAdapter<Category>{
	Context context;
	int resource;
	ArrayList<Category> array;
	LayoutInflater li;
	private SharedPreferences sp;
	
	public CategoryListAdapter(Context context, int textViewResourceId,
			ArrayList<Category> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.resource = textViewResourceId;
		this.array = objects;
		
		li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		sp = context.getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View workView = convertView;
		if(workView==null) {
			// Only a null convertView is inflated; a recycled row keeps its old size and text, so
			// both are set again on every call below.
			workView = li.inflate(resource, null, false);
		}
		
		TextView txtCategoryName = (TextView)workView.findViewById(R.id.txtCategoryName);
		// Text size by typeScreen: 0 gives 16sp; 1 gives 16sp when Cache.isChina is set and 12sp
		// otherwise; any other value gives 25sp. A missing key reads as 0.
		if (sp.getInt("typeScreen", 0) == 0) {
			txtCategoryName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		} else if (sp.getInt("typeScreen", 0) == 1) {
			if (Cache.isChina)
				txtCategoryName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			else
				txtCategoryName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		} else {
			txtCategoryName.setTextSize(TypedValue.COMPLEX_UNIT_SP,25);
		}
		// Concatenating with "" turns a null name into the text "null" instead of throwing.
		txtCategoryName.setText(""+ array.get(position).getCategoryName());
		return workView;
	}

}
