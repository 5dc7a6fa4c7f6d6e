/*
 * Adapts a list of pages into a vertical gallery of offline thumbnails, one page per row, each
 * labelled with its 1-based page number. The constructor prepares a per-user, per-publication
 * thumb folder on external storage. It then picks a thumbnail width from the screen and the saved
 * screen type and hands that width to the SetImageOfflinePageThumb loader. The height is derived
 * once from the first page's image ratio, so every row shares the same size. getView inflates or
 * recycles rows and asks the loader to fill each image, and clearCache releases the loader's
 * cache.
 */
package fensatec.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.TypedValue;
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
import fensatec.android.utils.MyUtils;
import fensatec.android.utils.SetImageOfflinePageThumb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class MyGalleryAdapter extends BaseAdapter {

	/**
	 * Static, so each new adapter replaces the inflater shared by every instance of this class.
	 */
	private static LayoutInflater inflater = null;
	private ArrayList<Page> data;
	private SharedPreferences sp;
	private Activity activity;
	/**
	 * Page count captured in the constructor; later changes to data do not change getCount.
	 */
	private int size;
	float density;
	int widthScreen, heightScreen;
	public SetImageOfflinePageThumb setOffline;
	File folder;
	int widthImageView;
	int heightImageView;
	float r = 0F;
	int orientation = 0;
	/**
	 * Builds <pictures dir>/<userID>/<maAnPham>/thumb, creating each missing level; userID falls
	 * back to 0 when none is stored.
	 */
	public MyGalleryAdapter(Activity activity, ArrayList<Page> data,
			String maAnPham) {
		this.activity = activity;
		this.data = data;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		sp = activity.getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
		File f = new File(
				activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				sp.getInt("userID", 0) + "");
		if (!f.exists())
			f.mkdirs();

		f = new File(f, maAnPham);
		if (!f.exists())
			f.mkdirs();

		f = new File(f, "thumb");
		if (!f.exists())
			f.mkdirs();

		folder = f;

		widthScreen = activity.getWindowManager().getDefaultDisplay().getWidth();
		heightScreen = activity.getWindowManager().getDefaultDisplay().getHeight();
        orientation = activity.getWindowManager().getDefaultDisplay().getOrientation();
        // The value from Cache.changeOrientation, computed from width and height, replaces the one
        // the display reported.
        orientation = Cache.changeOrientation(widthScreen, heightScreen);
		size = data.size();
		
		density = activity.getResources().getDisplayMetrics().density;

		// Types 0, 1 and 2 divide the screen width by four, five or six, or the height when the
		// orientation is neither 0 nor 180. For example, a 1080-wide screen with type 1 gives 1080
		// / 5 = 216 px. Any other type leaves the width at 0.
		if (sp.getInt("typeScreen", 0) == 0) {
			if (orientation != Surface.ROTATION_0 && orientation != Surface.ROTATION_180) {
                widthImageView = heightScreen / 4;
            } else {
                widthImageView = widthScreen / 4;
            }			
		}else if (sp.getInt("typeScreen", 0) == 1) {
            if (orientation != Surface.ROTATION_0 && orientation != Surface.ROTATION_180) {
                widthImageView = heightScreen / 5;
            } else {
                widthImageView = widthScreen / 5;
            }
		} else if (sp.getInt("typeScreen", 0) == 2) {
			if (orientation != Surface.ROTATION_0 && orientation != Surface.ROTATION_180) {
                widthImageView = heightScreen / 6;
            } else {
                widthImageView = widthScreen / 6;
            }
			
		}
		// The loader receives the final width, so this must follow the width selection.
		setOffline = new SetImageOfflinePageThumb(activity, widthImageView, maAnPham);
		
		// Depends on widthImageView, so it runs last.
		createHeightImage();

	}
	
	/**
	 * Sets the shared height from the first page's height-to-width ratio, trying the local
	 * thumbnail first. For example, width 216 and ratio 1.5 give 324 px. An empty list, a null
	 * first page, or a ratio of 0 from both sources leaves the height at 0.
	 */
	private void createHeightImage() {
		if (data.size() > 0) {
			Page p = data.get(0);
			if (p != null) {
				double r = MyUtils.getRatioImageOffline(p.getThumbUrl(),
						activity, sp.getInt("userID", 0) + "", p.getMaAnPham());
				// Fall back to the online thumbnail when no local copy gives a ratio
				if (r == 0) {
					r = MyUtils.getRatioImageOnline(p.getThumbUrl(), activity);
				}
				heightImageView = (int) (widthImageView * r);
			}
			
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

	/**
	 * Converts dp to pixels using the display metrics; 10 dp at density 2.0 gives 20 px.
	 */
	private int getPixel(int dp) {
		Resources r = activity.getResources();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, r.getDisplayMetrics());
		return px;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder_Vertical holder = null;
		// Size and margins are applied only when a row is inflated, so a recycled row keeps those
		// of the position it was first built for.
		if (vi == null) {
			try {
				vi = inflater.inflate(R.layout.gallery_item, null);
				holder = new ViewHolder_Vertical();
				holder.image = (ImageView) vi
						.findViewById(R.id.GalleryImage);

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widthImageView, heightImageView);			
				holder.image.setLayoutParams(lp);
				
				holder.numberPage = (TextView) vi.findViewById(R.id.numberPageText);
				int paddingForImg = 0, pading = getPixel(10);
				// The first row gets margins on both sides, odd rows on the left only and even
				// rows on the right only.
				if (position == 0) {
					lp.setMargins(pading, 0, pading, 0);
					holder.image.setLayoutParams(lp);
					holder.image.setPadding(0, 0, paddingForImg, 0);
					holder.numberPage.setPadding(0, 0, paddingForImg, 0);
				} else {
					if (position % 2 != 0) {
						lp.setMargins(pading, 0, 0, 0);
						holder.image.setLayoutParams(lp);
						holder.image.setPadding(0, 0, paddingForImg, 0);
						holder.numberPage.setPadding(0, 0, paddingForImg, 0);
					} else if (position % 2 == 0) {
						lp.setMargins(0, 0, pading, 0);
						holder.image.setLayoutParams(lp);
						holder.image.setPadding(paddingForImg, 0, 0, 0);
						holder.numberPage.setPadding(paddingForImg, 0, 0, 0);
					}
				}
				vi.setTag(holder);
			} catch (Exception e) {
				e.printStackTrace();
				// With the holder dropped, nothing is bound below and the row is returned as it
				// stands.
				holder = null;
			}
		} else {
			holder = (ViewHolder_Vertical) vi.getTag();
		}
		// Guards positions past the current list, since getCount uses the size captured at
		// construction.
		if (position < data.size()) {
			if (holder != null) {
				Page p = data.get(position);
				if (p != null) {	
					setOffline.download(p, holder.image);
					try {
						holder.numberPage.setText(Integer.toString(position + 1));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}				
			}	
		}
		return vi;
	}

	/**
	 * Decodes a file at a sample size near the thumbnail width. With a 1200 x 1600 image and width
	 * 270, reqHeight is 360 and the starting scale is round(1200 / 270) = 4. Since 1,920,000 / 16
	 * = 120,000 is below the cap of 194,400, scale 4 stays. A missing file returns null.
	 */
	private Bitmap createBitmap(File f) {
		Bitmap b = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// This pass reads only the dimensions; the file is opened again for the real decode.
			o.inJustDecodeBounds = true;
			
			BitmapFactory.decodeStream(new FileInputStream(f), null, o);
			final int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			float r = (float)height_tmp / width_tmp;
			int reqWidth = widthImageView;
			int reqHeight = (int)(reqWidth * r);
			if (height_tmp > reqHeight || width_tmp > reqWidth) {
				if (width_tmp > height_tmp) {
					scale = Math.round((float) height_tmp / (float) reqHeight);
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
			o.inSampleSize = scale;
			o.inJustDecodeBounds = false;
			o.inDither = false;
			// RGB_565 stores two bytes per pixel and has no alpha.
			o.inPreferredConfig = Bitmap.Config.RGB_565;
			b = BitmapFactory.decodeStream(new FileInputStream(f), null, o);			
		} catch (FileNotFoundException e) {
		}
		return b;
	}

	public static class ViewHolder_Vertical {
		public ImageView image;
		public TextView numberPage;
	}
	
	/**
	 * Does nothing if the loader is null.
	 */
	public void clearCache() {
		if (setOffline != null) 
			setOffline.clearCache();
	}
}
