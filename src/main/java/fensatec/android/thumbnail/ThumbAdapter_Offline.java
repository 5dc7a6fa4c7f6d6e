/*
 * Supplies the rows of the thumbnail grid from pictures stored on the device: row 0 shows the
 * first page alone in its right cell, and each later row shows two consecutive pages. The
 * constructor builds the userID/folderStr/thumb folder path and fixes the cell width from the
 * screen size and the stored typeScreen value. It gives that width to SetImageOfflinePageThumb,
 * which getView calls to fill each cell, and takes the cell height from the first page's image
 * ratio. Tapping a page broadcasts a thumb_to_swipe intent carrying a position and finishes the
 * hosting activity.
 */
package fensatec.android.thumbnail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

public class ThumbAdapter_Offline extends BaseAdapter {

	private Activity activity;
	private ArrayList<Page> data;
	/**
	 * Static, so it is shared by every adapter and replaced each time one is built.
	 */
	private static LayoutInflater inflater = null;
	private int size;
	File folder;
	private SharedPreferences sp;
	int widthScreen;
	int heightScreen;
	int orientation = 0;
	float density;
	int widthImageView;
	int heightImageView;
	/**
	 * Loads page images into cells; public so ThumbActivity.onDestroy can call its clearCache.
	 */
	public SetImageOfflinePageThumb setOffline;

	/**
	 * Holds the four views of one row so a recycled row skips the findViewById lookups.
	 */
	private static class MyViewHolder {
		public ImageView image1;
		public TextView txtPage1;
		public ImageView image2;
		public TextView txtPage2;
	}

	public ThumbAdapter_Offline(Activity a, ArrayList<Page> d, String folderStr) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		sp = activity.getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);

		// Each mkdirs below creates a missing level of userID, then folderStr, then thumb.
		folder = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "" + sp.getInt("userID", 0));

		if (!folder.exists()) {
			folder.mkdirs();
		}

		folder = new File(folder, folderStr);
		if (!folder.exists()) {
			folder.mkdirs();
		}

		folder = new File(folder, "thumb");
		if (!folder.exists()) {
			folder.mkdirs();
		}

		widthScreen = activity.getWindowManager().getDefaultDisplay().getWidth();
		heightScreen = activity.getWindowManager().getDefaultDisplay().getHeight();
		orientation = activity.getWindowManager().getDefaultDisplay().getOrientation();
		orientation = Cache.changeOrientation(widthScreen, heightScreen);

		// the first row holds only the cover, every other row two pages; no pages, no rows
		size = data.size() > 0 ? data.size() / 2 + 1 : 0;
		density = activity.getResources().getDisplayMetrics().density;

		// Cell width is a quarter of one screen side less a 20 dp or 10 dp margin on each side;
		// the default case measures the opposite side from the typeScreen 1 or 2 case. For
		// example, typeScreen 1 upright on a 720 px wide screen at density 2 gives (720 - 40) / 4
		// = 170 px.
		if ((sp.getInt("typeScreen", 0) != 2)
				&& (sp.getInt("typeScreen", 0) != 1)) {
			if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
				widthImageView = (widthScreen - ((int) (20 * 2 * density))) / 4;
			} else {
				widthImageView = (heightScreen - ((int) (20 * 2 * density))) / 4;
			}
		} else {
			if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
				widthImageView = (heightScreen - ((int) (10 * 2 * density))) / 4;
			} else {
				widthImageView = (widthScreen - ((int) (10 * 2 * density))) / 4;
			}
		}

		setOffline = new SetImageOfflinePageThumb(activity, widthImageView, folderStr);
		createHeightImage();
	}

	/**
	 * Uses the first page's thumbnail ratio, trying the stored file first and the online image
	 * when that ratio is 0; width 170 and ratio 1.4 give a height of 238. With no pages or a null
	 * first page, the height stays 0 and getView keeps the layout's own sizes.
	 */
	private void createHeightImage() {
		if (data.size() > 0) {
			Page page = data.get(0);
			if (page != null) {
				double ratio = 0.0;
				ratio = MyUtils.getRatioImageOffline(page.getThumbUrl(), activity, sp.getInt("userID", 0)
						+ "", page.getMaAnPham());

				if (ratio == 0) {
					ratio = MyUtils.getRatioImageOnline(page.getThumbUrl(), activity);
				}

				heightImageView = (int) (widthImageView * ratio);
			}
		}
	}

	public int getCount() {
		return size;
	}

	/**
	 * Items are addressed by row only; getView works out the page indices.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		MyViewHolder holder;
		// Cell sizes are set only when a row view is first inflated; a recycled row keeps them.
		if (vi == null) {
			holder = new MyViewHolder();
			vi = inflater.inflate(R.layout.thumb_items, null);

			holder.image1 = (ImageView) vi.findViewById(R.id.imageItemMain1);
			holder.txtPage1 = (TextView) vi.findViewById(R.id.textItemMain1);
			holder.image2 = (ImageView) vi.findViewById(R.id.imageItemMain2);
			holder.txtPage2 = (TextView) vi.findViewById(R.id.textItemMain2);

			if (heightImageView > 0) {
				holder.image1.setLayoutParams(new LinearLayout.LayoutParams(widthImageView, heightImageView));
				holder.image2.setLayoutParams(new LinearLayout.LayoutParams(widthImageView, heightImageView));
			}

			vi.setTag(holder);
		} else {
			holder = (MyViewHolder) vi.getTag();
		}

		// Row 0 leaves the left cell blank and untappable and puts page index 0, labelled 1, on
		// the right. The reset matters because the row view may have been recycled from a later
		// row.
		if (position == 0) {
			if (heightImageView > 0) {
				holder.image1.setLayoutParams(new LinearLayout.LayoutParams(widthImageView, heightImageView));
			}
			holder.image1.setImageBitmap(null);
			holder.image1.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
			holder.image1.setOnClickListener(null);
			holder.txtPage1.setText(" ");

			holder.txtPage2.setText((position + 1) + "");

			Page p = data.get(position);
			if (p != null) {
				setOffline.download(p, holder.image2);
			}

			holder.image2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent iu = new Intent("thumb_to_swipe");
					// Both branches send the row position, which for row 0 equals page index 0.
					if (orientation != Surface.ROTATION_0 && orientation != Surface.ROTATION_180) {
						iu.putExtra("vitri", position);
						activity.sendBroadcast(iu);
						activity.finish();
					} else {
						iu.putExtra("vitri", position);
						activity.sendBroadcast(iu);
						activity.finish();
					}
				}
			});
		} else {
			// Row r shows page indices 2r-1 on the left and 2r on the right, labelled 2r and 2r+1;
			// row 2 shows indices 3 and 4, labelled 4 and 5.
			if (position * 2 - 1 < data.size()) {
				Page p = data.get(position * 2 - 1);
				// A null page leaves the image and tap handler as the recycled view had them,
				// though the label below is still set.
				if (p != null) {
					final int viTri = position * 2 - 1;
					setOffline.download(p, holder.image1);

					holder.image1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent iu = new Intent("thumb_to_swipe");
							// Sideways the broadcast carries the row number, upright the page
							// index of this cell.
							if (orientation != Surface.ROTATION_0 && orientation != Surface.ROTATION_180) {
								iu.putExtra("vitri", position);
								activity.sendBroadcast(iu);
								activity.finish();
							} else {
								iu.putExtra("vitri", viTri);
								activity.sendBroadcast(iu);
								activity.finish();
							}
						}
					});
				}

				holder.txtPage1.setText((position * 2) + "");
			}
			if (position * 2 < data.size()) {
				Page p = data.get(position * 2);
				if (p != null) {
					final int viTri = position * 2;
					setOffline.download(p, holder.image2);

					holder.image2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent iu = new Intent("thumb_to_swipe");
							if (orientation != Surface.ROTATION_0 && orientation != Surface.ROTATION_180) {
								iu.putExtra("vitri", position);
								activity.sendBroadcast(iu);
								activity.finish();
							} else {
								iu.putExtra("vitri", viTri);
								activity.sendBroadcast(iu);
								activity.finish();
							}
						}
					});
				}

				holder.txtPage2.setText((position * 2 + 1) + "");
			} else {
				// The last row of an even page count has no right page: a recycled view's cell
				// is emptied.
				holder.image2.setImageBitmap(null);
				holder.image2.setOnClickListener(null);
				holder.txtPage2.setText(" ");
			}
		}

		return vi;
	}

	/**
	 * Decodes a stored image at reduced size: a first pass reads only its bounds, then a sample
	 * size near the cell width is chosen. A 1200 x 1600 file with a 170 px cell gives reqHeight
	 * 226 and scale round(1200/170) = 7. Then 1,920,000 / 49 is under the cap of 170*226*2 =
	 * 76,840, so 7 is kept.
	 */
	private Bitmap createBitmap(File file) {
		Bitmap bmp = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new FileInputStream(file), null, o);
			int width_tmp = o.outWidth, height_tmp = o.outHeight;

			float ratio = (float) height_tmp / width_tmp;

			int reqWidth = widthImageView;
			int reqHeight = (int) (widthImageView * ratio);

			int scale = 1;

			if (height_tmp > reqHeight || width_tmp > reqWidth) {

				// The shorter side sets the first scale; the loop then raises it until the pixel
				// count is at most twice the target area.
				if (width_tmp > height_tmp) {
					scale = Math.round((float) height_tmp / reqHeight);
				} else {
					scale = Math.round((float) width_tmp / reqWidth);
				}

				float totalPixels = width_tmp * height_tmp;

				final float totalReqPixelsCap = reqWidth * reqHeight * 2;

				while (totalPixels / (scale * scale) > totalReqPixelsCap) {
					scale++;
				}
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			o2.inJustDecodeBounds = false;
			o2.inDither = false;
			// RGB_565 stores two bytes per pixel, half of ARGB_8888.
			o2.inPreferredConfig = Bitmap.Config.RGB_565;
			bmp = BitmapFactory.decodeStream(new FileInputStream(file), null, o2);

		} catch (FileNotFoundException e) {
		} catch (OutOfMemoryError e) {
			System.gc();
			e.printStackTrace();
		}
		return bmp;
	}
}
