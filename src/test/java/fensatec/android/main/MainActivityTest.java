/*
 * Checks the main screen's pager of shelves: shelf 0 is the user's library and shelf 1 the
 * service's newest issues, shown in rows of four slots. open builds the screen and keeps the
 * activity and pager in fields. row and the tests read those fields, so open must run before row.
 * The tests check titles, read/unread/hot marks, where a click leads, and how an empty library
 * picks its first shelf.
 */
package fensatec.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fensatec.android.AppTest;
import fensatec.android.activity.OrderActivity;
import fensatec.android.database.Database;
import fensatec.android.hesman.R;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.show.SimpleViewPagerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import host.AppHost;

public class MainActivityTest extends AppTest {
	private MainActivity activity;
	private ViewPager pager;

	private void open() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		pager = (ViewPager) activity.findViewById(R.id.pager);
		AppHost.settle();
	}

	/**
	 * Moves the pager to the shelf and settles so that shelf's fragment exists. It then finds the
	 * fragment by the tag "android:switcher:<pager id>:<position>" and returns a fresh view for
	 * the row built from that fragment's list adapter.
	 */
	private View row(int shelf, int row) {
		pager.setCurrentItem(shelf);
		AppHost.settle();
		ListView list = (ListView) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + shelf).getView()
				.findViewById(R.id.list);
		return list.getAdapter().getView(row, null, list);
	}

	/**
	 * Slots are numbered 1 to 4, so slot 1 reads ids[0].
	 */
	private static String title(View row, int slot) {
		int[] ids = { R.id.book_shell_book1_tensach, R.id.book_shell_book2_tensach,
				R.id.book_shell_book3_tensach, R.id.book_shell_book4_tensach };
		return ((TextView) row.findViewById(ids[slot - 1])).getText().toString();
	}

	/**
	 * Returns the drawable resource the mark image was created from, which the asserts compare to
	 * R.drawable ids.
	 */
	private static int mark(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void shelvesShowTheLibraryAndTheServiceIssuesAndOpenAnIssue() {
		logInSeededUser();
		syncLibrary(1);
		open();
		assertEquals(0, pager.getCurrentItem());
		View library = row(0, 0);
		assertEquals("Hesman tập 1: Người anh hùng", title(library, 2));

		// Slot 1 of the library's first row moves the pager to page 2.
		library.findViewById(R.id.book_shell_book1_icon).performClick();
		AppHost.settle();
		assertEquals(2, pager.getCurrentItem());

		View newest = row(1, 0);
		assertEquals("Hesman tập 6: Quyết chiến", title(newest, 1));
		// The newest issue carries the hot and unread marks, and the issue in the next row the
		// read mark.
		assertEquals(R.drawable.ic_hot, mark(newest, R.id.imgAbove2));
		assertEquals(R.drawable.ic_unread, mark(newest, R.id.imgAbove3));
		View older = row(1, 1);
		assertEquals(R.drawable.ic_read, mark(older, R.id.imgAbove2));

		// An issue the user hasn't bought opens the order screen, here for 306. An issue in the
		// library opens the reader.
		newest.findViewById(R.id.book_shell_book1_icon).performClick();
		Intent order = shadowOf(activity).getNextStartedActivity();
		assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
		assertEquals(306, ((AnPhamSapBao) order.getSerializableExtra("ANPHAM")).getMaAnPham());

		older.findViewById(R.id.book_shell_book2_icon).performClick();
		AppHost.settle();
		assertEquals(SimpleViewPagerActivity.class.getName(), shadowOf(activity)
				.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anEmptyLibraryMovesToTheNewestShelfOrShowsTheOfflineNotice() {
		open();
		// With no saved issues, an online start moves to shelf 1. Offline it stays on shelf 0 and
		// shows a dialog.
		assertEquals(1, pager.getCurrentItem());

		goOffline();
		open();
		assertEquals(0, pager.getCurrentItem());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void libraryGridPutsTheCoverSlotFirstAndHidesTheLastRowsEmptySlots() {
		logInSeededUser();
		Database db = Database.getInstance(context);
		for (int i = 1; i <= 5; i++) {
			AnPhamSapBao ap = new AnPhamSapBao();
			ap.setMaAnPham(900 + i);
			ap.setUserID(1);
			ap.setTenAnPham("Ấn phẩm " + i + " - bản in");
			ap.setNgayPhatHanh("2013-01-0" + i);
			// Five issues, 901 to 905, are saved with dates from the 1st to the 5th.
			db.insertAnPhamSapBao_Save(ap);
		}
		goOffline();
		open();
		ListView list = (ListView) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView()
				.findViewById(R.id.list);
		// The first slot stays empty, so the 5 issues plus that slot fill 6 of 8 slots, giving 2
		// rows. Newest first, row 0 holds issues 5, 4 and 3 in slots 2 to 4, and row 1 holds 2 and
		// 1 in slots 1 and 2. The shown title stops before " - ", so "Ấn phẩm 5 - bản in" reads
		// "Ấn phẩm 5".
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("", title(first, 1));
		assertEquals("Ấn phẩm 5", title(first, 2));
		View last = list.getAdapter().getView(1, null, list);
		assertEquals("Ấn phẩm 1", title(last, 2));
		assertEquals(View.VISIBLE, last.findViewById(R.id.book_shell_book2_icon).getVisibility());
		// Row 1's unused slots 3 and 4 are hidden but keep their space.
		assertEquals(View.INVISIBLE, last.findViewById(R.id.book_shell_book3_icon).getVisibility());
		assertEquals(View.INVISIBLE, last.findViewById(R.id.book_shell_book4_tensach).getVisibility());
	}
}
