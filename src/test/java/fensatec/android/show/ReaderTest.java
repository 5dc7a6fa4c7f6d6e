/*
 * Runs the issue reader from the shelf's open step. It checks the downloads the reader needs, the
 * pager, thumbnail strip, table of contents and text buttons, spreads on wide screens, the saved
 * reading position and offline opening. openFromLibrary logs in, syncs the library, opens an issue
 * through TaiThongTinActivity on a bare host activity and returns the reader intent that step
 * starts. The tests then build SimpleViewPagerActivity from that intent.
 */
package fensatec.android.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import fensatec.android.AppTest;
import fensatec.android.activity.TaiThongTinActivity;
import fensatec.android.database.Database;
import fensatec.android.hesman.R;
import fensatec.android.mucluc.MucLucActivity;
import fensatec.android.thumbnail.ThumbActivity;
import fensatec.android.utils.WebServices;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import host.AppHost;

public class ReaderTest extends AppTest {
	/**
	 * The plain Activity only hosts the open step, so the started intent can be read from its
	 * shadow.
	 */
	private Intent openFromLibrary(int maAnPham) {
		logInSeededUser();
		syncLibrary(1);
		Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
		new TaiThongTinActivity(shelf, Database.getInstance(context).getAnPham_Sapbao_Save(maAnPham, 1)).xuLy();
		AppHost.settle();
		return shadowOf(shelf).getNextStartedActivity();
	}

	@Test
	public void openingAnIssueDownloadsItsTocXmlPagesAndFirstPageThenOpensTheReader() {
		Intent reader = openFromLibrary(301);
		assertEquals(SimpleViewPagerActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(301, reader.getIntExtra("maAnPham", 0));
		Database db = Database.getInstance(context);
		// Issue 301 has 6 pages and 4 table-of-contents entries. Before the reader starts, only
		// the XML, page 1 and its thumbnail are on disk, under Pictures/1/301.
		assertEquals(6, db.getNumberPage(301, 1));
		assertEquals(4, db.getListTOC_MaAnPham(301, 1).size());
		File folder = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "1/301");
		assertTrue(new File(folder, "301.xml").exists());
		assertTrue(new File(folder, "301_1.png").exists());
		assertTrue(new File(folder, "thumb/tn_301_1.png").exists());
	}

	@Test
	public void theReaderShowsThePagesDownloadsTheRestAndKeepsThePosition() {
		Intent intent = openFromLibrary(301);
		ActivityController<SimpleViewPagerActivity> controller = Robolectric.buildActivity(
				SimpleViewPagerActivity.class, intent).setup();
		AppHost.settle();
		SimpleViewPagerActivity reader = controller.get();
		ViewPager pager = (ViewPager) reader.findViewById(R.id.myfivepanelpager);
		assertEquals(6, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		ImageView page = (ImageView) pager.getChildAt(0).findViewById(R.id.imageShow);
		// The first page shows a bitmap 600 pixels wide. Once the reader settles, all 6 pages
		// count as downloaded, each with its thumbnail.
		assertEquals(600, page.getDrawable().getIntrinsicWidth());
		assertTrue(Database.getInstance(context).isAnPhamSapBaoSaveDownloaded(301, 1));
		assertEquals(6, Database.getInstance(context).getNumberPageDownloaded(301, 1));
		File thumbs = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				"1/301/thumb");
		for (int i = 1; i <= 6; i++)
			assertTrue("tn_301_" + i, new File(thumbs, "tn_301_" + i + ".png").exists());

		pager.setCurrentItem(3);
		AppHost.settle();
		// Destroying the reader saves page 3, and a new reader opens at it. Offline, the recreated
		// reader still has all 6 pages from local storage.
		controller.pause().stop().destroy();
		assertEquals(3, Database.getInstance(context).getPosition(301, 1));
		controller = Robolectric.buildActivity(SimpleViewPagerActivity.class, intent).setup();
		AppHost.settle();
		assertEquals(3, ((ViewPager) controller.get().findViewById(R.id.myfivepanelpager))
				.getCurrentItem());
		goOffline();
		controller.recreate();
		AppHost.settle();
		assertEquals(6, ((ViewPager) controller.get().findViewById(R.id.myfivepanelpager))
				.getAdapter().getCount());
	}

	/**
	 * Sends a down and an up at the same point 50 ms apart, which the view takes as a single tap.
	 */
	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	@Test
	public void aTapShowsTheStripWhoseItemsMoveThePagerAndASecondTapHidesTheBars() {
		Intent intent = openFromLibrary(301);
		// typeScreen is set before the reader is built, so the tap shows the thumbnail strip with
		// the header.
		context.getSharedPreferences("MyFileRef", 0).edit().putInt("typeScreen", 2).commit();
		SimpleViewPagerActivity reader = Robolectric.buildActivity(SimpleViewPagerActivity.class,
				intent).setup().get();
		AppHost.settle();
		ViewPager pager = (ViewPager) reader.findViewById(R.id.myfivepanelpager);
		View page = pager.getChildAt(0).findViewById(R.id.imageShow);
		View header = reader.findViewById(R.id.top_header);
		View strip = reader.findViewById(R.id.bottom_Thumb);

		tap(page);
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals(View.VISIBLE, strip.getVisibility());
		Gallery gallery = (Gallery) reader.findViewById(R.id.myThumbGallery);
		// Strip item 4 moves the pager to page index 4.
		gallery.performItemClick(null, 4, gallery.getAdapter().getItemId(4));
		AppHost.settle();
		assertEquals(4, pager.getCurrentItem());
		tap(page);
		assertEquals(View.INVISIBLE, header.getVisibility());
		assertEquals(View.INVISIBLE, strip.getVisibility());
	}

	@Test
	public void tableOfContentsThumbnailsAndTextButtonsLeadToTheirPages() {
		Intent intent = openFromLibrary(301);
		SimpleViewPagerActivity reader = Robolectric.buildActivity(SimpleViewPagerActivity.class,
				intent).setup().get();
		AppHost.settle();
		ViewPager pager = (ViewPager) reader.findViewById(R.id.myfivepanelpager);

		reader.findViewById(R.id.btnHeaderText).performClick();
		MucLucActivity toc = Robolectric.buildActivity(MucLucActivity.class,
				shadowOf(reader).getNextStartedActivity()).setup().get();
		ExpandableListView sections = (ExpandableListView) toc.findViewById(R.id.listExpand);
		assertEquals(2, sections.getExpandableListAdapter().getGroupCount());
		// The group must be expanded first, or its children have no flat list position to click.
		// Child 1 of group 1 leads to page index 3.
		sections.expandGroup(1);
		int entry = sections.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1));
		sections.performItemClick(null, entry, sections.getExpandableListAdapter().getChildId(1, 1));
		AppHost.settle();
		assertEquals(3, pager.getCurrentItem());

		reader.findViewById(R.id.btnFooterThumb).performClick();
		ThumbActivity thumbs = Robolectric.buildActivity(ThumbActivity.class,
				shadowOf(reader).getNextStartedActivity()).setup().get();
		GridView grid = (GridView) thumbs.findViewById(R.id.gridview);
		// The asserts show that grid row 0 leaves slot 1 unused and each later row holds two
		// pages. So row 2's slot 2 is page index 4, and row 3's slot 2 is past the 6 pages.
		grid.getAdapter().getView(2, null, grid).findViewById(R.id.imageItemMain2).performClick();
		AppHost.settle();
		assertEquals(4, pager.getCurrentItem());
		View row = grid.getAdapter().getView(1, null, grid);
		// Row 1's view is rebound to positions 3 and 0, so the clicks check that a recycled view
		// drops the handler on a slot with no page.
		grid.getAdapter().getView(3, row, grid);
		assertFalse(row.findViewById(R.id.imageItemMain2).performClick());
		grid.getAdapter().getView(0, row, grid);
		assertFalse(row.findViewById(R.id.imageItemMain1).performClick());
		// This broadcast with vitri 2 and orientation 1 sends the pager to item 3.
		reader.sendBroadcast(new Intent("thumb_to_swipe").putExtra("vitri", 2).putExtra("orientation", 1));
		AppHost.settle();
		assertEquals(3, pager.getCurrentItem());

		pager.setCurrentItem(1);
		AppHost.settle();
		// Page 1 opens the text list, and page 3 opens one article with its HTML content.
		reader.findViewById(R.id.btnShowText).performClick();
		assertEquals(ListTextActivity.class.getName(), started());
		pager.setCurrentItem(3);
		AppHost.settle();
		reader.findViewById(R.id.btnShowText).performClick();
		Intent article = shadowOf(reader).getNextStartedActivity();
		assertEquals(NewViewTextForSwipeActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("<p>Câu chuyện phía sau tập truyện.</p>", article.getStringExtra("noidung"));

		pager.setCurrentItem(5);
		AppHost.settle();
		// The last page shows the notice for issue 6 with its 15,000 Đ price.
		String notice = AppHost.texts(reader);
		assertTrue(notice, notice.contains("Hesman tập 6: Quyết chiến") && notice.contains("15,000 Đ"));
	}

	@Test
	public void wideScreensShowSpreadsAndConvertTheSavedPosition() {
		Intent intent = openFromLibrary(301);
		// Saved page 3 becomes spread 2 in the spreads 1, 2-3, 4-5 and 6. Leaving on the last
		// spread (item 3) saves page 5.
		Database.getInstance(context).updatePosition(3, 301, 1);
		RuntimeEnvironment.setQualifiers("w640dp-h360dp");
		ActivityController<SimpleViewPagerActivity> controller = Robolectric.buildActivity(
				SimpleViewPagerActivity.class, intent).setup();
		AppHost.settle();
		ViewPager pager = (ViewPager) controller.get().findViewById(R.id.myfivepanelpager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(3);
		AppHost.settle();
		String notice = AppHost.texts(controller.get());
		assertTrue(notice, notice.contains("Hesman tập 6: Quyết chiến"));
		controller.pause().stop().destroy();
		assertEquals(5, Database.getInstance(context).getPosition(301, 1));
	}

	@Test
	public void anOddPageCountEndsWithAPairInTheLastSpreadAndStripRow() {
		// Issue 302 is added to the server library before openFromLibrary syncs it.
		offMain(() -> new WebServices(context).addToLibrary(1, 302));
		Intent intent = openFromLibrary(302);
		context.getSharedPreferences("MyFileRef", 0).edit().putInt("typeScreen", 2).commit();
		RuntimeEnvironment.setQualifiers("w640dp-h360dp");
		SimpleViewPagerActivity reader = Robolectric.buildActivity(SimpleViewPagerActivity.class,
				intent).setup().get();
		AppHost.settle();
		ViewPager pager = (ViewPager) reader.findViewById(R.id.myfivepanelpager);
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(3);
		AppHost.settle();
		// 302 has 7 pages, giving spreads 1, 2-3, 4-5 and 6-7. The pixel at three quarters of the
		// width of spread 3 lies in page 7's half. Strip item 3 is labelled 7.
		Bitmap spread = reader.combineImages(3);
		assertNotEquals(Color.BLACK, spread.getPixel(spread.getWidth() * 3 / 4, 2));
		Gallery strip = (Gallery) reader.findViewById(R.id.myThumbGallery);
		View last = strip.getAdapter().getView(3, null, strip);
		assertEquals("7", ((TextView) last.findViewById(R.id.numberPageText2)).getText().toString());
	}

	@Test
	public void offlineTheReaderOpensOnlyForAnIssueWhosePagesAreKept() {
		logInSeededUser();
		final WebServices services = new WebServices(context);
		offMain(() -> services.addToLibrary(1, 302));
		syncLibrary(1);
		// khoiTaoArrayPage runs only for 302 while online. Offline, 301 gets a dialog and no
		// reader, while 302 opens.
		offMain(() -> services.khoiTaoArrayPage(302, 1));
		goOffline();
		Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
		new TaiThongTinActivity(shelf, Database.getInstance(context).getAnPham_Sapbao_Save(301, 1)).xuLy();
		AppHost.settle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(null, shadowOf(shelf).getNextStartedActivity());

		new TaiThongTinActivity(shelf, Database.getInstance(context).getAnPham_Sapbao_Save(302, 1)).xuLy();
		AppHost.settle();
		assertEquals(SimpleViewPagerActivity.class.getName(), shadowOf(shelf).getNextStartedActivity()
				.getComponent().getClassName());
	}
}
