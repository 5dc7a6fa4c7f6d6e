/*
 * Adapts a list of pages into a vertical gallery of online thumbnails, one page per row with its
 * 1-based number, loaded through SetImageOnlinePageThumb. The constructor picks a thumbnail width
 * from the screen and saved screen type. It then downloads thumbnails in list order until one
 * decodes and takes the shared row height from that image's ratio. getBitmap performs the download
 * and a two-pass, subsampled decode, and it also backs SetImageTask, which loads a page's full
 * image into a view in the background. A static state value is kept for callers, and clearCache
 * releases the loader's cache.
 */
package fensatec.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fensatec.android.cache.Cache;
import fensatec.android.hesman.R;
import fensatec.android.objects.Page;
import fensatec.android.utils.SetImageOnlinePageThumb;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class MyGalleryAdapter_Online extends BaseAdapter {

	/**
	 * Static, so each new adapter replaces the inflater shared by every instance.
	 */
	private static LayoutInflater inflater = null;
	private ArrayList<Page> data;
	private SharedPreferences sp;
	private Activity activity;
	private int size;
	float density;
	int widthScreen, heightScreen;
	int widthImageView;
	int heightImageView;
	private MyObject obj;
	int orientation = 0;
	/**
	 * Static, so one value is shared by every instance; this class touches it only through the two
	 * accessors.
	 */
	private static int state = 0;
	private SetImageOnlinePageThumb setOnline;
	
	public static int getState() {
		return state;
	}
	public static void setState(int state) {
		MyGalleryAdapter_Online.state = state;
	}
	public MyGalleryAdapter_Online(Activity activity, ArrayList<Page> data) {
		this.activity = activity;
		this.data = data;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		widthScreen = activity.getWindowManager().getDefaultDisplay().getWidth();
		heightScreen = activity.getWindowManager().getDefaultDisplay().getHeight();
        orientation = activity.getWindowManager().getDefaultDisplay().getOrientation();
        orientation = Cache.changeOrientation(widthScreen, heightScreen);
		sp = activity.getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
		size = data.size();
		
		density = activity.getResources().getDisplayMetrics().density;

		// Type 0 gives a quarter and type 1 a third of the screen width. Type 2 takes an eighth of
		// the height when the orientation is neither 0 nor 180, and a sixth of the width
		// otherwise. For example, a 1080-wide screen with type 1 gives 360 px. Any other type
		// leaves the width at 0.
		if (sp.getInt("typeScreen", 0) == 0) {
			widthImageView = widthScreen / 4;			
		}else if (sp.getInt("typeScreen", 0) == 1) {
            widthImageView = widthScreen / 3;
		} else if (sp.getInt("typeScreen", 0) == 2) {
			if (orientation != Surface.ROTATION_0 && orientation != Surface.ROTATION_180) {
				widthImageView = heightScreen / 8;
        	} else {
        		widthImageView = widthScreen / 6;
        	}
			
		}
		setOnline = new SetImageOnlinePageThumb(activity, widthImageView);
		
		// Take the thumbnail height from the first page whose image loads
		for (Page p : data) {
			// Each attempt downloads on the calling thread, so construction waits until one page
			// decodes or every URL fails. An empty list or no success leaves the height at 0.
			Bitmap bitmap = getBitmap(p.getThumbUrl());
			if (bitmap == null)
				continue;
			int widthImage = bitmap.getWidth();
			int heightImage = bitmap.getHeight();
			// For example, a 300 x 450 thumbnail gives a ratio of 1.5, so a 360 px width becomes a
			// 540 px height.
			float r = (float)heightImage / widthImage;
			heightImageView = (int)(widthImageView * r);
			// The bitmap was needed only for its size, so it is freed right away.
			bitmap.recycle();
			break;
		}
	}

	@Override
	public int getCount() {
		return size;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		ViewHolder_Vertical holder = null;
		// Size and padding are set only on inflation, so a recycled row keeps those of the
		// position it was first built for.
		if (vi == null) {
			vi = inflater.inflate(R.layout.gallery_item, null);
			holder = new ViewHolder_Vertical();
			holder.image = (ImageView) vi.findViewById(R.id.GalleryImage);
			// The image is made 10 px shorter than the computed thumbnail height. With no height
			// found, it keeps the size set in the layout.
			if (heightImageView > 0) {
				android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widthImageView, heightImageView - 10);
				holder.image.setLayoutParams(lp);
			}
			holder.image.setAdjustViewBounds(true);
			holder.numberPageText = (TextView) vi.findViewById(R.id.numberPageText);
			// Raw pixels, not dp; even positions pad on the right and odd positions on the left.
			int pading = 20;
			if (position % 2 == 0) {
				holder.image.setPadding(0, 0, pading, 0);
				holder.numberPageText.setPadding(0, 0, pading, 0);
			} else if (position % 2 != 0) {
				holder.image.setPadding(pading, 0, 0, 0);
				holder.numberPageText.setPadding(pading, 0, 0, 0);
			}
			vi.setTag(holder);
		} else {
			holder = (ViewHolder_Vertical) vi.getTag();
		}
		// Guards positions past the current list, since getCount uses the size captured at
		// construction.
		if (position < data.size()) {
			Page p = data.get(position);
			if (p != null) {
				setOnline.download(p, holder.image);
				try {
					holder.numberPageText.setText(Integer.toString(position + 1));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return vi;
	}

	/**
	 * Downloads an image and decodes it at a sample size fitted to widthImageView. It returns null
	 * for a null URL or any failure. If URI conversion fails, the request stays null and the error
	 * ends in the catch below.
	 */
	private Bitmap getBitmap(String url) {

		Bitmap b = null;
		try {
			if (url != null) {
				// Backslashes become forward slashes before the URL is parsed.
				url = url.replace("\\", "/");
				URL aURL = new URL(url);
				URI uri = null;
				HttpGet httpRequest = null;
				try {
					uri = aURL.toURI();
					httpRequest = new HttpGet(uri);
				} catch (URISyntaxException ex) {
					ex.printStackTrace();
				}
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httpRequest);
				HttpEntity entity = response.getEntity();
				// Buffering the whole body lets the content be read twice, once for bounds and
				// once for the decode, and lets the client shut down before either read.
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						entity);
				httpclient.getConnectionManager().shutdown();
				InputStream is = bufHttpEntity.getContent();

			 	BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
			
				// This pass reads bounds only. For a 1200 x 1600 image and width 360, reqHeight is
				// 480 and the starting scale is round(1200 / 360) = 3. Since 1,920,000 / 9 =
				// 213,333 is below the cap of 345,600, scale 3 is kept.
				BitmapFactory.decodeStream(is, null, o);
				final int width_tmp = o.outWidth, height_tmp = o.outHeight;
				int scale = 1;
				float r = (float)height_tmp / width_tmp;
				int reqWidth = widthImageView;
				int reqHeight = (int)(reqWidth * r);
				if (height_tmp > reqHeight || width_tmp > reqWidth) {
					if (width_tmp > height_tmp) {
						scale = Math.round((float) height_tmp/ (float) reqHeight);
					} else {
						scale = Math.round((float) width_tmp / (float) (reqWidth));
					}
					float totalPixels = width_tmp * height_tmp;
					final float totalReqPixelsCap = (reqWidth) * (reqHeight) * 2;							
					// Keep the decoded size within twice the requested pixel count
					while (totalPixels / (scale*scale) > totalReqPixelsCap) {
						scale++;
					}
				}
				BitmapFactory.Options optLarge = new BitmapFactory.Options();
				optLarge.inJustDecodeBounds = false;
				optLarge.inDither = false;
				optLarge.inSampleSize = scale;
				// With no density scaling, the sample size alone sets the output size.
				optLarge.inScaled = false;
				optLarge.inPreferredConfig = Bitmap.Config.RGB_565;
				// The bounds pass consumed the stream, so a fresh one is taken from the buffered
				// entity.
				is.close();
				is = bufHttpEntity.getContent();
				b = BitmapFactory.decodeStream(is, null, optLarge);				
				is.close();	
			}
		} catch (ConnectTimeoutException c) {
			c.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Returns whatever URL.getContent yields for the address; malformed URLs and I/O failures
	 * propagate to the caller.
	 */
	public Object fetch(String address) throws MalformedURLException,
			IOException {
		URL url = new URL(address);
		return url.getContent();
	}

	/**
	 * Pairs a view with its page so both travel to SetImageTask as one parameter.
	 */
	private class MyObject {
		private ImageView image;
		private Page p;

		public MyObject(ImageView image, Page p) {
			this.image = image;
			this.p = p;
		}
	}

	/**
	 * Loads a page's full image off the UI thread and shows it on completion; a null result leaves
	 * the view unchanged. Only the first parameter is read.
	 */
	private class SetImageTask extends AsyncTask<MyObject, Void, Bitmap> {
		ImageView image;
		Page p;

		@Override
		protected Bitmap doInBackground(MyObject... params) {
			image = params[0].image;
			p = params[0].p;
			return getBitmap(p.getFullUrl());
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				image.setImageBitmap(result);
			}
		}
	}
	
	public static class ViewHolder_Vertical {
		public ImageView image;
		public TextView numberPageText;
	}
	
	public void clearCache() {
		// Does nothing if the loader is null.
		if (setOnline != null) {
			setOnline.clearCache();
		}
		
	}
}
