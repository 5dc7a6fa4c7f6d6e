/*
 * Keeps the users of this device, and for each of them their saved issues, pages, articles and
 * table-of-contents entries, in one SQLite file opened through one shared helper from getInstance.
 * Writes fill ContentValues and go through getWritableDatabase; reads go through rawQuery or query
 * with every argument turned to text by args, and each cursor is closed in a finally block. Each
 * table has one private reader that maps rows to objects (getUserWhere, getAnPham, getPages,
 * getArticles, getTOCs), so the public methods mostly differ in their where clause. A page travels
 * with its articles: insertPage stores them too, and getPages reads them back after its own cursor
 * is closed.
 */
package fensatec.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.Articles;
import fensatec.android.objects.Page;
import fensatec.android.objects.Section;
import fensatec.android.objects.TOC;
import fensatec.android.objects.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The app's SQLite store: the users kept on the device with their login flags, and per user the
 * saved library (table anpham), the pages of each issue with their downloaded flags, the table of
 * contents and the articles. Every row of the last four belongs to one user id.
 */
public class Database extends SQLiteOpenHelper {
	/**
	 * File that SQLiteOpenHelper opens, or creates in the app's database directory on first use.
	 */
	private static final String DATABASE_NAME = "sapbao.db";
	/**
	 * Stored in the file by SQLiteOpenHelper; onCreate runs for a new file, and a higher number
	 * here makes the helper call onUpgrade on an older file instead.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * The one helper for the process, built lazily by getInstance.
	 */
	private static Database instance;

	/**
	 * Synchronized so two threads arriving together cannot each build a helper; the application
	 * context is kept, not the caller's, so the static field does not hold on to an Activity.
	 */
	public static synchronized Database getInstance(Context context) {
		if (instance == null)
			instance = new Database(context.getApplicationContext());
		return instance;
	}

	/**
	 * Private, so every caller gets the shared helper through getInstance.
	 */
	private Database(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// user has no key, so nothing stops two rows with one email; islogin and isendlogin start
		// at 0, the values that getUserLogined and getUserEndLogin look up.
		db.execSQL("create table user (userid integer, email text, password text,"
				+ " islogin integer default 0, isendlogin integer default 0)");
		// anpham is keyed by (maanpham, userid), so one issue is stored once per user; isremove
		// and isdownloaded start at 0, and vitri starts at -1, the value getPosition reports for
		// an issue whose place was never saved.
		db.execSQL("create table anpham (maanpham integer, userid integer, tenanpham text,"
				+ " ngayphathanh text, sotrang integer, maloaianpham integer, tenloaianpham text,"
				+ " hinhdaidien text, tenhinh text, allowfull integer, needlogin integer,"
				+ " allowpreview integer, previewpagecount integer, saleonline integer,"
				+ " priceonline integer, priceonlineusd real, pricetotal integer,"
				+ " pricetotalusd real, totalchapter integer, saleprint integer,"
				+ " priceprint integer, salesms integer, pricesms integer, inlibrary integer,"
				+ " isremove integer default 0, unread integer, soky integer, giamgia integer,"
				+ " option1 integer, option2 integer, option3 integer, option4 integer,"
				+ " isdownloaded integer default 0, ngaymua text, ngaydoc text,"
				+ " vitri integer default -1, primary key (maanpham, userid))");
		// page is keyed by (matrang, userid); both download flags start at 0 and are set per page
		// by setFullDownloaded and setThumbDownloaded.
		db.execSQL("create table page (matrang integer, maanpham integer, userid integer,"
				+ " sothutu integer, fullurl text, thumburl text, tenhinhfull text,"
				+ " tenhinhthumb text, fulldownloaded integer default 0,"
				+ " thumbdownloaded integer default 0, primary key (matrang, userid))");
		// Each toc entry carries its section id and name, which is all getListSection needs to
		// build the sections.
		db.execSQL("create table toc (tocid integer, maanpham integer, userid integer,"
				+ " isarticle integer, itemid integer, title text, pagenumber integer,"
				+ " sortnum integer, sectionid integer, sectionname text, ordinal integer,"
				+ " primary key (tocid, userid))");
		// article is keyed by (mabaiviet, matrang, userid), so one article may be stored once for
		// each page it sits on.
		db.execSQL("create table article (mabaiviet integer, matrang integer, maanpham integer,"
				+ " userid integer, tieude text, noidung text, sothutu integer,"
				+ " primary key (mabaiviet, matrang, userid))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Gives the String.valueOf text of each value for SQLite's string selection arguments; for
	 * example args(12, 3) gives "12" and "3", and a null value becomes the text "null".
	 */
	private static String[] args(Object... values) {
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = String.valueOf(values[i]);
		return result;
	}

	/**
	 * Returns the first column of the first row, or 0 when the query finds no row; count queries
	 * and single-flag reads both use it, so a missing row reads the same as a flag of 0.
	 */
	private int queryInt(String sql, Object... values) {
		Cursor c = getReadableDatabase().rawQuery(sql, args(values));
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/************************************************************
	 ** Users
	 ************************************************************/
	public void insertUser(User user) {
		ContentValues v = new ContentValues();
		v.put("userid", user.getUserID());
		v.put("email", user.getEmail());
		v.put("password", user.getPassword());
		v.put("islogin", user.getIsLogin());
		v.put("isendlogin", user.getIsEndLogin());
		// Each call adds a row, since the user table has no key for insert to clash on.
		getWritableDatabase().insert("user", null, v);
	}

	public boolean userIsExists(String email, String password) {
		// True when at least one stored user has exactly this email and password.
		return queryInt("select count(*) from user where email=? and password=?", email,
				password) > 0;
	}

	public int getUserId(String email, String password) {
		// Gives 0 when no user matches, through queryInt's fallback; with several matches the
		// first row SQLite returns wins.
		return queryInt("select userid from user where email=? and password=?", email, password);
	}

	/** Gives a user kept with id 0 (not yet known to the service) its id, logged in. */
	public void updateUserIdEqualZero(User user) {
		ContentValues v = new ContentValues();
		v.put("userid", user.getUserID());
		v.put("islogin", user.getIsLogin());
		// The clause limits the change to rows of this email whose id is still 0, so a row that
		// already has an id is left as it is.
		getWritableDatabase().update("user", v, "email=? and userid=0", args(user.getEmail()));
	}

	public void updatePassword(int userID, String password) {
		ContentValues v = new ContentValues();
		v.put("password", password);
		getWritableDatabase().update("user", v, "userid=?", args(userID));
	}

	public void setUserIsLogin(int userID, int isLogin) {
		ContentValues v = new ContentValues();
		v.put("islogin", isLogin);
		getWritableDatabase().update("user", v, "userid=?", args(userID));
	}

	public void setAllUserIsEndLogin(int isEndLogin) {
		ContentValues v = new ContentValues();
		v.put("isendlogin", isEndLogin);
		// A null where clause updates every user row; clearing the flag here and then calling
		// setUserIsEndLogin for one user leaves one row marked.
		getWritableDatabase().update("user", v, null, null);
	}

	public void setUserIsEndLogin(int userID, int isEndLogin) {
		ContentValues v = new ContentValues();
		v.put("isendlogin", isEndLogin);
		getWritableDatabase().update("user", v, "userid=?", args(userID));
	}

	public User getUser(int userID) {
		return getUserWhere("userid=?", userID);
	}

	/** The user who logged in last (isendlogin equal to the value given). */
	public User getUserEndLogin(int isEndLogin) {
		return getUserWhere("isendlogin=?", isEndLogin);
	}

	/** The user whose session is open (islogin equal to the value given). */
	public User getUserLogined(int isLogin) {
		return getUserWhere("islogin=?", isLogin);
	}

	/**
	 * Maps the first matching user row, or returns null when none matches; the query has no order,
	 * so with several matches SQLite decides which row comes first.
	 */
	private User getUserWhere(String where, Object value) {
		Cursor c = getReadableDatabase().query("user", null, where, args(value), null, null,
				null);
		try {
			if (!c.moveToFirst())
				return null;
			User user = new User();
			user.setUserID(c.getInt(c.getColumnIndex("userid")));
			user.setEmail(c.getString(c.getColumnIndex("email")));
			user.setPassword(c.getString(c.getColumnIndex("password")));
			user.setIsLogin(c.getInt(c.getColumnIndex("islogin")));
			user.setIsEndLogin(c.getInt(c.getColumnIndex("isendlogin")));
			return user;
		} finally {
			c.close();
		}
	}

	/************************************************************
	 ** Library (anpham)
	 ************************************************************/
	public void insertAnPhamSapBao_Save(AnPhamSapBao ap) {
		ContentValues v = new ContentValues();
		v.put("maanpham", ap.getMaAnPham());
		v.put("userid", ap.getUserID());
		v.put("tenanpham", ap.getTenAnPham());
		v.put("ngayphathanh", ap.getNgayPhatHanh());
		v.put("sotrang", ap.getSoTrang());
		v.put("maloaianpham", ap.getMaLoaiAnPham());
		v.put("tenloaianpham", ap.getTenLoaiAnPham());
		v.put("hinhdaidien", ap.getHinhDaiDien());
		v.put("tenhinh", ap.getTenHinh());
		v.put("allowfull", ap.getAllowFull());
		v.put("needlogin", ap.getNeedLogin());
		v.put("allowpreview", ap.getAllowPreview());
		v.put("previewpagecount", ap.getPreviewPageCount());
		v.put("saleonline", ap.getSaleOnline());
		v.put("priceonline", ap.getPriceOnline());
		v.put("priceonlineusd", ap.getPriceOnlineUSD());
		v.put("pricetotal", ap.getPriceTotal());
		v.put("pricetotalusd", ap.getPriceTotalUSD());
		v.put("totalchapter", ap.getTotalChapter());
		v.put("saleprint", ap.getSalePrint());
		v.put("priceprint", ap.getPricePrint());
		v.put("salesms", ap.getSaleSMS());
		v.put("pricesms", ap.getPriceSMS());
		v.put("inlibrary", ap.getInLibrary());
		v.put("isremove", ap.getIsRemove());
		v.put("unread", ap.getUnRead());
		v.put("soky", ap.getSoKy());
		v.put("giamgia", ap.getGiamGia());
		v.put("option1", ap.getOption1());
		v.put("option2", ap.getOption2());
		v.put("option3", ap.getOption3());
		v.put("option4", ap.getOption4());
		v.put("isdownloaded", ap.getIsDownloaded());
		v.put("ngaymua", ap.getNgayMua());
		v.put("ngaydoc", ap.getNgayDoc());
		// CONFLICT_REPLACE turns this into an upsert on (maanpham, userid): SQLite deletes the old
		// row and inserts the new one, so vitri, not put here, goes back to its default of -1 on
		// each re-save.
		getWritableDatabase().insertWithOnConflict("anpham", null, v,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	public boolean isExistAnPhamSapbao_Save(int maAnPham, int userID) {
		// True when this user has a row for the issue, whatever its isremove flag.
		return queryInt("select count(*) from anpham where maanpham=? and userid=?", maAnPham,
				userID) > 0;
	}

	public AnPhamSapBao getAnPham_Sapbao_Save(int maAnPham, int userID) {
		ArrayList<AnPhamSapBao> list = getAnPham("select * from anpham where maanpham=? and userid=?",
				maAnPham, userID);
		// Null when the issue is not stored for that user.
		return list.isEmpty() ? null : list.get(0);
	}

	public void deleteAnPhamSapBao_Save(int maAnPham, int userID) {
		getWritableDatabase().delete("anpham", "maanpham=? and userid=?", args(maAnPham, userID));
	}

	/** The user's library, newest first. */
	public ArrayList<AnPhamSapBao> getAllAnPhamSapBao(int userID) {
		// Rows flagged isremove are left out; ngayphathanh is a text column, so the order follows
		// the dates only when they are stored in a form that sorts as text, year first.
		return getAnPham("select * from anpham where isremove=0 and userid=?"
				+ " order by ngayphathanh desc", userID);
	}

	/** The issues that a query over the anpham table selects. */
	public ArrayList<AnPhamSapBao> getAllAnPham_Follow(String sql) {
		// The query must return every anpham column that getAnPham reads by name, so select * from
		// anpham with any where or order clause fits; a result without one of them fails once a
		// row is read.
		return getAnPham(sql);
	}

	public int laySoLuongSach(int userID) {
		// Same filter as getAllAnPhamSapBao, counted instead of read.
		return queryInt("select count(*) from anpham where isremove=0 and userid=?", userID);
	}

	public void updateNgayPhatHanh(AnPhamSapBao ap) {
		ContentValues v = new ContentValues();
		v.put("ngayphathanh", ap.getNgayPhatHanh());
		getWritableDatabase().update("anpham", v, "maanpham=? and userid=?",
				args(ap.getMaAnPham(), ap.getUserID()));
	}

	/** Records today as the date the issue was first read. */
	public void updateNgayDoc_Anpham_Save(int maAnPham, int userID) {
		ContentValues v = new ContentValues();
		// Each call overwrites ngaydoc with the current date in the device's time zone as
		// yyyy-MM-dd, so the column holds the date of the latest call.
		v.put("ngaydoc", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		getWritableDatabase().update("anpham", v, "maanpham=? and userid=?",
				args(maAnPham, userID));
	}

	public boolean isAnPhamSapBaoSaveDownloaded(int maAnPham, int userID) {
		// True only for a stored flag of exactly 1; a missing row reads as 0 through queryInt and
		// so gives false.
		return queryInt("select isdownloaded from anpham where maanpham=? and userid=?",
				maAnPham, userID) == 1;
	}

	public void updateAnPham_Sapbao_Downloaded(AnPhamSapBao ap) {
		ContentValues v = new ContentValues();
		v.put("isdownloaded", ap.getIsDownloaded());
		getWritableDatabase().update("anpham", v, "maanpham=? and userid=?",
				args(ap.getMaAnPham(), ap.getUserID()));
	}

	/** The issue of the same series in the library that was published next after the date given. */
	public AnPhamSapBao getAnPham_SapBao_KeTiep(int maAnPham, String ngayPhatHanh, int userID) {
		// The subquery finds the given issue's maloaianpham for this user; the outer query keeps
		// other, not removed issues of that type whose ngayphathanh is later as text and takes the
		// earliest. Example: with issues of one type published on days A < B < C and A given, B
		// comes back; with C given, null comes back.
		ArrayList<AnPhamSapBao> list = getAnPham("select * from anpham where isremove=0"
				+ " and userid=? and maanpham<>? and ngayphathanh>? and maloaianpham="
				+ "(select maloaianpham from anpham where maanpham=? and userid=?)"
				+ " order by ngayphathanh limit 1", userID, maAnPham, ngayPhatHanh, maAnPham, userID);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The page the reader was left at, or -1. */
	public int getPosition(int maAnPham, int userID) {
		// Unlike queryInt this falls back to -1, the column default, so a missing row and an issue
		// never positioned give the caller the same answer.
		Cursor c = getReadableDatabase().rawQuery(
				"select vitri from anpham where maanpham=? and userid=?", args(maAnPham, userID));
		try {
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	public void updatePosition(int viTri, int maAnPham, int userID) {
		ContentValues v = new ContentValues();
		v.put("vitri", viTri);
		// Nothing here checks viTri against the issue's page count.
		getWritableDatabase().update("anpham", v, "maanpham=? and userid=?",
				args(maAnPham, userID));
	}

	/**
	 * Reads every row into an AnPhamSapBao by column name; vitri is not copied into the object, so
	 * the reading place is only reachable through getPosition.
	 */
	private ArrayList<AnPhamSapBao> getAnPham(String sql, Object... values) {
		ArrayList<AnPhamSapBao> list = new ArrayList<AnPhamSapBao>();
		Cursor c = getReadableDatabase().rawQuery(sql, args(values));
		try {
			while (c.moveToNext()) {
				AnPhamSapBao ap = new AnPhamSapBao();
				ap.setMaAnPham(c.getInt(c.getColumnIndex("maanpham")));
				ap.setUserID(c.getInt(c.getColumnIndex("userid")));
				ap.setTenAnPham(c.getString(c.getColumnIndex("tenanpham")));
				ap.setNgayPhatHanh(c.getString(c.getColumnIndex("ngayphathanh")));
				ap.setSoTrang(c.getInt(c.getColumnIndex("sotrang")));
				ap.setMaLoaiAnPham(c.getInt(c.getColumnIndex("maloaianpham")));
				ap.setTenLoaiAnPham(c.getString(c.getColumnIndex("tenloaianpham")));
				ap.setHinhDaiDien(c.getString(c.getColumnIndex("hinhdaidien")));
				ap.setTenHinh(c.getString(c.getColumnIndex("tenhinh")));
				ap.setAllowFull(c.getInt(c.getColumnIndex("allowfull")));
				ap.setNeedLogin(c.getInt(c.getColumnIndex("needlogin")));
				ap.setAllowPreview(c.getInt(c.getColumnIndex("allowpreview")));
				ap.setPreviewPageCount(c.getInt(c.getColumnIndex("previewpagecount")));
				ap.setSaleOnline(c.getInt(c.getColumnIndex("saleonline")));
				ap.setPriceOnline(c.getInt(c.getColumnIndex("priceonline")));
				ap.setPriceOnlineUSD(c.getDouble(c.getColumnIndex("priceonlineusd")));
				ap.setPriceTotal(c.getInt(c.getColumnIndex("pricetotal")));
				ap.setPriceTotalUSD(c.getDouble(c.getColumnIndex("pricetotalusd")));
				ap.setTotalChapter(c.getInt(c.getColumnIndex("totalchapter")));
				ap.setSalePrint(c.getInt(c.getColumnIndex("saleprint")));
				ap.setPricePrint(c.getInt(c.getColumnIndex("priceprint")));
				ap.setSaleSMS(c.getInt(c.getColumnIndex("salesms")));
				ap.setPriceSMS(c.getInt(c.getColumnIndex("pricesms")));
				ap.setInLibrary(c.getInt(c.getColumnIndex("inlibrary")));
				ap.setIsRemove(c.getInt(c.getColumnIndex("isremove")));
				ap.setUnRead(c.getInt(c.getColumnIndex("unread")));
				ap.setSoKy(c.getInt(c.getColumnIndex("soky")));
				ap.setGiamGia(c.getInt(c.getColumnIndex("giamgia")));
				ap.setOption1(c.getInt(c.getColumnIndex("option1")));
				ap.setOption2(c.getInt(c.getColumnIndex("option2")));
				ap.setOption3(c.getInt(c.getColumnIndex("option3")));
				ap.setOption4(c.getInt(c.getColumnIndex("option4")));
				ap.setIsDownloaded(c.getInt(c.getColumnIndex("isdownloaded")));
				ap.setNgayMua(c.getString(c.getColumnIndex("ngaymua")));
				ap.setNgayDoc(c.getString(c.getColumnIndex("ngaydoc")));
				list.add(ap);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/************************************************************
	 ** Pages and their articles
	 ************************************************************/
	public void insertPage(Page page, int userID) {
		ContentValues v = new ContentValues();
		v.put("matrang", page.getMaTrang());
		v.put("maanpham", page.getMaAnPham());
		v.put("userid", userID);
		v.put("sothutu", page.getSoThuTu());
		v.put("fullurl", page.getFullUrl());
		v.put("thumburl", page.getThumbUrl());
		v.put("tenhinhfull", page.getTenHinhFull());
		v.put("tenhinhthumb", page.getTenHinhThumb());
		v.put("fulldownloaded", page.getFullDownloaded());
		v.put("thumbdownloaded", page.getThumbDownloaded());
		// CONFLICT_IGNORE leaves an existing row for this page and user untouched, so its download
		// flags survive a second insert, while the page's articles below are written each time and
		// replace their earlier rows.
		getWritableDatabase().insertWithOnConflict("page", null, v,
				SQLiteDatabase.CONFLICT_IGNORE);
		// Null article entries are skipped rather than stored.
		if (page.getBaiVietLienQuan() != null)
			for (Articles a : page.getBaiVietLienQuan())
				if (a != null)
					insertArticle(a, userID);
	}

	/** How many pages of the issue are kept. */
	public int checkPage(int maAnPham, int userID) {
		// Same count as getNumberPage, whatever the download flags.
		return getNumberPage(maAnPham, userID);
	}

	public int getNumberPage(int maAnPham, int userID) {
		return queryInt("select count(*) from page where maanpham=? and userid=?", maAnPham,
				userID);
	}

	public int getNumberPageDownloaded(int maAnPham, int userID) {
		// Set beside getNumberPage it gives how far an issue is downloaded, for example 12 of 20
		// pages.
		return queryInt("select count(*) from page where maanpham=? and userid=?"
				+ " and fulldownloaded=1", maAnPham, userID);
	}

	public ArrayList<Page> getAllPage(int maAnPham, int userID) {
		// Pages come back in sothutu order, each with its articles.
		return getPages("select * from page where maanpham=? and userid=? order by sothutu",
				maAnPham, userID);
	}

	public Page getPage(int maTrang, int userID) {
		ArrayList<Page> list = getPages("select * from page where matrang=? and userid=?",
				maTrang, userID);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Arguments run userID, value, maTrang, unlike isFullDownloaded and getPage, which take
	 * maTrang first.
	 */
	public void setFullDownloaded(int userID, int value, int maTrang) {
		ContentValues v = new ContentValues();
		v.put("fulldownloaded", value);
		getWritableDatabase().update("page", v, "matrang=? and userid=?", args(maTrang, userID));
	}

	public void setThumbDownloaded(int userID, int value, int maTrang) {
		ContentValues v = new ContentValues();
		v.put("thumbdownloaded", value);
		getWritableDatabase().update("page", v, "matrang=? and userid=?", args(maTrang, userID));
	}

	public boolean isFullDownloaded(int maTrang, int userID) {
		// A missing page reads as 0 through queryInt, so false.
		return queryInt("select fulldownloaded from page where matrang=? and userid=?", maTrang,
				userID) == 1;
	}

	public void deleteAllPage(int userID, int maAnPham) {
		// Arguments run userID then maAnPham; the pages' articles stay in the article table until
		// deleteAllArticle removes them.
		getWritableDatabase().delete("page", "maanpham=? and userid=?", args(maAnPham, userID));
	}

	/**
	 * Rows are collected and the cursor closed before each page's articles are read with one
	 * further query per page, so n pages cost n + 1 queries.
	 */
	private ArrayList<Page> getPages(String sql, Object... values) {
		ArrayList<Page> list = new ArrayList<Page>();
		Cursor c = getReadableDatabase().rawQuery(sql, args(values));
		try {
			while (c.moveToNext()) {
				Page page = new Page();
				page.setMaTrang(c.getInt(c.getColumnIndex("matrang")));
				page.setMaAnPham(c.getInt(c.getColumnIndex("maanpham")));
				page.setUserID(c.getInt(c.getColumnIndex("userid")));
				page.setSoThuTu(c.getInt(c.getColumnIndex("sothutu")));
				page.setFullUrl(c.getString(c.getColumnIndex("fullurl")));
				page.setThumbUrl(c.getString(c.getColumnIndex("thumburl")));
				page.setTenHinhFull(c.getString(c.getColumnIndex("tenhinhfull")));
				page.setTenHinhThumb(c.getString(c.getColumnIndex("tenhinhthumb")));
				page.setFullDownloaded(c.getInt(c.getColumnIndex("fulldownloaded")));
				page.setThumbDownloaded(c.getInt(c.getColumnIndex("thumbdownloaded")));
				list.add(page);
			}
		} finally {
			c.close();
		}
		for (Page page : list) {
			ArrayList<Articles> articles = getArticles(page.getMaTrang(), page.getUserID());
			// setBaiVietLienQuan is called only when the page has at least one stored article.
			if (articles.size() > 0)
				page.setBaiVietLienQuan(articles.toArray(new Articles[articles.size()]));
		}
		return list;
	}

	public void insertArticle(Articles a, int userID) {
		ContentValues v = new ContentValues();
		v.put("mabaiviet", a.getMaBaiViet());
		v.put("matrang", a.getMaTrang());
		v.put("maanpham", a.getMaAnPham());
		v.put("userid", userID);
		v.put("tieude", a.getTieuDe());
		v.put("noidung", a.getNoiDung());
		v.put("sothutu", a.getSoThuTu());
		// CONFLICT_REPLACE on (mabaiviet, matrang, userid) makes re-saving an article overwrite
		// its title, text and order.
		getWritableDatabase().insertWithOnConflict("article", null, v,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteAllArticle(int maAnPham, int userID) {
		getWritableDatabase().delete("article", "maanpham=? and userid=?",
				args(maAnPham, userID));
	}

	/**
	 * matrang and userid come from the arguments rather than the row, since the where clause
	 * already fixes both.
	 */
	private ArrayList<Articles> getArticles(int maTrang, int userID) {
		ArrayList<Articles> list = new ArrayList<Articles>();
		Cursor c = getReadableDatabase().rawQuery("select * from article where matrang=?"
				+ " and userid=? order by sothutu", args(maTrang, userID));
		try {
			while (c.moveToNext()) {
				Articles a = new Articles();
				a.setMaBaiViet(c.getInt(c.getColumnIndex("mabaiviet")));
				a.setMaTrang(maTrang);
				a.setMaAnPham(c.getInt(c.getColumnIndex("maanpham")));
				a.setUserID(userID);
				a.setTieuDe(c.getString(c.getColumnIndex("tieude")));
				a.setNoiDung(c.getString(c.getColumnIndex("noidung")));
				a.setSoThuTu(c.getInt(c.getColumnIndex("sothutu")));
				list.add(a);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/************************************************************
	 ** Table of contents
	 ************************************************************/
	public void insertTOC(TOC toc, int userID) {
		ContentValues v = new ContentValues();
		v.put("tocid", toc.getTocID());
		v.put("maanpham", toc.getMaAnPham());
		v.put("userid", userID);
		v.put("isarticle", toc.getIsArticle());
		v.put("itemid", toc.getItemID());
		v.put("title", toc.getTitle());
		v.put("pagenumber", toc.getPageNumber());
		v.put("sortnum", toc.getSortNum());
		v.put("sectionid", toc.getSectionID());
		v.put("sectionname", toc.getSectionName());
		v.put("ordinal", toc.getOrdinal());
		// CONFLICT_REPLACE on (tocid, userid) lets a fresh table of contents overwrite entries
		// with the same ids.
		getWritableDatabase().insertWithOnConflict("toc", null, v,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	public TOC getTOC(int tocID, int userID) {
		ArrayList<TOC> list = getTOCs("select * from toc where tocid=? and userid=?", tocID,
				userID);
		// Null when no entry with that id is stored for the user.
		return list.isEmpty() ? null : list.get(0);
	}

	/** The entries of one section, in order. */
	public ArrayList<TOC> getListTOC(int sectionID, int userID) {
		return getTOCs("select * from toc where sectionid=? and userid=? order by sortnum",
				sectionID, userID);
	}

	public ArrayList<TOC> getListTOC_MaAnPham(int maAnPham, int userID) {
		// Entries come in section order by ordinal, then by sortnum within each ordinal.
		return getTOCs("select * from toc where maanpham=? and userid=? order by ordinal, sortnum",
				maAnPham, userID);
	}

	/** The sections of an issue's table of contents, in order. */
	public ArrayList<Section> getListSection(int maAnPham, int userID) {
		ArrayList<Section> list = new ArrayList<Section>();
		// Groups entries by sectionid and orders the groups by their smallest ordinal; sectionname
		// is taken from one of the group's rows, which matches the rest when every entry of a
		// section stores the same name.
		Cursor c = getReadableDatabase().rawQuery("select sectionid, sectionname from toc"
				+ " where maanpham=? and userid=? group by sectionid order by min(ordinal)",
				args(maAnPham, userID));
		try {
			while (c.moveToNext()) {
				Section section = new Section();
				section.setSectionId(c.getInt(0));
				section.setSectionName(c.getString(1));
				list.add(section);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public void deleteAllTOC(int maAnPham, int userID) {
		// Removes the issue's entries for this user, so a later insertTOC run starts from an empty
		// table of contents.
		getWritableDatabase().delete("toc", "maanpham=? and userid=?", args(maAnPham, userID));
	}

	/**
	 * Maps every selected row to a TOC by column name, in the order the caller's query gives.
	 */
	private ArrayList<TOC> getTOCs(String sql, Object... values) {
		ArrayList<TOC> list = new ArrayList<TOC>();
		Cursor c = getReadableDatabase().rawQuery(sql, args(values));
		try {
			while (c.moveToNext()) {
				TOC toc = new TOC();
				toc.setTocID(c.getInt(c.getColumnIndex("tocid")));
				toc.setMaAnPham(c.getInt(c.getColumnIndex("maanpham")));
				toc.setUserID(c.getInt(c.getColumnIndex("userid")));
				toc.setIsArticle(c.getInt(c.getColumnIndex("isarticle")));
				toc.setItemID(c.getInt(c.getColumnIndex("itemid")));
				toc.setTitle(c.getString(c.getColumnIndex("title")));
				toc.setPageNumber(c.getInt(c.getColumnIndex("pagenumber")));
				toc.setSortNum(c.getInt(c.getColumnIndex("sortnum")));
				toc.setSectionID(c.getInt(c.getColumnIndex("sectionid")));
				toc.setSectionName(c.getString(c.getColumnIndex("sectionname")));
				toc.setOrdinal(c.getInt(c.getColumnIndex("ordinal")));
				list.add(toc);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
