/*
 * Stand-in for the app's SOAP web service (Cache.URL, namespace http://tempuri.org/), a server
 * that can't be had. A plain HTTP server on loopback that does the service's work on its own
 * data: the catalogue in catalogue.tsv beside it, and users, libraries, balances and orders in
 * memory. The app reaches it by the JVM's proxy settings (http.proxyHost=127.0.0.1,
 * http.proxyPort=<port>); covers, page images, thumbnails and issue XML are served on its own
 * address. It also stands in for the NganLuong phone-card gateway (CardCharge at
 * https://nganluong.vn/mobile_card_api.php): with https.proxyHost=127.0.0.1 and
 * https.proxyPort=<tunnelPort()>, it answers the CONNECT and speaks TLS under the certificate of
 * the key store that javax.net.ssl.trustStore names (made by the build). Billing answers unpaid
 * unless a test's own call (payOrder, receiveSms, setCardCharge) says otherwise.
 */
package service;

import static org.ksoap2.serialization.SoapSerializationEnvelope.escape;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fensatec.android.cache.Cache;
import fensatec.android.cryptography.AESCrypt;
import fensatec.android.cryptography.AESCryptString;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves a SOAP web service and generated images over a loopback HttpServer. Its data is the
 * catalogue read once from catalogue.tsv, plus accounts, orders and card transactions kept in
 * memory. Each POST to SERVICE_PATH is parsed with DOM and checked against Cache.systemID and
 * Cache.sPassword. It is then dispatched by element name to the synchronized call method, whose
 * string is wrapped in a MethodResponse/MethodResult envelope, or in a SOAP fault if that method
 * throws. Other paths under /IMG, /ENC, /thumb, /cover, /banner and /xml draw PNGs or list page
 * links on demand. Orders turn paid only in markPaid, reached from updateOrderPaySuccess, payOrder
 * or receiveSms, which adds the order's issues to the owner's library and counts them as sold.
 * When a trust store is set, a second loopback socket accepts CONNECT, ends TLS itself and answers
 * one card-charge request per connection; userDeposit later credits each such transaction at most
 * once.
 */
public class MobileServiceStub {
	static final String NS = "http://tempuri.org/";
	static final String SERVICE_PATH = "/MobileWS/MobileService.asmx";

	static class Series {
		int id, giamGia, categoryId;
		String name, categoryName;
	}

	static class Issue {
		int id, series, pages, price, priceSms, allowPreview, previewPages, opt1, sold;
		double usd;
		String title, date, description;
	}

	static class Article {
		int issue, page, order;
		String title, content;
	}

	static class Toc {
		int issue, section, page;
		String sectionName, title;
	}

	static class Account {
		int id, balance;
		String email, password, openId;
		final Set<Integer> library = new LinkedHashSet<Integer>();
	}

	static class Order {
		int id, user;
		boolean paid;
		List<Integer> issues = new ArrayList<Integer>();
	}

	final Map<Integer, Series> series = new HashMap<Integer, Series>();
	final List<Issue> issues = new ArrayList<Issue>();
	final List<Article> articles = new ArrayList<Article>();
	final List<Toc> tocs = new ArrayList<Toc>();
	final Map<String, String[]> vouchers = new HashMap<String, String[]>();
	final Map<Integer, Account> accounts = new ConcurrentHashMap<Integer, Account>();
	final Map<Integer, Order> orders = new ConcurrentHashMap<Integer, Order>();
	final Map<String, Integer> smsOrders = new ConcurrentHashMap<String, Integer>();
	final Map<String, Integer> cardTransactions = new ConcurrentHashMap<String, Integer>();
	final Set<String> depositedTokens = Collections.synchronizedSet(new LinkedHashSet<String>());
	int nextUserId = 1, nextOrderId = 1000;

	private final HttpServer server;
	private final String base;
	private ServerSocket tunnel;
	private int cardCharge, nextTransaction = 1;

	/** Starts the stand-in on 127.0.0.1 at that port (0: a free one). */
	public static MobileServiceStub start(int port) throws IOException {
		return new MobileServiceStub(port);
	}

	private MobileServiceStub(int port) throws IOException {
		loadCatalogue();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				reply(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
			}
		});
		server.start();
		base = "http://127.0.0.1:" + port();
		if (System.getProperty("javax.net.ssl.trustStore") != null)
			startGateway();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The port of the HTTPS proxy (CONNECT) for the phone-card gateway, or -1. */
	public int tunnelPort() {
		return tunnel == null ? -1 : tunnel.getLocalPort();
	}

	public void stop() {
		server.stop(0);
		try {
			if (tunnel != null)
				tunnel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** For tests: the next phone cards charge that amount (0: the gateway refuses them). */
	public void setCardCharge(int amount) {
		cardCharge = amount;
	}

	/** For tests: a PayPal or NganLuong checkout of that order was paid. */
	public void payOrder(int orderId) {
		markPaid(orders.get(orderId));
	}

	/** For tests: the SMS gateway received the message the app composed ("sapbao CODE"). */
	public void receiveSms(String body) {
		Integer orderId = smsOrders.remove(body.replace("sapbao ", "").trim());
		if (orderId != null)
			markPaid(orders.get(orderId));
	}

	private void loadCatalogue() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				MobileServiceStub.class.getResourceAsStream("catalogue.tsv"), "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] f = line.split("\t");
			if (f[0].equals("series")) {
				Series s = new Series();
				s.id = Integer.parseInt(f[1]);
				s.name = f[2];
				s.giamGia = Integer.parseInt(f[3]);
				s.categoryId = Integer.parseInt(f[4]);
				s.categoryName = f[5];
				series.put(s.id, s);
			} else if (f[0].equals("issue")) {
				Issue i = new Issue();
				i.id = Integer.parseInt(f[1]);
				i.series = Integer.parseInt(f[2]);
				i.title = f[3];
				i.date = f[4];
				i.pages = Integer.parseInt(f[5]);
				i.price = Integer.parseInt(f[6]);
				i.usd = Double.parseDouble(f[7]);
				i.priceSms = Integer.parseInt(f[8]);
				i.allowPreview = Integer.parseInt(f[9]);
				i.previewPages = Integer.parseInt(f[10]);
				i.opt1 = Integer.parseInt(f[11]);
				i.sold = Integer.parseInt(f[12]);
				i.description = f[13];
				issues.add(i);
			} else if (f[0].equals("article")) {
				Article a = new Article();
				a.issue = Integer.parseInt(f[1]);
				a.page = Integer.parseInt(f[2]);
				a.order = Integer.parseInt(f[3]);
				a.title = f[4];
				a.content = f[5];
				articles.add(a);
			} else if (f[0].equals("toc")) {
				Toc t = new Toc();
				t.issue = Integer.parseInt(f[1]);
				t.section = Integer.parseInt(f[2]);
				t.sectionName = f[3];
				t.title = f[4];
				t.page = Integer.parseInt(f[5]);
				tocs.add(t);
			} else if (f[0].equals("voucher")) {
				vouchers.put(f[1], new String[] { f[2], f[3] });
			} else if (f[0].equals("user")) {
				Account a = new Account();
				a.id = Integer.parseInt(f[1]);
				a.email = f[2];
				a.password = f[3];
				a.balance = Integer.parseInt(f[4]);
				for (String id : f[5].split(","))
					a.library.add(Integer.parseInt(id));
				accounts.put(a.id, a);
				nextUserId = Math.max(nextUserId, a.id + 1);
			}
		}
		in.close();
	}

	/************************************************************
	 ** The phone-card gateway, behind an HTTPS proxy tunnel
	 ************************************************************/
	private void startGateway() throws IOException {
		final SSLContext ssl;
		try {
			char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
			keys.load(in, password);
			in.close();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
		} catch (Exception e) {
			throw new IOException(e);
		}
		tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!tunnel.isClosed()) {
				try (Socket socket = tunnel.accept()) {
					InputStream raw = socket.getInputStream();
					// The CONNECT line and its headers are read and dropped without looking at the
					// named host or port, and no onward connection is opened. A real HTTPS proxy
					// relays the tunnel to that host; here TLS ends on this socket under the key
					// store's certificate, and the card-charge call is answered on the spot.
					while (!readLine(raw).isEmpty()) {
					}
					socket.getOutputStream().write(
							"HTTP/1.1 200 Connection established\r\n\r\n".getBytes("UTF-8"));
					SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(socket,
							"127.0.0.1", socket.getPort(), true);
					tls.setUseClientMode(false);
					cardCharge(tls.getInputStream(), tls.getOutputStream());
					tls.close();
				} catch (Exception e) {
					if (!tunnel.isClosed())
						e.printStackTrace();
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	// CardCharge(merchant_id, checksum, params "pin|type|ref_code|account|name|email|mobile|serial")
	// answers "code|ref_code|transaction id|amount".
	private void cardCharge(InputStream in, OutputStream out) throws Exception {
		int length = 0;
		for (String header; !(header = readLine(in)).isEmpty();)
			if (header.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(header.substring(15).trim());
		byte[] body = new byte[length];
		for (int n = 0; n < length;)
			n += in.read(body, n, length - n);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		String[] params = doc.getElementsByTagNameNS("*", "params").item(0).getTextContent()
				.split("\\|", -1);
		String result;
		synchronized (this) {
			if (cardCharge > 0 && !params[0].isEmpty()) {
				String transaction = "NLT" + nextTransaction++;
				cardTransactions.put(transaction, cardCharge);
				result = "00|" + params[2] + "|" + transaction + "|" + cardCharge;
			} else
				result = "05|" + params[2];
		}
		byte[] xml = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap="
				+ "\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><CardChargeResponse"
				+ " xmlns=\"NS\"><CardChargeResult>" + result + "</CardChargeResult>"
				+ "</CardChargeResponse></soap:Body></soap:Envelope>").getBytes("UTF-8");
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: "
				+ xml.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
		out.write(xml);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != -1 && c != '\n';)
			if (c != '\r')
				sb.append((char) c);
		return sb.toString();
	}

	/************************************************************
	 ** HTTP
	 ************************************************************/
	private void handle(HttpExchange exchange) throws Exception {
		// Only the path is checked, so a request the app sends through the proxy, with an absolute
		// URI for any host, is handled here as if addressed to this server. A real HTTP proxy
		// would forward it to that host instead.
		String path = exchange.getRequestURI().getPath();
		if (path.equals(SERVICE_PATH) && exchange.getRequestMethod().equals("POST")) {
			soap(exchange);
			return;
		}
		Matcher m = Pattern.compile("/(IMG|ENC|thumb)/(\\d+)/(?:tn_)?\\d+_(\\d+)\\.png").matcher(path);
		byte[] body = null;
		String type = "image/png";
		if (m.matches() && issue(Integer.parseInt(m.group(2))) != null) {
			Issue i = issue(Integer.parseInt(m.group(2)));
			int n = Integer.parseInt(m.group(3));
			if (m.group(1).equals("thumb"))
				body = image(120, 168, "Trang " + n, i.title, i.series);
			else {
				body = image(600, 840, "Trang " + n, i.title, i.series);
				if (m.group(1).equals("ENC"))
					body = AESCryptString.encrypt(body);
			}
		} else if ((m = Pattern.compile("/cover/(\\d+)\\.png").matcher(path)).matches()
				&& issue(Integer.parseInt(m.group(1))) != null) {
			Issue i = issue(Integer.parseInt(m.group(1)));
			body = image(300, 420, i.title, series.get(i.series).name, i.series);
		} else if ((m = Pattern.compile("/banner/(\\d+)\\.png").matcher(path)).matches()) {
			body = image(480, 160, "Banner " + m.group(1), "", 0);
		} else if ((m = Pattern.compile("/xml/(\\d+)\\.xml").matcher(path)).matches()
				&& issue(Integer.parseInt(m.group(1))) != null) {
			Issue i = issue(Integer.parseInt(m.group(1)));
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><links>");
			for (int n = 1; n <= i.pages; n++)
				sb.append("<link>").append(pageUrl("IMG", i, n)).append("</link>");
			body = sb.append("</links>").toString().getBytes("UTF-8");
			type = "text/xml";
		}
		if (body == null)
			reply(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
		else
			reply(exchange, 200, type, body);
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private void soap(HttpExchange exchange) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(exchange.getRequestBody());
		Element body = (Element) doc.getElementsByTagNameNS(
				"http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
		Element call = firstElement(body);
		String method = call.getLocalName();
		Map<String, String> p = new HashMap<String, String>();
		for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				p.put(n.getLocalName(), n.getTextContent());
		String result;
		int code = 200;
		if (!String.valueOf(Cache.systemID).equals(p.get("SystemID"))
				|| !Cache.sPassword.equals(p.get("SPassword"))) {
			result = fault("soap:Client", "Invalid SystemID or SPassword");
			code = 500;
		} else {
			try {
				String content = call(method, p);
				result = "<" + method + "Response xmlns=\"" + NS + "\">" + (content == null
						? "<" + method + "Result xsi:nil=\"true\"/>"
						: "<" + method + "Result>" + content + "</" + method + "Result>")
						+ "</" + method + "Response>";
			} catch (Exception e) {
				result = fault("soap:Server", String.valueOf(e.getMessage()));
				code = 500;
			}
		}
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
				+ " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soap:Body>" + result
				+ "</soap:Body></soap:Envelope>";
		reply(exchange, code, "text/xml; charset=utf-8", xml.getBytes("UTF-8"));
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	private static String fault(String code, String message) {
		return "<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + escape(message)
				+ "</faultstring></soap:Fault>";
	}

	/************************************************************
	 ** The web methods: each gives the content of its Result element, or null for nil.
	 ************************************************************/
	private synchronized String call(String method, Map<String, String> p) throws Exception {
		int user = num(p, "UserID");
		Account account = accounts.get(user);
		switch (method) {
		case "KiemTraDangNhap": {
			Account a = byEmail(p.get("Email"));
			return a != null && p.get("Password").equals(a.password) ? String.valueOf(a.id) : "0";
		}
		case "KiemTraTenDangNhap":
			return String.valueOf(byEmail(p.get("Email")) != null);
		case "DangKy_A":
			if (p.get("Email").isEmpty() || byEmail(p.get("Email")) != null)
				return "false";
			newAccount(p.get("Email"), p.get("Password"), null);
			return "true";
		case "getUserID": {
			for (Account a : accounts.values())
				if (p.get("openID").equals(a.openId))
					return String.valueOf(a.id);
			Account a = byEmail(p.get("Email"));
			if (a == null)
				a = newAccount(p.get("Email"), null, p.get("openID"));
			a.openId = p.get("openID");
			return String.valueOf(a.id);
		}
		case "DoiMatKhau":
			if (account == null || !p.get("OldPassword").equals(account.password))
				return "false";
			account.password = p.get("NewPassword");
			return "true";
		case "QuenMatKhau":
			return String.valueOf(byEmail(p.get("Email")) != null);
		case "updateDeviceLogin":
			return String.valueOf(account != null);
		case "getUserLibrary": {
			List<Issue> list = new ArrayList<Issue>();
			if (account != null)
				for (int id : account.library)
					list.add(issue(id));
			return issues(newestFirst(list), num(p, "TopN"), account);
		}
		case "getTOC": {
			StringBuilder sb = new StringBuilder();
			int ordinal = 0;
			for (Toc t : tocs)
				if (t.issue == num(p, "NewsID"))
					sb.append("<TOC><TOCID>").append(t.issue * 100 + ++ordinal)
							.append("</TOCID><NewsID>").append(t.issue)
							.append("</NewsID><IsArticle>0</IsArticle><ItemID/><Title>")
							.append(escape(t.title)).append("</Title><PageNumber>").append(t.page)
							.append("</PageNumber><SortNum>").append(ordinal)
							.append("</SortNum><SectionID>").append(t.section)
							.append("</SectionID><SectionName>").append(escape(t.sectionName))
							.append("</SectionName><Ordinal>").append(ordinal)
							.append("</Ordinal></TOC>");
			return sb.toString();
		}
		case "getXMLLink":
			return issue(num(p, "NewsID")) == null ? "" : base + "/xml/" + num(p, "NewsID") + ".xml";
		case "LayDanhSachTrangTheoAnPham": {
			Issue i = issue(num(p, "MaAnPham"));
			StringBuilder sb = new StringBuilder();
			for (int n = 1; i != null && n <= i.pages; n++) {
				sb.append("<Trang><MaTrang>").append(i.id * 1000 + n).append("</MaTrang><MaAnPham>")
						.append(i.id).append("</MaAnPham><SoThuTu>").append(n)
						.append("</SoThuTu><FullUrl>").append(pageUrl("IMG", i, n))
						.append("</FullUrl><ThumbUrl>").append(pageUrl("thumb", i, n))
						.append("</ThumbUrl><BaiVietLienQuan>");
				boolean any = false;
				for (Article a : articles)
					if (a.issue == i.id && a.page == n) {
						any = true;
						sb.append("<Articles><MaBaiViet>").append(a.issue * 100 + a.page * 10 + a.order)
								.append("</MaBaiViet><MaTrang>").append(i.id * 1000 + n)
								.append("</MaTrang><TieuDe>").append(escape(a.title))
								.append("</TieuDe><NoiDung>").append(escape(a.content))
								.append("</NoiDung><ThuTu>").append(a.order).append("</ThuTu></Articles>");
					}
				sb.append(any ? "" : "<Articles xsi:nil=\"true\"/>").append("</BaiVietLienQuan></Trang>");
			}
			return sb.toString();
		}
		case "getInfo": {
			Issue i = issue(num(p, "MaAnPham"));
			return i == null ? null : fields(i, account);
		}
		case "updateUserView":
			return "true";
		case "getSingleIssueList": {
			List<Issue> list = new ArrayList<Issue>();
			for (Issue i : ofSeries(num(p, "MaLoaiAnPham")))
				if (i.id != num(p, "MaAnPham"))
					list.add(i);
			return issues(newestFirst(list), num(p, "TopN"), account);
		}
		case "getNewsListByOpt": {
			List<Issue> list = new ArrayList<Issue>();
			for (Issue i : ofSeries(num(p, "MaLoaiAnPham")))
				if (num(p, "Opt") == 1 && i.opt1 == 1)
					list.add(i);
			return issues(newestFirst(list), num(p, "TopN"), account);
		}
		case "getNewsListFree": {
			List<Issue> list = new ArrayList<Issue>();
			for (Issue i : ofSeries(num(p, "MaLoaiAnPham")))
				if (i.price == 0)
					list.add(i);
			return issues(newestFirst(list), num(p, "TopN"), account);
		}
		case "getBestSellerListByEdition": {
			List<Issue> list = ofSeries(num(p, "MaLoaiAnPham"));
			list.sort((a, b) -> b.sold - a.sold);
			return issues(list, num(p, "TopN"), account);
		}
		case "getSearchResultByEdition": {
			List<Issue> list = new ArrayList<Issue>();
			String keyword = p.get("Keyword").toLowerCase();
			for (Issue i : ofSeries(num(p, "EditionID")))
				if (i.title.toLowerCase().contains(keyword))
					list.add(i);
			int size = num(p, "PageSize"), from = (Math.max(num(p, "PageIndex"), 1) - 1) * size;
			list = newestFirst(list);
			return issues(list.subList(Math.min(from, list.size()), Math.min(from + size,
					list.size())), -1, account);
		}
		case "getBannerList": {
			StringBuilder sb = new StringBuilder();
			for (Series s : series.values())
				if (num(p, "CategoryID") <= 0 || num(p, "CategoryID") == s.categoryId)
					sb.append("<Banner><BannerID>").append(s.categoryId).append("</BannerID><Title>")
							.append(escape(s.name)).append("</Title><ImageUrl>").append(base)
							.append("/banner/").append(s.categoryId).append(".png</ImageUrl>")
							.append("<NavigateUrl/><Ordinal>").append(s.categoryId)
							.append("</Ordinal><CategoryID>").append(s.categoryId)
							.append("</CategoryID><CategoryName>").append(escape(s.categoryName))
							.append("</CategoryName></Banner>");
			return sb.toString();
		}
		case "getNewListByCategory": {
			List<Issue> list = new ArrayList<Issue>();
			for (Issue i : issues)
				if (series.get(i.series).categoryId == num(p, "CategoryID"))
					list.add(i);
			return issues(newestFirst(list), num(p, "TopN"), account);
		}
		case "moiMuaTapTiepTheo":
			for (Issue i : newestFirst(ofSeries(num(p, "MaLoaiAnPham"))))
				if (account != null && !account.library.contains(i.id))
					return fields(i, account);
			return null;
		case "addToLibrary": {
			Issue i = issue(num(p, "NewsID"));
			if (account == null || i == null)
				return "false";
			boolean owned = i.price == 0 || account.library.contains(i.id);
			for (Order o : orders.values())
				owned |= o.paid && o.user == user && o.issues.contains(i.id);
			if (owned)
				account.library.add(i.id);
			return String.valueOf(owned);
		}
		case "getAccountBalance":
			return account == null ? "-1" : String.valueOf(account.balance);
		case "updateAccountBalance":
			if (account == null || account.balance < num(p, "PayAmount"))
				return "false";
			account.balance -= num(p, "PayAmount");
			return "true";
		case "napTienVoucher": {
			String[] v = vouchers.get(p.get("VoucherCode"));
			if (account == null || v == null)
				return "-3";
			if (v[1].equals("used"))
				return "-1";
			if (v[1].equals("expired"))
				return "-2";
			v[1] = "used";
			account.balance += Integer.parseInt(v[0]);
			return String.valueOf(account.balance);
		}
		case "userDeposit": {
			String xml = new String(AESCrypt.decrypt(Base64.getDecoder().decode(p.get("t"))),
					"UTF-8");
			Account a = accounts.get(Integer.parseInt(tag(xml, "userid")));
			String token = tag(xml, "token");
			int amount = Integer.parseInt(tag(xml, "amount"));
			Integer charged = cardTransactions.get(token);
			if (a == null || charged == null || charged != amount || !depositedTokens.add(token))
				return "false";
			a.balance += amount;
			return "true";
		}
		case "CreateOrderSingleIssue_UpdateOS":
		case "CreateOrderBooking_Saptruyen": {
			if (account == null)
				return "0";
			Order o = new Order();
			o.user = user;
			if (method.equals("CreateOrderSingleIssue_UpdateOS")) {
				Issue i = issue(num(p, "NewsID"));
				if (i == null)
					return "0";
				o.issues.add(i.id);
			} else {
				Series s = series.get(num(p, "EditionID"));
				if (s == null)
					return "0";
				for (Issue i : ofSeries(s.id))
					if (i.price > 0)
						o.issues.add(i.id);
			}
			o.id = nextOrderId++;
			orders.put(o.id, o);
			return String.valueOf(o.id);
		}
		case "updateOrderPaySuccess": {
			Order o = orders.get(num(p, "OrderID"));
			markPaid(o);
			return String.valueOf(o != null);
		}
		case "getOrderPayStatus": {
			Order o = orders.get(num(p, "OrderID"));
			return String.valueOf(o != null && o.paid);
		}
		case "GetPaypalCheckoutUrl":
			return orders.containsKey(num(p, "OrderID")) ? "EC-" + num(p, "OrderID") : "";
		case "CreateSMSOrder": {
			Issue i = issue(num(p, "NewsID"));
			if (account == null || i == null || i.priceSms == 0)
				return "";
			Order o = new Order();
			o.id = nextOrderId++;
			o.user = user;
			o.issues.add(i.id);
			orders.put(o.id, o);
			String code = "HM" + o.id;
			smsOrders.put(code, o.id);
			return code + "|8777";
		}
		default:
			throw new Exception("Unknown method " + method);
		}
	}

	private void markPaid(Order o) {
		if (o == null || o.paid)
			return;
		o.paid = true;
		accounts.get(o.user).library.addAll(o.issues);
		for (int id : o.issues)
			issue(id).sold++;
	}

	private Account newAccount(String email, String password, String openId) {
		Account a = new Account();
		a.id = nextUserId++;
		a.email = email;
		a.password = password;
		a.openId = openId;
		accounts.put(a.id, a);
		return a;
	}

	private Account byEmail(String email) {
		for (Account a : accounts.values())
			if (a.email != null && a.email.equalsIgnoreCase(email))
				return a;
		return null;
	}

	private Issue issue(int id) {
		for (Issue i : issues)
			if (i.id == id)
				return i;
		return null;
	}

	private List<Issue> ofSeries(int id) {
		List<Issue> list = new ArrayList<Issue>();
		for (Issue i : issues)
			if (i.series == id)
				list.add(i);
		return list;
	}

	// Dates are dd/MM/yyyy: yyyyMMdd orders them.
	private static List<Issue> newestFirst(List<Issue> list) {
		List<Issue> sorted = new ArrayList<Issue>(list);
		sorted.sort((a, b) -> key(b.date).compareTo(key(a.date)));
		return sorted;
	}

	private static String key(String date) {
		String[] d = date.split("/");
		return d[2] + d[1] + d[0];
	}

	private String pageUrl(String kind, Issue i, int n) {
		return base + "/" + kind + "/" + i.id + "/" + (kind.equals("thumb") ? "tn_" : "") + i.id
				+ "_" + n + ".png";
	}

	private String issues(List<Issue> list, int topN, Account account) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < list.size() && (topN < 0 || k < topN); k++)
			sb.append("<AnPham>").append(fields(list.get(k), account)).append("</AnPham>");
		return sb.toString();
	}

	private String fields(Issue i, Account account) {
		Series s = series.get(i.series);
		int paid = 0, total = 0;
		double totalUsd = 0;
		for (Issue j : ofSeries(i.series))
			if (j.price > 0) {
				paid++;
				total += j.price;
				totalUsd += j.usd;
			}
		if (paid > 1) {
			total -= s.giamGia * total / 100;
			totalUsd = Math.round(totalUsd * (100 - s.giamGia)) / 100.0;
		}
		boolean inLibrary = account != null && account.library.contains(i.id);
		return "<MaAnPham>" + i.id + "</MaAnPham><TenAnPham>" + escape(i.title) + "</TenAnPham>"
				+ "<NgayPhatHanh>" + i.date + "</NgayPhatHanh><SoTrang>" + i.pages + "</SoTrang>"
				+ "<Description>" + escape(i.description) + "</Description><MaLoaiAnPham>" + i.series
				+ "</MaLoaiAnPham><LoaiAnPham>" + escape(s.name) + "</LoaiAnPham><HinhDaiDien>" + base
				+ "/cover/" + i.id + ".png</HinhDaiDien><AllowFull>1</AllowFull><NeedLogin>"
				+ (i.price > 0 ? 1 : 0) + "</NeedLogin><AllowPreview>" + i.allowPreview
				+ "</AllowPreview><PreviewPageCount>" + i.previewPages + "</PreviewPageCount>"
				+ "<SaleOnline>" + (i.price > 0 ? 1 : 0) + "</SaleOnline><PriceOnline>" + i.price
				+ "</PriceOnline><PriceOnlineUSD>" + i.usd + "</PriceOnlineUSD><PriceTotal>" + total
				+ "</PriceTotal><PriceTotalUSD>" + totalUsd + "</PriceTotalUSD><TotalChapter>"
				+ ofSeries(i.series).size() + "</TotalChapter><SalePrint>0</SalePrint>"
				+ "<PricePrint>0</PricePrint><SaleSMS>" + (i.priceSms > 0 ? 1 : 0) + "</SaleSMS>"
				+ "<PriceSMS>" + i.priceSms + "</PriceSMS><InLibrary>" + (inLibrary ? 1 : 0)
				+ "</InLibrary><IsRemove>0</IsRemove><UnRead>0</UnRead><SoKy>" + paid + "</SoKy>"
				+ "<GiamGia>" + s.giamGia + "</GiamGia><Opt1>" + i.opt1 + "</Opt1><Opt2/><Opt3/>"
				+ "<Opt4/>";
	}

	private static int num(Map<String, String> p, String name) {
		String v = p.get(name);
		return v == null || v.isEmpty() ? 0 : Integer.parseInt(v.trim());
	}

	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	/************************************************************
	 ** Images
	 ************************************************************/
	private static byte[] image(int width, int height, String line1, String line2, int seriesId)
			throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(seriesId == 3 ? new Color(0x1E88E5) : new Color(0x43A047));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		g.fillRect(width / 12, height / 12, width - width / 6, height - height / 6);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, width / 12)));
		g.drawString(line1, width / 8, height / 2);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(8, width / 20)));
		g.drawString(line2, width / 8, height / 2 + width / 8);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
