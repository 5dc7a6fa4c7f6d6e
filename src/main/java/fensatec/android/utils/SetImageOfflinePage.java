/*
 * Reads one downloaded page for an ImageLoader: the key joins the folder and the page's file name,
 * and read decrypts that file from userFolder()/folder with the AESCrypt built in the constructor,
 * at the loader's width.
 */
package fensatec.android.utils;

import android.content.Context;
import android.graphics.Bitmap;

import fensatec.android.cryptography.AESCrypt;
import fensatec.android.objects.Page;

import java.io.File;

/** Loads a downloaded page of Pictures/<userID>/<folder>, decrypted with AESCrypt. */
public class SetImageOfflinePage extends ImageLoader<Page> {
	private final String folder;
	private final AESCrypt aes;

	public SetImageOfflinePage(Context context, int width, String folder) {
		super(context, width);
		this.folder = folder;
		aes = new AESCrypt(context);
	}

	@Override
	protected String key(Page p) {
		return folder + "/" + p.getTenHinhFull();
	}

	@Override
	protected Bitmap read(Page p) {
		return aes.decryptBitmap(new File(new File(userFolder(), folder), p.getTenHinhFull()), width);
	}
}
