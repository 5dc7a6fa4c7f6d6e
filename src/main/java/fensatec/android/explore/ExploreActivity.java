/*
 * Shows one row per category id found in the service's banner list, and on a tap asks the service
 * for that category's issues and opens the first in OrderActivity. The banner fetch and each
 * category lookup run in AsyncTasks whose results are applied in onPostExecute on the main thread.
 * While the screen is alive it marks isExploreExist in the MyFileRef preferences and listens for
 * the finish.explore broadcast, which closes it; onDestroy clears the mark and drops the receiver.
 */
package fensatec.android.explore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import fensatec.android.activity.OrderActivity;
import fensatec.android.hesman.R;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.Banner;
import fensatec.android.objects.Category;
import fensatec.android.optimize_list.CategoryListAdapter;
import fensatec.android.utils.WebServices;

import java.util.ArrayList;

/**
 * Explore: the categories of the service's banners; a category opens its newest issue.
 */
public class ExploreActivity extends Activity {
	private SharedPreferences sp;
	private WebServices services;
	/**
	 * Backs the adapter; the banner task's onPostExecute is the only code that adds to it, and the
	 * click handler reads it by position.
	 */
	private final ArrayList<Category> categories = new ArrayList<Category>();
	private CategoryListAdapter adapter;
	/**
	 * Closes the screen when any sender broadcasts finish.explore.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_only_list);
		sp = getSharedPreferences("MyFileRef", MODE_PRIVATE);
		// commit writes the flag before returning, so other screens reading the preferences see it
		// at once.
		sp.edit().putBoolean("isExploreExist", true).commit();
		registerReceiver(receiver, new IntentFilter("finish.explore"));
		services = new WebServices(this);
		ListView list = (ListView) findViewById(R.id.list);
		adapter = new CategoryListAdapter(this, R.layout.layout_category_item, categories);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				new OpenCategoryTask().execute(categories.get(position).getCategoryID());
			}
		});
		new AsyncTask<Void, Void, ArrayList<Banner>>() {
			@Override
			protected ArrayList<Banner> doInBackground(Void... params) {
				return services.getBanner(-1);
			}

			@Override
			protected void onPostExecute(ArrayList<Banner> banners) {
				// Adds one category per id, even when several banners share it; the first banner
				// of each id gives the name.
				for (Banner banner : banners) {
					boolean listed = false;
					for (Category c : categories)
						listed |= c.getCategoryID() == banner.getCategoryID();
					if (!listed) {
						Category category = new Category();
						category.setCategoryID(banner.getCategoryID());
						category.setCategoryName(banner.getCategoryName());
						categories.add(category);
					}
				}
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}

	@Override
	protected void onDestroy() {
		sp.edit().putBoolean("isExploreExist", false).commit();
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private class OpenCategoryTask extends AsyncTask<Integer, Void, ArrayList<AnPhamSapBao>> {
		@Override
		protected ArrayList<AnPhamSapBao> doInBackground(Integer... params) {
			// Uses the userID kept in preferences, or 0 when none is kept.
			return services.getNewListByCategory(params[0], 1, sp.getInt("userID", 0));
		}

		@Override
		protected void onPostExecute(ArrayList<AnPhamSapBao> list) {
			// An empty result opens nothing; otherwise the first issue goes to OrderActivity as
			// the ANPHAM extra.
			if (list.size() > 0) {
				Intent intent = new Intent(ExploreActivity.this, OrderActivity.class);
				intent.putExtra("ANPHAM", list.get(0));
				startActivity(intent);
			}
		}
	}
}
