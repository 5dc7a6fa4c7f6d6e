/*
 * Shows the free preview pages of a publication in a swipeable pager, one page per item when
 * orientation is 0 or 2 and as two-page spreads otherwise, and opens a purchase dialog when the
 * last item is reached. onCreate reads the publication from the intent, sets the pager's offscreen
 * limit and the zoom limit by the stored screen type, restores the saved position and starts
 * KhoiTaoTask. That task fetches the page list and a cover image off the main thread, then chooses
 * the pager and thumbnail adapters. Each pager item starts its own task that downloads and decodes
 * its page, or joins two pages into one spread, and hands the bitmap back through a weak
 * reference. The page listener keeps the counter, text buttons and thumbnail strip in step with
 * the pager, while static views and a delayed runnable drive the menu-key toolbar toggle.
 */
package fensatec.android.show;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fensatec.android.activity.ThanhToanPayPal;
import fensatec.android.activity.ThanhToanVNDActivity;
import fensatec.android.adapter.MyGalleryAdapter_Online;
import fensatec.android.adapter.MyGalleryHorizontalAdapter_Online;
import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.hesman.R;
import fensatec.android.login.LoginActivity;
import fensatec.android.mylibrary.PagerAdapter;
import fensatec.android.mylibrary.ViewPager;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.Articles;
import fensatec.android.objects.Page;
import fensatec.android.utils.MyUtils;
import fensatec.android.utils.WebServices;
import fensatec.android.widgets.MyProgressDialog;
import fensatec.android.widgets.ScaleImageViewPreview;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class PreViewActivity extends Activity{
	/**
	 * Action of the broadcast that closes this screen; the receiver registered in onCreate listens
	 * for it until onDestroy.
	 */
	public static final String FINISH_PREVIEW = "finish.preview";
	private Paint paint;
	/**
	 * Read from the publication in onCreate, then overwritten by KhoiTaoTask before the page list
	 * is requested.
	 */
	private int pagePreview;
	private SharedPreferences sp;
	private ArrayList<Page> arrayPage = new ArrayList<Page>();
	/**
	 * Sample size shared by every getBitmap call. The bounds pass that computes it runs only while
	 * it is still 1, so once a page needs downsampling the same factor is applied to each later
	 * page.
	 */
	private int scale = 1;
	/**
	 * Delay in milliseconds before the thumbnail strip hides itself after the menu key or a touch
	 * on it.
	 */
	private static final int TIMEOUT = 6000;
	public static Gallery myThumbGallery;
	private MyGalleryAdapter_Online gallery_vertical;
	private MyGalleryHorizontalAdapter_Online gallery_horizoltal;
	private SetImageTask_Ngang task_horizoltal;
	public static LinearLayout footer;
	public static LinearLayout header;
	/**
	 * Result of Cache.changeOrientation; 0 or 2 selects single pages and the vertical adapters,
	 * and any other value selects two-page spreads.
	 */
	public static int orientation;
	private MyPagerAdapter_Vertical adapter_vertical;
	private MyPagerAdapter_Horizoltal adapter_horizoltal;
	private ImageView back;
	public static ViewPager myPager;
	/**
	 * Read and cleared only by the menu key; while true, that key hides the header and footer.
	 */
	public static boolean isShowHeaderFooter = false;
	public static Context context;
	private TextView txtBookName;
	private TextView txtPageNo;
	private Button btnPrevious;
	private Button btnNext;
	private Button btnFooterText;
	private Button btnFooterShare;
	private Page p,p1,p2;
	private ConnectivityManager conMgr;
	private AnPhamSapBao anpham;
	private float density;
	private int heightScreen;
	private int widthScreen;
	private KhoiTaoTask task;
	private MyProgressDialog dialog;
	/**
	 * Pager index: a spread index in spread mode and a page index otherwise. It is restored in
	 * onCreate and applied once the adapter is set.
	 */
	private int vitri = 0;
	/**
	 * Page count from the service, used as the denominator of the page counter.
	 */
	private int size = 0;
	private Database db;
	private int maAnPham;
	private int maLoaiAnPham;
	private String tenLoaiAnPham;
	private String tenAnPham;
	private Button btnShowText;
	private Button btnGia_USD_1;
	private LinearLayout linearTB;
	private ImageView imageTB;
	private TextView txtTenAnPham;
	private TextView txtKyPhatHanh;
	private Button btnGia_VND_1;
	private Button btnThemVaoThuVien;
	private Button btn02;
	private Dialog alert;
	private LayoutInflater inflater;
	private ShowThongBaoTask thongBaoTask;
	/**
	 * Cover image for the purchase dialog, decoded in KhoiTaoTask's background step so
	 * ShowThongBaoTask only has to place it.
	 */
	private Bitmap imgThongBao;
	private int widthImageThongBao;
	private LinearLayout linearGia;
	private WebServices services;
	/**
	 * Page list carried over a configuration change; when present, KhoiTaoTask reuses it instead
	 * of calling the web service again.
	 */
	private ObjectSave obj;
	private int widthImage;
	/**
	 * Holds the view of whichever pager item was inflated last. Each load task keeps its own weak
	 * reference, so this field is not what receives the bitmap.
	 */
	private ScaleImageViewPreview image = null;

	/**
	 * 0 hides the price buttons and shows the add-to-library button in the purchase dialog, and 1
	 * does the reverse; other values leave the layout as inflated.
	 */
	private int isSaleOnline = 0;
	/**
	 * Row 0 holds the replacement characters. Each later row i lists characters that
	 * LocDauVaKTDacBiet turns into character i-1 of row 0, so the last row of punctuation and the
	 * space all become '-'.
	 */
	private  static String[] VietNamChar = {"aAeEoOuUiIdDyY-",
			"áàạảãâấầậẩẫăắằặẳẵ",
		"ÁÀẠẢÃÂẤẦẬẨẪĂẮẰẶẲẴ",
		"éèẹẻẽêếềệểễ",
		"ÉÈẸẺẼÊẾỀỆỂỄ",
		"óòọỏõôốồộổỗơớờợởỡ",
		"ÓÒỌỎÕÔỐỒỘỔỖƠỚỜỢỞỠ",
		"úùụủũưứừựửữ",
		"ÚÙỤỦŨƯỨỪỰỬỮ",
		"íìịỉĩ",
		"ÍÌỊỈĨ",
		"đ",
		"Đ",
		"ýỳỵỷỹ",
		"ÝỲỴỶỸ",
		"*<>?!%$#^&(){}[]`+_=;,.':|/\\\" "};

	/**
	 * USD price read alongside the cover image and shown with US currency formatting in the
	 * purchase dialog.
	 */
	private double usd;
	/**
	 * Wires the views, reads screen settings and the publication, restores the saved position and
	 * starts loading. No adapter is set here; that happens in KhoiTaoTask.onPostExecute, so the
	 * pager stays empty until the page list arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_show_preview);
        myPager = (ViewPager) findViewById(R.id.myfivepanelpager);
        txtBookName = (TextView) findViewById(R.id.txtBookName);
        back = (ImageView) findViewById(R.id.btnShowClose);
        conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        context=PreViewActivity.this;
        // This store supplies typeScreen, userID and isLogin, which select layouts, pager limits
        // and whether payment needs a login first.
        sp = getSharedPreferences("MyFileRef", MODE_PRIVATE);
        // Registered before anything can finish the activity; onDestroy unregisters it.
        registerReceiver();
        density = getResources().getDisplayMetrics().density;
        widthScreen = getWindowManager().getDefaultDisplay().getWidth();
        heightScreen = getWindowManager().getDefaultDisplay().getHeight();
        orientation = getWindowManager().getDefaultDisplay().getOrientation();
        // The raw display rotation is replaced by a value computed from width and height, and
        // every later branch uses this one.
        orientation=Cache.changeOrientation(widthScreen, heightScreen);
        // Pages are decoded for about the screen's width.
        widthImage = widthScreen;
        bottom_Thumb = (LinearLayout) findViewById(R.id.bottom_Thumb);
        myThumbGallery = (Gallery) findViewById(R.id.myThumbGalleryPreview);
        paint = new Paint();
        db = Database.getInstance(PreViewActivity.this);
        services=new WebServices(PreViewActivity.this);
        // This local shadows the sample-size field and only carries the zoom limit passed to
        // ScaleImageViewPreview.
        float scale;
        // Spread mode keeps one item on each side of the current one, and each of those items
        // holds two decoded pages. Single-page mode keeps two, or three when typeScreen is 2. Max
        // zoom is 1.2 for screen types 1 and 2 and 1.4 for any other type.
        if((orientation == 1) || (orientation == 3)){
        	if(sp.getInt("typeScreen", 0) == 2){
            	myPager.setOffscreenPageLimit(1);
            	scale=1.2F;
            }else if(sp.getInt("typeScreen", 0) == 1){
            	myPager.setOffscreenPageLimit(1);
            	scale=1.2F;
            }else{
            	myPager.setOffscreenPageLimit(1);
            	scale=1.4F;
            }
        }else{
        	if(sp.getInt("typeScreen", 0) == 2){
            	myPager.setOffscreenPageLimit(3);
            	scale=1.2F;
            }else if(sp.getInt("typeScreen", 0) == 1){
            	myPager.setOffscreenPageLimit(2);
            	scale=1.2F;
            }else{
            	myPager.setOffscreenPageLimit(2);
            	scale=1.4F;
            }
        }
        
        ScaleImageViewPreview.setmMaxScale(scale);
        anpham = (AnPhamSapBao) getIntent().getSerializableExtra("ANPHAM");
		// Without a publication there is nothing to preview. finish only schedules the close, so
		// the rest of onCreate still runs with the id fields left at zero.
		if(anpham != null){
			maAnPham = anpham.getMaAnPham();
			maLoaiAnPham = anpham.getMaLoaiAnPham();
			tenLoaiAnPham = anpham.getTenLoaiAnPham();
			tenAnPham = anpham.getTenAnPham();
			pagePreview = anpham.getPreviewPageCount();
			isSaleOnline = anpham.getSaleOnline();
			
			txtBookName.setText(tenAnPham);
			
		}else{
			finish();
		}
		
		
        // The saved index is converted as if it came from the other mode. Into spread mode, page n
        // maps to spread ceil(n/2): page 5 goes to spread 3, which holds pages 5 and 6. Into
        // single-page mode, spread k maps to its left page 2k-1: spread 3 goes to page 5, and 0
        // stays 0.
        if(savedInstanceState != null){
			vitri = savedInstanceState.getInt("vitri");
			Log.d("vitri nhan", vitri + "");
			if(orientation != 0 && orientation != 2) {
				int phanNguyen = vitri / 2;
				int phanDu = vitri % 2;
				if(phanDu == 0){
					vitri = phanNguyen;
				}else{
					vitri = phanNguyen+1;
				}
			}else{
				if(vitri != 0){
					vitri = vitri*2-1;
				}
			}
			Log.d("oncreate", vitri + "");
        }
        //kiem tra la man hinh nho hay trung binh
        if(sp.getInt("typeScreen", 0) == 0){
        	widthImageThongBao = widthScreen/5;
        }else {
        	widthImageThongBao = widthScreen/7;
		}
        
        // Non-null only when the activity is recreated after a configuration change; KhoiTaoTask
        // reads it.
        obj = (ObjectSave) getLastNonConfigurationInstance();

		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		btnFooterShare = (Button) findViewById(R.id.btnFooterShare);
        btnFooterShare.setVisibility(View.GONE);

		// Only type 2 layouts have the header text button; elsewhere btnShowText stays null, and
		// every use checks for that.
		if(sp.getInt("typeScreen", 0) == 2){
			btnShowText =(Button) findViewById(R.id.btnShowText);
        }
        //nhận diện sự kiện cho button view nội dung bài viết
        btnFooterText = (Button) findViewById(R.id.btnFooterText);

        // Runs before any adapter is set, so arrayPage is still empty and both text buttons end up
        // hidden.
        if((orientation == 0) || (orientation == 2)){
			showButtonText_Verticle();
		}else{
			showButtonText_Horizoltal();
        }
        // The previous/next buttons and the page counter exist only outside screen type 2, so
        // txtPageNo stays null on that type.
        if(sp.getInt("typeScreen", 0) != 2){
        	btnPrevious = (Button) findViewById(R.id.btnPrevious);
    		txtPageNo = (TextView) findViewById(R.id.textPage);
    		btnNext = (Button) findViewById(R.id.btnNext);

    		// Steps from the pager's actual item and ends any fake drag in progress before
    		// jumping. Any exception from the jump, including one at either end, is only logged.
    		btnPrevious.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				vitri = myPager.getCurrentItem();
    				vitri--;
    				try {
    					if(myPager.ismFakeDragging()) myPager.endFakeDrag();
    					myPager.setCurrentItem(vitri, true);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    		});
    		btnNext.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				vitri = myPager.getCurrentItem();
    				vitri++;
    				try {
    					if(myPager.ismFakeDragging()) myPager.endFakeDrag();
    					myPager.setCurrentItem(vitri, true);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    		});
        }

        // Runs on every page change. Reaching the final item opens the purchase dialog; then the
        // counter and text buttons are refreshed for the new item, and the thumbnail strip follows
        // it if shown.
        listener = new ViewPager.OnPageChangeListener() {
			
			public void onPageSelected(int position) {
				//check mua

				if(position == myPager.getAdapter().getCount()-1){
					thongBaoMua();
				}
				
				if((orientation == 0) || (orientation == 2)){
					if(sp.getInt("typeScreen", 0) != 2)txtPageNo.setText((position+1)+"/"+size);
					showButtonText_Verticle();
				} else {
					showButtonText_Horizoltal();
					if(sp.getInt("typeScreen", 0) != 2 && txtPageNo != null)
					if(size%2 == 0){
						if(position == 0){
							txtPageNo.setText((position+1)+"/"+size);
						}else if (position == adapter_horizoltal.getCount()-1)
							txtPageNo.setText((position*2)+"/"+size);
						else {
							txtPageNo.setText((position*2)+"-"+(position*2+1)+"/"+size);
						}
					}else{
						if(position == 0){
							txtPageNo.setText((position+1)+"/"+size);
						}else {
							txtPageNo.setText((position*2)+"-"+(position*2+1)+"/"+size);
						}
					}
        		}
				if(bottom_Thumb.getVisibility() == View.VISIBLE){
					// The empty background step only defers setSelection to onPostExecute, a later
					// pass on the main thread, instead of calling it inside the listener.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							return null;
						}
						protected void onPostExecute(Void result) {
							try {
								myThumbGallery.setSelection(position);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.execute();
				}
				Log.i("scroll", "selected "+position);
			}
			public void onPageScrolled(int position, float offset, int offsetPixels) {}
			public void onPageScrollStateChanged(int state) {}
		};

		myPager.setOnPageChangeListener(listener);
		header = (LinearLayout) findViewById(R.id.top_header);
		footer = (LinearLayout) findViewById(R.id.bottom_footer);
		task = new KhoiTaoTask();
        task.execute();
	}
	
	/**
	 * Starts the purchase dialog task unless one is still pending or running, so reaching the last
	 * item twice in a row does not build two dialogs at once.
	 */
	private void thongBaoMua() {
		if(thongBaoTask == null){
			thongBaoTask = new ShowThongBaoTask();
			thongBaoTask.execute();
		}else if(thongBaoTask.getStatus() == AsyncTask.Status.FINISHED){
			thongBaoTask = new ShowThongBaoTask();
			thongBaoTask.execute();
		}
	}
	
	/**
	 * Hands over to login with this class's simple name as the caller, then closes the preview.
	 */
	private void requestLogin(){
		Intent intent = new Intent(PreViewActivity.this, LoginActivity.class);
		intent.putExtra("fromActivity", PreViewActivity.class.getSimpleName());
		startActivity(intent);
		finish();
	}
	
	/**
	 * Replaces every character of each row after the first with its row's mapping, one
	 * String.replace per character. For example, "Đọc báo!" becomes "Doc-bao-".
	 */
	public static String LocDauVaKTDacBiet(String parent) {
		for (int i = 1; i < VietNamChar.length; i++) {
	        for (int j = 0; j < VietNamChar[i].length(); j++){
	            parent = parent.replace(VietNamChar[i].charAt(j), VietNamChar[0].charAt(i - 1));
	        }
	    }
		return parent;
	}

	/**
	 * Saves the pager's own index in whatever mode is current; onCreate converts it on the way
	 * back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(myPager != null){
			outState.putInt("vitri", myPager.getCurrentItem());
			Log.d("saveinstancestate", myPager.getCurrentItem()+"/"+myPager.getChildCount());
		}
	}
	
	/**
	 * Keeps only the page list across a configuration change. The adapters are rebuilt for the new
	 * orientation, which may differ from the old one.
	 */
	@Override
	public ObjectSave onRetainNonConfigurationInstance() {
	  	ObjectSave obj = new ObjectSave();
		obj.setArrayPage(arrayPage);
		return obj;
	}
	
	/**
	 * Pager adapter for two-page spreads. Item 0 is the first page alone and item k holds pages
	 * 2k-1 and 2k, so n pages give n/2+1 items: 5 pages give 3 items, and 6 pages give 4 with the
	 * last holding page 6 alone.
	 */
	public class MyPagerAdapter_Horizoltal extends PagerAdapter{
		
		public int getCount() {
			// With no pages the count is 0; the formula alone would give 1.
			return arrayPage.size()>0?(arrayPage.size()/2+1):0;
		}

		/**
		 * Inflates a fresh item and starts a background task that builds its spread bitmap. The
		 * view is added at index 0 and returned as its own key. Memory and other errors are
		 * logged, and the view is still returned.
		 */
		public Object instantiateItem(View collection, int position) {
  	      View view = collection;
  	      try {
  	    	 view = inflater.inflate(R.layout.layout_show_item_preview, null);
	  	     image = (ScaleImageViewPreview) view.findViewById(R.id.imageShowPreview);
	  	     Log.d("MyTag", "position=" + position);
	  	     setImageNgang(position, image);
  	    	 ((ViewPager) collection).addView(view,0);
  	      } catch (OutOfMemoryError e1) {
				e1.printStackTrace();
		  } catch (Exception e2) {
				e2.printStackTrace();
		  }
  	      return view;
  	    }
  	    @Override
  	    public void destroyItem(View collection, int position, Object view) {
  	         ((ViewPager) collection).removeView((View) view);
  	    }

  	    @Override
  	    public boolean isViewFromObject(View collection, Object object) {
  	         // Each item's key object is its view, so the match is by identity.
  	         return collection == ((View)object);
  	    }

  	    /**
  	     * These hooks are empty and nothing is saved, so the pager rebuilds its items after
  	     * recreation.
  	     */
  	    public void finishUpdate(View collection) { }
  	  	public void restoreState(Parcelable state, ClassLoader loader) { }
  	  	public Parcelable saveState() { return null; }
  	  	public void startUpdate(View collection) { }
    }
	 
	/**
	 * Pager adapter with one page per item; each item downloads its own page with up to ten tries.
	 */
	public class MyPagerAdapter_Vertical extends PagerAdapter {
		private SetImageTask task_vert;
		
			public int getCount() {
				return arrayPage.size();
			}
			public Object instantiateItem(View collection, int position) {
	  	      View view = collection;
	  	      try {
	  	    	 view = inflater.inflate(R.layout.layout_show_item_preview, null);
		  	     image = (ScaleImageViewPreview) view.findViewById(R.id.imageShowPreview);
		  	   	 // The waiting image stays until the download succeeds, or for good if every try
		  	   	 // fails.
		  	   	 image.setImageResource(R.drawable.bg_wait);
		  	   	 Page p = arrayPage.get(position);
		  	   	
		  	   	 task_vert = new SetImageTask(image);
		  	   	 task_vert.execute(p);
		  	   	 ((ViewPager) collection).addView(view,0);
	  	      } catch (OutOfMemoryError e1) {
					e1.printStackTrace();
			  } catch (Exception e2) {
					e2.printStackTrace();
			  }
	  	      return view;
	  	    }
	  	    @Override
	  	    public void destroyItem(View collection, int position, Object view) {
	  	         ((ViewPager) collection).removeView((View) view);
	  	    }
	
	  	    @Override
	  	    public boolean isViewFromObject(View collection, Object object) {
	  	         return collection == ((View)object);
	  	    }
	
	  	    public void finishUpdate(View collection) { }
	  	  	public void restoreState(Parcelable state, ClassLoader loader) { }
	  	  	public Parcelable saveState() { return null; }
	  	  	public void startUpdate(View collection) { }
	}
	
	/**
	 * Container returned by onRetainNonConfigurationInstance. Only the page list is filled there;
	 * the adapter setters are not called in this class.
	 */
	private class ObjectSave
	{
		private ArrayList<Page> arrayPage;
		private MyPagerAdapter_Horizoltal adapter_horizoltal;
		private MyPagerAdapter_Vertical adapter_vertical;
		
		public MyPagerAdapter_Vertical getAdapter_vertical() {
			return adapter_vertical;
		}
		public void setAdapter_vertical(MyPagerAdapter_Vertical adapter_vertical) {
			this.adapter_vertical = adapter_vertical;
		}
		public MyPagerAdapter_Horizoltal getAdapter_horizoltal() {
			return adapter_horizoltal;
		}
		public void setAdapter_horizoltal(
				MyPagerAdapter_Horizoltal adapter_horizoltal) {
			this.adapter_horizoltal = adapter_horizoltal;
		}

		public ArrayList<Page> getArrayPage() {
			return arrayPage;
		}
		public void setArrayPage(ArrayList<Page> arrayPage) {
			this.arrayPage = arrayPage;
		}
	}
	
	//set image ngang khi co 2 phan tu
		private synchronized void setImageNgang(int position, ScaleImageViewPreview image){
			// Starts one spread task per item. The field keeps only the latest task, and that is
			// the one onDestroy cancels.
			task_horizoltal = new SetImageTask_Ngang(image);
	  	   	task_horizoltal.execute(position);
			
		}
	/**
	 * Builds one spread bitmap twice as wide as a page. Item 0 puts page 0 to the right of a black
	 * left half. With an even page count, the last item puts the last page to the left of a black
	 * right half. Every other item k places page 2k-1 on the left and 2k on the right. Returns
	 * null if a page fails to load or memory runs out.
	 */
	public Bitmap combineImages(int position) {
		Bitmap combinedImages=null;
		try {
				Page p = arrayPage.get(position);
				if(position == 0){//xuat vi tri dau tien
						Bitmap b = getBitmap(p);
						if(b != null){
							// RGB_565 uses two bytes per pixel for the doubled-width bitmap. The
							// source page is recycled once drawn, since only the combined copy is
							// shown.
							combinedImages = Bitmap.createBitmap(b.getWidth()*2,b.getHeight(), Bitmap.Config.RGB_565);
							Canvas comboImage = new Canvas(combinedImages);
							Rect rect=new Rect(0,0,b.getWidth(),b.getHeight());
							paint.setColor(Color.BLACK);
							comboImage.drawRect(rect, paint);
							comboImage.drawBitmap(b, b.getWidth(), 0f, null);
							 b.recycle();
						}
				} else if( position == arrayPage.size()/2 && arrayPage.size()%2 == 0) {
						Page p1 = arrayPage.get(arrayPage.size()-1);
						 Bitmap b = getBitmap(p1);
						 if(b != null){
							 combinedImages = Bitmap.createBitmap(b.getWidth()*2,b.getHeight(), Bitmap.Config.RGB_565);
							 Canvas comboImage = new Canvas(combinedImages);
							 comboImage.drawBitmap(b, 0, 0f, null);
							 Rect rect=new Rect(b.getWidth(),0,b.getWidth()*2,b.getHeight());
							 paint.setColor(Color.BLACK);
							 comboImage.drawRect(rect, paint);
							 b.recycle();
						 }
					} else {
						Log.d("mytag", "phuong....giua=== "+position);
						Page p1 = arrayPage.get((position*2)-1);
						Bitmap image1 = getBitmap(p1);
						if(image1 != null){
							// The canvas is sized from the left page only; the right page is drawn
							// from the midpoint at its own size.
							int w = image1.getWidth()*2;
							int h = image1.getHeight();
							combinedImages = Bitmap.createBitmap(w ,h, Bitmap.Config.RGB_565);
							Canvas comboImage = new Canvas(combinedImages);
							comboImage.drawBitmap(image1, 0f, 0f, null);
							image1.recycle();
							Page p2 = arrayPage.get((position*2));
							Bitmap image2 = getBitmap(p2);
							if(image2 != null){
								comboImage.drawBitmap(image2, w/2, 0f, null);
								image2.recycle();
							}else combinedImages = null;
						}
					}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				Runtime.getRuntime().gc();
				combinedImages = null;
			}
				
		return combinedImages;
		}	
	/**
	 * Downloads one page and decodes it in RGB_565 with the shared sample size. Returns null for a
	 * null page or any error, which SetImageTask treats as a reason to try again.
	 */
	private Bitmap getBitmap(Page p){
		Bitmap bitmap = null;
		if(p != null){
			String urlStr = p.getFullUrl();
			try {
				// Backslashes in the stored URL are turned into forward slashes before parsing.
				URL url = new URL(urlStr.replace("\\", "/"));
				HttpGet httpRequest = null;
				try {
					httpRequest = new HttpGet(url.toURI());
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httpRequest);
				HttpEntity entity = response.getEntity();
				// Buffers the whole response so getContent can be read twice, once for bounds and
				// once for pixels.
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
				InputStream is = bufHttpEntity.getContent();
				BitmapFactory.Options options_tmp = new BitmapFactory.Options();
				// Worked example with widthImage*MAX_SCALE = 864 and a 1600x2400 page: reqHeight
				// is 1296 and scale is round(1600/864) = 2. Then 3,840,000/4 = 960,000 is below
				// the cap 2*864*1296 = 2,239,488, so pages decode at half size.
				if(scale == 1){
					options_tmp.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(is, null, options_tmp);
					int width_tmp=options_tmp.outWidth;
						int height_tmp=options_tmp.outHeight;
						float r = (float)height_tmp/width_tmp;
						
						int reqWidth = (int)(widthImage*ScaleImageViewPreview.MAX_SCALE);
						int reqHeight = (int)(reqWidth*r);
						
						if (height_tmp > reqHeight || width_tmp > reqWidth) {
							// The shorter side sets the ratio: height for wide images and width
							// for tall ones.
							if (width_tmp > height_tmp) {
								scale = Math.round((float) height_tmp / (float) reqHeight);
							} else {
								scale = Math.round((float) width_tmp / (float) reqWidth);
							}
							float totalPixels = width_tmp * height_tmp;
							final float totalReqPixelsCap = reqWidth * reqHeight * 2;

							// Keeps raising the factor until the decoded pixel count fits within
							// twice the requested area.
							while (totalPixels / (scale * scale) > totalReqPixelsCap) {
								scale++;
							}
						}
						// The bounds pass consumed the stream, so a fresh one is taken from the
						// buffered entity. When scale was already set, this pass is skipped and
						// the first stream is still unread.
						is.close();
						is = bufHttpEntity.getContent();
				}
				

				options_tmp.inJustDecodeBounds = false;
				options_tmp.inDither = false;
				options_tmp.inSampleSize = scale;
				options_tmp.inScaled = false;
				options_tmp.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmap = BitmapFactory.decodeStream(is, null, options_tmp);
				is.close();
			}catch(OutOfMemoryError e){
				e.printStackTrace();
			}catch(ConnectTimeoutException e){
				e.printStackTrace();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}	
		return bitmap;
	}
	
	/**
	 * Same two-pass decode as getBitmap, but with a local sample size and a caller-given width; an
	 * empty URL returns null at once. For example, a 1000x1500 image at width 144 gives reqHeight
	 * 216 and scale round(1000/144) = 7, and 1,500,000/49 ≈ 30,612 is within the cap 62,208, so 7
	 * is kept.
	 */
	private Bitmap getBitmapThongBao(String urlStr, int widthImage){
		Bitmap bitmap = null;
		if(urlStr.equals("")) return null;
		try {
				URL url = new URL(urlStr.replace("\\", "/"));
				HttpGet httpRequest = null;
				try {
					httpRequest = new HttpGet(url.toURI());
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httpRequest);
				HttpEntity entity = response.getEntity();
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
				InputStream is = bufHttpEntity.getContent();
				BitmapFactory.Options options_tmp = new BitmapFactory.Options();
				options_tmp.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, options_tmp);
				int width_tmp=options_tmp.outWidth;
				int height_tmp=options_tmp.outHeight;
				int scale = 1;
				float r = (float)height_tmp/width_tmp;
				int reqWidth = widthImage;
				int reqHeight = (int)(reqWidth*r);
					
				if (height_tmp > reqHeight || width_tmp > reqWidth) {
					if (width_tmp > height_tmp) {
						scale = Math.round((float) height_tmp / (float) reqHeight);
					} else {
						scale = Math.round((float) width_tmp / (float) reqWidth);
					}
					float totalPixels = width_tmp * height_tmp;
					final float totalReqPixelsCap = reqWidth * reqHeight * 2;
					while (totalPixels / (scale * scale) > totalReqPixelsCap) {
						scale++;
					}
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				options.inDither = false;
				options.inSampleSize = scale;
				options.inScaled = false;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				is.close();
				is = bufHttpEntity.getContent();
				bitmap = BitmapFactory.decodeStream(is, null, options);
				is.close();
			}catch(OutOfMemoryError e){
				e.printStackTrace();
			}catch(ConnectTimeoutException e){
				e.printStackTrace();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		
		return bitmap;
	}

	private boolean checkInternetConnection(){
		return MyUtils.checkInternetConnection(PreViewActivity.this);
	}

	/**
	 * Shows the text buttons when the current page has related articles. One article opens its
	 * text directly; several are copied into the shared Cache list and open the list screen.
	 */
	private void showButtonText_Verticle(){
		if(arrayPage.size()>0){
			p = arrayPage.get(myPager.getCurrentItem());
			
			final Articles[] articles = p.getBaiVietLienQuan();
				if(articles != null && articles.length > 0){
					if(btnShowText != null) {
						btnShowText.setVisibility(View.VISIBLE);
						btnShowText.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								
								if(articles.length == 1){
									//xem bai viet
									Intent intent = new Intent(PreViewActivity.this, NewViewTextForSwipeActivity.class);
									intent.putExtra("noidung", p.getBaiVietLienQuan()[0].getNoiDung());
									intent.putExtra("tenAnPham", tenAnPham);
									startActivity(intent);
								}else{
									//xem danh sach bai viet
									ArrayList<Articles> listArticles = Cache.getListArticles();
									if(listArticles.size()>0) {
										listArticles.clear();
									}
									for (int i = 0; i < articles.length; i++) {
										listArticles.add(articles[i]);
									}
									Cache.setListArticles(listArticles);
									
									Intent intent = new Intent(PreViewActivity.this, ListTextActivity.class);
									intent.putExtra("tenAnPham", tenAnPham);
									startActivity(intent);
								}
							}
						});
					}
					btnFooterText.setVisibility(View.VISIBLE);
					btnFooterText.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							
							if(articles.length == 1){
								//xem bai viet
								Intent intent = new Intent(PreViewActivity.this, NewViewTextForSwipeActivity.class);
								intent.putExtra("noidung", p.getBaiVietLienQuan()[0].getNoiDung());
								intent.putExtra("tenAnPham", tenAnPham);
								startActivity(intent);
							}else{
								//xem danh sach bai viet
								
								ArrayList<Articles> listArticles = Cache.getListArticles();
								if(listArticles.size()>0) {
									listArticles.clear();
								}
								for (int i = 0; i < articles.length; i++) {
									listArticles.add(articles[i]);
								}
								Cache.setListArticles(listArticles);
								
								Intent intent = new Intent(PreViewActivity.this, ListTextActivity.class);
								intent.putExtra("tenAnPham", tenAnPham);
								startActivity(intent);
							}
						}
					});
				}else{
					// INVISIBLE keeps the buttons' space in the layout while hiding them.
					btnFooterText.setVisibility(View.INVISIBLE);
					if(btnShowText != null) btnShowText.setVisibility(View.INVISIBLE);
				}

		}else{
			btnFooterText.setVisibility(View.INVISIBLE);
			if(btnShowText != null) btnShowText.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Spread version: gathers the related articles of every page in the current item, using the
	 * same page mapping as combineImages, and shows the buttons only if any were found.
	 */
	private void showButtonText_Horizoltal(){
		// Cleared first so pages from a previous item do not linger in the fields.
		p = null; p1=null; p2= null;
		final ArrayList<Articles> listArticles = new ArrayList<Articles>();
		int position = myPager.getCurrentItem();
		if(arrayPage.size()>0){
			if(arrayPage.size()%2 == 0){//neu so trang chan (2)
				if(position == 0){//neu vi tri = 0(dau tien)
					p = arrayPage.get(0);
					if(p != null && p.getBaiVietLienQuan() != null && p.getBaiVietLienQuan().length>0){
						if(btnShowText != null) btnShowText.setVisibility(View.VISIBLE);
						btnFooterText.setVisibility(View.VISIBLE);
						for (int i = 0; i < p.getBaiVietLienQuan().length; i++) {
							listArticles.add(p.getBaiVietLienQuan()[i]);
						}
					}else{
						if(btnShowText != null) btnShowText.setVisibility(View.INVISIBLE);
						btnFooterText.setVisibility(View.INVISIBLE);
					}
				}else if(position == myPager.getAdapter().getCount()-1){// neu vi tri = cuoi
					p = arrayPage.get(arrayPage.size()-1);
					if(p != null && p.getBaiVietLienQuan() != null && p.getBaiVietLienQuan().length>0){
						if(btnShowText != null) btnShowText.setVisibility(View.VISIBLE);
						btnFooterText.setVisibility(View.VISIBLE);
						for (int i = 0; i < p.getBaiVietLienQuan().length; i++) {
							listArticles.add(p.getBaiVietLienQuan()[i]);
						}
					}else{
						if(btnShowText != null) btnShowText.setVisibility(View.INVISIBLE);
						btnFooterText.setVisibility(View.INVISIBLE);
					}
				} else {
					p1 = arrayPage.get((position*2)-1);
					p2 = arrayPage.get((position*2));
					if(p1 != null && p1.getBaiVietLienQuan() != null && p1.getBaiVietLienQuan().length>0){
						for (int i = 0; i < p1.getBaiVietLienQuan().length; i++) {
							listArticles.add(p1.getBaiVietLienQuan()[i]);
						}
					}
					if(p2 != null && p2.getBaiVietLienQuan() != null && p2.getBaiVietLienQuan().length>0){
						for (int i = 0; i < p2.getBaiVietLienQuan().length; i++) {
							listArticles.add(p2.getBaiVietLienQuan()[i]);
						}
					}

					if(listArticles.size()>0){
						if(btnShowText != null) btnShowText.setVisibility(View.VISIBLE);
						btnFooterText.setVisibility(View.VISIBLE);
					}else{
						if(btnShowText != null) btnShowText.setVisibility(View.INVISIBLE);
						btnFooterText.setVisibility(View.INVISIBLE);
					}
				}
			}else{
				if(position == 0){
					p = arrayPage.get(0);
					if(p != null && p.getBaiVietLienQuan() != null && p.getBaiVietLienQuan().length>0){
						if(btnShowText != null) btnShowText.setVisibility(View.VISIBLE);
						btnFooterText.setVisibility(View.VISIBLE);
						for (int i = 0; i < p.getBaiVietLienQuan().length; i++) {
							listArticles.add(p.getBaiVietLienQuan()[i]);
						}
					}else{
						if(btnShowText != null) btnShowText.setVisibility(View.INVISIBLE);
						btnFooterText.setVisibility(View.INVISIBLE);
					}
				}else {
					p1 = arrayPage.get((position*2)-1);
					p2 = arrayPage.get((position*2));
					if(p1 != null && p1.getBaiVietLienQuan() != null && p1.getBaiVietLienQuan().length>0){
						for (int i = 0; i < p1.getBaiVietLienQuan().length; i++) {
							listArticles.add(p1.getBaiVietLienQuan()[i]);
						}
					}
					if(p2 != null && p2.getBaiVietLienQuan() != null && p2.getBaiVietLienQuan().length>0){
						for (int i = 0; i < p2.getBaiVietLienQuan().length; i++) {
							listArticles.add(p2.getBaiVietLienQuan()[i]);
						}
					}
					if(listArticles.size()>0){
						if(btnShowText != null) btnShowText.setVisibility(View.VISIBLE);
						btnFooterText.setVisibility(View.VISIBLE);
					}else{
						if(btnShowText != null) btnShowText.setVisibility(View.INVISIBLE);
						btnFooterText.setVisibility(View.INVISIBLE);
					}
				}
			}
			
			//xu ly viet button
			if(btnShowText != null){
					// The handlers capture this call's list, so each page change installs new
					// listeners that see the current spread's articles; an empty list makes a
					// click do nothing.
					btnShowText.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if(listArticles.size() == 1){
								Intent intent = new Intent(PreViewActivity.this, NewViewTextForSwipeActivity.class);
								intent.putExtra("noidung", listArticles.get(0).getNoiDung());
								intent.putExtra("tenAnPham", tenAnPham);
								startActivity(intent);
							}else if(listArticles.size()>1){
								Cache.setListArticles(listArticles);
								Intent intent = new Intent(PreViewActivity.this, ListTextActivity.class);
								intent.putExtra("tenAnPham", tenAnPham);
								startActivity(intent);
							}
						}
					});
			}
			
			btnFooterText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(listArticles.size() == 1){
						Intent intent = new Intent(PreViewActivity.this, NewViewTextForSwipeActivity.class);
						intent.putExtra("noidung", listArticles.get(0).getNoiDung());
						intent.putExtra("tenAnPham", tenAnPham);
						startActivity(intent);
					}else if(listArticles.size()>1){
						Cache.setListArticles(listArticles);
						Intent intent = new Intent(PreViewActivity.this, ListTextActivity.class);
						intent.putExtra("tenAnPham", tenAnPham);
						startActivity(intent);
					}
				}
			});
		}else{
			btnFooterText.setVisibility(View.INVISIBLE);
			if(btnShowText != null) btnShowText.setVisibility(View.INVISIBLE);
		}
	}
	
	private class SetImageTask_Ngang extends AsyncTask<Integer, Void, Bitmap> {//set image ngang
		/**
		 * Held weakly so a destroyed item's view can still be collected while the download runs.
		 */
		private final WeakReference<ScaleImageViewPreview> reference;
		private int position = 0;
		public SetImageTask_Ngang(ScaleImageViewPreview image){
			reference = new WeakReference<ScaleImageViewPreview>(image);
		}
		@Override
		protected Bitmap doInBackground(Integer... params) {
			position = params[0];
			Bitmap b = null;
			// b is always null here, so combineImages runs unless the task was cancelled. An
			// exception that is not a memory failure gets one more try after a collection request.
			if(b == null){
				try {
					if(!isCancelled()) b = combineImages(params[0]);
				} catch (Exception e) {
					Runtime.getRuntime().gc();
					e.printStackTrace();
					if(!isCancelled()) b = combineImages(params[0]);
				}
			}
			return b;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// A null result or a collected view leaves the item's current image in place.
			if(!isCancelled() && reference != null){
				ScaleImageViewPreview image = reference.get();
				if(image != null && result != null) {
					image.setImageBitmap(result);
				}
			}
		}
	} 
	//set image anh
	private class SetImageTask extends AsyncTask<Page, Void, Bitmap> {
		/**
		 * Loads one single page for the vertical adapter; the view is held weakly for the same
		 * reason as in the spread task.
		 */
		private final WeakReference<ScaleImageViewPreview> reference;

		public SetImageTask(ScaleImageViewPreview image){
			reference = new WeakReference<ScaleImageViewPreview>(image);
		}
		@Override
		protected Bitmap doInBackground(Page... params) {
			Bitmap b = null;
			// Makes up to ten attempts and stops early on success or cancellation; each failed try
			// is a full new request.
			for (int i = 0; i < 10; i++) {
				if(!isCancelled()){
					b = getBitmap(params[0]);
					if(b != null) break;
				}else break;
			}
			return b;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if(!isCancelled() && reference != null){
				ScaleImageViewPreview image = reference.get();
				if(image != null && result != null){
					image.setImageBitmap(result);
				}
			}
		}
	}

	/**
	 * Strip of page thumbnails that the menu key shows and the runnable hides after TIMEOUT.
	 */
	public static LinearLayout bottom_Thumb;
	private Handler handler = new Handler();
	/**
	 * Hides the strip with the hide animation if it is still visible when the delay ends.
	 */
	private Runnable runnable  = new Runnable() {
		public void run() {
			if(bottom_Thumb.getVisibility() == View.VISIBLE){
				bottom_Thumb.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide_toolbar));
				bottom_Thumb.setVisibility(View.INVISIBLE);
			}
		} 
	};

	/**
	 * Schedules the auto-hide without clearing earlier posts. onKeyDown and the touch listener's
	 * down event remove the pending runnable themselves.
	 */
	private void hideToolBar(){
		try {
			handler.postDelayed(runnable, TIMEOUT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private ViewPager.OnPageChangeListener listener;

	private BroadcastReceiver receiverFinish = null;
	
	/**
	 * On any screen type except 2, the menu key toggles the thumbnail strip, hides the header and
	 * footer if shown, and is consumed. Every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean kq=true;
	    if (  (keyCode == KeyEvent.KEYCODE_MENU)  && sp.getInt("typeScreen", 0) != 2 ) {
	    	try {
	    		handler.removeCallbacks(runnable);
	    		if(isShowHeaderFooter){
					isShowHeaderFooter = !isShowHeaderFooter;
					
						header.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide_toolbar));
						header.setVisibility(View.INVISIBLE);
					
					if(footer != null){
						footer.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide_toolbar));
						footer.setVisibility(View.INVISIBLE);
					}
						
				}
				// A visible strip hides at once. A hidden strip appears, its selection is synced
				// to the pager on a later main-thread pass, and the auto-hide is scheduled.
				if(bottom_Thumb.getVisibility() == View.VISIBLE){
					bottom_Thumb.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide_toolbar));
					bottom_Thumb.setVisibility(View.INVISIBLE);
				}
				else{

					bottom_Thumb.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.show_toolbar));
					bottom_Thumb.setVisibility(View.VISIBLE);
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							return null;
						}
						
						protected void onPostExecute(Void result) {
							try {
								myThumbGallery.setSelection(myPager.getCurrentItem());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.execute();
					hideToolBar();
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
	    	
	    }else{
	    	kq=super.onKeyDown(keyCode, event);
	    }
		return kq;
	}
	/**
	 * Lets any sender of FINISH_PREVIEW close this preview.
	 */
	private void registerReceiver(){
		receiverFinish = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(FINISH_PREVIEW)){
					finish();
				}
			}
		};
		registerReceiver(receiverFinish, new IntentFilter(FINISH_PREVIEW));
	}
	
	/**
	 * Releases dialogs, pager views, thumbnail caches and static references, removes the pending
	 * auto-hide, and cancels the loading task and the latest spread task if they are still
	 * running.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

	    if (receiverFinish != null) {
			unregisterReceiver(receiverFinish);
		}
	    
	    obj = null;
	    
	    if(dialog != null){
	    	dialog.dismiss();
	    	dialog = null;
	    }
	    
	    if(alert != null){
	    	alert.dismiss();
	    	alert = null;
	    }
	    if(myPager != null){
	    	myPager.removeAllViewsInLayout();
	    	myPager.removeAllViews();
	    	myPager = null;
	    }
		if(gallery_horizoltal != null){
			gallery_horizoltal.clearCache();
		}
		if(gallery_vertical != null){
			gallery_vertical.clearCache();
		}
		
		adapter_horizoltal = null;
		adapter_vertical = null;

		myThumbGallery = null;
		// The other static views and the context go too, with the auto-hide that reads them.
		header = null;
		footer = null;
		bottom_Thumb = null;
		context = null;
		handler.removeCallbacks(runnable);
		gallery_horizoltal = null;
		gallery_vertical = null;

		if(task_horizoltal != null){
			// cancel(true) lets the worker thread be interrupted; onCancelled then runs instead of
			// onPostExecute, and the isCancelled checks stop further work.
			if(task_horizoltal.getStatus() != AsyncTask.Status.FINISHED) task_horizoltal.cancel(true);
			task_horizoltal = null;
		}
		if(task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
   			task.cancel(true);
   		}
	}
	
	/**
	 * Loads the page list and cover image behind a progress dialog, then sets up adapters,
	 * position, counter and thumbnails on the main thread.
	 */
	private class KhoiTaoTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = MyProgressDialog.show(PreViewActivity.this, "", "");
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(dialog != null){
				dialog.dismiss();
				dialog = null;
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Without a connection nothing is loaded and arrayPage stays empty, so the adapters
			// are built with zero items.
			if(checkInternetConnection()){
				// The page count requested is fixed at 5 here, whatever the publication reported.
				pagePreview = 5;
				if(obj != null){
					arrayPage = obj.getArrayPage();
				}else{
					// Requests the preview pages for this publication and user id; 0 is sent when
					// no user id is stored.
					arrayPage = services.khoiTaoArrayPagePreView(maAnPham, pagePreview, sp.getInt("userID", 0));
				}
				size=arrayPage.size();
				
				if(anpham != null){
					// THONG BAO
					imgThongBao = getBitmapThongBao(anpham.getHinhDaiDien(), widthImageThongBao);
					usd=anpham.getPriceOnlineUSD();
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Only one of the two adapters is created, matching the mode chosen in onCreate.
			if((orientation == 0) || (orientation == 2))
				adapter_vertical = new MyPagerAdapter_Vertical();
			else
				adapter_horizoltal = new MyPagerAdapter_Horizoltal();
			
			// Checked because onDestroy nulls the static pager.
			if(myPager != null){
				if((orientation == 0) || (orientation == 2))
					myPager.setAdapter(adapter_vertical);
				else
					myPager.setAdapter(adapter_horizoltal);
				myPager.setCurrentItem(vitri);
			}

				// A later landscape spread keeps the range that the page listener wrote.
				if(txtPageNo != null && (orientation == 0 || orientation == 2 || vitri == 0))txtPageNo.setText((vitri+1)+"/"+size);

			// Thumbnails are set up only for screen types other than 0, and the adapter only when
			// pages exist; the listeners are attached even to an empty gallery.
			if(sp.getInt("typeScreen", 0) != 0){

				if(arrayPage.size()>0){
					 if((orientation == 0) || (orientation == 2))
						{
							try {
								gallery_vertical = new MyGalleryAdapter_Online(PreViewActivity.this,arrayPage);
								myThumbGallery.setAdapter(gallery_vertical);
							} catch (Exception e) {
								e.printStackTrace();
							}
						 }
						 else{
							try {
								gallery_horizoltal = new MyGalleryHorizontalAdapter_Online(PreViewActivity.this, arrayPage);
								if(myThumbGallery != null){
									myThumbGallery.setAdapter(gallery_horizoltal);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						 }
				}
				 if(myThumbGallery != null){
					 // Single-page thumbnails have no gap, and spread thumbnails are 10 dp apart.
					 if((orientation == 0) || (orientation == 2))
							myThumbGallery.setSpacing((int)(0 * density));
						else
							myThumbGallery.setSpacing((int)(10 * density));
					 myThumbGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				         @Override
				         public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				        	 try {
								if(myPager.ismFakeDragging()) myPager.endFakeDrag();
				        		 myPager.setCurrentItem(position, true);
							} catch (Exception e) {
								e.printStackTrace();
							}
				         }
				     });
					 // Touching the strip pauses its auto-hide and restarts it on release.
					 myThumbGallery.setOnTouchListener(touchCancel);
				 }
			}
			if(dialog != null){
				dialog.dismiss();
				dialog = null;
			}
		}
	}
	
	/**
	 * Down removes the pending hide and up schedules a new one, so the strip stays while in use.
	 * Returning false leaves the gallery's own touch handling in place.
	 */
	View.OnTouchListener touchCancel = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                	try {
                		handler.removeCallbacks(runnable);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
                    Log.d("TOUCH","DOWN...");
                    break;
                case MotionEvent.ACTION_UP:
                	Log.d("TOUCH","UP...");
                	hideToolBar();
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.d("TOUCH","MOVE...");
                    break;
                case MotionEvent.ACTION_CANCEL:
                    Log.d("TOUCH","CANCEL...");
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    Log.d("TOUCH","OUTSIDE...");
                    break;
                default:
                    break;
            }
	         return false;
	    }
	};
	
	/**
	 * Builds the purchase dialog on the main thread in onPreExecute and does no background work.
	 * onPostExecute then fills in the prices and the cover already decoded by KhoiTaoTask, and
	 * shows the dialog.
	 */
	private class ShowThongBaoTask extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			alert = new Dialog(PreViewActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			alert.setContentView(R.layout.layout_explore_thongbao);
			alert.setTitle("Thông báo");
			
			linearTB = (LinearLayout)alert.findViewById(R.id.linearExploreTB);
			imageTB = (ImageView)alert.findViewById(R.id.imageExploreTB);
			
			txtTenAnPham = (TextView)alert.findViewById(R.id.tenAnPhamExploreText);
			txtKyPhatHanh = (TextView)alert.findViewById(R.id.kyPhatHanhExploreText);
			
			btnGia_USD_1 = (Button)alert.findViewById(R.id.btnGia_USD_1);
			btnGia_VND_1 = (Button)alert.findViewById(R.id.btnGia_VND_1);

			linearGia = (LinearLayout)alert.findViewById(R.id.linearGia);
			
			btnThemVaoThuVien = (Button)alert.findViewById(R.id.btnThemVaoThuVien);
			btn02 = (Button)alert.findViewById(R.id.btnCancel);
			
			// Alpha 150 of 255 makes the dialog panel partly see-through.
			linearTB.getBackground().setAlpha(150);
			txtTenAnPham.setText(anpham.getTenLoaiAnPham());
			txtKyPhatHanh.setText(anpham.getTenAnPham());
			
			if(isSaleOnline == 0){
				linearGia.setVisibility(View.GONE);
				btnThemVaoThuVien.setVisibility(View.VISIBLE);
			}else if(isSaleOnline == 1){
				linearGia.setVisibility(View.VISIBLE);
				btnThemVaoThuVien.setVisibility(View.GONE);
			}
			
			btnGia_USD_1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(anpham != null){
						// Starts the USD payment through ThanhToanPayPal with this activity and
						// the publication.
						new ThanhToanPayPal(PreViewActivity.this, anpham).payPalCash(true);
					}
				}
			});
			
			btnGia_VND_1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// VND payment needs a stored user id above 0; otherwise the user is sent to
					// login and the preview closes.
					int userID = sp.getInt("userID", 0);
					if(userID > 0)
					{
						if(anpham != null){
							Intent in = new Intent(PreViewActivity.this, ThanhToanVNDActivity.class);
							in.putExtra("ANPHAM", anpham);
							in.putExtra("isOne", true);
							startActivity(in);
						}
						
					}else{
						requestLogin();
					}
				}
			});
			
			btnThemVaoThuVien.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A logged-in user simply leaves the preview; anyone else is sent to login.
					boolean isLogin = sp.getBoolean("isLogin", false);
					if(isLogin){
						finish();
					}else{
						requestLogin();
					}
				}
			});
			btn02.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					alert.cancel();
				}
			});
			
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			return null;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			Bitmap bitmap = imgThongBao;
			int gia = anpham.getPriceOnline();
			// "%,d" groups digits using the default locale, e.g. 25000 becomes "25,000 Đ" under an
			// English locale. The USD price uses the US currency format, e.g. 0.99 becomes
			// "$0.99".
			String giaString = String.format("%,d", gia);
			btnGia_VND_1.setText(giaString+" "+"Đ");
			
			NumberFormat fmt = NumberFormat.getCurrencyInstance(Locale.US);
			btnGia_USD_1.setText(fmt.format(usd));
			
			if(bitmap != null){
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				// The image view is resized to the bitmap's pixel size, which is about
				// widthImageThongBao wide after downsampling.
				LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(width, height);
				imageTB.setLayoutParams(layout);
				imageTB.setImageBitmap(bitmap);
			}
			if(alert != null){
				try {
					if(alert.isShowing()) {
						alert.dismiss();
					}
					alert.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}
	}

}
