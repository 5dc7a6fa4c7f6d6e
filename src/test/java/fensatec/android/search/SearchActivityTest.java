/*
 * Searches issues by keyword and checks where a result leads and the messages for an empty keyword
 * or no match. The search helper types the keyword, clicks search, settles and returns the result
 * grid. An issue not in the library opens the order screen, and one in the library opens the
 * reader.
 */
package fensatec.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.GridView;

import fensatec.android.AppTest;
import fensatec.android.activity.OrderActivity;
import fensatec.android.hesman.R;
import fensatec.android.show.SimpleViewPagerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;

public class SearchActivityTest extends AppTest {
	private SearchActivity activity;

	private GridView search(String keyword) {
		((EditText) activity.findViewById(R.id.txtSearch)).setText(keyword);
		activity.findViewById(R.id.btnSearch).performClick();
		AppHost.settle();
		return (GridView) activity.findViewById(R.id.gridSearch);
	}

	@Test
	public void aKeywordFindsTheIssuesThatOpenTheirPageOrTheReader() {
		logInSeededUser();
		syncLibrary(1);
		activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		AppHost.settle();
		// "tập 3" matches only one issue, which isn't in the library, so it opens the order
		// screen.
		GridView grid = search("tập 3");
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		assertEquals(OrderActivity.class.getName(), started());

		// The lowercase keyword still finds "Hesman tập 1: Người anh hùng", which the sync put in
		// the library, so the first result opens the reader.
		grid = search("người anh hùng");
		grid.performItemClick(null, 0, 0);
		AppHost.settle();
		assertEquals(SimpleViewPagerActivity.class.getName(), started());
	}

	@Test
	public void anEmptyKeywordAndNoResultGiveTheirMessages() {
		activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		AppHost.settle();
		search("");
		// This expected text is written with separate combining marks, so the match is exact
		// against the toast as the screen shows it.
		assertTrue(ShadowToast.showedToast(
				"Vui lo\u0300ng nh\u00e2\u0323p t\u01b0\u0300 kho\u0301a c\u00e2\u0300n ti\u0300m!"));
		search("không có tập này");
		assertEquals("Không tìm thấy!", toast());
	}
}
