/*
 * Fetches and decodes a page thumbnail from its address when a connection is reported, otherwise
 * returns null; it keeps the parent's key and passes a null maAnPham.
 */
package fensatec.android.utils;

import android.app.Activity;
import android.graphics.Bitmap;

import fensatec.android.objects.Page;

/** Loads a page thumbnail from its address. */
public class SetImageOnlinePageThumb extends SetImageOfflinePageThumb {
	public SetImageOnlinePageThumb(Activity activity, int width) {
		super(activity, width, null);
	}

	@Override
	protected Bitmap read(Page p) throws Exception {
		return MyUtils.checkInternetConnection(context) ? decode(fetch(p.getThumbUrl())) : null;
	}
}
