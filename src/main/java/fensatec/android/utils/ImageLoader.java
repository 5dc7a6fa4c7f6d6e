/*
 * Subclasses supply key and read. download checks the memory cache and records the key as the
 * view's latest request. On a miss it reads on the thread pool, caches the result and sets it only
 * if the view still waits for that key. The static helpers read streams, addresses and files for
 * read, and userFolder places files per stored user id.
 */
package fensatec.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * What the image loaders share: an item's image is read off the main thread at about the width
 * given, kept in memory, and set into the ImageView unless the view was given another item since.
 */
abstract class ImageLoader<T> {
	protected final Context context;
	protected final int width;
	/**
	 * Budget is an eighth of the heap's maximum in bytes, capped at Integer.MAX_VALUE. With a 64
	 * MB heap it is 8 MB, so one 1000×1500 ARGB_8888 bitmap (4000 × 1500 = 6,000,000 bytes) fits
	 * and a second evicts it.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};
	/**
	 * Weak keys let views no longer used elsewhere be collected; each value is the key last asked
	 * for that view.
	 */
	private final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();

	ImageLoader(Context context, int width) {
		this.context = context;
		this.width = width;
	}

	protected abstract String key(T item);

	protected abstract Bitmap read(T item) throws Exception;

	public void download(final T item, final ImageView view) {
		final String key = key(item);
		Bitmap cached = cache.get(key);
		// Recorded even on a cache hit, so an older task still running for this view sees another
		// key and leaves the view alone.
		pending.put(view, key);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					return read(item);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// A failed read leaves the view unchanged and caches nothing, so the next download
				// tries again.
				if (bitmap == null)
					return;
				cache.put(key, bitmap);
				if (key.equals(pending.get(view)))
					view.setImageBitmap(bitmap);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void clearCache() {
		cache.evictAll();
	}

	protected Bitmap decode(byte[] data) {
		return MyUtils.decodeBitmap(data, width);
	}

	protected static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Utils.CopyStream(in, out);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	protected static byte[] fetch(String url) throws IOException {
		return readAll(new URL(url.replace('\\', '/')).openStream());
	}

	protected static byte[] readFile(File file) throws IOException {
		// Returns null for a missing file instead of throwing.
		return file.exists() ? readAll(new FileInputStream(file)) : null;
	}

	protected static void writeFile(File file, byte[] data) throws IOException {
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/** The user's folder under the app's external Pictures. */
	protected File userFolder() {
		// The folder is "0" when no user id is stored.
		return new File(context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES),
				String.valueOf(context.getSharedPreferences("MyFileRef", Context.MODE_PRIVATE).getInt("userID", 0)));
	}
}
