/*
 * Reads an issue's list of links from XML, straight from a URL or from a file that writeXmlFile
 * saved to disk. Both getters share one pull-parser loop and turn any failure into a printed stack
 * trace and an empty list, so callers cannot tell an error from a file with no links.
 */
package fensatec.android.xmlpaser;

import android.util.Xml;

import fensatec.android.utils.Utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * An issue's XML file of links: &lt;links&gt;&lt;link&gt;address&lt;/link&gt;...&lt;/links&gt;.
 */
public class UtilsPaser {
	/** Downloads the XML file at url into path. */
	public static void writeXmlFile(String url, String path) {
		try {
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(path);
			// CopyStream prints its own read and write errors, so a partial file can remain
			// without an exception reaching this catch.
			Utils.CopyStream(in, out);
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static ArrayList<String> getAllLinksOnline(String url) {
		try {
			return getAllLinks(new URL(url).openStream());
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<String>();
		}
	}

	public static ArrayList<String> getAllLinksOffline(String path) {
		try {
			return getAllLinks(new FileInputStream(path));
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<String>();
		}
	}

	private static ArrayList<String> getAllLinks(InputStream in) throws Exception {
		try {
			ArrayList<String> links = new ArrayList<String>();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			// Every link element anywhere in the document is taken in document order, trimmed,
			// duplicates kept; nextText throws if a link holds child elements.
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next())
				if (e == XmlPullParser.START_TAG && parser.getName().equals("link"))
					links.add(parser.nextText().trim());
			return links;
		} finally {
			// The stream is closed whether parsing succeeds or throws, before the caller's catch
			// runs.
			in.close();
		}
	}
}
