/*
 * Shows one publication's table of contents as a two-level list with every section expanded on
 * open, and jumps to the entry that is tapped. onCreate reads the publication id from the intent
 * extras and the user id from private preferences. initData then loads the sections and each
 * section's entries from the database into two parallel lists, which are handed to
 * MyExpandableListAdapter. A tap re-reads the entry by its id, broadcasts its page as a zero-based
 * index and closes the activity.
 */
package fensatec.android.mucluc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.hesman.R;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.Section;
import fensatec.android.objects.TOC;
import fensatec.android.utils.MyUtils;

import java.util.ArrayList;

public class MucLucActivity extends Activity {
	ArrayList<Section> groups = new ArrayList<Section>();
	/**
	 * Parallel to groups: index i holds the entries of groups.get(i), and the adapter relies on
	 * the two lists having the same length.
	 */
	ArrayList<ArrayList<TOC>> childrend = new ArrayList<ArrayList<TOC>>();
	ArrayList<TOC> listToc;
	ArrayList<TOC> child;

	MyExpandableListAdapter adapter;
	ExpandableListView list;
	private ImageView btnBack;
	private LinearLayout bottom;
	private SharedPreferences sp;
	Database db;
	/**
	 * Publication id from the intent extras; it stays 0 when the activity is started without
	 * extras.
	 */
	int maAnPham;
	String tenAnPham = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listexpand);

		list = (ExpandableListView) findViewById(R.id.listExpand);
		btnBack = (ImageView) findViewById(R.id.imageBackMucLuc);
		bottom = (LinearLayout) findViewById(R.id.linearBottom);
		sp = getSharedPreferences("MyFileRef", MODE_PRIVATE);
		// Screen types 1 and 2 hide the bottom bar; the null check covers layouts that lack that
		// view.
		if (sp.getInt("typeScreen", 0) == 2 || sp.getInt("typeScreen", 0) == 1)
			if(bottom!=null)
				bottom.setVisibility(View.GONE);
		db=Database.getInstance(this);
		Bundle b = getIntent().getExtras();
		if (b != null) {
			maAnPham = b.getInt("maAnPham");
			AnPhamSapBao ap=db.getAnPham_Sapbao_Save(maAnPham, sp.getInt("userID", 0));
			if(ap!=null)
				tenAnPham=ap.getTenAnPham();
		}
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		list.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				int vitri = -1;
				// The id is the adapter's child id, which is the entry's TOC id, so the row is
				// read again from the database instead of being taken from the list.
				TOC toc = db.getTOC((int)id, sp.getInt("userID", 0));
				if (toc != null)
					vitri = toc.getPageNumber();

				// A missing entry leaves vitri at -1, so nothing is sent and the activity stays
				// open.
				if (vitri >= 0) {
					// page numbers are 1-based, the receiver expects an index
					Intent intent = new Intent("thumb_to_swipe");
					intent.putExtra("vitri", vitri-1);
					intent.putExtra("fromSearch", true);
					sendBroadcast(intent);
					finish();
				}
				return false;
			}
		});
		// If initData finds no sections, adapter stays null and the list shows nothing; any
		// exception here is only logged.
		try {
			initData();
			list.setAdapter(adapter);
			// Each group is expanded up front, so every entry is visible without a tap.
			for (int i = 0; i < groups.size(); i++) {
				list.expandGroup(i);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	private boolean checkInternetConnection() {
		return MyUtils.checkInternetConnection(this);
	}

	/**
	 * Runs only with a connection. It first collects one Section per distinct section id, in order
	 * of first appearance, then gathers each section's entries by filtering the whole list. For
	 * example, entries in sections 5, 5, 7 give groups [5, 7] and children [[e1, e2], [e3]].
	 */
	private void initDataOnline() {
		if (checkInternetConnection()) {
			listToc = Cache.getListToc();
			if (listToc.size() > 0) {
				for (TOC toc : listToc) {
					int sectionId = toc.getSectionID();
					String sectionName = toc.getSectionName();
					Section section = new Section();
					section.setSectionId(sectionId);
					section.setSectionName(sectionName);
					if (!isContain(section, groups))
						groups.add(section);

				}
				if (groups.size() > 0) {
					childrend = new ArrayList<ArrayList<TOC>>();
					for (Section s : groups) {
						child = new ArrayList<TOC>();
						for (TOC toc : listToc) {
							if (toc.getSectionID() == s.getSectionId()) {
								child.add(toc);
							}
						}
						childrend.add(child);
					}

				}
				if (childrend.size() > 0)
					adapter = new MyExpandableListAdapter(getApplicationContext(),
							groups, childrend);
			}
		}
	}

	/**
	 * A linear scan that matches on section id alone, so two sections with the same id but
	 * different names count as one.
	 */
	private boolean isContain(Section section, ArrayList<Section> groups) {
		boolean b = false;
		for (Section s : groups) {
			if (section.getSectionId() == s.getSectionId()) {
				b = true;
				break;
			}
		}
		return b;
	}

	private void initData() {
		// getListSection must return a non-null list, because its size is read directly.
		groups = db.getListSection(maAnPham, sp.getInt("userID", 0));
		if (groups.size() > 0) {
			childrend = new ArrayList<ArrayList<TOC>>();
			for (Section section : groups) {

				child = db.getListTOC(section.getSectionId(), sp.getInt("userID", 0));
				// Every section gets its list, an empty one included, so lists stay in line with
				// the sections.
				childrend.add(child);
			}
			adapter = new MyExpandableListAdapter(getApplicationContext(),
					groups, childrend);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.gc();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}
}
