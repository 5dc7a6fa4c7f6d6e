/*
 * Shows one tab of AnPhamSapBao items as a list of rows, four items per row, each row drawn over
 * one shared background bitmap, and sends taps either to TaiThongTinActivity or to OrderActivity.
 * mContent chooses the source. The first TestFragmentAdapter.CONTENT entry reads the current
 * userID's items from Database and adds a leading cover tile. The other entries fetch a list from
 * WebServices in an AsyncTask and swap it into arrayAnPham on the UI thread. Sizes are worked out
 * in onCreate from the screen width and the decoded drawables, and the first item's image ratio
 * can later reset heightImage. A BroadcastReceiver registered in onCreate and unregistered in
 * onDestroy reloads lists, opens the reader or shows a notice when the ACTION_ constants are
 * broadcast.
 */
package fensatec.android.indicator;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fensatec.android.activity.OrderActivity;
import fensatec.android.activity.TaiThongTinActivity;
import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.hesman.R;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.Page;
import fensatec.android.objects.TOC;
import fensatec.android.show.SimpleViewPagerActivity;
import fensatec.android.utils.MyUtils;
import fensatec.android.utils.SetImageOffline;
import fensatec.android.utils.SetImageOnline;
import fensatec.android.utils.Utils;
import fensatec.android.utils.WebServices;
import fensatec.android.widgets.MyProgressDialog;
import fensatec.android.xmlpaser.UtilsPaser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * All state lives in the fragment's fields and is shared by the adapters, the AsyncTasks and the
 * receiver. Background work only reads arrayAnPham, widthImage and heightImage or replaces them by
 * reference. The shown list is swapped in onPostExecute, except in the first-tab load in
 * onCreateView, whose doInBackground assigns it directly.
 */
public final class ActivityFragments extends Fragment {
	public static final String ACTION_BACK_PRESSED = "ACTION_BACK_PRESSED";
	public static final String ACTION_DOC_TRUYEN_KE_TIEP = "ACTION_DOC_TRUYEN_KE_TIEP";
	public static final String ACTION_REFRESH_LIST = "ACTION_REFRESH_LIST";
	public static final String ACTION_RE_CONNECT = "ACTION_RE_CONNECT";
	public static final String ACTION_SHOW_THONG_BAO = "ACTION_SHOW_THONG_BAO";
	public static final String ACTION_REFRESH_TRUYEN_MOI_NHAT = "ACTION_REFRESH_TRUYEN_MOI_NHAT";
	public static final String ONLY_LOAD = "ONLY_LOAD";
	/**
	 * Per-user image folder, built as <external Pictures dir>/<userID>/Images_AnPham. It is
	 * rebuilt on ACTION_REFRESH_LIST because the userID stored in preferences may have changed
	 * since onCreate.
	 */
	private File cacheDir;
	private static final String KEY_CONTENT = "TestFragment:Content";
	/**
	 * Chooses which list this instance shows by comparing against the TestFragmentAdapter.CONTENT
	 * entries. newInstance sets it directly rather than through fragment arguments, so after the
	 * fragment is recreated its value comes only from the KEY_CONTENT entry in the saved state.
	 */
	private String mContent = "???";
	private LayoutInflater inflater;
	private SharedPreferences sp;
	private SetImageOnline setImageOnline;
	private SetImageOffline setImageOffline;
	private ClickTask clickTask;
	private WebServices services;
	/**
	 * The list every adapter reads. TruyenCuaToiAdapter2 puts it after one cover slot, so item i
	 * sits at grid slot i+1. The other adapters put item i at slot i.
	 */
	ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<>();
	private ListView lv;
	private int widthImage;
	private int widthScreen;
	private int heightScreen;
	private int widthBackground;
	private int heightBackground;
	private Bitmap bg_bitmap = null;
	private Bitmap cover_bitmap = null;
	private int[] images = {};
	private Database db;
	private ArrayList<Page> arrayPage = new ArrayList<>();
	private ArrayList<TOC> listToc = new ArrayList<>();
	private File folder = null;
	private File folder_thumb = null;
	private TaiThongTinTask thongTinTask = null;
	private BroadcastReceiver receiver = null;
	/**
	 * Tile height in pixels. onCreate sets it and initCover recomputes it, and the list loads may
	 * reset it from the first item's aspect ratio. When it is 0 or less, the adapters keep each
	 * layout's own size for the tiles.
	 */
	private int heightImage;
	/**
	 * Progress dialog shared by TaiThongTinTask and the refresh task in the receiver. Each one
	 * dismisses it and nulls it when done, so a dialog left over from an earlier run is closed
	 * before a new one is shown.
	 */
	private MyProgressDialog dialog = null;
	private int orientation;
	private int widthIcon;

	/**
	 * Converts a dp value to whole pixels with the display density; the cast truncates. For
	 * example, 155 dp at density 2.0 gives 310, and at density 1.5 gives 232 (232.5 truncated).
	 */
	private int getPixel(int value){
		return  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	/**
	 * mContent must match one of the TestFragmentAdapter.CONTENT strings, or onCreateView falls
	 * through to the final else and runs TruyenMienPhiTask.
	 */
	public static ActivityFragments newInstance(String content) {
		ActivityFragments fragment = new ActivityFragments();
		fragment.mContent = content;
		return fragment;
	}

	/**
	 * The order of these steps matters. widthImage and widthBackground must be set before
	 * initBackground and initCover use them to size the decoded bitmaps. SetImageOnline and
	 * SetImageOffline receive widthImage at construction. The receiver is registered here and
	 * unregistered in onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Restores the tab choice saved by onSaveInstanceState, overriding the "???" default when
		// the system recreates the fragment.
		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}
		db = Database.getInstance(getActivity());
		services = new WebServices(getActivity());
		sp = getActivity().getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);


		// A missing "userID" preference falls back to 0, so images are then stored under a folder
		// named "0".
		cacheDir = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), sp.getInt("userID",0)+"");
		if(!cacheDir.exists()){
			cacheDir.mkdirs();
		}
		cacheDir = new File(cacheDir, "Images_AnPham");
		if(!cacheDir.exists()){
			cacheDir.mkdirs();
		}

		// These dp-based sizes are provisional. widthImage is replaced below by one fifth of the
		// screen width, and heightImage is recomputed by initCover.
		widthImage=getPixel(155);
		heightImage = getPixel(217);

		// Raw display size in pixels for the current orientation. The tile and background widths
		// below are derived from the width.
		widthScreen = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		heightScreen = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		orientation = getActivity().getWindowManager().getDefaultDisplay().getOrientation();
		//chia 5 để ra kích thước bề rộng của hình ảnh 5 là phù hợp nhất
		if(sp.getInt("typeScreen", 0)==0){
			// Every typeScreen branch sets the same values. For example, a 1080 px wide screen
			// gives 216 px tiles, and the row background spans the full width.
			widthImage = widthScreen/5;
			widthBackground = widthScreen;
		}else if (sp.getInt("typeScreen", 0)==1) {
			widthImage=widthScreen/5;
			widthBackground = widthScreen;
		}
		else{
			widthImage=widthScreen/5;
			widthBackground = widthScreen;
		}

		// Size of the small overlay icon on each TruyenMoiNhatAdapter tile. With 216 px tiles it
		// is 72 px square.
		widthIcon=widthImage/3;

		setImageOnline = new SetImageOnline(getActivity(), widthImage);
		setImageOffline = new SetImageOffline(getActivity(), widthImage);
		registerReceiver();
		initBackground();
		initCover();
	}

	/**
	 * Decodes the row background drawable scaled down to about widthBackground wide.
	 * heightBackground is set from the drawable's own height/width ratio, and the adapters use
	 * that height for every row background.
	 */
	private void initBackground() {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, BitmapFactory only fills outWidth and outHeight and
		// allocates no pixels, so the scale can be chosen before the real decode.
		options.inJustDecodeBounds = true;
		options.inPurgeable = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.bg_book_shell_item, options);
		int width_tmp = options.outWidth, height_tmp = options.outHeight;
		int scale = 1;
		float r = (float)height_tmp/width_tmp;//tỉ lệ giữa chiều cao và rộng
		// For example, a 1000x200 drawable with an 800 px target gives r = 0.2 and
		// heightBackground = 160.
		heightBackground = (int) (widthBackground * r);
		// The sample size is only raised when the source is larger than the target. A source
		// already smaller is decoded at scale 1, with no upscaling.
		if (height_tmp > heightBackground || width_tmp > widthBackground) {
			// The scale comes from the shorter side. Continuing the example, the width 1000 is
			// larger than the height 200, so scale = round(200/160) = round(1.25) = 1.
			if (width_tmp > height_tmp) {
				scale = Math.round((float) height_tmp / (float) heightBackground);
			} else {
				scale = Math.round((float) width_tmp / (float) widthBackground);
			}

			float totalPixels = width_tmp * height_tmp;

			// Anything more than 2x the requested pixels we'll sample down further
			float totalReqPixelsCap = widthBackground * heightBackground * 2;

			// Raises the scale until the decoded pixel count is at most twice the target area. In
			// the example, 200000 pixels against a cap of 800*160*2 = 256000 keeps scale at 1. A
			// 4000x800 source would start at round(800/160) = 5, giving 3200000/25 = 128000, which
			// is under the cap.
			while (totalPixels / (scale * scale) > totalReqPixelsCap) {
				scale++;
			}
		}
		// Decode with inSampleSize
		final BitmapFactory.Options options2 = new BitmapFactory.Options();
		options2.inJustDecodeBounds = false;
		options2.inDither = false;
		// BitmapFactory treats inSampleSize as a divisor of each dimension, so scale 2 gives a
		// quarter of the pixels. inScaled false stops density rescaling from changing the computed
		// size.
		options2.inSampleSize = scale;
		options2.inScaled = false;
		options2.inPurgeable = true;
		// RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, which halves memory for
		// this opaque bitmap; it has no alpha channel.
		options2.inPreferredConfig = Bitmap.Config.RGB_565;
		bg_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_book_shell_item, options2);
	}

	/**
	 * Uses the same two-pass scaled decode as initBackground, on the cover drawable shown in the
	 * first tile of TruyenCuaToiAdapter2. It resets heightImage to widthImage times the drawable's
	 * height/width ratio, replacing the dp default set in onCreate.
	 */
	private void initCover() {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPurgeable = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.mua_sach, options);
		int width_tmp = options.outWidth, height_tmp = options.outHeight;
		int scale = 1;
		float r = (float)height_tmp/width_tmp;//tỉ lệ giữa chiều cao và rộng
		heightImage = (int) (widthImage*r);
		if (height_tmp > heightImage || width_tmp > widthImage) {
			if (width_tmp > height_tmp) {
				scale = Math.round((float) height_tmp / (float) heightImage);
			} else {
				scale = Math.round((float) width_tmp / (float) widthImage);
			}

			float totalPixels = width_tmp * height_tmp;

			// Anything more than 2x the requested pixels we'll sample down further
			float totalReqPixelsCap = widthImage * heightImage * 2;

			while (totalPixels / (scale * scale) > totalReqPixelsCap) {
				scale++;
			}
		}
		// Decode with inSampleSize

		final BitmapFactory.Options options2 = new BitmapFactory.Options();
		options2.inJustDecodeBounds = false;
		options2.inDither = false;
		options2.inSampleSize = scale;
		options2.inScaled = false;
		options2.inPurgeable = true;
		options2.inPreferredConfig = Bitmap.Config.RGB_565;
		cover_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mua_sach,options2);
	}



	/**
	 * Inflates the list and starts the load that matches mContent. Each branch sets the adapter
	 * asynchronously, so the ListView stays empty until the task's onPostExecute runs.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.activity_only_list, container, false);
		lv = (ListView) v.findViewById(R.id.list);
		if(mContent.equals(TestFragmentAdapter.CONTENT[0])){
			new AsyncTask<Void, Void, Void>(){

				@Override
				protected Void doInBackground(Void... params) {
					// Runs off the UI thread and replaces arrayAnPham directly. An empty result
					// leaves the grid with only the cover tile.
					arrayAnPham  = db.getAllAnPhamSapBao(sp.getInt("userID", 0));
					if(arrayAnPham.size() > 0 ){
						AnPhamSapBao ap = arrayAnPham.get(0);
						if(ap != null){
							// Uses the first item's cached image, looked up by userID and item id,
							// to set the tile height. When that ratio comes back 0, heightImage
							// keeps the value initCover gave it.
							double r = MyUtils.getRatioImageOffline(ap.getHinhDaiDien(), getActivity(),sp.getInt("userID",0)+"",ap.getMaAnPham());
							if(r !=0)
								heightImage = (int) (widthImage * r);
						}
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {

					// The adapter field is assigned only here. The ACTION_REFRESH_LIST handler
					// calls notifyDataSetChanged on it, so that handler expects this load to have
					// finished.
					truyenCuaToiAdapter2 = new TruyenCuaToiAdapter2();
					lv.setAdapter(truyenCuaToiAdapter2);

					// When the user has no items, the app is told to change page if a connection
					// exists; otherwise the offline notice is shown instead.
					if(arrayAnPham.size() ==0){
						if(MyUtils.checkInternetConnection(getActivity())){
							//chuyen trang
							Intent intent = new Intent("ACTION_CHANGE_PAGE");
							// The POSITION extra is read by whatever handles ACTION_CHANGE_PAGE.
							// The cover tile's click sends 2 instead.
							intent.putExtra("POSITION", 1);
							getActivity().sendBroadcast(intent);
						}else{
							MyUtils.showThongBao(getActivity());
						}
					}
				}
			}.execute();


		}else if(mContent.equals(TestFragmentAdapter.CONTENT[1])){
			// Each online task checks connectivity itself. When offline it reposts the current
			// arrayAnPham, which is still empty at this point.
			new TruyenMoiNhatTask().execute();
		}else if(mContent.equals(TestFragmentAdapter.CONTENT[2])){
			//Tải tạp chí nổi bật
			new TruyenNoiBatTask().execute();
		}else if(mContent.equals(TestFragmentAdapter.CONTENT[3])){
			//tải tạp chí bán chạy
			new TruyenBanChayTask().execute();
		}else{
			//miễn phí
			new TruyenMienPhiTask().execute();
		}

		return v;
	}

	/**
	 * Called from the tasks' doInBackground on the freshly fetched list before it is shown. It
	 * sets heightImage from the first item's online image ratio and, unlike the offline path, has
	 * no zero guard. A ratio of 0 gives heightImage 0, and the adapters then skip resizing the
	 * tiles.
	 */
	private void createHeightImage(ArrayList<AnPhamSapBao> arrayAnPham ){
		if(arrayAnPham.size() > 0 ){
			AnPhamSapBao ap = arrayAnPham.get(0);
			if(ap != null){
				double r = MyUtils.getRatioImageOnline(ap.getHinhDaiDien(), getActivity());
				heightImage = (int) (widthImage * r);
			}
		}
	}

	/**
	 * Pairs with the restore in onCreate, so the same tab content survives recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, mContent);
	}

	/**
	 * Plain view references for one row of four tiles. getView creates a new one and inflates a
	 * new row on every call, and never reuses convertView.
	 */
	static class HolderLibrary{
		ImageView image1;
		ImageView image2;
		ImageView image3;
		ImageView image4;
		TextView title1;
		TextView title2;
		TextView title3;
		TextView title4;
		ImageView bg;
	}

	/**
	 * Row adapter for the first tab. Slot 0 holds the cover bitmap and arrayAnPham follows from
	 * slot 1, so item indices are offset by one. Images come from SetImageOffline, and taps go to
	 * onItemClickLibrary.
	 */
	private class TruyenCuaToiAdapter2 extends BaseAdapter{
		private int imageInRow = 4;
		/**
		 * The number of slots, which is the items plus the leading cover tile.
		 */
		private int getSize(){
			//them image cover
			return arrayAnPham.size()+1;
		}
		@Override
		public int getCount() {
			// Rows are the slot count divided by four, rounded up. For example, 6 items give 7
			// slots, 7 % 4 = 3, so 2 rows, with three slots filled in the last row.
			int phanDu = getSize()  % imageInRow;
			int row;
			if(phanDu == 0){
				row = getSize()  / imageInRow;
			}else {
				row = getSize()  / imageInRow +1;
			}

			return row;
		}

		/**
		 * The number of filled slots in the last row. 0 means the last row is full.
		 */
		private int layPhanDu() {
			int phanDu = getSize()  % imageInRow;
			return phanDu;
		}

		@Override
		public Object getItem(int position) {
			return arrayAnPham.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int positionRow , View v, ViewGroup parent) {
			final HolderLibrary holder = new HolderLibrary();
			// The inflated row is not attached to the parent. RelativeLayout and FrameLayout
			// params are set explicitly below, so the row layout must use those containers for bg
			// and the tile images.
			View view = inflater.inflate(R.layout.book_shell_item_library, null);
			holder.image1 = (ImageView) view.findViewById(R.id.book_shell_book1_icon);
			holder.image2 = (ImageView) view.findViewById(R.id.book_shell_book2_icon);
			holder.image3 = (ImageView) view.findViewById(R.id.book_shell_book3_icon);
			holder.image4 = (ImageView) view.findViewById(R.id.book_shell_book4_icon);
			holder.bg = (ImageView) view.findViewById(R.id.bg_row);
			// Every row background gets the size computed in initBackground, so all rows have the
			// same height.
			holder.bg.setLayoutParams(new RelativeLayout.LayoutParams(widthBackground,heightBackground));
			holder.bg.setImageBitmap(bg_bitmap);

			// The same LayoutParams object is shared by all four tiles. This is possible because
			// all four get identical dimensions.
			if(heightImage>0){
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(widthImage, heightImage);
				holder.image1.setLayoutParams(lp);
				holder.image2.setLayoutParams(lp);
				holder.image3.setLayoutParams(lp);
				holder.image4.setLayoutParams(lp);
			}

			Log.w("heightImage", heightImage+"");
			holder.title1 = (TextView) view.findViewById(R.id.book_shell_book1_tensach);
			holder.title2 = (TextView) view.findViewById(R.id.book_shell_book2_tensach);
			holder.title3 = (TextView) view.findViewById(R.id.book_shell_book3_tensach);
			holder.title4 = (TextView) view.findViewById(R.id.book_shell_book4_tensach);



			// Hides unused slots on the last row. Continuing the 6-item example, the last row has
			// 3 filled slots, so only the fourth tile and title become invisible. Case 0 means a
			// full row, and nothing is hidden.
			if (positionRow == getCount()-1) {// view cuoi cung
				int phanDu = layPhanDu();
				switch (phanDu) {
				case 1:
					holder.image2.setVisibility(View.INVISIBLE);
					holder.image3.setVisibility(View.INVISIBLE);
					holder.image4.setVisibility(View.INVISIBLE);
					holder.title2.setVisibility(View.INVISIBLE);
					holder.title3.setVisibility(View.INVISIBLE);
					holder.title4.setVisibility(View.INVISIBLE);
					break;
				case 2:
					holder.image3.setVisibility(View.INVISIBLE);
					holder.image4.setVisibility(View.INVISIBLE);
					holder.title3.setVisibility(View.INVISIBLE);
					holder.title4.setVisibility(View.INVISIBLE);
					break;
				case 3:
					holder.image4.setVisibility(View.INVISIBLE);
					holder.title4.setVisibility(View.INVISIBLE);
					break;
				default:
					break;
				}
			}

			// The first slot index of this row, in slot numbering that includes the cover. Row 1
			// starts at slot 4, which maps to arrayAnPham index 3.
			final int positionItem = positionRow * imageInRow;
			if (positionItem < getSize()) {
				// Only row 0 can hold slot 0. That tile shows the cover bitmap and gets no title.
				if(positionItem == 0){
					holder.image1.setImageBitmap(cover_bitmap);
				}else if(positionItem-1 < arrayAnPham.size()){
					setImageOffline.download(arrayAnPham.get(positionItem-1), holder.image1);
					// The title shows only the text before the first '-', trimmed. A name with no
					// '-' is shown whole.
					holder.title1.setText(arrayAnPham.get(positionItem-1).getTenAnPham().split("-")[0].trim());
				}
				// The listener re-checks positionItem at click time, so slot 0 broadcasts a page
				// change and any other slot opens its item.
				holder.image1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(positionItem == 0){
							Intent intent = new Intent("ACTION_CHANGE_PAGE");
							intent.putExtra("POSITION", 2);
							getActivity().sendBroadcast(intent);
						}else if(positionItem-1 < arrayAnPham.size())
							onItemClickLibrary(arrayAnPham.get(positionItem-1));
					}
				});
			}
			// Slot positionItem+1 maps to arrayAnPham index positionItem. The +1-1 keeps the slot
			// number and the cover offset visible side by side.
			if (positionItem + 1 < getSize()) {
				// Skips filling the second slot on the last row when that row holds exactly one
				// slot (imageInRow - 3 = 1). The click listener below applies the same check.
				if(!(positionRow == getCount()-1 && layPhanDu() == imageInRow -3)){
					setImageOffline.download(arrayAnPham.get(positionItem+1-1), holder.image2);
					holder.title2.setText(arrayAnPham.get(positionItem+1-1).getTenAnPham().split("-")[0].trim());

				}
				holder.image2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(!(positionRow == getCount()-1 && layPhanDu() == imageInRow -3)){
							onItemClickLibrary(arrayAnPham.get(positionItem+1-1));
						}
					}
				});
			}
			// The third slot, with index positionItem+1 in the list. It is left empty on a last
			// row that holds exactly two slots.
			if (positionItem + 2 < getSize()) {
				if(!(positionRow == getCount()-1 && layPhanDu() == imageInRow -2)){
					setImageOffline.download(arrayAnPham.get(positionItem+2-1), holder.image3);
					holder.title3.setText(arrayAnPham.get(positionItem+2-1).getTenAnPham().split("-")[0].trim());
				}
				holder.image3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(!(positionRow == getCount()-1 && layPhanDu() == imageInRow -2)){
							onItemClickLibrary(arrayAnPham.get(positionItem+2-1));
						}
					}
				});
			}
			// The fourth slot, with index positionItem+2 in the list. It is left empty on a last
			// row that holds exactly three slots.
			if (positionItem + 3 < getSize()) {
				if(!(positionRow == getCount()-1 && layPhanDu() == imageInRow -1)){
					setImageOffline.download(arrayAnPham.get(positionItem+3-1), holder.image4);
					holder.title4.setText(arrayAnPham.get(positionItem+3-1).getTenAnPham().split("-")[0].trim());
				}
				holder.image4.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(!(positionRow == getCount()-1 && layPhanDu() == imageInRow -1)){
							onItemClickLibrary(arrayAnPham.get(positionItem+3-1));
						}
					}
				});
			}

			return view;
		}
	}

	/**
	 * Lets only one ClickTask run at a time. A tap while the previous task is still pending or
	 * running is dropped rather than queued. Null items are ignored.
	 */
	private void onItemClickLibrary(AnPhamSapBao ap){
		if(ap != null){
			if(clickTask == null){
				clickTask = new ClickTask();
				clickTask.execute(ap);
			}else{
				if(clickTask.getStatus() == AsyncTask.Status.FINISHED){
					clickTask = new ClickTask();
					clickTask.execute(ap);
				}
			}
		}
	}

	/**
	 * Shows a progress dialog and then, on the UI thread, hands the item to
	 * TaiThongTinActivity.xuLy. When online, it also sends a view-count update for the item from a
	 * separate background task.
	 */
	private class ClickTask extends AsyncTask<AnPhamSapBao, Void, Void>{
		AnPhamSapBao ap;
		MyProgressDialog d;
		@Override
		protected void onPreExecute() {
			d = MyProgressDialog.show(getActivity(), "", "");
			super.onPreExecute();
		}


		@Override
		protected Void doInBackground(AnPhamSapBao... params) {
			// Only records the item. All real work happens in onPostExecute on the UI thread.
			ap = params[0] ;

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dialog from onPreExecute is dismissed before the TaiThongTinActivity step runs.
			d.dismiss();
			d = null;
			super.onPostExecute(result);
			if(ap != null){
				// The count update is sent only when a connection exists, and it does not delay
				// opening the item.
				if(MyUtils.checkInternetConnection(getActivity())){
					//Tang luot click
					new AsyncTask<Void, Void, Void>(){
						@Override
						protected Void doInBackground(Void... params) {
							services.updateUserView(sp.getInt("userID", 0), ap.getMaAnPham(), 3, 1, Cache.getLocalIpAddress());
							return null;
						}
					}.execute();
				}
			}
			// ap is not null here, because onItemClickLibrary only starts this task with a
			// non-null item.
			TaiThongTinActivity tai = new TaiThongTinActivity(getActivity(),ap);
			tai.xuLy();
		}
	}

	/**
	 * Reloads arrayPage from Database for this item and user, replacing whatever list it held, and
	 * reports whether any page was found.
	 */
	private boolean  kiemTraThongTin(AnPhamSapBao ap){
		boolean b = false;
		arrayPage = db.getAllPage(ap.getMaAnPham(),sp.getInt("userID", 0));
		if(arrayPage.size() > 0){
			b = true;
		}
		return b;
	}

	/**
	 * Saves a page's thumbnail into folder_thumb under the last path segment of its URL, then
	 * marks the thumbnail as downloaded in Database. folder_thumb must already be set, as
	 * TaiThongTinTask does before calling this. The network is never touched when the file already
	 * exists.
	 */
	private void downloadThumbBitmap(Page p) {
		// Backslashes become slashes before the name is cut. For example, "a\b\p1.jpg" becomes
		// "a/b/p1.jpg" and the file is named "p1.jpg".
		String urlStr = p.getThumbUrl().replace("\\","/");
		String filename = urlStr.substring(urlStr.lastIndexOf("/")+1);
		File f = new File(folder_thumb, filename);

		if(f==null || !f.exists()){
			if(MyUtils.checkInternetConnection(getActivity())){
				try{
					URL url = new URL(urlStr);
					HttpGet httpRequest = null;
					try{
						httpRequest = new HttpGet(url.toURI());
					}catch(URISyntaxException e){
						e.printStackTrace();
					}

					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response;
					response = httpclient.execute(httpRequest);

					HttpEntity entity = response.getEntity();
					// BufferedHttpEntity reads the whole response into memory before it is copied
					// to the file.
					entity = new BufferedHttpEntity(entity);

					InputStream is = entity.getContent();
					OutputStream os = new FileOutputStream(f);
					Utils.CopyStream(is,os);
					os.close();
					is.close();


					// The downloaded flag is set only after both streams close without an
					// exception. Any failure is printed and swallowed, and the caller is not told.
					db.setThumbDownloaded(sp.getInt("userID", 0), 1, p.getMaTrang());
				}catch(FileNotFoundException ex){
					ex.printStackTrace();
				}catch(MalformedURLException e){
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
			}

		}
	}
	/**
	 * Same download steps as downloadThumbBitmap, but into folder. A file that already exists is
	 * marked as fully downloaded without any request.
	 */
	private void downloadFullBitmap(Page p){
		String urlStr = p.getFullUrl().replace("\\","/");
		String filename = urlStr.substring(urlStr.lastIndexOf("/")+1);
		File f = new File(folder, filename);

		if (f!=null && f.exists()){
			db.setFullDownloaded(sp.getInt("userID", 0), 1, p.getMaTrang());
		}
		else if(MyUtils.checkInternetConnection(getActivity())){
			try{
				URL url = new URL(urlStr);
				HttpGet httpRequest  = null;
				try {
					httpRequest  = new HttpGet(url.toURI());
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}

				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response;
				response = httpclient.execute(httpRequest);

				HttpEntity entity = response.getEntity();
				entity = new BufferedHttpEntity(entity);

				InputStream is = entity.getContent();
				OutputStream os = new FileOutputStream(f);
				Utils.CopyStream(is,os);
				os.close();
				is.close();
				db.setFullDownloaded(sp.getInt("userID", 0), 1, p.getMaTrang());
			}catch(FileNotFoundException ex){
				ex.printStackTrace();
			}catch(MalformedURLException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}
		}

	}

	/**
	 * Prepares one item for reading. It records the item id in preferences while it runs, fetches
	 * the TOC, creates the <userID>/<id>/thumb folders, and writes the item's XML once. It then
	 * fetches the page list and downloads the first page's images when Database says they are
	 * missing. Each offline, cancelled or failing step returns false.
	 */
	private class TaiThongTinTask extends AsyncTask<Void, Void, Boolean>{
		private SharedPreferences.Editor editor;
		private AnPhamSapBao ap = null;
		/**
		 * Stays 0 when ap is null. setLibraryDownloadingState is only called with a positive id.
		 */
		private int maAnPham= 0;
		public TaiThongTinTask( AnPhamSapBao anpham){
			this.ap = anpham;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Replaces the shared dialog field. onCancelled and onPostExecute dismiss whatever the
			// field holds at that point.
			dialog = MyProgressDialog.show(getActivity(), "", "");
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			if(!isCancelled()){
				if(ap != null){
					// The id is published in "LibraryDownloading" so other code can tell which
					// item is being prepared. It is reset to 0 when the task ends or is cancelled.
					maAnPham = ap.getMaAnPham();
					if(this.maAnPham > 0)
						setLibraryDownloadingState(this.maAnPham);
					//tai xuong mucluc.
					try {
						if(MyUtils.checkInternetConnection(getActivity())){
							// The TOC result is not stored here; this call only makes WebServices
							// fetch it for this item and user.
							services.getListTOC(maAnPham, sp.getInt("userID", 0));
						}else{
							return false;
						}

						//tao folder de luu thu muc tai ve.
						folder = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),sp.getInt("userID", 0)+"");
						if(!folder.exists()){
							folder.mkdirs();
						}
						folder = new File(folder, Integer.toString(this.maAnPham));
						if(!folder.exists()){
							folder.mkdirs();
						}
						folder_thumb = new File(folder, "thumb");
						if(!folder_thumb.exists()){
							folder_thumb.mkdirs();
						}
						//tai xuong va luu vao bo nho
						if(isCancelled())
							return false;
						// The XML is fetched only when no file is saved yet. An empty link from
						// getXmlLink leaves the file missing, and the next run tries again.
						File file = new File(folder, this.maAnPham+".xml");
						if(!file.exists()){
							if(MyUtils.checkInternetConnection(getActivity())){
								String url = services.getXmlLink(maAnPham);
								if(!url.equals(""))
									UtilsPaser.writeXmlFile(url, file.getAbsolutePath());
							}else {
								return false;
							}
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						return false;
					}

					//tai xuống danh sach cac trang
					try {
						if(isCancelled())
							return false;
						// The shared page list is cleared and then replaced wholesale by the
						// fetched list.
						if(arrayPage.size() > 0)
							arrayPage.clear();

						if(MyUtils.checkInternetConnection(getActivity())){
							// An exception here or an empty page list makes the task return false.
							arrayPage = services.khoiTaoArrayPage(this.maAnPham,sp.getInt("userID", 0));
						} else {
							return false;
						}
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}

					//đọc trang về trước, kiểm tra xem trong csdl có thông tin trang về này chưa, nếu có rồi thì khỏi tải, chưa có thì tải và update lại csdl
					//kiểm tra trong list page, nếu nó ko null thì vào
					if(arrayPage.size() > 0){
						// Only the first page is handled here. Its images are downloaded when
						// Database does not mark it as fully downloaded.
						if(!isCancelled()){
							try {
								Page p = arrayPage.get(0);
								boolean b = db.isFullDownloaded(p.getMaTrang(), sp.getInt("userID", 0));
								if(!b){
									if(MyUtils.checkInternetConnection(getActivity())){
										if(!isCancelled()){
											// The thumbnail is fetched before the full image, and
											// both write into the folders set above.
											downloadThumbBitmap(p);
											downloadFullBitmap(p);
										}
									}else
										return false;
								}
							} catch (Exception e) {
								e.printStackTrace();
								return false;
							}
						}else{
							return false;
						}
					}else{
						return false;
					}
				}else{
					return false;
				}
			}else{
				return false;
			}
			return true;
		}

		/**
		 * commit writes synchronously. The value 0 clears the state.
		 */
		private void setLibraryDownloadingState(int maAnPham) {
			editor = sp.edit();
			editor.putInt("LibraryDownloading", maAnPham);
			editor.commit();
		}

		/**
		 * Clears the downloading flag and closes the dialog. onPostExecute does not run for a
		 * cancelled task.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			setLibraryDownloadingState(0);
			if(dialog != null){
				dialog.dismiss();
				dialog = null;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The flag is cleared regardless of the result.
			setLibraryDownloadingState(0);
			if(!isCancelled()){
				if(this.ap!= null){
					// The reader opens only when "isShowPagerExist" is false, the task was not
					// cancelled, and an item was given.
					if(!sp.getBoolean("isShowPagerExist", false)){
						String s = this.ap.getNgayDoc();
						// A null read date means the item has not been opened yet. It is set here
						// before the reader starts.
						if(s == null){//nếu chưa đọc thì đặt ngày đọc
							db.updateNgayDoc_Anpham_Save(maAnPham, sp.getInt("userID", 0));
						}
						// SimpleViewPagerActivity gets the item id, its type id and its type name
						// as extras. The ACTION_DOC_TRUYEN_KE_TIEP handler passes the same three
						// keys.
						Intent intent = new Intent(getActivity(), SimpleViewPagerActivity.class);
						intent.putExtra("maAnPham", this.maAnPham);
						intent.putExtra("maLoaiAnPham", this.ap.getMaLoaiAnPham());
						intent.putExtra("tenLoaiAnPham", this.ap.getTenLoaiAnPham());
						getActivity().startActivity(intent);
					}
				}
			}
			if(dialog != null){
				dialog.dismiss();
				dialog = null;
			}
		}
	}

	/**
	 * Like HolderLibrary, plus one small overlay icon per tile.
	 */
	static class HolderBuy{
		ImageView image1;
		ImageView image2;
		ImageView image3;
		ImageView image4;
		TextView title1;
		TextView title2;
		TextView title3;
		TextView title4;
		ImageView bg;
		ImageView above1;
		ImageView above2;
		ImageView above3;
		ImageView above4;
	}


	/**
	 * Row adapter for the online tabs. Item i sits at slot i, with no cover tile. Images come from
	 * SetImageOnline, taps go to onItemClick, and each tile gets an overlay icon from
	 * setIconAbove.
	 */
	private class TruyenMoiNhatAdapter extends BaseAdapter{
		private int imageInRow = 4;
		@Override
		public int getCount() {
			// For example, 9 items give 9 % 4 = 1, so 3 rows, and the last row shows one tile.
			int phanDu = arrayAnPham.size()  % imageInRow;
			int row;
			if(phanDu == 0){
				row = arrayAnPham.size()  / imageInRow;
			}else {
				row = arrayAnPham.size()  / imageInRow +1;
			}

			return row;
		}

		private int layPhanDu() {
			int phanDu = arrayAnPham.size()  % imageInRow;
			return phanDu;
		}

		@Override
		public Object getItem(int position) {
			return arrayAnPham.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int positionRow, View v, ViewGroup parent) {
			// Any exception while building the row is printed and swallowed. The partly filled row
			// v is still returned.
			try {
				HolderBuy holder = new HolderBuy();
				v = inflater.inflate(R.layout.book_shell_item_buy, null);
				holder.image1 = (ImageView) v.findViewById(R.id.book_shell_book1_icon);
				holder.image2 = (ImageView) v.findViewById(R.id.book_shell_book2_icon);
				holder.image3 = (ImageView) v.findViewById(R.id.book_shell_book3_icon);
				holder.image4 = (ImageView) v.findViewById(R.id.book_shell_book4_icon);
				holder.above1 = (ImageView) v.findViewById(R.id.imgAbove1);
				holder.above2 = (ImageView) v.findViewById(R.id.imgAbove2);
				holder.above3 = (ImageView) v.findViewById(R.id.imgAbove3);
				holder.above4 = (ImageView) v.findViewById(R.id.imgAbove4);
				holder.bg = (ImageView) v.findViewById(R.id.bg_row);
				holder.bg.setLayoutParams(new RelativeLayout.LayoutParams(widthBackground,heightBackground));
				holder.bg.setImageBitmap(bg_bitmap);
				if(heightImage>0){
					FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(widthImage, heightImage);
					holder.image1.setLayoutParams(l);
					holder.image2.setLayoutParams(l);
					holder.image3.setLayoutParams(l);
					holder.image4.setLayoutParams(l);

					// The icons are widthIcon square, pinned to each tile's bottom-left corner.
					// They are resized only when heightImage is positive, like the tiles.
					FrameLayout.LayoutParams l1 = new FrameLayout.LayoutParams(widthIcon,widthIcon);
					l1.gravity = Gravity.LEFT | Gravity.BOTTOM;
					holder.above1.setLayoutParams(l1);
					holder.above2.setLayoutParams(l1);
					holder.above3.setLayoutParams(l1);
					holder.above4.setLayoutParams(l1);
				}
				holder.title1 = (TextView) v.findViewById(R.id.book_shell_book1_tensach);
				holder.title2 = (TextView) v.findViewById(R.id.book_shell_book2_tensach);
				holder.title3 = (TextView) v.findViewById(R.id.book_shell_book3_tensach);
				holder.title4 = (TextView) v.findViewById(R.id.book_shell_book4_tensach);

				// Also hides the matching overlay icons. In the 9-item example, slots 2 to 4 of
				// the last row are hidden.
				if (positionRow == getCount()-1) {// view cuoi cung
					int phanDu = layPhanDu();
					switch (phanDu) {
					case 1:
						holder.image2.setVisibility(View.INVISIBLE);
						holder.image3.setVisibility(View.INVISIBLE);
						holder.image4.setVisibility(View.INVISIBLE);
						holder.title2.setVisibility(View.INVISIBLE);
						holder.title3.setVisibility(View.INVISIBLE);
						holder.title4.setVisibility(View.INVISIBLE);
						holder.above2.setVisibility(View.INVISIBLE);
						holder.above3.setVisibility(View.INVISIBLE);
						holder.above4.setVisibility(View.INVISIBLE);
						break;
					case 2:
						holder.image3.setVisibility(View.INVISIBLE);
						holder.image4.setVisibility(View.INVISIBLE);
						holder.title3.setVisibility(View.INVISIBLE);
						holder.title4.setVisibility(View.INVISIBLE);
						holder.above3.setVisibility(View.INVISIBLE);
						holder.above4.setVisibility(View.INVISIBLE);
						break;
					case 3:
						holder.image4.setVisibility(View.INVISIBLE);
						holder.title4.setVisibility(View.INVISIBLE);
						holder.above4.setVisibility(View.INVISIBLE);
						break;
					default:
						break;
					}
				}

				// The first item index of this row. Row 2 starts at item 8.
				final int positionItem = positionRow * imageInRow;
				// ap is captured per slot, so each listener opens the item it was drawn for.
				if (positionItem < arrayAnPham.size()) {
					final AnPhamSapBao ap = arrayAnPham.get(positionItem);
					setImageOnline.download(ap, holder.image1);
					holder.title1.setText(ap.getTenAnPham().split("-")[0].trim());
					holder.image1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onItemClick(ap);
						}
					});
					setIconAbove(holder.above1,ap);
				}
				// The second tile is skipped on a last row holding exactly one item, the same rule
				// as in TruyenCuaToiAdapter2 but without the cover offset.
				if (positionItem + 1 < arrayAnPham.size()
						&& !(positionRow == getCount()-1 && layPhanDu() == imageInRow-3)) {
					final AnPhamSapBao ap = arrayAnPham.get(positionItem+1);
					setImageOnline.download(ap, holder.image2);
					holder.title2.setText(ap.getTenAnPham().split("-")[0].trim());
					holder.image2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onItemClick(ap);
						}
					});
					setIconAbove(holder.above2,ap);
				}
				if (positionItem + 2 < arrayAnPham.size()
						&& !(positionRow == getCount()-1 && layPhanDu() == imageInRow-2)) {
					final AnPhamSapBao ap = arrayAnPham.get(positionItem+2);
					setImageOnline.download(ap, holder.image3);
					holder.title3.setText(ap.getTenAnPham().split("-")[0].trim());
					holder.image3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onItemClick(ap);
						}
					});
					setIconAbove(holder.above3,ap);
				}
				if (positionItem + 3 < arrayAnPham.size()
						&& !(positionRow == getCount()-1 && layPhanDu() == imageInRow-1)) {
					final AnPhamSapBao ap = arrayAnPham.get(positionItem+3);
					setImageOnline.download(ap, holder.image4);
					holder.title4.setText(ap.getTenAnPham().split("-")[0].trim());
					holder.image4.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onItemClick(ap);
						}
					});
					setIconAbove(holder.above4,ap);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return v;
		}
	}


	/**
	 * Items already in the user's Database go through TaiThongTinActivity.xuLy. Other items open
	 * OrderActivity with the item as the "ANPHAM" extra. Without a connection, only the offline
	 * notice is shown.
	 */
	private void onItemClick(AnPhamSapBao ap) {
		if(ap != null){
			// The dialog is shown and dismissed inside this one UI-thread call.
			ProgressDialog dialog = ProgressDialog.show(getActivity(), "", "");
			if(MyUtils.checkInternetConnection(getActivity())){
				int maAnPhamDangChon = ap.getMaAnPham();
				if(isInMyLIB(maAnPhamDangChon)){
					TaiThongTinActivity tai = new TaiThongTinActivity(getActivity(),ap);
					tai.xuLy();
				}else {
					Intent intent = new Intent(getActivity(), OrderActivity.class);
					// The item is passed whole as an extra, so AnPhamSapBao must be serializable
					// or parcelable for the Intent.
					intent.putExtra("ANPHAM", ap);
					startActivity(intent);

				}
			}else {
				MyUtils.showThongBao(getActivity());
			}
			dialog.dismiss();
		}
	}

	/**
	 * Checks whether Database holds this item for the current userID. setIconAbove calls it for
	 * every tile, so drawing a full row makes up to four queries.
	 */
	private boolean isInMyLIB(int maAnPham) {
		return db.isExistAnPhamSapbao_Save(maAnPham, sp.getInt("userID", 0));
	}


	/**
	 * Items in Database get ic_read. Other items get ic_hot when getOption1() is 1, and ic_unread
	 * otherwise.
	 */
	private void setIconAbove(ImageView imgAbove, AnPhamSapBao ap) {
		if(!isInMyLIB(ap.getMaAnPham())){
			if(ap.getOption1() ==1){//là tạp chí hot
				imgAbove.setImageResource(R.drawable.ic_hot);
			}else {

				imgAbove.setImageResource(R.drawable.ic_unread);
			}
		}else{
			imgAbove.setImageResource(R.drawable.ic_read);
		}
	}

	/**
	 * Fetches a list from getBestSellerListByEdition and shows it with a new TruyenMoiNhatAdapter.
	 * When offline, list keeps the arrayAnPham captured at construction, and the same items are
	 * shown again.
	 */
	private class TruyenBanChayTask extends AsyncTask<Void, Void, Boolean>{
		// The shown list reads arrayAnPham until onPostExecute hands this one on.
		private ArrayList<AnPhamSapBao> list = arrayAnPham;

		@Override
		protected Boolean doInBackground(Void... params) {
			if(MyUtils.checkInternetConnection(getActivity())){
				// The arguments are passed as written. Only the userID comes from preferences.
				list = services.getBestSellerListByEdition(3, -1, sp.getInt("userID", 0));
				// Sets heightImage before the adapter is built, so the new rows pick up the
				// fetched items' ratio.
				createHeightImage(list);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A new adapter is created rather than notifying the old one, because the old adapter
			// reads the same field and needs only this reference swap.
			arrayAnPham = list;
			truyenMoiNhatAdapter = new TruyenMoiNhatAdapter();
			lv.setAdapter(truyenMoiNhatAdapter);
		}
	}

	/**
	 * Same flow as TruyenBanChayTask, with the list from getNewsListFree.
	 */
	private class TruyenMienPhiTask extends AsyncTask<Void, Void, Boolean>{
		// The shown list reads arrayAnPham until onPostExecute hands this one on.
		private ArrayList<AnPhamSapBao> list = arrayAnPham;

		@Override
		protected Boolean doInBackground(Void... params) {
			if(MyUtils.checkInternetConnection(getActivity())){
				list = services.getNewsListFree(-1, 3, sp.getInt("userID", 0));
				createHeightImage(list);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			arrayAnPham = list;
			truyenMoiNhatAdapter = new TruyenMoiNhatAdapter();
			lv.setAdapter(truyenMoiNhatAdapter);
		}
	}

	/**
	 * Adapter references kept so later handlers can refresh them. The ACTION_REFRESH_LIST handler
	 * relies on truyenCuaToiAdapter2.
	 */
	private TruyenMoiNhatAdapter truyenMoiNhatAdapter ;
	private TruyenCuaToiAdapter2 truyenCuaToiAdapter2 ;
	private TruyenCuaToiAdapter truyenCuaToiAdapter ;

	/**
	 * Same flow as TruyenBanChayTask, with the list from getNewsListByOpt.
	 */
	private class TruyenNoiBatTask extends AsyncTask<Void, Void, Boolean>{
		// The shown list reads arrayAnPham until onPostExecute hands this one on.
		private ArrayList<AnPhamSapBao> list = arrayAnPham;

		@Override
		protected Boolean doInBackground(Void... params) {
			if(MyUtils.checkInternetConnection(getActivity())){
				list = services.getNewsListByOpt(-1, 3, 1, sp.getInt("userID", 0));//1 là nổi bật
				createHeightImage(list);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			arrayAnPham = list;
			truyenMoiNhatAdapter = new TruyenMoiNhatAdapter();
			lv.setAdapter(truyenMoiNhatAdapter);
		}
	}
	/**
	 * Same flow as TruyenBanChayTask, with the list from getSingleIssueList. Also run on
	 * ACTION_RE_CONNECT when the list is empty, and on ACTION_REFRESH_TRUYEN_MOI_NHAT.
	 */
	private class TruyenMoiNhatTask extends AsyncTask<Void, Void, Boolean>{
		// The shown list reads arrayAnPham until onPostExecute hands this one on.
		private ArrayList<AnPhamSapBao> list = arrayAnPham;

		@Override
		protected Boolean doInBackground(Void... params) {
			if(MyUtils.checkInternetConnection(getActivity())){
				list = services.getSingleIssueList(0, 3, -1, sp.getInt("userID", 0));
				createHeightImage(list);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			arrayAnPham = list;
			truyenMoiNhatAdapter = new TruyenMoiNhatAdapter();
			lv.setAdapter(truyenMoiNhatAdapter);
		}
	}

	/**
	 * Four-per-row adapter without the cover offset. Row 0's first tile shows the cover bitmap in
	 * place of item 0's image, and full names are shown without splitting.
	 */
	private class TruyenCuaToiAdapter extends BaseAdapter{
		private int imageInRow = 4;
		@Override
		public int getCount() {
			int phanDu = arrayAnPham.size()  % imageInRow;
			int row;
			if(phanDu == 0){
				row = arrayAnPham.size()  / imageInRow;
			}else {
				row = arrayAnPham.size()  / imageInRow +1;
			}

			return row;
		}

		private int layPhanDu() {
			int phanDu = arrayAnPham.size()  % imageInRow;
			return phanDu;
		}

		@Override
		public Object getItem(int position) {
			return arrayAnPham.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int positionRow, View v, ViewGroup parent) {
			HolderLibrary holder = new HolderLibrary();
			View view = inflater.inflate(R.layout.book_shell_item_library, null);
			holder.image1 = (ImageView) view.findViewById(R.id.book_shell_book1_icon);
			holder.image2 = (ImageView) view.findViewById(R.id.book_shell_book2_icon);
			holder.image3 = (ImageView) view.findViewById(R.id.book_shell_book3_icon);
			holder.image4 = (ImageView) view.findViewById(R.id.book_shell_book4_icon);
			holder.title1 = (TextView) view.findViewById(R.id.book_shell_book1_tensach);
			holder.title2 = (TextView) view.findViewById(R.id.book_shell_book2_tensach);
			holder.title3 = (TextView) view.findViewById(R.id.book_shell_book3_tensach);
			holder.title4 = (TextView) view.findViewById(R.id.book_shell_book4_tensach);

			if (positionRow == getCount()-1) {// view cuoi cung
				int phanDu = layPhanDu();
				switch (phanDu) {
				case 1:
					holder.image2.setVisibility(View.INVISIBLE);
					holder.image3.setVisibility(View.INVISIBLE);
					holder.image4.setVisibility(View.INVISIBLE);
					holder.title2.setVisibility(View.INVISIBLE);
					holder.title3.setVisibility(View.INVISIBLE);
					holder.title4.setVisibility(View.INVISIBLE);
					break;
				case 2:
					holder.image3.setVisibility(View.INVISIBLE);
					holder.image4.setVisibility(View.INVISIBLE);
					holder.title3.setVisibility(View.INVISIBLE);
					holder.title4.setVisibility(View.INVISIBLE);
					break;
				case 3:
					holder.image4.setVisibility(View.INVISIBLE);
					holder.title4.setVisibility(View.INVISIBLE);
					break;
				default:
					break;
				}
			}

			final int positionItem = positionRow * imageInRow;
			if (positionItem < arrayAnPham.size()) {
				// Item 0's image and title are replaced by the cover. Tapping it broadcasts a page
				// change with POSITION 2.
				if(positionItem == 0){

					holder.image1.setImageBitmap(cover_bitmap);
				}else{
					setImageOnline.download(arrayAnPham.get(positionItem), holder.image1);
					holder.title1.setText(arrayAnPham.get(positionItem).getTenAnPham());
				}
				holder.image1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(positionItem == 0){
							Intent intent = new Intent("ACTION_CHANGE_PAGE");
							intent.putExtra("POSITION", 2);
							getActivity().sendBroadcast(intent);
						}
					}
				});
			}
			if (positionItem + 1 < arrayAnPham.size()) {
				if(!(positionRow == getCount()-1 && layPhanDu() == imageInRow -3)){
					setImageOnline.download(arrayAnPham.get(positionItem+1), holder.image2);
					holder.title2.setText(arrayAnPham.get(positionItem+1).getTenAnPham());
				}
				holder.image2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(positionRow == getCount()-1){
							layPhanDu();
						}
					}
				});
			}
			if (positionItem + 2 < arrayAnPham.size()) {
				if(!(positionRow == getCount()-1 && layPhanDu() == imageInRow -2)){
					setImageOnline.download(arrayAnPham.get(positionItem+2), holder.image3);
					holder.title3.setText(arrayAnPham.get(positionItem+2).getTenAnPham());

				}
				holder.image3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(positionRow == getCount()-1){
							layPhanDu();
						}
					}
				});
			}
			if (positionItem + 3 < arrayAnPham.size()) {
				if(!(positionRow == getCount()-1 && layPhanDu() == imageInRow -1)){
					setImageOnline.download(arrayAnPham.get(positionItem+3), holder.image4);
					holder.title4.setText(arrayAnPham.get(positionItem+3).getTenAnPham());

				}
				holder.image4.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(positionRow == getCount()-1){
							layPhanDu();
						}
					}
				});
			}



			// Each tile is tagged with its row index.
			holder.image1.setTag(positionRow);
			holder.image2.setTag(positionRow);
			holder.image3.setTag(positionRow);
			holder.image4.setTag(positionRow);

			return view;
		}
	}

	/**
	 * Registers one receiver under six filters, one per action. onDestroy's single
	 * unregisterReceiver call removes all six registrations. The separate if blocks test each
	 * action in turn; since the constants are distinct, one intent triggers only one block.
	 */
	private void registerReceiver(){
		receiver = new BroadcastReceiver() {
			// Kept in the receiver and changed only when a refresh intent carries extras, so a
			// later refresh without extras reuses the last value.
			boolean isOnlyLoad  = false;
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(ACTION_BACK_PRESSED)) {
					mContent.equals(TestFragmentAdapter.CONTENT[0]);
				}
				// Opens the reader straight from the item in the intent, skipping the preparation
				// done by TaiThongTinTask.
				if(intent.getAction().equals(ACTION_DOC_TRUYEN_KE_TIEP)){
					AnPhamSapBao ap = (AnPhamSapBao) intent.getSerializableExtra("ANPHAM");
					if(ap != null){
						Intent mIntent = new Intent(getActivity(), SimpleViewPagerActivity.class);
						mIntent.putExtra("maAnPham", ap.getMaAnPham());
						mIntent.putExtra("maLoaiAnPham", ap.getMaLoaiAnPham());
						mIntent.putExtra("tenLoaiAnPham", ap.getTenLoaiAnPham());
						startActivity(mIntent);
					}
				}
				if(intent.getAction().equals(ACTION_SHOW_THONG_BAO)){
					MyUtils.showThongBao(getActivity());
				}
				// Every instance rebuilds its image folder and loaders for the current userID, but
				// only the first-tab instance reloads its list.
				if (intent.getAction().equals(ACTION_REFRESH_LIST)) {
					//làm mới để tải về anh bìa cho phù hợp.
					cacheDir = null;
					cacheDir = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), sp.getInt("userID",0)+"");
					if(!cacheDir.exists()){
						cacheDir.mkdirs();
					}
					cacheDir = new File(cacheDir, "Images_AnPham");
					if(!cacheDir.exists()){
						cacheDir.mkdirs();
					}
					// New loaders are built with the current widthImage and the possibly changed
					// userID, so images come from the right user folder.
					setImageOnline =  new SetImageOnline(getActivity(), widthImage);
					setImageOffline =  new SetImageOffline(getActivity(), widthImage);
					// ONLY_LOAD true skips the server sync and just rereads Database.
					Bundle b = intent.getExtras();
					if(b != null)
						isOnlyLoad = b.getBoolean(ONLY_LOAD);
					if(mContent.equals(TestFragmentAdapter.CONTENT[0])){
						new AsyncTask<Void, Void, Boolean>(){
							// The shown list reads arrayAnPham until onPostExecute hands this one on.
							private ArrayList<AnPhamSapBao> list;

							// Any dialog still showing is closed first, so at most one stays
							// tracked in the shared field.
							@Override
							protected void onPreExecute() {
								if(dialog != null)
									dialog.dismiss();
								dialog = null;
								dialog = MyProgressDialog.show(getActivity(), "" , "");
							}
							@Override
							protected Boolean doInBackground(Void... params) {
								if(MyUtils.checkInternetConnection(getActivity())){
									//đồng bộ thư viện, trừ khi chỉ cần tải lại danh sách
									if(!isOnlyLoad)
										services.dongBo_myLibrary(-1, sp.getInt("userID", 0));
								}
								// The list is read from Database even when offline, so the grid
								// can still refresh from local data.
								list = db.getAllAnPhamSapBao(sp.getInt("userID", 0));
								return null;
							}
							@Override
							protected void onPostExecute(Boolean result) {
								arrayAnPham = list;
								// Same adapter, new list reference. getCount reads arrayAnPham, so
								// the notify makes the ListView pick up the new size.
								truyenCuaToiAdapter2.notifyDataSetChanged();
								if(dialog != null){
									dialog.dismiss();
									dialog = null;
								}
								//Gui tin hieu den tab khac
								Intent intent = new Intent(ACTION_REFRESH_TRUYEN_MOI_NHAT);
								// After the library refresh, tells the other tab instances to
								// fetch their lists again, for example so their overlay icons
								// match the new library.
								getActivity().sendBroadcast(intent);
							}
						}.execute();
					}
				}

				// Each tab reloads only when its list is empty, so a list that already loaded is
				// kept.
				if(intent.getAction().equals(ACTION_RE_CONNECT)){
					if(mContent.equals(TestFragmentAdapter.CONTENT[1])){
						if(arrayAnPham.size()==0){
							if(MyUtils.checkInternetConnection(context))
								new TruyenMoiNhatTask().execute();
							else{
								MyUtils.showThongBao(getActivity());
							}
						}
					}
					else if(mContent.equals(TestFragmentAdapter.CONTENT[2])){
						if(arrayAnPham.size()==0)
							new TruyenNoiBatTask().execute();

					}
					else if(mContent.equals(TestFragmentAdapter.CONTENT[3])){
						if(arrayAnPham.size()==0)
							new TruyenBanChayTask().execute();

					}
					else if(mContent.equals(TestFragmentAdapter.CONTENT[4])){
						if(arrayAnPham.size()==0)
							new TruyenMienPhiTask().execute();

					}
				}
				// Reloads the online tab unconditionally, even when it already has items.
				if(intent.getAction().equals(ACTION_REFRESH_TRUYEN_MOI_NHAT)){
					if(mContent.equals(TestFragmentAdapter.CONTENT[1]))
						new TruyenMoiNhatTask().execute();
					else if(mContent.equals(TestFragmentAdapter.CONTENT[2]))
						new TruyenNoiBatTask().execute();
					else if(mContent.equals(TestFragmentAdapter.CONTENT[3]))
						new TruyenBanChayTask().execute();
					else if(mContent.equals(TestFragmentAdapter.CONTENT[4]))
						new TruyenMienPhiTask().execute();
				}
			}
		};
		// Registered with the activity, so the receiver fires while this fragment exists, whether
		// or not it is visible.
		getActivity().registerReceiver(receiver, new IntentFilter(ACTION_REFRESH_LIST));
		getActivity().registerReceiver(receiver, new IntentFilter(ACTION_BACK_PRESSED));
		getActivity().registerReceiver(receiver, new IntentFilter(ACTION_RE_CONNECT));
		getActivity().registerReceiver(receiver, new IntentFilter(ACTION_SHOW_THONG_BAO));
		getActivity().registerReceiver(receiver, new IntentFilter(ACTION_REFRESH_TRUYEN_MOI_NHAT));
		getActivity().registerReceiver(receiver, new IntentFilter(ACTION_DOC_TRUYEN_KE_TIEP));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			// Removes all six registrations. The field is nulled so a second call does nothing.
			getActivity().unregisterReceiver(receiver);
			receiver = null;
		}
	}

}
