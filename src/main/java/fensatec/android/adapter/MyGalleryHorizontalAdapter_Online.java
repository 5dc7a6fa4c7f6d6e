package fensatec.android.adapter;

import android.app.Activity;

import fensatec.android.objects.Page;
import fensatec.android.utils.SetImageOnlinePageThumb;

import java.util.ArrayList;

/**
 * The preview's two-page thumbnail strip: MyGalleryHorizontalAdapter with the thumbnails fetched
 * from their addresses.
 */
public class MyGalleryHorizontalAdapter_Online extends MyGalleryHorizontalAdapter {
	public MyGalleryHorizontalAdapter_Online(Activity activity, ArrayList<Page> data) {
		super(activity, data, data.isEmpty() ? "0" : String.valueOf(data.get(0).getMaAnPham()));
		setOffline = new SetImageOnlinePageThumb(activity, widthImageView);
	}
}
