/*
 * Reads a page thumbnail from files already stored, keyed by the thumbnail address, and returns
 * null when readFile finds no data.
 */
package fensatec.android.utils;

import android.app.Activity;
import android.graphics.Bitmap;

import fensatec.android.objects.Page;

import java.io.File;

/**
 * Loads a page thumbnail kept in Pictures/<userID>/<maAnPham>/thumb under the last segment of
 * its address.
 */
public class SetImageOfflinePageThumb extends ImageLoader<Page> {
	private final String maAnPham;

	public SetImageOfflinePageThumb(Activity activity, int width, String maAnPham) {
		super(activity, width);
		this.maAnPham = maAnPham;
	}

	@Override
	protected String key(Page p) {
		return p.getThumbUrl();
	}

	@Override
	protected Bitmap read(Page p) throws Exception {
		// Backslashes become slashes so the last segment is found either way: a\b\p1.jpg gives
		// p1.jpg, read from maAnPham/thumb/p1.jpg.
		String url = p.getThumbUrl().replace('\\', '/');
		byte[] data = readFile(new File(userFolder(), maAnPham + "/thumb/"
				+ url.substring(url.lastIndexOf('/') + 1)));
		return data == null ? null : decode(data);
	}
}
