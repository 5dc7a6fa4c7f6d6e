/*
 * Static helpers for the screens: connectivity checks, notice dialogs, reading an image's
 * height-to-width ratio from the network or from kept copies, down-sampled decoding, money
 * formatting and MD5 hex strings. Both ratio methods decode only the image bounds through one
 * shared ratio helper. ImageLoader relies on decodeBitmap for its width-limited bitmaps.
 */
package fensatec.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import fensatec.android.hesman.R;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class MyUtils {
	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active, which counts as not connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The notice that there is no connection. */
	public static void showThongBao(Activity activity) {
		new AlertDialog.Builder(activity).setTitle("Thông báo")
				.setView(activity.getLayoutInflater().inflate(R.layout.layout_thongbao, null))
				.setPositiveButton("OK", null).show();
	}

	public static void showThongBao(Activity activity, String message) {
		new AlertDialog.Builder(activity).setTitle("Thông báo").setMessage(message)
				.setPositiveButton("OK", null).show();
	}

	/** Height over width of the image at that address, 0 when it can't be read. */
	public static double getRatioImageOnline(String url, Context context) {
		// Returns 0 without opening a connection when offline.
		if (url == null || !checkInternetConnection(context))
			return 0;
		try {
			InputStream in = new URL(url.replace('\\', '/')).openStream();
			try {
				return ratio(in, null);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Height over width of the kept copy of the image at that address: a page thumbnail in
	 * Pictures/<userId>/<maAnPham>/thumb, or a cover in Pictures/<userId>/Images_AnPham; 0 when
	 * it can't be read.
	 */
	public static double getRatioImageOffline(String url, Context context, String userId,
			int maAnPham) {
		if (url == null)
			return 0;
		url = url.replace('\\', '/');
		// Example: "img\\p5.jpg" with userId "3" and maAnPham 7 gives name "p5.jpg". It is tried
		// first as 3/7/thumb/p5.jpg and then as 3/Images_AnPham/ap7_p5.jpg under Pictures.
		String name = url.substring(url.lastIndexOf('/') + 1);
		File user = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), userId);
		File f = new File(user, maAnPham + "/thumb/" + name);
		if (!f.exists())
			f = new File(user, "Images_AnPham/ap" + maAnPham + "_" + name);
		return f.exists() ? ratio(null, f.getAbsolutePath()) : 0;
	}

	private static double ratio(InputStream in, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the size is read, so no pixels are allocated.
		options.inJustDecodeBounds = true;
		if (in != null)
			BitmapFactory.decodeStream(in, null, options);
		else
			BitmapFactory.decodeFile(path, options);
		// A failed decode leaves outWidth at or below 0, returned as 0; otherwise an image 800
		// wide and 1200 high gives 1.5.
		return options.outWidth > 0 ? (double) options.outHeight / options.outWidth : 0;
	}

	/** Decodes an image at about the width given (0: whole). */
	public static Bitmap decodeBitmap(byte[] data, int width) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Halves while the result stays at least the width asked. Width 300 on a 1600-pixel image
		// goes 1→2→4, giving 400, since 1600/8 = 200 is too narrow.
		while (width > 0 && options.outWidth / (options.inSampleSize * 2) >= width)
			options.inSampleSize *= 2;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/** The amount with its thousands grouped by dots, e.g. 20.000. */
	public static String formatMoney(int money) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator('.');
		// Example: 20000 gives 20.000 and 1234567 gives 1.234.567.
		return new DecimalFormat("#,##0", symbols).format(money);
	}

	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// Reading the digest as a positive number drops leading zero bytes, so %032x pads it
			// back to 32 lowercase hex digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			// Any failure, including a null input, surfaces unchecked.
			throw new RuntimeException(e);
		}
	}
}
