/*
 * Checks WebServices against the local Database for user 1. The first test seeds issues 301 and
 * 399, plus a page with one related article, a contents entry and a thumbnail folder for 399. It
 * then asks the server to add 302 to the library and syncs. It expects 301's release date
 * refreshed, 302 added, and 399 gone along with its pages, contents entry and image folder. The
 * second test builds the page list of issue 301 and checks both what is returned and what is
 * stored.
 */
package fensatec.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import fensatec.android.AppTest;
import fensatec.android.database.Database;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.Articles;
import fensatec.android.objects.Page;
import fensatec.android.objects.TOC;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;

public class WebServicesTest extends AppTest {
	private static final int USER = 1; // the stand-in's seeded user, with issue 301 in the library

	@Test
	public void syncAddsNewIssuesUpdatesDatesAndRemovesIssuesGoneFromTheServer() {
		Database db = Database.getInstance(context);
		final WebServices services = new WebServices(context);
		// Seeded with an old date, so the sync's update shows in the release-date assertion after
		// it.
		AnPhamSapBao kept = issue(301, "2000-01-01");
		db.insertAnPhamSapBao_Save(kept);
		db.insertAnPhamSapBao_Save(issue(399, "2012-12-01"));
		Page page = new Page();
		page.setMaTrang(399001);
		page.setMaAnPham(399);
		Articles article = new Articles();
		article.setMaBaiViet(1);
		article.setMaTrang(399001);
		article.setMaAnPham(399);
		page.setBaiVietLienQuan(new Articles[] { article });
		db.insertPage(page, USER);
		TOC toc = new TOC();
		toc.setTocID(1);
		toc.setMaAnPham(399);
		toc.setSectionID(1);
		db.insertTOC(toc, USER);
		// The thumb folder sits inside the issue's folder, 1/399, under the user's pictures
		// directory; the removal is checked on that parent.
		File folder = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), USER + "/399/thumb");
		folder.mkdirs();
		assertTrue(offMain(() -> services.addToLibrary(USER, 302)));

		syncLibrary(USER);

		assertEquals("2013-01-05", db.getAnPham_Sapbao_Save(301, USER).getNgayPhatHanh());
		assertTrue(db.isExistAnPhamSapbao_Save(302, USER));
		assertFalse(db.isExistAnPhamSapbao_Save(399, USER));
		assertEquals(0, db.checkPage(399, USER));
		assertEquals(0, db.getListTOC_MaAnPham(399, USER).size());
		assertNull(db.getPage(399001, USER));
		assertFalse(folder.getParentFile().exists());

		// With the server stopped, a second sync must leave issue 302 in the library rather than
		// clear it.
		service.stop();
		syncLibrary(USER);
		assertTrue(db.isExistAnPhamSapbao_Save(302, USER));
	}

	@Test
	public void pageListPointsAtEncryptedFilesAndKeepsTheRelatedArticles() {
		ArrayList<Page> pages = offMain(() -> new WebServices(context).khoiTaoArrayPage(301, USER));

		assertEquals(6, pages.size());
		Page second = pages.get(1);
		assertTrue(second.getFullUrl().contains("/ENC/301/"));
		assertEquals("301_2.png", second.getTenHinhFull());
		assertEquals("tn_301_2.png", second.getTenHinhThumb());
		assertEquals(2, second.getBaiVietLienQuan().length);
		// A page with no related articles gives null here, not an empty array.
		assertNull(pages.get(0).getBaiVietLienQuan());
		Page stored = Database.getInstance(context).getAllPage(301, USER).get(1);
		assertEquals("Nhân vật", stored.getBaiVietLienQuan()[1].getTieuDe());
	}

	private static AnPhamSapBao issue(int maAnPham, String date) {
		AnPhamSapBao ap = new AnPhamSapBao();
		ap.setMaAnPham(maAnPham);
		ap.setUserID(USER);
		ap.setMaLoaiAnPham(3);
		ap.setNgayPhatHanh(date);
		return ap;
	}
}
