/*
 * Shows the issue name passed as "tenAnPham" above a list of the articles held in
 * Cache.getListArticles(), each row built by ListSearchAdapter2. A tap hands that article's
 * NoiDung and the same issue name to NewViewTextForSwipeActivity.
 */
package fensatec.android.show;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fensatec.android.cache.Cache;
import fensatec.android.hesman.R;
import fensatec.android.objects.Articles;
import fensatec.android.optimize_list.ListSearchAdapter2;

/**
 * The articles of the page being read (Cache.getListArticles()); a tap opens the article.
 */
public class ListTextActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_list_text);
		// Final so the click listener can pass it on to each opened article.
		final String tenAnPham = getIntent().getStringExtra("tenAnPham");
		((TextView) findViewById(R.id.txtTenAnPham)).setText(tenAnPham);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ListSearchAdapter2(this, R.layout.layout_article_row,
				Cache.getListArticles()));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cast requires the adapter's items to be Articles.
				Articles article = (Articles) parent.getItemAtPosition(position);
				Intent intent = new Intent(ListTextActivity.this, NewViewTextForSwipeActivity.class);
				intent.putExtra("noidung", article.getNoiDung());
				intent.putExtra("tenAnPham", tenAnPham);
				startActivity(intent);
			}
		});
	}
}
