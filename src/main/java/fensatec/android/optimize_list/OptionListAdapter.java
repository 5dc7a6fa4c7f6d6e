package fensatec.android.optimize_list;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The utilities menu: one option a row, as a plain text row.
 */
public class OptionListAdapter extends ArrayAdapter<String> {
	public OptionListAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
		super(context, android.R.layout.simple_list_item_1, objects);
	}
}
