package fensatec.android.utils;

import android.content.Context;
import android.graphics.Bitmap;

import fensatec.android.objects.AnPhamSapBao;

import java.io.File;

/**
 * Loads an issue's cover from getHinhDaiDien(), keeping it as the file getTenHinh() in
 * Pictures/<userID>/Images_AnPham; a kept cover is read from that file.
 */
public class SetImageOnline extends ImageLoader<AnPhamSapBao> {
	public SetImageOnline(Context context, int width) {
		super(context, width);
	}

	@Override
	protected String key(AnPhamSapBao ap) {
		return ap.getUserID() + "/" + ap.getMaAnPham();
	}

	@Override
	protected Bitmap read(AnPhamSapBao ap) throws Exception {
		File file = new File(new File(userFolder(), "Images_AnPham"), ap.getTenHinh());
		byte[] data = readFile(file);
		if (data == null && fetches() && ap.getHinhDaiDien() != null
				&& MyUtils.checkInternetConnection(context)) {
			data = fetch(ap.getHinhDaiDien());
			writeFile(file, data);
		}
		return data == null ? null : decode(data);
	}

	protected boolean fetches() {
		return true;
	}
}
