package fensatec.android.cache;

import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.Articles;
import fensatec.android.objects.Page;
import fensatec.android.objects.TOC;
import fensatec.android.utils.MyUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Settings of the app and the lists that the screens hand one another.
 */
public class Cache {
	/** The app's SOAP web service. */
	public static final String URL = "http://ws.service.example/MobileWS/MobileService.asmx";
	public static final int systemID = 1;
	public static final String sPassword = "sapbao@mobile";
	/** Milliseconds before a menu hides itself. */
	public static final int timeout = 5000;

	public static boolean isChina = false;
	/** Screen width over the width of the last page image fetched online. */
	public static float tyle = 1;
	/** The links listed in the XML file of the issue being read. */
	public static ArrayList<String> listLinks = new ArrayList<String>();

	private static ArrayList<AnPhamSapBao> arrayLibrary = new ArrayList<AnPhamSapBao>();
	private static ArrayList<Page> arrayPage = new ArrayList<Page>();
	private static ArrayList<TOC> listToc = new ArrayList<TOC>();
	private static ArrayList<Articles> listArticles = new ArrayList<Articles>();

	/** 1 when the screen is wider than high, 0 otherwise. */
	public static int changeOrientation(int width, int height) {
		return width > height ? 1 : 0;
	}

	/** The key kept for a logged-in user, made from the email. */
	public static String setUserKey(String email) {
		return MyUtils.md5(email);
	}

	/** The device's first non-loopback IPv4 address, or "" when it has none. */
	public static String getLocalIpAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress address : Collections.list(ni.getInetAddresses()))
					if (!address.isLoopbackAddress() && address.getAddress().length == 4)
						return address.getHostAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static void setArrayLibrary(ArrayList<AnPhamSapBao> arrayLibrary) {
		Cache.arrayLibrary = arrayLibrary;
	}

	public static ArrayList<Page> getArrayPage() {
		return arrayPage;
	}

	public static void setArrayPage(ArrayList<Page> arrayPage) {
		Cache.arrayPage = arrayPage;
	}

	public static ArrayList<TOC> getListToc() {
		return listToc;
	}

	public static void setListToc(ArrayList<TOC> listToc) {
		Cache.listToc = listToc;
	}

	public static ArrayList<Articles> getListArticles() {
		return listArticles;
	}

	public static void setListArticles(ArrayList<Articles> listArticles) {
		Cache.listArticles = listArticles;
	}
}
