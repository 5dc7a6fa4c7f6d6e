/*
 * Exposes the remote service's SOAP operations as synchronous Java calls. Each method builds a
 * ksoap2 SoapObject with its own parameters plus SystemID and SPassword, posts it in a SOAP 1.1
 * envelope with the .NET flag to Cache.URL with a 30-second timeout, and turns the reply into app
 * objects (AnPhamSapBao issues, pages, articles, TOC entries, banners, coupons) or a single value.
 * Transport and parse errors are printed and swallowed, so callers usually see an empty list,
 * null, 0, -1, -4, "" or false rather than an exception. Most methods first ask MyUtils whether
 * the device is online and return that default at once when it is not. getListTOC,
 * insertArticlesArray1 and khoiTaoArrayPage store what they parse in the local Database singleton,
 * while dongBo_myLibrary reconciles the local library with the server, deleting issues, their rows
 * and image files that the server no longer lists.
 */
package fensatec.android.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.Articles;
import fensatec.android.objects.Banner;
import fensatec.android.objects.Coupon;
import fensatec.android.objects.Page;
import fensatec.android.objects.SB_ArticleINFO;
import fensatec.android.objects.TOC;
import fensatec.android.objects.ThongTinThietBi;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds one Context, used for the connectivity check and the external files directory, and the
 * Database singleton for it. The para and soluong fields are scratch state rewritten by the
 * request methods, so after a call their values belong to whichever method ran last.
 */
public class WebServices {
	/**
	 * Sent as the SystemID parameter, together with sPassword, in every request except
	 * checkConnection; both values come from Cache.
	 */
	public static final int systemID = Cache.systemID;
	/**
	 * Sent as the SPassword string parameter alongside systemID in the same requests.
	 */
	public static final String sPassword = Cache.sPassword;
	/**
	 * Fixed PageSize sent by getArrayAnPhamSearch and getSearchResultByEdition next to the
	 * caller's PageIndex, so every search page asks for 100 items.
	 */
	private final static int PAGESIZE = 100;

	/**
	 * Database singleton fetched in the constructor; getListTOC, dongBo_myLibrary,
	 * insertArticlesArray1 and khoiTaoArrayPage write to it.
	 */
	private Database db;
	/**
	 * Needed by checkInternetConnection, and by dongBo_myLibrary to find the app's external
	 * pictures directory when it deletes issue images.
	 */
	private Context context;
	/**
	 * Scratch PropertyInfo reused by getListTOC, dongBo_myLibrary, layThongTinAnPham and
	 * createSMSOrder. Each parameter gets a new instance before it is filled and added, so after a
	 * call the field only holds the last parameter built.
	 */
	private PropertyInfo para;
	/**
	 * Item count of the latest response, overwritten by many methods before their parse loops.
	 * getListTOC, getAnPhamToNotifyString, getBanner, getArticleList and getCacKyKhac use a local
	 * variable of the same name instead.
	 */
	private int soluong;
	/**
	 * Receives the Description text of the issue most recently parsed by getAnPhamSapBao when that
	 * text is present; the value is not copied onto the AnPhamSapBao.
	 */
	private String description;

	/**
	 * Instance field of issue type. layThongTinAnPham, moiMuaTapTiepTheo and anPhamTiepTheo
	 * declare locals named anpham that shadow it, so they do not touch this field.
	 */
	private AnPhamSapBao anpham;

	/**
	 * Timeout in milliseconds given to each HttpTransportSE created below.
	 */
	public final static int TIMEOUT = 30000;
	/**
	 * Namespace of every request object and prefix of every SOAP action below. The methods pass
	 * the same literal directly when they create their SoapObject.
	 */
	private final static String NAMESPACE = "http://tempuri.org/";
	private final static String URL = Cache.URL;

	/**
	 * Operation used by getListTOC; its action is SOAP_ACTION further down.
	 */
	private static final String METHOD_NAME = "getTOC";
	private static final String METHOD_NAME_GET_INFO = "getInfo";
	private static final String METHOD_NAME_updateAccountBalance = "updateAccountBalance";
	private static final String METHOD_NAME_getBestSellerListByEdition = "getBestSellerListByEdition";
	private static final String METHOD_NAME_getSingleIssueList = "getSingleIssueList";
	/**
	 * Same operation name as METHOD_NAME_getSingleIssueList, so SOAP_GET_SINGLE_ISSUE_LIST equals
	 * SOAP_ACTION_getSingleIssueList.
	 */
	private static final String METHOD_GET_SINGLE_ISSUE_LIST = "getSingleIssueList";
	private static final String METHOD_NAME_getAccountBalance = "getAccountBalance";
	private static final String METHOD_NAME_decrypt = "decrypt";
	private static final String METHOD_NAME_getUserID = "getUserID";
	private static final String METHOD_NAME_userDeposit = "userDeposit";
	private static final String METHOD_NAME_SEARCH = "getSearchResult";
	private static final String METHOD_NAME_SAPBAO = "getUserLibrary";
	private static final String METHOD_NAME_PHIEU_GIAM_GIA = "getCouponInfo";
	/**
	 * Operation called by getCacKyKhac, which sends issue, edition and user ids but no TopN.
	 */
	private static final String METHOD_NAME_CAC_KY_KHAC = "getSingleIssueList_A";
	private static final String METHOD_NAME_getSearchResultByEdition = "getSearchResultByEdition";
	private static final String METHOD_NAME_getNewListByCategory = "getNewListByCategory";
	private static final String METHOD_NAME_getHotListByCategory = "getHotListByCategory";
	private static final String METHOD_NAME_getBestSellerListByCategory = "getBestSellerListByCategory";
	private static final String METHOD_NAME_getFreeListByCategory = "getFreeListByCategory";
	private static final String METHOD_NAME_getNewsListByOpt = "getNewsListByOpt";
	private static final String METHOD_NAME_getNewsListFree = "getNewsListFree";
	/**
	 * Operation used by napTienVoucher, whose first reply property is parsed as an integer result
	 * code.
	 */
	private static final String METHOD_NAME_napTienVoucher = "napTienVoucher";
	private static final String METHOD_NAME_moiMuaTapTiepTheo = "moiMuaTapTiepTheo";

	// Paypal
	private static final String METHOD_NAME_GET_PAYPAL_URL = "GetPaypalCheckoutUrl";
	/**
	 * getPayPalUrl calls this operation with an order ID and returns the first reply property as
	 * the URL text.
	 */
	private static final String SOAP_ACTION_GET_PAYPAL_URL = NAMESPACE
			+ METHOD_NAME_GET_PAYPAL_URL;
	private static final String METHOD_NAME_GET_ORDER_PAY_STATUS = "getOrderPayStatus";
	private static final String SOAP_ACTION_GET_ORDER_PAY_STATUS = NAMESPACE
			+ METHOD_NAME_GET_ORDER_PAY_STATUS;
	private static final String METHOD_NAME_ORDER_PAY_SUCCESS = "updateOrderPaySuccess";
	private static final String SOAP_ACTION_ORDER_PAY_SUCCESS = NAMESPACE
			+ METHOD_NAME_ORDER_PAY_SUCCESS;
	private static final String METHOD_NAME_checkConnection = "checkConnection";

	/**
	 * Every action string here is the namespace followed by its operation name. Each method passes
	 * the matching action to HttpTransportSE.call together with a request built from the same
	 * operation name.
	 */
	private static final String SOAP_ACTION = NAMESPACE + METHOD_NAME;
	private static final String SOAP_ACTION_GET_INFO = NAMESPACE
			+ METHOD_NAME_GET_INFO;
	private static final String SOAP_ACTION_checkConnection = NAMESPACE
			+ METHOD_NAME_checkConnection;
	private static final String METHOD_NAME_AnPhamTiepTheo = "AnPhamTiepTheo";
	private static final String SOAP_ACTION_AnPhamTiepTheo = NAMESPACE
			+ METHOD_NAME_AnPhamTiepTheo;
	private static final String SOAP_ACTION_getSearchResultByEdition = NAMESPACE
			+ METHOD_NAME_getSearchResultByEdition;
	private static final String SOAP_ACTION_getSingleIssueList = NAMESPACE
			+ METHOD_NAME_getSingleIssueList;
	private static final String SOAP_GET_SINGLE_ISSUE_LIST = NAMESPACE
			+ METHOD_GET_SINGLE_ISSUE_LIST;
	private static final String SOAP_ACTION_getBestSellerListByEdition = NAMESPACE
			+ METHOD_NAME_getBestSellerListByEdition;
	private static final String SOAP_ACTION_updateAccountBalance = NAMESPACE
			+ METHOD_NAME_updateAccountBalance;
	private static final String SOAP_ACTION_getUserID = NAMESPACE
			+ METHOD_NAME_getUserID;
	private static final String SOAP_ACTION_getAccountBalance = NAMESPACE
			+ METHOD_NAME_getAccountBalance;
	private static final String SOAP_ACTION_decrypt = NAMESPACE
			+ METHOD_NAME_decrypt;
	private static final String SOAP_ACTION_userDeposit = NAMESPACE
			+ METHOD_NAME_userDeposit;
	private static final String SOAP_ACTION_SEARCH = NAMESPACE
			+ METHOD_NAME_SEARCH;
	private static final String SOAP_ACTION_SAPBAO = NAMESPACE
			+ METHOD_NAME_SAPBAO;
	private static final String SOAP_ACTION_PHIEU_GIAM_GIA = NAMESPACE
			+ METHOD_NAME_PHIEU_GIAM_GIA;
	private static final String SOAP_ACTION_CAC_KY_KHAC = NAMESPACE
			+ METHOD_NAME_CAC_KY_KHAC;
	private static final String SOAP_ACTION_getNewListByCategory = NAMESPACE
			+ METHOD_NAME_getNewListByCategory;
	private static final String SOAP_ACTION_getHotListByCategory = NAMESPACE
			+ METHOD_NAME_getHotListByCategory;
	private static final String SOAP_ACTION_getBestSellerListByCategory = NAMESPACE
			+ METHOD_NAME_getBestSellerListByCategory;
	private static final String SOAP_ACTION_getFreeListByCategory = NAMESPACE
			+ METHOD_NAME_getFreeListByCategory;
	private static final String SOAP_ACTION_getNewsListByOpt = NAMESPACE
			+ METHOD_NAME_getNewsListByOpt;
	private static final String SOAP_ACTION_getNewsListFree = NAMESPACE
			+ METHOD_NAME_getNewsListFree;
	private static final String SOAP_ACTION_napTienVoucher = NAMESPACE
			+ METHOD_NAME_napTienVoucher;
	private static final String SOAP_ACTION_moiMuaTapTiepTheo = NAMESPACE
			+ METHOD_NAME_moiMuaTapTiepTheo;
	private static final String METHOD_NAME_GET_USER_NEWSEST_LIST_STRING = "getUserNewestListString";
	private static final String SOAP_ACTION_GET_USER_NEWSEST_LIST_STRING = NAMESPACE
			+ METHOD_NAME_GET_USER_NEWSEST_LIST_STRING;
	private static final String METHOD_NAME_GET_USER_NEWSEST_LIST = "getUserNewestList";
	private static final String SOAP_ACTION_GET_USER_NEWSEST_LIST = NAMESPACE
			+ METHOD_NAME_GET_USER_NEWSEST_LIST;
	private static final String METHOD_NAME_UPDATE_USER_VIEW = "updateUserView";
	private static final String SOAP_ACTION_UPDATE_USER_VIEW = NAMESPACE
			+ METHOD_NAME_UPDATE_USER_VIEW;
	private static final String METHOD_NAME_GET_BANNER = "getBannerList";
	private static final String SOAP_ACTION_GET_BANNER = NAMESPACE
			+ METHOD_NAME_GET_BANNER;
	private static final String METHOD_NAME_DEVICE = "updateDeviceLogin";
	private static final String SOAP_ACTION_DEVICE = NAMESPACE
			+ METHOD_NAME_DEVICE;
	private static final String METHOD_NAME_GET_XML_LINK = "getXMLLink";
	private static final String SOAP_ACTION_GET_XML_LINK = NAMESPACE
			+ METHOD_NAME_GET_XML_LINK;
	private static final String METHOD_NAME_GETARTICLELIST = "getArticleList_A";
	private static final String SOAP_ACTION_GETARTICLELIST = NAMESPACE
			+ METHOD_NAME_GETARTICLELIST;
	private static final String METHOD_NAME_DANHSACH_TRANG_THEO_ANPHAM = "LayDanhSachTrangTheoAnPham";
	private static final String SOAP_ACTION_DANHSACH_TRANG_THEO_ANPHAM = NAMESPACE
			+ METHOD_NAME_DANHSACH_TRANG_THEO_ANPHAM;
	private static final String METHOD_NAME_CreateSMSOrder = "CreateSMSOrder";
	private static final String SOAP_ACTION_CreateSMSOrder = NAMESPACE
			+ METHOD_NAME_CreateSMSOrder;
	private static final String METHOD_NAME_CREATE_ORDER_MULTI_ISSUE = "CreateOrderBooking_Saptruyen";
	private static final String SOAP_ACTION_CREATE_ORDER_MULTI_ISSUE = NAMESPACE
			+ METHOD_NAME_CREATE_ORDER_MULTI_ISSUE;
	private static final String METHOD_NAME_CREATE_ORDER_SINGLE_ISSUE = "CreateOrderSingleIssue_UpdateOS";
	private static final String SOAP_ACTION_CREATE_ORDER_SINGLE_ISSUE = NAMESPACE
			+ METHOD_NAME_CREATE_ORDER_SINGLE_ISSUE;
	/**
	 * Per-page article list operation, requested with MaTrang by insertArticlesArray1.
	 */
	private static final String METHOD_NAME_ARTICLES_FOLLOW_PAGE = "LayDanhSachBaiVietTheoTrang";
	private static final String SOAP_ACTION_GET_ARTICLES_FOLLOW_PAGE = NAMESPACE
			+ METHOD_NAME_ARTICLES_FOLLOW_PAGE;
	private static final String METHOD_NAME_addToLibrary = "addToLibrary";
	private static final String SOAP_ACTION_addToLibrary = NAMESPACE
			+ METHOD_NAME_addToLibrary;

	/**
	 * Fixed filter values sent by getBanner as TopN, IsHot, IsBestSeller, IsNew and IsFree. No
	 * shown method changes them, so every banner request carries 1 and four -1 values.
	 */
	private int topN = 1;
	private int isHot = -1;
	private int isBestSeller = -1;
	private int isNew = -1;
	private int isFree = -1;

	/**
	 * Only stores the Context and looks up the Database singleton; no network work happens until a
	 * request method is called.
	 */
	public WebServices(Context context) {
		this.context = context;
		db = Database.getInstance(context);
	}

	/**
	 * Guard used by most request methods: when it reports no connection, they return their default
	 * without building a request.
	 */
	private boolean checkInternetConnection() {
		return MyUtils.checkInternetConnection(context);
	}

	/**
	 * Probes the server by calling checkConnection and reports true when the call completes
	 * without throwing. Unlike most methods, it skips the local connectivity check and sends no
	 * SystemID or SPassword.
	 */
	public boolean checkConnection() {
		boolean result = false;

		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_checkConnection);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);
		androidHttpTransport.debug = true;

		try {
			androidHttpTransport.call(
					SOAP_ACTION_checkConnection, envelope);
			// Reached only when call returned normally. The reply content is not inspected, so any
			// reply the transport accepts counts as success.
			result = true;
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		} catch (Exception e) {
		}
		// Every exception path, a timeout included, leaves result false.
		return result;
	}

	/**
	 * Fetches the table of contents of issue maAnPham, inserting each parsed TOC into the database
	 * for userID and returning the same objects. An offline device or a failed call yields an
	 * empty list.
	 */
	public ArrayList<TOC> getListTOC(int maAnPham, int userID) {
		/* Khởi tạo mảng TOC */
		ArrayList<TOC> listTOC = new ArrayList<TOC>();
		// Offline devices get an empty list, and nothing is written to the database.
		if (checkInternetConnection()) {
			SoapObject request = new SoapObject("http://tempuri.org/",
					METHOD_NAME);
			// Parameters are added as typed PropertyInfo objects, so NewsID and SystemID go out as
			// ints and SPassword as a string.
			para = new PropertyInfo();
			para.setName("NewsID");
			para.setValue(maAnPham);
			para.setType(int.class);
			request.addProperty(para);

			para = new PropertyInfo();
			para.setName("SystemID");
			para.setValue(systemID);
			para.setType(int.class);
			request.addProperty(para);

			para = new PropertyInfo();
			para.setName("SPassword");
			para.setValue(sPassword);
			para.setType(String.class);
			request.addProperty(para);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;
			try {
				// Call errors are only printed. The parse step below still runs and finds no
				// usable response, which leaves the list empty.
				androidHttpTransport.call(SOAP_ACTION, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// getResponse gives the first child of the reply body, whose own children are the
				// TOC rows.
				SoapObject respone = (SoapObject) envelope.getResponse();
				if (respone != null) {
					// This local count shadows the soluong field, so the field is not changed by
					// this method.
					int soluong = respone.getPropertyCount();
					for (int i = 0; i < soluong; i++) {
						TOC toc = new TOC();
						SoapObject obj = (SoapObject) respone
								.getProperty(i);
						// All ten properties are read as text first. A value equal to anyType{} is
						// treated as absent and its setter is skipped, so that field keeps the TOC
						// default.
						String tocID = obj.getProperty("TOCID").toString();
						String newsID = obj.getProperty("NewsID")
								.toString();
						String isArticle = obj.getProperty("IsArticle")
								.toString();
						String itemID = obj.getProperty("ItemID")
								.toString();
						String title = obj.getProperty("Title").toString();
						String pageNumber = obj.getProperty("PageNumber")
								.toString();
						String sortNum = obj.getProperty("SortNum")
								.toString();
						String sectionID = obj.getProperty("SectionID")
								.toString();
						String sectionName = obj.getProperty("SectionName")
								.toString();
						String ordinal = obj.getProperty("Ordinal")
								.toString();

						// A non-numeric value throws NumberFormatException into the outer catch.
						// The loop stops there, but TOCs inserted and added before that row stay
						// in both the database and the returned list.
						if (!tocID.equals("anyType{}"))
							toc.setTocID(Integer.parseInt(tocID));
						if (!newsID.equals("anyType{}"))
							toc.setMaAnPham(Integer.parseInt(newsID));
						if (!isArticle.equals("anyType{}"))
							toc.setIsArticle(Integer.parseInt(isArticle));
						if (!itemID.equals("anyType{}"))
							toc.setItemID(Integer.parseInt(itemID));
						if (!title.equals("anyType{}"))
							toc.setTitle(title);
						if (!pageNumber.equals("anyType{}"))
							toc.setPageNumber(Integer.parseInt(pageNumber));
						if (!sortNum.equals("anyType{}"))
							toc.setSortNum(Integer.parseInt(sortNum));
						if (!sectionID.equals("anyType{}"))
							toc.setSectionID(Integer.parseInt(sectionID));
						if (!sectionName.equals("anyType{}"))
							toc.setSectionName(sectionName);
						if (!ordinal.equals("anyType{}"))
							toc.setOrdinal(Integer.parseInt(ordinal));
						toc.setUserID(userID);
						// The database row is written before the list add, so a later failure in
						// this loop leaves the database and the returned list holding the same
						// TOCs.
						db.insertTOC(toc, userID);
						listTOC.add(toc);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return listTOC;
	}

	/**
	 * Synchronises the local library of userID with the server's library for that user. It upserts
	 * each server issue whose MaLoaiAnPham is 3 and refreshes Cache when any arrive. When the
	 * whole reply parsed, it also deletes local issues of that type that the server no longer
	 * lists, along with their pages, TOC, articles and image files.
	 */
	public void dongBo_myLibrary(int TopN, int userID) {
		// Offline devices and userID zero or below skip the sync entirely, so no local data is
		// removed.
		if (!checkInternetConnection() || userID <= 0)
			return;

		// Only parsed entries with MaLoaiAnPham 3 go into this list. It becomes both the Cache
		// content and the keep-list for the deletions below.
		ArrayList<AnPhamSapBao> arrayLibrary = new ArrayList<AnPhamSapBao>();

		SoapObject request = new SoapObject("http://tempuri.org/",
				METHOD_NAME_SAPBAO);
		para = new PropertyInfo();
		para.setName("TopN");
		para.setValue(TopN);
		para.setType(int.class);
		request.addProperty(para);

		para = new PropertyInfo();
		para.setName("UserID");
		para.setValue(userID);
		para.setType(int.class);
		request.addProperty(para);

		para = new PropertyInfo();
		para.setName("SystemID");
		para.setValue(systemID);
		para.setType(int.class);
		request.addProperty(para);

		para = new PropertyInfo();
		para.setName("SPassword");
		para.setValue(sPassword);
		para.setType(String.class);
		request.addProperty(para);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);
		androidHttpTransport.debug = true;
		try {
			// On failure nothing is deleted: reading the response below either throws into the
			// outer catch or gives null, and null leaves docDuHet false.
			androidHttpTransport.call(SOAP_ACTION_SAPBAO, envelope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			SoapObject respone = (SoapObject) envelope.getResponse();
			// Local issues are removed only when the whole list came and every entry was read.
			boolean docDuHet = respone != null;
			if (respone != null) {
				soluong = respone.getPropertyCount();
				for (int i = 0; i < soluong; i++) {
					SoapObject obj = (SoapObject) respone.getProperty(i);
					// MaLoaiAnPham is parsed without the anyType{} guard. A blank or non-numeric
					// value throws into the outer catch, which abandons the cache update, the
					// upserts and the deletions for the whole sync.
					int maLoaiAnPham = Integer.parseInt(obj.getProperty(
							"MaLoaiAnPham").toString());
					// Entries of any other type are skipped without affecting docDuHet, so they
					// neither enter the library nor block deletions.
					if (maLoaiAnPham == 3) {
						AnPhamSapBao ap = getAnPhamSapBao(obj, userID);
						if (ap != null)
							arrayLibrary.add(ap);
						else
							docDuHet = false;
					}
				}
			}

			/* Lưu mảng library vào cache */
			if (arrayLibrary.size() > 0) {
				// The cached library is replaced only when at least one entry arrived, so an empty
				// reply keeps whatever Cache held before.
				Cache.setArrayLibrary(arrayLibrary);
			}
			/* Xong phần lưu cache */

			for (int i = 0; i < arrayLibrary.size(); i++) {
				// New issues are inserted with isDownloaded 0. Issues already stored are only
				// passed to updateNgayPhatHanh, so existing rows are not reinserted.
				AnPhamSapBao ap = arrayLibrary.get(i);
				if (!db.isExistAnPhamSapbao_Save(ap.getMaAnPham(), userID)) {
					// mảng lưu chưa có ap nào ==> insert
					ap.setIsDownloaded(0);
					db.insertAnPhamSapBao_Save(ap);
				} else {
					// ap này đã có trong mảng lưu ==> kiểm tra lại giá trị
					// ngày phát hành
					db.updateNgayPhatHanh(ap);
				}
			}
			// Selects this user's local issues of type 3 whose isremove is 0, newest release date
			// first. userID is an int, so it is concatenated into the SQL text as digits.
			String sql = "select distinct * ";
			sql += " from anpham ";
			sql += " where isremove=" + 0;
			sql += "  and userid=" + userID;
			sql += " and maloaianpham=" + 3;
			sql += " order by ngayphathanh desc";

			ArrayList<AnPhamSapBao> arrayAnPham = db.getAllAnPham_Follow(sql);

			// Deletion runs only while docDuHet holds. Example: the server lists five type-3
			// issues and one fails in getAnPhamSapBao. The other four are still upserted above,
			// but docDuHet is false, so no local issue is deleted this round.
			for (int i = 0; docDuHet && i < arrayAnPham.size(); i++) {
				// checkExist matches on MaAnPham and userID; a local issue missing from the server
				// list is removed together with its data.
				if (!checkExist(arrayAnPham.get(i), arrayLibrary)) {
					// xóa
					int maAnPham = arrayAnPham.get(i).getMaAnPham();

					// Pages, TOC and article rows of this issue are removed before its image
					// folders.
					db.deleteAllPage(userID, maAnPham);
					db.deleteAllTOC(maAnPham, userID);
					db.deleteAllArticle(maAnPham, userID);

					// Images live under the app's external pictures directory as
					// userID/maAnPham/thumb. For userID 7 and issue 42 that is Pictures/7/42 and
					// Pictures/7/42/thumb.
					File folder = new File(context
							.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
							userID + "");
					// The folders are created when missing so that list() below returns an array
					// rather than null, and the delete loops run without null checks. A folder
					// created here is deleted again straight away.
					if (!folder.exists()) {
						folder.mkdirs();
					}

					File folder1 = new File(folder, Integer.toString(maAnPham));
					if (!folder1.exists()) {
						folder1.mkdirs();
					}

					File folder_thumb = new File(folder1, "thumb");
					if (!folder_thumb.exists()) {
						folder_thumb.mkdirs();
					}

					// thumb is emptied and removed first, because File.delete removes a directory
					// only when it is empty. Once thumb is gone, folder1 no longer contains it and
					// can be cleared and deleted.
					if (folder_thumb.exists()) {
						String[] children = folder_thumb.list();
						for (int a = 0; a < children.length; a++) {
							new File(folder_thumb, children[a]).delete();
						}
						folder_thumb.delete();
					}
					if (folder1.exists()) {
						String[] children = folder1.list();
						for (int a = 0; a < children.length; a++) {
							new File(folder1, children[a]).delete();
						}
						folder1.delete();
					}
					// The issue row goes last, so if any earlier step throws, the row stays and
					// the next sync considers the issue again.
					db.deleteAnPhamSapBao_Save(maAnPham, userID);
				}
			}

		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear search that returns true when arr has an entry with the same MaAnPham and userID as
	 * ap. An empty arr gives false for every ap.
	 */
	private boolean checkExist(AnPhamSapBao ap, ArrayList<AnPhamSapBao> arr) {
		boolean result = false;
		for (int i = 0; i < arr.size(); i++) {
			if (arr.get(i).getMaAnPham() == ap.getMaAnPham()
					&& arr.get(i).getUserID() == ap.getUserID()) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Searches issues by keyword within categoryID, asking for page pageIndex of PAGESIZE results.
	 * There is no connectivity check first, so being offline shows up as a failed call and an
	 * empty list.
	 */
	public ArrayList<AnPhamSapBao> getArrayAnPhamSearch(String keyword,
			int categoryID, int pageIndex, int userID) {
		ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();

		SoapObject request = new SoapObject("http://tempuri.org/",
				METHOD_NAME_SEARCH);

		// Plain addProperty lets ksoap2 infer each type from the Java value: int for the ids,
		// string for Keyword.
		request.addProperty("UserID", userID);
		request.addProperty("PageIndex", pageIndex);
		request.addProperty("PageSize", PAGESIZE);
		request.addProperty("Keyword", keyword);
		request.addProperty("CategoryID", categoryID);
		request.addProperty("SystemID", systemID);
		request.addProperty("SPassword", sPassword);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);
		androidHttpTransport.debug = true;
		try {
			androidHttpTransport.call(SOAP_ACTION_SEARCH, envelope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			SoapObject respone = (SoapObject) envelope.getResponse();
			if (respone != null) {
				soluong = respone.getPropertyCount();
				for (int i = 0; i < soluong; i++) {
					SoapObject obj = (SoapObject) respone.getProperty(i);
					// Rows that getAnPhamSapBao cannot parse come back null and are left out, so
					// the result may hold fewer items than the reply.
					AnPhamSapBao ap = getAnPhamSapBao(obj, userID);
					if (ap != null)
						arrayAnPham.add(ap);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return arrayAnPham;
	}

	/**
	 * Fetches the user's newest-item notification lines as plain strings. No connectivity check is
	 * made, and failures give an empty list.
	 */
	public ArrayList<String> getAnPhamToNotifyString(int userID) {
		ArrayList<String> listString = new ArrayList<String>();

		SoapObject request = new SoapObject("http://tempuri.org/",
				METHOD_NAME_GET_USER_NEWSEST_LIST_STRING);
		request.addProperty("UserID", userID);
		request.addProperty("SystemID", systemID);
		request.addProperty("SPassword", sPassword);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);
		androidHttpTransport.debug = true;
		try {
			androidHttpTransport.call(SOAP_ACTION_GET_USER_NEWSEST_LIST_STRING,
					envelope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// bodyIn is read directly, and each of its children is cast to SoapPrimitive below.
			SoapObject respone = (SoapObject) envelope.bodyIn;
			if (respone != null) {
				int soluong = respone.getPropertyCount();
				for (int i = 0; i < soluong; i++) {
					// A child that is not a primitive throws ClassCastException into the catch
					// below; lines collected before it are still returned.
					SoapPrimitive row = (SoapPrimitive) respone.getProperty(i);
					String notifyString = row.toString().trim();
					// Lines blank after trimming are dropped. For example "  " is skipped, while "
					// Title 5 " is kept as "Title 5".
					if (!notifyString.equals(""))
						listString.add(notifyString);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return listString;
	}

	/**
	 * Fetches the user's newest items as lightweight issues, unlike the full records built by
	 * getAnPhamSapBao. No connectivity check is made, and failures give an empty list.
	 */
	public ArrayList<AnPhamSapBao> getArrayAnPhamToNotify(int userID) {
		ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();

		SoapObject request = new SoapObject("http://tempuri.org/",
				METHOD_NAME_GET_USER_NEWSEST_LIST);
		request.addProperty("UserID", userID);
		request.addProperty("SystemID", systemID);
		request.addProperty("SPassword", sPassword);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);
		androidHttpTransport.debug = true;
		try {
			androidHttpTransport
					.call(SOAP_ACTION_GET_USER_NEWSEST_LIST, envelope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			SoapObject respone = (SoapObject) envelope.getResponse();
			if (respone != null) {
				soluong = respone.getPropertyCount();
				for (int i = 0; i < soluong; i++) {
					SoapObject obj = (SoapObject) respone.getProperty(i);
					AnPhamSapBao ap = new AnPhamSapBao();

					// Only MaAnPham, TenAnPham and the LoaiAnPham name are set, each skipped when
					// its text is anyType{}. A non-numeric MaAnPham aborts the loop, keeping the
					// items added so far.
					if (!obj.getProperty("MaAnPham").toString()
							.equals("anyType{}"))
						ap.setMaAnPham(Integer.parseInt(obj.getProperty(
								"MaAnPham").toString()));
					if (!obj.getProperty("TenAnPham").toString()
							.equals("anyType{}"))
						ap.setTenAnPham(obj.getProperty("TenAnPham")
								.toString());
					if (!obj.getProperty("LoaiAnPham").toString()
							.equals("anyType{}"))
						ap.setTenLoaiAnPham(obj.getProperty("LoaiAnPham")
								.toString());
					arrayAnPham.add(ap);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return arrayAnPham;
	}

	/**
	 * Loads the banners for categoryID using the fixed filter fields. Each reply row becomes a
	 * Banner whose anyType{} values keep their defaults. There is no connectivity check, and
	 * failures give an empty list.
	 */
	public ArrayList<Banner> getBanner(int categoryID) {
		ArrayList<Banner> arrayBanner = new ArrayList<Banner>();

		SoapObject request = new SoapObject("http://tempuri.org/",
				METHOD_NAME_GET_BANNER);
		request.addProperty("TopN", topN);
		request.addProperty("CategoryID", categoryID);
		request.addProperty("IsHot", isHot);
		request.addProperty("IsBestSeller", isBestSeller);
		request.addProperty("IsNew", isNew);
		request.addProperty("IsFree", isFree);
		request.addProperty("SystemID", systemID);
		request.addProperty("SPassword", sPassword);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);
		androidHttpTransport.debug = true;
		try {
			androidHttpTransport.call(SOAP_ACTION_GET_BANNER, envelope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			SoapObject respone = (SoapObject) envelope.getResponse();
			if (respone != null) {
				int soluong = respone.getPropertyCount();
				for (int i = 0; i < soluong; i++) {

					SoapObject obj = (SoapObject) respone.getProperty(i);

					Banner banner = new Banner();

					if (!obj.getProperty("BannerID").toString()
							.equals("anyType{}"))
						banner.setBannerID(Integer.parseInt(obj.getProperty(
								"BannerID").toString()));
					if (!obj.getProperty("Title").toString()
							.equals("anyType{}"))
						banner.setTitle(obj.getProperty("Title").toString());
					if (!obj.getProperty("ImageUrl").toString()
							.equals("anyType{}"))
						banner.setImageUrl(obj.getProperty("ImageUrl")
								.toString());
					if (!obj.getProperty("NavigateUrl").toString()
							.equals("anyType{}"))
						banner.setNavigateUrl(obj.getProperty("NavigateUrl")
								.toString());
					if (!obj.getProperty("Ordinal").toString()
							.equals("anyType{}"))
						banner.setOrdinal(Integer.parseInt(obj.getProperty(
								"Ordinal").toString()));
					if (!obj.getProperty("CategoryID").toString()
							.equals("anyType{}"))
						banner.setCategoryID(Integer.parseInt(obj.getProperty(
								"CategoryID").toString()));
					if (!obj.getProperty("CategoryName").toString()
							.equals("anyType{}"))
						banner.setCategoryName(obj.getProperty("CategoryName")
								.toString());
					// Banners are added in reply order; Ordinal is stored but not used for sorting
					// here.
					arrayBanner.add(banner);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return arrayBanner;
	}

	/**
	 * Reports a user's device model, manufacturer, firmware version and last IP. The reply is
	 * ignored and errors are only printed, so callers get no feedback.
	 */
	public void sendInformationDevice(ThongTinThietBi info) {

		SoapObject request = new SoapObject("http://tempuri.org/",
				METHOD_NAME_DEVICE);
		request.addProperty("UserID", info.getUserId());
		request.addProperty("Model", info.getModel());
		request.addProperty("Manufacturer", info.getManufacture());
		request.addProperty("FirmwareVersion", info.getFirmwareVersion());
		request.addProperty("LastLoginIP", info.getIpAdress());
		request.addProperty("SystemID", systemID);
		request.addProperty("SPassword", sPassword);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);
		androidHttpTransport.debug = true;
		try {
			androidHttpTransport.call(SOAP_ACTION_DEVICE, envelope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads the articles of page maTrang and inserts each into the database for userID without
	 * returning them. Offline devices and userID zero or below return at once.
	 */
	public void insertArticlesArray1(int maTrang, int userID) {
		if (!checkInternetConnection() || userID <= 0)
			return;
		SoapObject request = new SoapObject("http://tempuri.org/",
				METHOD_NAME_ARTICLES_FOLLOW_PAGE);

		request.addProperty("MaTrang", maTrang);
		request.addProperty("SystemID", systemID);
		request.addProperty("SPassword", sPassword);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);
		androidHttpTransport.debug = true;
		try {
			androidHttpTransport.call(SOAP_ACTION_GET_ARTICLES_FOLLOW_PAGE,
					envelope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			SoapObject respone = (SoapObject) envelope.getResponse();
			if (respone != null) {
				soluong = respone.getPropertyCount();
				for (int i = 0; i < soluong; i++) {
					SoapObject obj = (SoapObject) respone.getProperty(i);
					Articles a = new Articles();
					if (!obj.getProperty("MaBaiViet").toString()
							.equals("anyType{}"))
						a.setMaBaiViet(Integer.parseInt(obj.getProperty(
								"MaBaiViet").toString()));
					if (!obj.getProperty("MaTrang").toString()
							.equals("anyType{}"))
						a.setMaTrang(Integer.parseInt(obj.getProperty(
								"MaTrang").toString()));
					if (!obj.getProperty("TieuDe").toString()
							.equals("anyType{}"))
						a.setTieuDe(obj.getProperty("TieuDe").toString());
					if (!obj.getProperty("NoiDung").toString()
							.equals("anyType{}"))
						a.setNoiDung(obj.getProperty("NoiDung").toString());
					if (!obj.getProperty("ThuTu").toString()
							.equals("anyType{}"))
						a.setSoThuTu(Integer.parseInt(obj.getProperty("ThuTu")
								.toString()));
					a.setUserID(userID);
					// Each article is inserted as soon as it is parsed, so a failure on a later
					// row still leaves the earlier rows stored.
					db.insertArticle(a, userID);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Creates a single-issue order for maAnPham with the chosen payment method and coupon, and
	 * returns the server's order ID. 0 means no order: offline, userID zero or below, a failed
	 * call, or an unreadable reply.
	 */
	public int getOrderSingleIssue(int maAnPham, int hinhThucThanhToan,
			int userID, String couponCode) {
		int orderID = 0;
		if (!checkInternetConnection() || userID <= 0)
			return orderID;
		SoapObject request = new SoapObject("http://tempuri.org/",
				METHOD_NAME_CREATE_ORDER_SINGLE_ISSUE);
		// OS is sent as the fixed value 3 here, as it is in getOrderMultiIssue and getUserID.
		request.addProperty("OS", 3);
		request.addProperty("UserID", userID);
		request.addProperty("PaymentMethodID", hinhThucThanhToan);
		request.addProperty("NewsID", maAnPham);
		// couponCode is passed through unchanged.
		request.addProperty("CouponCode", couponCode);
		request.addProperty("SystemID", systemID);
		request.addProperty("SPassword", sPassword);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);
		androidHttpTransport.debug = true;
		try {
			androidHttpTransport.call(SOAP_ACTION_CREATE_ORDER_SINGLE_ISSUE,
					envelope);
		} catch (IOException e) {
			e.printStackTrace();
			orderID = 0;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			orderID = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			SoapObject respone = (SoapObject) envelope.bodyIn;
			if (respone != null) {
				// The first body property is the order ID text, so "1532" gives 1532. Anything
				// non-numeric lands in the catch and resets the ID to 0.
				orderID = Integer.parseInt(respone.getPropertyAsString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
			orderID = 0;
		}

		return orderID;
	}

	/**
	 * Same flow as getOrderSingleIssue, but the order is by edition: maLoaiAnPham is sent as
	 * EditionID instead of a NewsID.
	 */
	public int getOrderMultiIssue(int maLoaiAnPham, int hinhThucThanhToan,
			int userID, String couponCode) {
		int orderID = 0;
		if (!checkInternetConnection() || userID <= 0)
			return orderID;
		SoapObject request = new SoapObject("http://tempuri.org/",
				METHOD_NAME_CREATE_ORDER_MULTI_ISSUE);
		request.addProperty("OS", 3);
		request.addProperty("UserID", userID);
		request.addProperty("PaymentMethodID", hinhThucThanhToan);
		request.addProperty("EditionID", maLoaiAnPham);
		request.addProperty("CouponCode", couponCode);
		request.addProperty("SystemID", systemID);
		request.addProperty("SPassword", sPassword);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);
		androidHttpTransport.debug = true;
		try {
			androidHttpTransport.call(SOAP_ACTION_CREATE_ORDER_MULTI_ISSUE,
					envelope);
		} catch (IOException e) {
			e.printStackTrace();
			orderID = 0;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			orderID = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			SoapObject respone = (SoapObject) envelope.bodyIn;
			if (respone != null) {
				orderID = Integer.parseInt(respone.getPropertyAsString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
			orderID = 0;
		}

		return orderID;
	}

	/**
	 * Asks for the checkout URL of orderID. Offline, a failure or an anyType{} reply all give the
	 * empty string.
	 */
	public String getPayPalUrl(int orderID) {
		String url = "";
		if (checkInternetConnection()) {
			SoapObject request = new SoapObject("http://tempuri.org/",
					METHOD_NAME_GET_PAYPAL_URL);
			request.addProperty("OrderID", orderID);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_GET_PAYPAL_URL, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				SoapObject respone = (SoapObject) envelope.bodyIn;
				if (respone != null) {
					url = respone.getPropertyAsString(0);
					// Mapping anyType{} to "" makes an absent URL and a failed call look the same
					// to the caller.
					if (url.equals("anyType{}"))
						url = "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return url;
	}

	/**
	 * Tells the server that orderID has been paid, and returns true only when the first reply
	 * property is exactly "true".
	 */
	public boolean updateOrderPaySuccess(int orderID) {
		boolean isSuccess = false;
		if (!checkInternetConnection())
			return isSuccess;
		SoapObject request = new SoapObject("http://tempuri.org/",
				METHOD_NAME_ORDER_PAY_SUCCESS);
		request.addProperty("OrderID", orderID);
		request.addProperty("SystemID", systemID);
		request.addProperty("SPassword", sPassword);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);
		androidHttpTransport.debug = true;
		try {
			// Only IOException and XmlPullParserException are caught around this call, so any
			// other exception from it reaches the caller.
			androidHttpTransport.call(SOAP_ACTION_ORDER_PAY_SUCCESS, envelope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		try {
			SoapObject respone = (SoapObject) envelope.bodyIn;
			if (respone != null) {
				String s = respone.getPropertyAsString(0);
				// The raw reply is logged at debug level under the class's simple name.
				Log.d(getClass().getSimpleName(), s);
				// The comparison is case-sensitive, so "True" or "1" gives false.
				if (s.equals("true"))
					return true;
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return isSuccess;
	}

	/**
	 * Asks whether orderID is paid, using the same reply rule as updateOrderPaySuccess: true only
	 * for the exact text "true".
	 */
	public boolean getOrderPayStatus(int orderID) {
		boolean isSuccess = false;
		if (!checkInternetConnection())
			return isSuccess;
		SoapObject request = new SoapObject("http://tempuri.org/",
				METHOD_NAME_GET_ORDER_PAY_STATUS);
		request.addProperty("OrderID", orderID);
		request.addProperty("SystemID", systemID);
		request.addProperty("SPassword", sPassword);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);
		androidHttpTransport.debug = true;
		try {
			// As in updateOrderPaySuccess, only these two exception types are caught here, so
			// other exceptions from the call propagate.
			androidHttpTransport
					.call(SOAP_ACTION_GET_ORDER_PAY_STATUS, envelope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		try {
			SoapObject respone = (SoapObject) envelope.bodyIn;
			if (respone != null) {
				String s = respone.getPropertyAsString(0);
				Log.d(getClass().getSimpleName(), s);
				if (s.equals("true"))
					return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * Downloads the page list of issue maAnPham, normalises image paths and names, and attaches
	 * each page's related articles. It inserts every page into the database and publishes the list
	 * to Cache. Offline devices and userID zero or below get an empty list.
	 */
	public ArrayList<Page> khoiTaoArrayPage(int maAnPham, int userID) {
		ArrayList<Page> arrayPage = new ArrayList<Page>();
		if (!checkInternetConnection() || userID <= 0)
			return arrayPage;
		SoapObject request = new SoapObject("http://tempuri.org/",
				METHOD_NAME_DANHSACH_TRANG_THEO_ANPHAM);
		// A local PropertyInfo shadows the shared para field here; MaAnPham goes out as a typed
		// int.
		PropertyInfo para = new PropertyInfo();
		para.setName("MaAnPham");
		para.setValue(maAnPham);
		para.setType(int.class);
		request.addProperty(para);
		request.addProperty("SystemID", systemID);
		request.addProperty("SPassword", sPassword);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);
		androidHttpTransport.debug = true;
		try {
			androidHttpTransport.call(SOAP_ACTION_DANHSACH_TRANG_THEO_ANPHAM,
					envelope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// The first child of the reply body holds one child object per page.
			SoapObject respone = (SoapObject) envelope.getResponse();
			if (respone != null) {
				soluong = respone.getPropertyCount();
				for (int i = 0; i < soluong; i++) {
					SoapObject obj = (SoapObject) respone.getProperty(i);

					// Rows whose MaTrang is anyType{} are skipped entirely, so the result can hold
					// fewer pages than the reply.
					if (!obj.getProperty("MaTrang").toString()
							.equals("anyType{}")) {
						Page page = new Page();
						int matrang = Integer.parseInt(obj
								.getProperty("MaTrang").toString());
						page.setMaTrang(matrang);
						// The full-size URL has every "IMG" replaced by "ENC"; the thumbnail URL
						// keeps its text as sent.
						if (!obj.getProperty("FullUrl").toString()
								.equals("anyType{}"))
							page.setFullUrl(obj.getProperty("FullUrl")
									.toString()
									.replace("IMG", "ENC"));
						if (!obj.getProperty("ThumbUrl").toString()
								.equals("anyType{}"))
							page.setThumbUrl(obj.getProperty("ThumbUrl")
									.toString());
						if (!obj.getProperty("MaAnPham").toString()
								.equals("anyType{}"))
							page.setMaAnPham(Integer.parseInt(obj.getProperty(
									"MaAnPham").toString()));
						if (!obj.getProperty("SoThuTu").toString()
								.equals("anyType{}"))
							page.setSoThuTu(Integer.parseInt(obj.getProperty(
									"SoThuTu").toString()));
						// Example: FullUrl "a\IMG\p12.jpg" becomes "a\ENC\p12.jpg" above and
						// "a/ENC/p12.jpg" here. The text after the last slash, "p12.jpg", becomes
						// TenHinhFull, and "tn_p12.jpg" becomes TenHinhThumb.
						page.setFullUrl(page.getFullUrl()
								.replace("\\", "/"));
						page.setThumbUrl(page.getThumbUrl().replace("\\",
								"/"));
						// lastIndexOf returns -1 when there is no slash, so the substring starts
						// at 0 and the whole URL becomes the file name.
						String fullName = page.getFullUrl().substring(
								page.getFullUrl().lastIndexOf("/") + 1);
						page.setTenHinhFull(fullName);
						page.setTenHinhThumb("tn_" + fullName);
						// Both download flags start at 0 for every page listed here.
						page.setFullDownloaded(0);
						page.setThumbDownloaded(0);
						page.setUserID(userID);

						try {
							// The exact text "anyType{Articles=null; }" is how the code recognises
							// a page without related articles. Any other value is walked as a list
							// of article objects.
							if (!obj.getProperty("BaiVietLienQuan").toString()
									.equals("anyType{Articles=null; }")) {
								SoapObject ob = (SoapObject) obj
										.getProperty("BaiVietLienQuan");
								int number = ob.getPropertyCount();
								// The array has one slot per child. Slots whose MaBaiViet is
								// anyType{} stay null, and a child that fails to parse also stores
								// null, so code reading BaiVietLienQuan has to allow null entries.
								Articles[] arr = new Articles[number];
								for (int j = 0; j < number; j++) {
									SoapObject o = (SoapObject) ob
											.getProperty(j);
									Articles a = new Articles();
									if (!o.getProperty("MaBaiViet").toString()
											.equals("anyType{}")) {
										try {
											int maBaiViet = Integer
													.parseInt(o.getProperty(
															"MaBaiViet")
															.toString());
											a.setMaBaiViet(maBaiViet);

											if (!o.getProperty("MaTrang")
													.toString()
													.equals("anyType{}"))
												a.setMaTrang(Integer
														.parseInt(o
																.getProperty(
																		"MaTrang")
																.toString()));
											if (!o.getProperty("TieuDe")
													.toString()
													.equals("anyType{}"))
												a.setTieuDe(o.getProperty(
														"TieuDe").toString());

											if (!o.getProperty("NoiDung")
													.toString()
													.equals("anyType{}"))
												a.setNoiDung(o.getProperty(
														"NoiDung").toString());
											if (!o.getProperty("ThuTu")
													.toString()
													.equals("anyType{}"))
												a.setSoThuTu(Integer
														.parseInt(o
																.getProperty(
																		"ThuTu")
																.toString()));
											a.setUserID(userID);
											// Related articles take the requested issue ID and
											// userID from the method arguments, not from the
											// reply.
											a.setMaAnPham(maAnPham);
										} catch (Exception e) {
											e.printStackTrace();
											a = null;
										}
										arr[j] = a;
									}
								}
								// An empty related list leaves BaiVietLienQuan unset rather than
								// storing a zero-length array.
								if (arr.length > 0) {
									page.setBaiVietLienQuan(arr);
								}
							}
						} catch (Exception e) {
							// Any failure while reading related articles clears them for this
							// page, but the page itself is kept.
							page.setBaiVietLienQuan(null);
							e.printStackTrace();
						}
						// Every accepted page is stored before it is added, so the database and
						// the list match up to any failure that stops the outer loop.
						db.insertPage(page, userID);
						arrayPage.add(page);
					}
				}
				if (arrayPage.size() > 0) {
					// Cache is replaced only when at least one page was parsed.
					Cache.setArrayPage(arrayPage);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failure anywhere in the outer loop stops processing. Pages parsed before it are
			// returned and already stored, but Cache is not updated.
			Log.e("MyListAdapter", "Webservices không trả thông tin!");
		}
		return arrayPage;
	}

	/**
	 * Builds pages for previewing issue maAnPham without touching the database or Cache. The list
	 * is limited to numberPagePreview entries when that number is between 1 and the reply size. It
	 * checks connectivity but not userID.
	 */
	public ArrayList<Page> khoiTaoArrayPagePreView(int maAnPham,
			int numberPagePreview, int userID) {

		ArrayList<Page> arrayPage = new ArrayList<Page>();
		if (!checkInternetConnection())
			return arrayPage;
		SoapObject request = new SoapObject("http://tempuri.org/",
				METHOD_NAME_DANHSACH_TRANG_THEO_ANPHAM);
		PropertyInfo para = new PropertyInfo();
		para.setName("MaAnPham");
		para.setValue(maAnPham);
		para.setType(int.class);
		request.addProperty(para);
		request.addProperty("SystemID", systemID);
		request.addProperty("SPassword", sPassword);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);
		androidHttpTransport.debug = true;
		try {
			androidHttpTransport.call(SOAP_ACTION_DANHSACH_TRANG_THEO_ANPHAM,
					envelope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			SoapObject respone = (SoapObject) envelope.getResponse();
			if (respone != null) {
				soluong = respone.getPropertyCount();
				// Example: with 20 pages in the reply, 5 keeps the first five rows, while 0, a
				// negative number or 30 keeps all 20. A skipped anyType{} row still counts toward
				// the limit.
				if (numberPagePreview > 0 && numberPagePreview <= soluong)
					soluong = numberPagePreview;
				for (int i = 0; i < soluong; i++) {
					SoapObject obj = (SoapObject) respone.getProperty(i);

					if (!obj.getProperty("MaTrang").toString()
							.equals("anyType{}")) {
						Page page = new Page();
						int matrang = Integer.parseInt(obj
								.getProperty("MaTrang").toString());
						page.setMaTrang(matrang);
						// Unlike khoiTaoArrayPage, FullUrl keeps its IMG segment; only backslashes
						// are turned into slashes below.
						if (!obj.getProperty("FullUrl").toString()
								.equals("anyType{}"))
							page.setFullUrl(obj.getProperty("FullUrl")
									.toString());
						if (!obj.getProperty("ThumbUrl").toString()
								.equals("anyType{}"))
							page.setThumbUrl(obj.getProperty("ThumbUrl")
									.toString());
						if (!obj.getProperty("MaAnPham").toString()
								.equals("anyType{}"))
							page.setMaAnPham(Integer.parseInt(obj.getProperty(
									"MaAnPham").toString()));
						if (!obj.getProperty("SoThuTu").toString()
								.equals("anyType{}"))
							page.setSoThuTu(Integer.parseInt(obj.getProperty(
									"SoThuTu").toString()));
						page.setFullUrl(page.getFullUrl()
								.replace("\\", "/"));
						page.setThumbUrl(page.getThumbUrl()
								.replace("\\", "/"));
						String fullName = page.getFullUrl().substring(
								page.getFullUrl().lastIndexOf("/") + 1);
						page.setTenHinhFull(fullName);
						page.setTenHinhThumb("tn_" + fullName);
						page.setFullDownloaded(0);
						page.setThumbDownloaded(0);
						page.setUserID(userID);

						try {
							if (!obj.getProperty("BaiVietLienQuan").toString()
									.equals("anyType{Articles=null; }")) {
								SoapObject ob = (SoapObject) obj
										.getProperty("BaiVietLienQuan");
								int number = ob.getPropertyCount();
								Articles[] arr = new Articles[number];
								for (int j = 0; j < number; j++) {
									SoapObject o = (SoapObject) ob
											.getProperty(j);
									Articles a = new Articles();
									if (!o.getProperty("MaBaiViet").toString()
											.equals("anyType{}")) {
										try {
											int maBaiViet = Integer
													.parseInt(o.getProperty(
															"MaBaiViet")
															.toString());
											a.setMaBaiViet(maBaiViet);

											if (!o.getProperty("MaTrang")
													.toString()
													.equals("anyType{}"))
												a.setMaTrang(Integer
														.parseInt(o
																.getProperty(
																		"MaTrang")
																.toString()));
											if (!o.getProperty("TieuDe")
													.toString()
													.equals("anyType{}"))
												a.setTieuDe(o.getProperty(
														"TieuDe").toString());

											if (!o.getProperty("NoiDung")
													.toString()
													.equals("anyType{}"))
												a.setNoiDung(o.getProperty(
														"NoiDung").toString());
											if (!o.getProperty("ThuTu")
													.toString()
													.equals("anyType{}"))
												a.setSoThuTu(Integer
														.parseInt(o
																.getProperty(
																		"ThuTu")
																.toString()));
											a.setUserID(userID);
											a.setMaAnPham(maAnPham);
										} catch (Exception e) {
											e.printStackTrace();
											a = null;
										}
										arr[j] = a;
									}
								}
								if (arr.length > 0) {
									page.setBaiVietLienQuan(arr);
								}
							}
						} catch (NullPointerException e) {
							// A NullPointerException is only printed, while any other failure also
							// clears BaiVietLienQuan; either way the page is still added.
							e.printStackTrace();
						} catch (Exception e) {
							page.setBaiVietLienQuan(null);
							e.printStackTrace();
						}
						// Preview pages are only returned, never inserted into the database.
						arrayPage.add(page);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("GetWebservice", "Webservices không trả thông tin!");
		}
		return arrayPage;
	}

	/**
	 * Returns the first reply property of getXMLLink for issue maAnPham as text, or "" when
	 * offline or on failure. Unlike getPayPalUrl, it does not map anyType{} to "".
	 */
	public String getXmlLink(int maAnPham) {
		String url = "";
		if (checkInternetConnection()) {
			SoapObject request = new SoapObject("http://tempuri.org/",
					METHOD_NAME_GET_XML_LINK);
			request.addProperty("NewsID", maAnPham);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_GET_XML_LINK, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				SoapObject respone = (SoapObject) envelope.bodyIn;

				if (respone != null) {
					url = respone.getPropertyAsString(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return url;
	}

	/**
	 * Requests topN article summaries for categoryID, filtered by isMark, as SB_ArticleINFO
	 * objects. Every field is optional, and anyType{} values keep their defaults.
	 */
	public ArrayList<SB_ArticleINFO> getArticleList(int topN, int categoryID,
			int isMark) {

		ArrayList<SB_ArticleINFO> articlesList = new ArrayList<SB_ArticleINFO>();

		if (checkInternetConnection()) {
			SoapObject request = new SoapObject("http://tempuri.org/",
					METHOD_NAME_GETARTICLELIST);

			request.addProperty("TopN", topN);
			request.addProperty("CategoryID", categoryID);
			request.addProperty("IsMark", isMark);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_GETARTICLELIST, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				SoapObject respone = (SoapObject) envelope.getResponse();
				if (respone != null) {
					int soluong = respone.getPropertyCount();
					for (int i = 0; i < soluong; i++) {
						SoapObject obj = (SoapObject) respone
								.getProperty(i);

						SB_ArticleINFO art = new SB_ArticleINFO();

						// All fifteen fields are read as text before any parsing. A non-numeric id
						// ends the loop through the outer catch, and the rows added before it are
						// kept.
						String articleID = obj.getProperty("ArticleID")
								.toString();
						String pageID = obj.getProperty("PageID").toString();
						String pageNumber = obj.getProperty("PageNumber")
								.toString();
						String newsID = obj.getProperty("NewsID").toString();
						String editionID = obj.getProperty("EditionID")
								.toString();
						String articleTitle = obj.getProperty("ArticleTitle")
								.toString();
						String imageUrl = obj.getProperty("ImageUrl")
								.toString();
						String thumbUrl = obj.getProperty("ThumbUrl")
								.toString();
						String Contents = obj.getProperty("Contents")
								.toString();
						String PublishNumber = obj.getProperty("PublishNumber")
								.toString();
						String EditionName = obj.getProperty("EditionName")
								.toString();
						String CategoryName = obj.getProperty("CategoryName")
								.toString();
						String DoublePage = obj.getProperty("DoublePage")
								.toString();
						String PageUrl1 = obj.getProperty("PageUrl1")
								.toString();
						String PageUrl2 = obj.getProperty("PageUrl2")
								.toString();

						if (!articleID.equals("anyType{}"))
							art.setArticleID(Integer.parseInt(articleID));
						if (!pageID.equals("anyType{}"))
							art.setPageID(Integer.parseInt(pageID));
						if (!pageNumber.equals("anyType{}"))
							art.setPageNumber(Integer.parseInt(pageNumber));
						if (!newsID.equals("anyType{}"))
							art.setNewsID(Integer.parseInt(newsID));
						if (!editionID.equals("anyType{}"))
							art.setEditionID(Integer.parseInt(editionID));
						if (!articleTitle.equals("anyType{}"))
							art.setArticleTitle(articleTitle);
						if (!imageUrl.equals("anyType{}"))
							art.setImageUrl(imageUrl);
						if (!thumbUrl.equals("anyType{}"))
							art.setThumbUrl(thumbUrl);
						if (!Contents.equals("anyType{}"))
							art.setContents(Contents);
						if (!PublishNumber.equals("anyType{}"))
							art.setPublishNumber(PublishNumber);
						if (!EditionName.equals("anyType{}"))
							art.setEditionName(EditionName);
						if (!CategoryName.equals("anyType{}"))
							art.setCategoryName(CategoryName);
						// Boolean.parseBoolean yields true only for "true" in any letter case; "1"
						// or "yes" give false.
						if (!DoublePage.equals("anyType{}"))
							art.setDoublePage(Boolean.parseBoolean(DoublePage));
						if (!PageUrl1.equals("anyType{}"))
							art.setPageUrl1(PageUrl1);
						if (!PageUrl2.equals("anyType{}"))
							art.setPageUrl2(PageUrl2);

						articlesList.add(art);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return articlesList;
	}

	/**
	 * Turns one issue record into an AnPhamSapBao, or returns null if a required field fails.
	 * Optional fields are skipped when their text is anyType{}. AllowFull, NeedLogin,
	 * AllowPreview, PreviewPageCount, SaleOnline, PriceOnline, SalePrint, PricePrint, SaleSMS,
	 * PriceSMS, InLibrary, IsRemove, UnRead, SoKy and GiamGia are parsed unguarded, so an absent
	 * or non-numeric value in any of them makes the whole record null.
	 */
	private AnPhamSapBao getAnPhamSapBao(SoapObject obj, int userID) {
		AnPhamSapBao ap = null;
		try {
			ap = new AnPhamSapBao();
			// Every parsed issue starts as not downloaded and is tagged with the caller's userID,
			// whatever the server sends.
			ap.setIsDownloaded(0);
			ap.setUserID(userID);
			if (!obj.getProperty("MaAnPham").toString().equals("anyType{}"))
				ap.setMaAnPham(Integer.parseInt(obj.getProperty("MaAnPham")
						.toString()));
			if (!obj.getProperty("TenAnPham").toString().equals("anyType{}"))
				ap.setTenAnPham(obj.getProperty("TenAnPham").toString());
			// NgayPhatHanh arrives as day/month/year with slashes and is stored as year-month-day
			// with dashes. Text that does not parse leaves the date unset but keeps the record.
			if (!obj.getProperty("NgayPhatHanh").toString()
					.equals("anyType{}")) {
				String date = obj.getProperty("NgayPhatHanh").toString();
				// The formatters are local to the call, so this method shares no SimpleDateFormat
				// state between threads.
				SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy");
				SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
				try {
					ap.setNgayPhatHanh(sdf2.format(sdf1.parse(date)));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			if (!obj.getProperty("SoTrang").toString().equals("anyType{}"))
				ap.setSoTrang(Integer.parseInt(obj.getProperty("SoTrang")
						.toString()));
			// Description goes to the shared description field, not onto ap, so each parsed record
			// overwrites it.
			if (!obj.getProperty("Description").toString()
					.equals("anyType{}"))
				description = obj.getProperty("Description").toString();
			if (!obj.getProperty("MaLoaiAnPham").toString()
					.equals("anyType{}"))
				ap.setMaLoaiAnPham(Integer.parseInt(obj.getProperty(
						"MaLoaiAnPham").toString()));
			if (!obj.getProperty("LoaiAnPham").toString().equals("anyType{}"))
				ap.setTenLoaiAnPham(obj.getProperty("LoaiAnPham").toString());
			// Example: HinhDaiDien "img\covers\c42.jpg" for MaAnPham 42 is stored as-is. TenHinh
			// becomes "ap42_c42.jpg", built after the backslashes are turned into slashes and the
			// text after the last slash is taken.
			if (!obj.getProperty("HinhDaiDien").toString().equals("anyType{}")) {
				String url = obj.getProperty("HinhDaiDien").toString();
				ap.setHinhDaiDien(url);

				url = url.replace('\\', '/');
				String name = url.substring(url.lastIndexOf("/") + 1);
				// MaAnPham is parsed again here without its guard, so a record that has an image
				// but an anyType{} MaAnPham throws and yields null.
				ap.setTenHinh("ap"
						+ Integer.parseInt(obj.getProperty("MaAnPham")
								.toString()) + "_" + name);
			}
			ap.setAllowFull(Integer.parseInt(obj.getProperty("AllowFull")
					.toString()));
			ap.setNeedLogin(Integer.parseInt(obj.getProperty("NeedLogin")
					.toString()));
			ap.setAllowPreview(Integer.parseInt(obj.getProperty("AllowPreview")
					.toString()));
			ap.setPreviewPageCount(Integer.parseInt(obj.getProperty(
					"PreviewPageCount").toString()));
			ap.setSaleOnline(Integer.parseInt(obj.getProperty("SaleOnline")
					.toString()));
			ap.setPriceOnline(Integer.parseInt(obj.getProperty("PriceOnline")
					.toString()));
			// USD prices go through Double.parseDouble, unlike PriceOnline and PriceTotal, which
			// are integers.
			if (!obj.getProperty("PriceOnlineUSD").toString()
					.equals("anyType{}"))
				ap.setPriceOnlineUSD(Double.parseDouble(obj.getProperty(
						"PriceOnlineUSD").toString()));
			if (!obj.getProperty("PriceTotal").toString().equals("anyType{}"))
				ap.setPriceTotal(Integer.parseInt(obj.getProperty("PriceTotal")
						.toString()));
			if (!obj.getProperty("PriceTotalUSD").toString()
					.equals("anyType{}"))
				ap.setPriceTotalUSD(Double.parseDouble(obj.getProperty(
						"PriceTotalUSD").toString()));
			if (!obj.getProperty("TotalChapter").toString()
					.equals("anyType{}"))
				ap.setTotalChapter(Integer.parseInt(obj.getProperty(
						"TotalChapter").toString()));
			ap.setSalePrint(Integer.parseInt(obj.getProperty("SalePrint")
					.toString()));

			ap.setPricePrint(Integer.parseInt(obj.getProperty("PricePrint")
					.toString()));
			ap.setSaleSMS(Integer.parseInt(obj.getProperty("SaleSMS")
					.toString()));
			ap.setPriceSMS(Integer.parseInt(obj.getProperty("PriceSMS")
					.toString()));
			ap.setInLibrary(Integer.parseInt(obj.getProperty("InLibrary")
					.toString()));
			ap.setIsRemove(Integer.parseInt(obj.getProperty("IsRemove")
					.toString()));
			ap.setUnRead(Integer
					.parseInt(obj.getProperty("UnRead").toString()));
			ap.setSoKy(Integer.parseInt(obj.getProperty("SoKy").toString()));
			ap.setGiamGia(Integer.parseInt(obj.getProperty("GiamGia")
					.toString()));
			// Opt1 to Opt4 are optional integers, stored as option1 to option4.
			if (!obj.getProperty("Opt1").toString().equals("anyType{}"))
				ap.setOption1(Integer.parseInt(obj.getProperty("Opt1")
						.toString()));
			if (!obj.getProperty("Opt2").toString().equals("anyType{}"))
				ap.setOption2(Integer.parseInt(obj.getProperty("Opt2")
						.toString()));
			if (!obj.getProperty("Opt3").toString().equals("anyType{}"))
				ap.setOption3(Integer.parseInt(obj.getProperty("Opt3")
						.toString()));
			if (!obj.getProperty("Opt4").toString().equals("anyType{}"))
				ap.setOption4(Integer.parseInt(obj.getProperty("Opt4")
						.toString()));
		} catch (Exception e) {
			// Any exception, including one from a required field, discards the partly filled
			// object, so callers receive null instead.
			ap = null;
			e.printStackTrace();
		}
		return ap;
	}

	/**
	 * Fetches the details of issue maAnPham for userID and parses the reply with getAnPhamSapBao.
	 * It returns null when offline, on failure, or when a required field is unreadable.
	 */
	public AnPhamSapBao layThongTinAnPham(int maAnPham, int userID) {
		AnPhamSapBao anpham = null;
		if (checkInternetConnection()) {
			SoapObject request = new SoapObject("http://tempuri.org/",
					METHOD_NAME_GET_INFO);
			para = new PropertyInfo();
			para.setName("MaAnPham");
			para.setValue(maAnPham);
			para.setType(int.class);
			request.addProperty(para);

			para = new PropertyInfo();
			para.setName("UserID");
			para.setValue(userID);
			para.setType(int.class);
			request.addProperty(para);

			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_GET_INFO, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// Here the response itself is the issue record, not a list of records.
				SoapObject obj = (SoapObject) envelope.getResponse();
				if (obj != null) {
					anpham = getAnPhamSapBao(obj, userID);

				}
			} catch (Exception e) {
				anpham = null;
				e.printStackTrace();
			}
		}
		return anpham;
	}

	/**
	 * Records a view of newsID by userID, with OS, type and IP. No connectivity check is made and
	 * the reply is not read, so the returned flag stays at its initial false.
	 */
	public boolean updateUserView(int userID, int newsID, int OS, int type,
			String ip) {
		boolean isSuccess = false;
		SoapObject request = new SoapObject("http://tempuri.org/",
				METHOD_NAME_UPDATE_USER_VIEW);
		request.addProperty("UserID", userID);
		request.addProperty("NewsID", newsID);
		request.addProperty("OS", OS);
		request.addProperty("Type", type);
		request.addProperty("IP", ip);
		request.addProperty("SystemID", systemID);
		request.addProperty("SPassword", sPassword);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);
		androidHttpTransport.debug = true;
		try {
			androidHttpTransport.call(SOAP_ACTION_UPDATE_USER_VIEW, envelope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isSuccess;
	}

	/**
	 * Calls getSingleIssueList_A with the issue, edition and user ids, and returns the records
	 * that getAnPhamSapBao can parse. Offline or failure give an empty list.
	 */
	public ArrayList<AnPhamSapBao> getCacKyKhac(int maAnPham, int maLoaiAnPham,
			int userID) {
		ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();
		if (checkInternetConnection()) {
			arrayAnPham.clear();
			SoapObject request = new SoapObject("http://tempuri.org/",
					METHOD_NAME_CAC_KY_KHAC);

			request.addProperty("MaAnPham", maAnPham);
			request.addProperty("MaLoaiAnPham", maLoaiAnPham);
			request.addProperty("UserID", userID);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;

			try {
				androidHttpTransport.call(SOAP_ACTION_CAC_KY_KHAC, envelope);
			} catch (SocketTimeoutException e) {
				// SocketTimeoutException is a subclass of IOException, and Java rejects a subclass
				// catch placed after its superclass, so this order must stay; both are only
				// printed.
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				SoapObject respone = (SoapObject) envelope.getResponse();

				if (respone != null) {
					int soluong = respone.getPropertyCount();
					for (int i = 0; i < soluong; i++) {
						SoapObject obj = (SoapObject) respone
								.getProperty(i);
						AnPhamSapBao ap = getAnPhamSapBao(obj, userID);
						if (ap != null)
							arrayAnPham.add(ap);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
		return arrayAnPham;
	}

	/**
	 * Looks up couponCode and returns its Status, IsPercent and Discount in a Coupon. It returns
	 * null when offline or when no reply object arrives; anyType{} values keep the Coupon
	 * defaults.
	 */
	public Coupon getCoupon(String couponCode) {
		Coupon coupon = null;
		if (checkInternetConnection()) {
			SoapObject request = new SoapObject("http://tempuri.org/",
					METHOD_NAME_PHIEU_GIAM_GIA);

			request.addProperty("CouponCode", couponCode);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_PHIEU_GIAM_GIA, envelope);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				SoapObject respone = (SoapObject) envelope.getResponse();
				if (respone != null) {
					SoapObject obj = respone;
					coupon = new Coupon();

					// A non-numeric value throws after coupon was created, so the caller gets a
					// Coupon with only the fields set before the failure.
					if (!obj.getProperty("Status").toString()
							.equals("anyType{}"))
						coupon.setStatus(Integer.parseInt(obj
								.getProperty("Status").toString()));
					if (!obj.getProperty("IsPercent").toString()
							.equals("anyType{}"))
						coupon.setIsPercent(Integer.parseInt(obj.getProperty(
								"IsPercent").toString()));
					if (!obj.getProperty("Discount").toString()
							.equals("anyType{}"))
						coupon.setDiscount(Integer.parseInt(obj.getProperty(
								"Discount").toString()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return coupon;
	}

	/**
	 * Requests the issue list of edition maLoaiAnPham for userID, sending -1 for MaAnPham and
	 * TopN. Records that fail to parse are dropped.
	 */
	public ArrayList<AnPhamSapBao> layTatCaCacKy(int maLoaiAnPham, int userID) {
		ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();
		if (checkInternetConnection()) {
			SoapObject request = new SoapObject("http://tempuri.org/",
					METHOD_NAME_getSingleIssueList);

			request.addProperty("MaAnPham", -1);
			request.addProperty("MaLoaiAnPham", maLoaiAnPham);
			request.addProperty("TopN", -1);
			request.addProperty("UserID", userID);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;

			try {
				// Only these three exception types are caught around this call, so a
				// RuntimeException from the transport reaches the caller.
				androidHttpTransport.call(SOAP_ACTION_getSingleIssueList,
						envelope);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				SoapObject respone = (SoapObject) envelope.getResponse();
				if (respone != null) {
					soluong = respone.getPropertyCount();
					for (int i = 0; i < soluong; i++) {
						SoapObject obj = (SoapObject) respone
								.getProperty(i);
						AnPhamSapBao ap = getAnPhamSapBao(obj, userID);
						if (ap != null)
							arrayAnPham.add(ap);
					}
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return arrayAnPham;
	}

	/**
	 * Sends the same request as layTatCaCacKy and keeps only the first reply record. It returns
	 * null when offline, on failure, or when that record fails to parse.
	 */
	public AnPhamSapBao layKyMoiNhat(int maLoaiAnPham, int userID) {
		AnPhamSapBao anPhamSapBao;
		anPhamSapBao = null;
		if (checkInternetConnection()) {

			SoapObject request = new SoapObject("http://tempuri.org/",
					METHOD_NAME_getSingleIssueList);

			request.addProperty("MaAnPham", -1);
			request.addProperty("MaLoaiAnPham", maLoaiAnPham);
			request.addProperty("TopN", -1);
			request.addProperty("UserID", userID);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;

			try {
				androidHttpTransport.call(SOAP_ACTION_getSingleIssueList,
						envelope);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				SoapObject respone = (SoapObject) envelope.getResponse();
				if (respone != null) {
					// The count is stored in the shared field but not used, since the loop below
					// reads index 0 only.
					soluong = respone.getPropertyCount();
					// chỉ lấy kỳ đầu tiên trong danh sách trả về
					for (int i = 0; i < 1; i++) {
						SoapObject obj = (SoapObject) respone
								.getProperty(i);
						anPhamSapBao = getAnPhamSapBao(obj, userID);

					}
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return anPhamSapBao;
	}

	/**
	 * Calls getNewListByCategory with CategoryID, TopN and UserID, and parses each row with
	 * getAnPhamSapBao, dropping null results. The next three methods differ from this one only in
	 * the operation they call.
	 */
	public ArrayList<AnPhamSapBao> getNewListByCategory(int CategoryID,
			int TopN, int UserID) {
		ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();
		if (checkInternetConnection()) {
			SoapObject request = new SoapObject("http://tempuri.org/",
					METHOD_NAME_getNewListByCategory);
			request.addProperty("CategoryID", CategoryID);
			request.addProperty("TopN", TopN);
			request.addProperty("UserID", UserID);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_getNewListByCategory,
						envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				SoapObject respone = (SoapObject) envelope.getResponse();
				if (respone != null) {
					soluong = respone.getPropertyCount();
					for (int i = 0; i < soluong; i++) {
						SoapObject obj = (SoapObject) respone
								.getProperty(i);
						AnPhamSapBao ap = getAnPhamSapBao(obj, UserID);
						if (ap != null)
							arrayAnPham.add(ap);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return arrayAnPham;
	}

	/**
	 * Same request and parsing as getNewListByCategory, sent to getHotListByCategory.
	 */
	public ArrayList<AnPhamSapBao> getHotListByCategory(int CategoryID,
			int TopN, int UserID) {
		ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();
		if (checkInternetConnection()) {
			SoapObject request = new SoapObject("http://tempuri.org/",
					METHOD_NAME_getHotListByCategory);
			request.addProperty("CategoryID", CategoryID);
			request.addProperty("TopN", TopN);
			request.addProperty("UserID", UserID);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_getHotListByCategory,
						envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				SoapObject respone = (SoapObject) envelope.getResponse();
				if (respone != null) {
					soluong = respone.getPropertyCount();
					for (int i = 0; i < soluong; i++) {
						SoapObject obj = (SoapObject) respone
								.getProperty(i);
						AnPhamSapBao ap = getAnPhamSapBao(obj, UserID);
						if (ap != null)
							arrayAnPham.add(ap);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return arrayAnPham;
	}

	/**
	 * Same request and parsing as getNewListByCategory, sent to getBestSellerListByCategory.
	 */
	public ArrayList<AnPhamSapBao> getBestSellerListByCategory(int CategoryID,
			int TopN, int UserID) {
		ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();
		if (checkInternetConnection()) {
			SoapObject request = new SoapObject("http://tempuri.org/",
					METHOD_NAME_getBestSellerListByCategory);
			request.addProperty("CategoryID", CategoryID);
			request.addProperty("TopN", TopN);
			request.addProperty("UserID", UserID);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(
						SOAP_ACTION_getBestSellerListByCategory, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				SoapObject respone = (SoapObject) envelope.getResponse();
				if (respone != null) {
					soluong = respone.getPropertyCount();
					for (int i = 0; i < soluong; i++) {
						SoapObject obj = (SoapObject) respone
								.getProperty(i);
						AnPhamSapBao ap = getAnPhamSapBao(obj, UserID);
						if (ap != null)
							arrayAnPham.add(ap);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return arrayAnPham;
	}

	/**
	 * Same request and parsing as getNewListByCategory, sent to getFreeListByCategory.
	 */
	public ArrayList<AnPhamSapBao> getFreeListByCategory(int CategoryID,
			int TopN, int UserID) {
		ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();
		if (checkInternetConnection()) {
			SoapObject request = new SoapObject("http://tempuri.org/",
					METHOD_NAME_getFreeListByCategory);
			request.addProperty("CategoryID", CategoryID);
			request.addProperty("TopN", TopN);
			request.addProperty("UserID", UserID);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(
						SOAP_ACTION_getFreeListByCategory, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				SoapObject respone = (SoapObject) envelope.getResponse();
				if (respone != null) {
					soluong = respone.getPropertyCount();
					for (int i = 0; i < soluong; i++) {
						SoapObject obj = (SoapObject) respone
								.getProperty(i);
						AnPhamSapBao ap = getAnPhamSapBao(obj, UserID);
						if (ap != null)
							arrayAnPham.add(ap);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return arrayAnPham;
	}

	/**
	 * Calls getNewsListByOpt with topN, the edition id, an opt value and userID, and returns the
	 * records that getAnPhamSapBao parses.
	 */
	public ArrayList<AnPhamSapBao> getNewsListByOpt(int topN, int maLoaiAnPham,
			int opt, int userID) {
		ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();
		if (checkInternetConnection()) {
			SoapObject request = new SoapObject("http://tempuri.org/",
					METHOD_NAME_getNewsListByOpt);
			request.addProperty("TopN", topN);
			request.addProperty("MaLoaiAnPham", maLoaiAnPham);
			request.addProperty("Opt", opt);
			request.addProperty("UserID", userID);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_getNewsListByOpt,
						envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				SoapObject respone = (SoapObject) envelope.getResponse();
				if (respone != null) {
					soluong = respone.getPropertyCount();
					for (int i = 0; i < soluong; i++) {
						SoapObject obj = (SoapObject) respone
								.getProperty(i);
						AnPhamSapBao ap = getAnPhamSapBao(obj, userID);
						if (ap != null)
							arrayAnPham.add(ap);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return arrayAnPham;
	}

	/**
	 * Calls getNewsListFree with topN, the edition id and userID, and returns the records that
	 * getAnPhamSapBao parses.
	 */
	public ArrayList<AnPhamSapBao> getNewsListFree(int topN, int maLoaiAnPham,
			int userID) {
		ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();
		if (checkInternetConnection()) {
			SoapObject request = new SoapObject("http://tempuri.org/",
					METHOD_NAME_getNewsListFree);
			request.addProperty("TopN", topN);
			request.addProperty("MaLoaiAnPham", maLoaiAnPham);
			request.addProperty("UserID", userID);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_getNewsListFree, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				SoapObject respone = (SoapObject) envelope.getResponse();
				if (respone != null) {
					soluong = respone.getPropertyCount();
					for (int i = 0; i < soluong; i++) {
						SoapObject obj = (SoapObject) respone
								.getProperty(i);
						AnPhamSapBao ap = getAnPhamSapBao(obj, userID);
						if (ap != null)
							arrayAnPham.add(ap);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return arrayAnPham;
	}

	/**
	 * Creates an SMS order for an issue and returns the reply text split at every '|'. It returns
	 * null when offline, on a failure while reading the reply, or when there is no reply.
	 */
	public String[] createSMSOrder(int UserID, int MaAnPham) {
		if (checkInternetConnection()) {
			SoapObject request = new SoapObject("http://tempuri.org/",
					METHOD_NAME_CreateSMSOrder);

			para = new PropertyInfo();
			para.setName("UserID");
			para.setValue(UserID);
			para.setType(int.class);
			request.addProperty(para);

			para = new PropertyInfo();
			para.setName("NewsID");
			para.setValue(MaAnPham);
			para.setType(int.class);
			request.addProperty(para);

			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;
			try {
				// Only IOException and XmlPullParserException are caught here; other exceptions
				// from the call reach the caller.
				androidHttpTransport.call(SOAP_ACTION_CreateSMSOrder, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}

			try {
				Object respone = envelope.getResponse();
				if (respone != null) {
					// The pipe is escaped because split takes a regex, so "A|B|C" yields three
					// parts; trailing empty parts are dropped, as String.split does.
					return respone.toString().split("\\|");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Adds issue maAnPham to userID's library on the server, and returns true only when the reply
	 * text is exactly "true". Offline or failure give false.
	 */
	public boolean addToLibrary(int userID, int maAnPham) {
		if (checkInternetConnection()) {
			SoapObject request = new SoapObject("http://tempuri.org/",
					METHOD_NAME_addToLibrary);

			request.addProperty("UserID", userID);

			request.addProperty("NewsID", maAnPham);

			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_addToLibrary, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				Object respone = envelope.getResponse();
				if (respone != null)
					if (respone.toString().equals("true"))
						return true;
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
		return false;
	}

	/**
	 * Sends the byte array b to the decrypt operation and returns the reply as text. It returns ""
	 * when offline, on failure, or when there is no reply.
	 */
	public String decrypt(byte b[]) {
		String s = "";
		if (checkInternetConnection()) {
			SoapObject request = new SoapObject("http://tempuri.org/",
					METHOD_NAME_decrypt);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			(new MarshalBase64()).register(envelope);
			// MarshalBase64, registered just above on the envelope, makes ksoap2 write this byte[]
			// value as base64 text in the request.
			request.addProperty("b", b);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_decrypt, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				Object respone = envelope.getResponse();
				if (respone != null) {
					s = respone.toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return s;
	}

	/**
	 * Returns userID's account balance as an integer, or -1 when offline, when the call fails, or
	 * when the reply is not a whole number.
	 */
	public int getAccountBalance(int userID) {
		int money = -1;
		if (checkInternetConnection()) {

			SoapObject request = new SoapObject("http://tempuri.org/",
					METHOD_NAME_getAccountBalance);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			request.addProperty("UserID", userID);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);

			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_getAccountBalance,
						envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				Object respone = envelope.getResponse();
				if (respone != null) {
					try {
						String kq = respone.toString();
						// For example, "25000" becomes 25000, while "25000.5" or "" fail to parse
						// and leave -1.
						money = Integer.parseInt(kq);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return money;
	}

	/**
	 * Sends the byte array b as parameter t, and returns true only for the exact reply "true".
	 * Offline or failure give false.
	 */
	public boolean userDeposit(byte b[]) {
		boolean kq = false;
		if (checkInternetConnection()) {
			SoapObject request = new SoapObject("http://tempuri.org/",
					METHOD_NAME_userDeposit);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			(new MarshalBase64()).register(envelope);
			request.addProperty("t", b);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_userDeposit, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				Object respone = envelope.getResponse();
				if (respone != null) {
					String s = respone.toString();
					if (s.equals("true"))
						kq = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return kq;
	}

	/**
	 * Sends userID and payAmount to updateAccountBalance, and returns true only for the exact
	 * reply "true".
	 */
	public boolean updateAccountBalance(int userID, int payAmount) {
		// Logged at error level under a fixed tag on every call, before the connectivity check.
		Log.e("tag.......", "updateAccountBalance");
		boolean kq = false;
		if (checkInternetConnection()) {
			SoapObject request = new SoapObject("http://tempuri.org/",
					METHOD_NAME_updateAccountBalance);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			request.addProperty("UserID", userID);
			request.addProperty("PayAmount", payAmount);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_updateAccountBalance,
						envelope);
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (XmlPullParserException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			try {
				Object respone = envelope.getResponse();
				if (respone != null) {
					String s = respone.toString();
					if (s.equals("true"))
						kq = true;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return kq;
	}

	/**
	 * Sends openID, email, full name and source, with OS fixed at 3 and an empty IP, and returns
	 * the numeric user ID from the reply. 0 means offline, a failure, or a non-numeric reply.
	 */
	public int getUserID(String openID, String email, String fullName,
			String source) {
		int userID = 0;
		if (checkInternetConnection()) {
			SoapObject request = new SoapObject("http://tempuri.org/",
					METHOD_NAME_getUserID);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;

			request.addProperty("openID", openID);
			request.addProperty("Email", email);
			request.addProperty("FullName", fullName);
			request.addProperty("Source", source);
			request.addProperty("OS", 3);
			request.addProperty("IP", "");
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);

			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_getUserID, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Object respone = envelope.getResponse();
				if (respone != null) {
					String s = respone.toString();
					// A reply such as "57" yields 57; a non-numeric reply throws into the catch
					// and leaves 0.
					userID = Integer.parseInt(s);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return userID;
	}

	/**
	 * General form of the single-issue list request: unlike layTatCaCacKy, it passes the caller's
	 * maAnPham and topN instead of -1, and it catches any exception around the call.
	 */
	public ArrayList<AnPhamSapBao> getSingleIssueList(int maAnPham,
			int maLoaiAnPham, int topN, int userID) {
		ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();
		if (checkInternetConnection()) {
			SoapObject request = new SoapObject("http://tempuri.org/",
					METHOD_NAME_getSingleIssueList);

			request.addProperty("MaAnPham", maAnPham);
			request.addProperty("MaLoaiAnPham", maLoaiAnPham);
			request.addProperty("TopN", topN);
			request.addProperty("UserID", userID);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;
			try {
				androidHttpTransport
						.call(SOAP_ACTION_getSingleIssueList, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				SoapObject respone = (SoapObject) envelope.getResponse();
				if (respone != null) {
					soluong = respone.getPropertyCount();
					for (int i = 0; i < soluong; i++) {
						SoapObject obj = (SoapObject) respone
								.getProperty(i);
						AnPhamSapBao ap = getAnPhamSapBao(obj, userID);
						if (ap != null)
							arrayAnPham.add(ap);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return arrayAnPham;
	}

	/**
	 * Calls getBestSellerListByEdition with topN, the edition id and userID, and returns the
	 * records that getAnPhamSapBao parses.
	 */
	public ArrayList<AnPhamSapBao> getBestSellerListByEdition(int maLoaiAnPham,
			int topN, int userID) {
		ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();
		if (checkInternetConnection()) {
			SoapObject request = new SoapObject("http://tempuri.org/",
					METHOD_NAME_getBestSellerListByEdition);
			request.addProperty("TopN", topN);
			request.addProperty("MaLoaiAnPham", maLoaiAnPham);
			request.addProperty("UserID", userID);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(
						SOAP_ACTION_getBestSellerListByEdition, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				SoapObject respone = (SoapObject) envelope.getResponse();
				if (respone != null) {
					soluong = respone.getPropertyCount();
					for (int i = 0; i < soluong; i++) {
						SoapObject obj = (SoapObject) respone
								.getProperty(i);
						AnPhamSapBao ap = getAnPhamSapBao(obj, userID);
						if (ap != null)
							arrayAnPham.add(ap);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return arrayAnPham;
	}

	/**
	 * Keyword search restricted to EditionID 3, requesting page pageIndex of PAGESIZE results.
	 * Like getArrayAnPhamSearch, it makes no connectivity check.
	 */
	public ArrayList<AnPhamSapBao> getSearchResultByEdition(String keyword,
			int pageIndex, int userID) {
		ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();

		SoapObject request = new SoapObject("http://tempuri.org/",
				METHOD_NAME_getSearchResultByEdition);

		request.addProperty("UserID", userID);
		request.addProperty("PageIndex", pageIndex);
		request.addProperty("PageSize", PAGESIZE);
		request.addProperty("Keyword", keyword);
		request.addProperty("EditionID", 3);
		request.addProperty("SystemID", systemID);
		request.addProperty("SPassword", sPassword);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);
		androidHttpTransport.debug = true;
		try {
			androidHttpTransport.call(SOAP_ACTION_getSearchResultByEdition,
					envelope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			SoapObject respone = (SoapObject) envelope.getResponse();
			if (respone != null) {
				soluong = respone.getPropertyCount();
				for (int i = 0; i < soluong; i++) {
					SoapObject obj = (SoapObject) respone.getProperty(i);
					AnPhamSapBao ap = getAnPhamSapBao(obj, userID);
					if (ap != null)
						arrayAnPham.add(ap);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return arrayAnPham;
	}

	/**
	 * Calls moiMuaTapTiepTheo for userID with MaLoaiAnPham fixed at 3, and parses the single reply
	 * record. It returns null when offline, on failure, or when parsing fails.
	 */
	public AnPhamSapBao moiMuaTapTiepTheo(int userID) {
		AnPhamSapBao anpham = null;
		if (!checkInternetConnection()) {
			return null;
		}
		SoapObject request = new SoapObject("http://tempuri.org/",
				METHOD_NAME_moiMuaTapTiepTheo);
		request.addProperty("UserID", userID);
		request.addProperty("MaLoaiAnPham", 3);

		request.addProperty("SystemID", systemID);
		request.addProperty("SPassword", sPassword);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);
		androidHttpTransport.debug = true;
		try {
			androidHttpTransport.call(SOAP_ACTION_moiMuaTapTiepTheo,
					envelope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			SoapObject respone = (SoapObject) envelope.getResponse();
			if (respone != null) {
				anpham = getAnPhamSapBao(respone, userID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return anpham;
	}

	/**
	 * Calls AnPhamTiepTheo with userID and maAnPham, and parses the single reply record with
	 * getAnPhamSapBao. It returns null when offline, on failure, or when parsing fails.
	 */
	public AnPhamSapBao anPhamTiepTheo(int userID, int maAnPham) {
		AnPhamSapBao anpham = null;
		if (!checkInternetConnection()) {
			return null;
		}
		SoapObject request = new SoapObject("http://tempuri.org/",
				METHOD_NAME_AnPhamTiepTheo);
		request.addProperty("UserID", userID);
		request.addProperty("MaAnPham", maAnPham);
		request.addProperty("SystemID", systemID);
		request.addProperty("SPassword", sPassword);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);
		androidHttpTransport.debug = true;
		try {
			androidHttpTransport.call(SOAP_ACTION_AnPhamTiepTheo, envelope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			SoapObject respone = (SoapObject) envelope.getResponse();
			if (respone != null) {
				anpham = getAnPhamSapBao(respone, userID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return anpham;
	}

	/**
	 * Sends voucherCode for userID to napTienVoucher and returns the server's integer code. -4
	 * stays when offline, when the call fails, or when the first reply property is not a whole
	 * number.
	 */
	public int napTienVoucher(int userID, String voucherCode) {

		int result = -4;
		if (checkInternetConnection()) {
			SoapObject request = new SoapObject("http://tempuri.org/",
					METHOD_NAME_napTienVoucher);
			request.addProperty("UserID", userID);
			request.addProperty("VoucherCode", voucherCode);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_napTienVoucher, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				SoapObject respone = (SoapObject) envelope.bodyIn;
				if (respone != null) {
					// The first property of bodyIn is read as text, so "1" gives 1 and "-2" gives
					// -2; any integer passes through unchanged for the caller to interpret.
					String s = respone.getPropertyAsString(0);

					try {
						result = Integer.parseInt(s);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
