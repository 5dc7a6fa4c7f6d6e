/*
 * Supplies thumbnail grid cells whose images SetImageOnlinePageThumb fetches over the network.
 * Sideways, each row holds two pages, after a first row with a book picture and page index 0;
 * upright, each cell holds one page, and cell 0 is the book picture. The constructor fixes the
 * cell count and width from the screen and the stored typeScreen value. It then starts a
 * background task that downloads thumbnails until one decodes, derives the cell height from its
 * ratio and calls notifyDataSetChanged. A static state value is shared by all instances through
 * getState and setState.
 */
package fensatec.android.thumbnail;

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
import java.net.URL;
import java.util.ArrayList;

public class ThumbAdapter_Online extends BaseAdapter {
	private Activity activity;
	private ArrayList<Page> data;
	/**
	 * Static, so it is shared by every adapter and replaced by each constructor.
	 */
	private static LayoutInflater inflater = null;
	private int size;
	private SharedPreferences sp;
	int widthScreen;
	int heightScreen;
	int orientation = 0;
	float density;
	int widthImageView;
	int heightImageView;
	public SetImageOnlinePageThumb setOnline;
	/**
	 * Static, shared by every instance; starts at 0.
	 */
	private static int state = 0;

	public static class ViewHolder_Horizoltal {
		public ImageView image1;
		public TextView txtPage1;
		public ImageView image2;
		public TextView txtPage2;
	}

	public static class ViewHolder_Vertical {
		public ImageView image;
		public TextView txtPage;
	}

	public ThumbAdapter_Online(Activity a, ArrayList<Page> d) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		sp = activity.getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);

		widthScreen = activity.getWindowManager().getDefaultDisplay().getWidth();
		heightScreen = activity.getWindowManager().getDefaultDisplay().getHeight();
		orientation = activity.getWindowManager().getDefaultDisplay().getOrientation();
		orientation = Cache.changeOrientation(widthScreen, heightScreen);

		// For 7 pages, sideways gives 7/2+1 = 4 rows and upright 8 cells, the extra cell being the
		// book picture; an empty list still gives one row or cell.
		if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
			size = data.size() / 2 + 1;
		} else {
			size = data.size() + 1;
		}

		density = activity.getResources().getDisplayMetrics().density;

		// typeScreen 2 divides the usable width into eighths sideways and quarters upright, other
		// values into quarters and halves. For example, typeScreen 0 upright, 720 px wide at
		// density 2, gives (720 - 40) / 2 = 340 px.
		if (sp.getInt("typeScreen", 0) == 2) {
			if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
				widthImageView = (widthScreen - ((int) (20 * 2 * density))) / 8;
			} else {
				widthImageView = (widthScreen - ((int) (10 * 2 * density))) / 4;
			}
		} else {
			if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
				widthImageView = (widthScreen - ((int) (20 * 2 * density))) / 4;
			} else {
				widthImageView = (widthScreen - ((int) (10 * 2 * density))) / 2;
			}
		}

		setOnline = new SetImageOnlinePageThumb(activity, widthImageView);

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// the first thumbnail that loads sets the height of all image views
				for (Page p : data) {
					// Each attempt fetches the image over the network twice, off the main thread. If no
					// thumbnail decodes, heightImageView stays 0 and the layout sizes apply.
					Bitmap b = getBitmap(p.getThumbUrl());
					if (b != null) {
						int widthImage = b.getWidth();
						int heightImage = b.getHeight();

						float ratio = (float) heightImage / widthImage;
						heightImageView = (int) (widthImageView * ratio);

						// Only the size was needed, so the probe bitmap's pixel memory is freed at
						// once.
						b.recycle();
						b = null;
						break;
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Rows already drawn take the height now.
				notifyDataSetChanged();
			}
		}.execute();
	}

	public int getCount() {
		return size;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// Every call inflates a fresh row and ignores convertView, so no cell carries state from
		// another position and none needs resetting.
		View vi = inflater.inflate(R.layout.thumb_items, null);

		if (orientation != Surface.ROTATION_0 && orientation != Surface.ROTATION_180) {
			ViewHolder_Horizoltal holder;
			holder = new ViewHolder_Horizoltal();

			holder.image1 = (ImageView) vi.findViewById(R.id.imageItemMain1);
			holder.txtPage1 = (TextView) vi.findViewById(R.id.textItemMain1);
			holder.image2 = (ImageView) vi.findViewById(R.id.imageItemMain2);
			holder.txtPage2 = (TextView) vi.findViewById(R.id.textItemMain2);

			if (heightImageView > 0) {
				holder.image1.setLayoutParams(new LinearLayout.LayoutParams(widthImageView, heightImageView));
				holder.image2.setLayoutParams(new LinearLayout.LayoutParams(widthImageView, heightImageView));
			}

			holder.image1.setAdjustViewBounds(true);
			holder.image2.setAdjustViewBounds(true);

			vi.setTag(holder);
			// Row 0 puts the book picture on the left and page index 0, labelled 1, on the right.
			if (position == 0) {
				holder.image1.setImageResource(R.drawable.book);
				holder.txtPage1.setText(" ");

				Page p = data.get(position);
				if (p != null) {
					setOnline.download(p, holder.image2);
				}

				holder.txtPage2.setText((position + 1) + "");
			} else {
				// With an even count the last row, position count/2, has only a left page: with 6
				// pages, row 3 shows index 5 labelled 6, and the book picture on the right.
				if (data.size() % 2 == 0) { // tong chan
					if (position == data.size() / 2) {// vi tri ket thuc
						holder.image2.setImageResource(R.drawable.book);
						holder.txtPage2.setText(" ");

						Page p = data.get(position * 2 - 1);
						if (p != null) {
							setOnline.download(p, holder.image1);
						}

						holder.txtPage1.setText((position * 2) + "");
					} else {
						if (position * 2 - 1 < data.size()) {
							Page p = data.get(position * 2 - 1);
							if (p != null) {
								setOnline.download(p, holder.image1);
							}

							holder.txtPage1.setText((position * 2) + "");
						}
						if (position * 2 < data.size()) {
							Page p = data.get(position * 2);
							if (p != null) {
								setOnline.download(p, holder.image2);
							}

							holder.txtPage2.setText((position * 2 + 1) + "");
						}
					}
				} else { // tong le
					// With an odd count every later row is full: 7 pages end with row 3 holding
					// indices 5 and 6.
					if (position * 2 - 1 < data.size()) {
						Page p = data.get(position * 2 - 1);
						if (p != null) {
							setOnline.download(p, holder.image1);
						}

						holder.txtPage1.setText((position * 2) + "");
					}
					if (position * 2 < data.size()) {
						Page p = data.get(position * 2);
						if (p != null) {
							setOnline.download(p, holder.image2);
						}

						holder.txtPage2.setText((position * 2 + 1) + "");
					}
				}
			}
		} else {
			ViewHolder_Vertical holder;
			holder = new ViewHolder_Vertical();

			holder.image = (ImageView) vi.findViewById(R.id.imageItemMain1);
			holder.txtPage = (TextView) vi.findViewById(R.id.textItemMain1);

			if (heightImageView > 0) {
				holder.image.setLayoutParams(new LinearLayout.LayoutParams(widthImageView, heightImageView));
			}

			holder.image.setAdjustViewBounds(true);
			
			// Cells alternate a 20 px padding, on the right for odd positions and on the left for
			// even ones.
			if(position%2 != 0){
				holder.image.setPadding(0, 0, 20, 0);
			}else if (position%2 == 0) {
				holder.image.setPadding(20, 0, 0, 0);
			}

			vi.setTag(holder);

			if (position == 0) {
				holder.image.setImageResource(R.drawable.book);
				holder.txtPage.setText("");
			} else {
				// Cell k shows page index k-1 labelled k; the bound check keeps k-1 inside the
				// list.
				if (position < data.size() + 1) {
					Page p = data.get(position - 1);
					if (p != null) {
						setOnline.download(p, holder.image);
					}
					holder.txtPage.setText((position) + "");
				}
			}
		}

		return vi;
	}

	/**
	 * Reads the image at url twice. The bounds pass consumes the first stream, so a second fetch
	 * supplies the pixels, sampled as in the offline adapter. Any exception, including a content
	 * object that is not an InputStream, returns null.
	 */
	private Bitmap getBitmap(String url) {

		Bitmap bitmap = null;
		try {

			InputStream in1 = (InputStream) fetch(url);

			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in1, null, o);
			in1.close();
			int width_tmp = o.outWidth, height_tmp = o.outHeight;

			// For example, a 600 x 900 image and a 340 px cell give reqHeight 510 and scale
			// round(600/340) = 2. Then 540,000 / 4 is under 340*510*2 = 346,800, so 2 stays.
			float ratio = (float) height_tmp / width_tmp;

			int reqWidth = widthImageView;
			int reqHeight = (int) (widthImageView * ratio);

			int scale = 1;

			if (height_tmp > reqHeight || width_tmp > reqWidth) {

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
			o2.inPreferredConfig = Bitmap.Config.RGB_565;
			InputStream in = (InputStream) fetch(url);

			bitmap = BitmapFactory.decodeStream(in, null, o2);
			in.close();

		} catch (Exception e) {
		}
		return bitmap;
	}

	/**
	 * Returns whatever URL.getContent yields for the address; getBitmap casts it to an
	 * InputStream.
	 */
	public Object fetch(String address) throws MalformedURLException, IOException {
		URL url = new URL(address);
		return url.getContent();
	}

	public static int getState() {
		return state;
	}

	public static void setState(int state) {
		ThumbAdapter_Online.state = state;
	}
}
