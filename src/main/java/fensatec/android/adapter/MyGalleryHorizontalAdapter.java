/*
 * Adapts a list of pages into a gallery of two-page spreads of offline thumbnails, each row
 * showing up to two pages with their 1-based numbers. The constructor prepares a per-user,
 * per-publication thumb folder and picks a thumbnail width from the screen and saved screen type.
 * It creates the SetImageOfflinePageThumb loader with that width and takes a shared height from
 * the first page's ratio. getView maps each row to its page indices and asks the loader to fill
 * the left and right images, and clearCache releases the loader's cache.
 */
package fensatec.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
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

public class MyGalleryHorizontalAdapter extends BaseAdapter {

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
	public SetImageOfflinePageThumb setOffline;
	File folder;
	int widthImageView;
	int heightImageView;
	int orientation = 0;

	/**
	 * Builds <pictures dir>/<userID>/<maAnPham>/thumb, creating each missing level; userID falls
	 * back to 0 when none is stored.
	 */
	public MyGalleryHorizontalAdapter(Activity activity, ArrayList<Page> data,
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
		// One row for the cover plus one per pair. For example, 6 pages give 6/2 + 1 = 4 rows:
		// [–,1], [2,3], [4,5], [6,–], and 5 pages give 3 rows: [–,1], [2,3], [4,5]. No pages give
		// no rows.
		size = data.size() > 0 ? data.size()/2 + 1 : 0;
		
		density = activity.getResources().getDisplayMetrics().density;

		// Types 0, 1 and 2 divide the screen width by four, five or six, or the height when the
		// orientation is neither 0 nor 180. For example, a 1080-wide screen with type 2 gives 180
		// px. Any other type leaves the width at 0.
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder_Horizoltal holder = null;
		// Sizing is applied only on inflation and only when a height was found; otherwise both
		// images keep the layout's size.
		if (vi == null) {
			try {
				vi = inflater.inflate(R.layout.gallery_item, null);
				holder = new ViewHolder_Horizoltal();
				holder.image1 = (ImageView) vi
						.findViewById(R.id.GalleryImage1);
				holder.image2 = (ImageView) vi
						.findViewById(R.id.GalleryImage2);
				holder.text1 = (TextView) vi.findViewById(R.id.numberPageText1);
				holder.text2 = (TextView) vi.findViewById(R.id.numberPageText2);
				// Labels start blank until the row is bound below.
				holder.text1.setText(" ");
				holder.text2.setText(" ");
				if (heightImageView > 0) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widthImageView, heightImageView);		
					if (holder.image1 != null)
						holder.image1.setLayoutParams(lp);
					if (holder.image2 != null)
						holder.image2.setLayoutParams(lp);
				}
				
				vi.setTag(holder);
			} catch (Exception e) {
				e.printStackTrace();
				// With the holder dropped, nothing is bound below and the row is returned as it
				// stands.
				holder = null;
			}
		} else {
			holder = (ViewHolder_Horizoltal) vi.getTag();
		}
		// The first page stands alone on the right; later pages are shown in pairs
		if (size > 0) {
			if (holder != null) {
				// Rows are recycled, so row 0 clears the left slot and its label before showing
				// page 1 on the right.
				if (position == 0) {
					Page p = data.get(0);
					if (p != null) {
						holder.image1.setImageBitmap(null);
						holder.text1.setText("");
						setOffline.download(p, holder.image2);
						holder.text2.setText(Integer.toString(position + 1));
					}
				} else if (position == getCount() - 1) {
					// The last row puts index position*2 - 1 on the left, labelled position*2.
					// With 6 pages the last row is 3, so index 5 shows as page 6 and the right
					// slot is cleared.
					holder.image2.setImageBitmap(null);
					holder.text2.setText("");
					Page p = data.get((position * 2) - 1);
					if (p != null) {
						setOffline.download(p, holder.image1);
						holder.text1.setText(Integer.toString(position * 2));
					}
					// With an odd page count the last row holds a pair.
					if (position * 2 < data.size()) {
						Page pp = data.get(position * 2);
						if (pp != null) {
							setOffline.download(pp, holder.image2);
							holder.text2.setText(Integer.toString(position * 2 + 1));
						}
					}
				} else {
					// Middle rows show indices position*2 - 1 and position*2 as pages position*2
					// and position*2 + 1, so row 1 holds pages 2 and 3. The bounds checks skip a
					// slot past the end of the list.
					if (position * 2 - 1 < data.size()) {
						Page p = data.get((position * 2) - 1);
						if (p != null) {
							setOffline.download(p, holder.image1);
							holder.text1.setText(Integer.toString(position * 2));
						}
					}
					if (position * 2 < data.size()) {
						Page pp = data.get(position * 2);
						if (pp != null) {
							setOffline.download(pp, holder.image2);
							holder.text2.setText(Integer.toString(position * 2 + 1));
						}
					}

				}

			}	
		}
		return vi;
	}

	/**
	 * Decodes a file at a sample size near the thumbnail width. For a 1600 x 1200 image and width
	 * 216, reqHeight is 162, and since the image is wider than tall the starting scale is
	 * round(1200 / 162) = 7. Since 1,920,000 / 49 = 39,184 is below the cap of 69,984, scale 7
	 * stays. A missing file returns null.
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
			
			// A fresh Options object carries only the sample size and color settings into the full
			// decode.
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = scale;
			opt.inJustDecodeBounds = false;
			opt.inDither = false;
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			b = BitmapFactory.decodeStream(new FileInputStream(f), null, opt);			
		} catch (FileNotFoundException e) {
		}
		return b;
	}

	public static class ViewHolder_Horizoltal {
		public ImageView image1;
		public ImageView image2;
		public TextView text1;
		public TextView text2;
	}
	
	public void clearCache() {
		// Does nothing if the loader is null.
		if (setOffline != null) 
			setOffline.clearCache();
	}
}
