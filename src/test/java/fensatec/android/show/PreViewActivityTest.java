/*
 * Checks the preview reader for an issue not yet bought. Only the preview pages are shown, with a
 * position counter, next and previous buttons, and a buy notice at the end. On a wide screen,
 * pages pair into spreads. open fetches the record through offMain and starts the screen as if
 * coming from the order screen.
 */
package fensatec.android.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import fensatec.android.AppTest;
import fensatec.android.hesman.R;
import fensatec.android.utils.WebServices;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import host.AppHost;

public class PreViewActivityTest extends AppTest {
	private PreViewActivity preview;

	private ViewPager open(int maAnPham) {
		Intent intent = new Intent().putExtra("ANPHAM",
				offMain(() -> new WebServices(context).layThongTinAnPham(maAnPham, 0)))
				.putExtra("fromActivity", "OrderActivity");
		preview = Robolectric.buildActivity(PreViewActivity.class, intent).setup().get();
		AppHost.settle();
		return (ViewPager) preview.findViewById(R.id.myfivepanelpager);
	}

	private String counter() {
		return ((TextView) preview.findViewById(R.id.textPage)).getText().toString();
	}

	@Test
	public void showsOnlyThePreviewPagesWithTheCounterAndTheBuyNoticeAtTheEnd() {
		// Issue 303 shows 5 preview pages, counted "1/5" to "5/5".
		ViewPager pager = open(303);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals("1/5", counter());
		preview.findViewById(R.id.btnNext).performClick();
		AppHost.settle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2/5", counter());
		preview.findViewById(R.id.btnPrevious).performClick();
		AppHost.settle();
		assertEquals(0, pager.getCurrentItem());

		pager.setCurrentItem(4);
		AppHost.settle();
		String notice = AppHost.texts(preview);
		// The last item shows the issue title and its price, 15,000 Đ.
		assertTrue(notice, notice.contains("Hesman tập 3: Bí mật rừng sâu") && notice.contains("15,000 Đ"));
	}

	@Test
	public void wideScreensShowSpreads() {
		// The qualifiers are set before the screen is built, so it starts in the wide layout.
		RuntimeEnvironment.setQualifiers("w640dp-h360dp");
		ViewPager pager = open(304);
		// Five pages become 3 spreads, page 1 alone then 2-3 and 4-5, so item 2 reads "4-5/5".
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		AppHost.settle();
		assertEquals("4-5/5", counter());
	}
}
