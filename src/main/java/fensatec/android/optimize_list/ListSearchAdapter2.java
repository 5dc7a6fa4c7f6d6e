/*
 * Shows search-result Articles as rows, each with a page image, a title and a body rendered from
 * HTML. The constructor takes the page list held in Cache and uses its first page's maAnPham as a
 * folder name. It builds a per-user, per-folder directory under the app's external pictures
 * directory and fixes the image size from the first page file that AESCrypt can decrypt. For each
 * article, getView looks up the page in Database by maTrang and the "userID" preference, then
 * passes that page and the row's ImageView to SetImageOfflinePage.
 */
package fensatec.android.optimize_list;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fensatec.android.cache.Cache;
import fensatec.android.cryptography.AESCrypt;
import fensatec.android.database.Database;
import fensatec.android.hesman.R;
import fensatec.android.objects.Articles;
import fensatec.android.objects.Page;
import fensatec.android.utils.SetImageOfflinePage;

import java.io.File;
import java.util.ArrayList;

public class ListSearchAdapter2 extends ArrayAdapter<Articles>{
	Context context;
	int resource;
	ArrayList<Articles> array;
	Database db;
	private SetImageOfflinePage downloader;
	private ArrayList<Page> arrayPage;
	private SharedPreferences sp;
	private AESCrypt aes;
	private File cacheDir;
	/**
	 * If no page in arrayPage decodes, heightImageView keeps its default of 0.
	 */
	private int widthImageView;
	private int heightImageView;
	private float density;
	
	public ListSearchAdapter2(Activity context, int textViewResourceId,
			ArrayList<Articles> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.resource = textViewResourceId;
		this.array = objects;
		db = Database.getInstance(context);
		
		arrayPage = Cache.getArrayPage();	
		
		// arrayPage must be non-empty: get(0) throws on an empty list before anything else is set
		// up.
		String folder = Integer.toString(arrayPage.get(0).getMaAnPham());
		
		density = context.getResources().getDisplayMetrics().density;
		// Width is 100dp in pixels; for example, density 2.0 gives 200 px.
		widthImageView = (int)(100 * density);
		
		downloader = new SetImageOfflinePage(context, widthImageView, folder);
		sp = context.getSharedPreferences("MyFileRef", Activity.MODE_PRIVATE);
		
		// If AESCrypt cannot be built, aes stays null and decodeFile returns null for every page,
		// so the height probe below finds nothing.
		try {
			aes = new AESCrypt(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The directory is <external pictures>/<userID>/<folder>, and the user ID defaults to 0.
		// Each level is created only if it is missing.
		cacheDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), sp.getInt("userID", 0) + "");
		if(!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		
		cacheDir = new File(cacheDir, folder);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		
		// Image height follows the aspect ratio of the first page that can be decoded
		for(Page p : arrayPage) {
			Bitmap b = getBitmap(p);
			if(b != null) {
				int w = b.getWidth();
				int h = b.getHeight();
				float r = (float) h/w;
				// Worked numbers: a 600×900 decode with widthImageView 200 gives r = 1.5 and a
				// height of 300. The probe bitmap is recycled because only its size is kept.
				heightImageView = (int)(widthImageView * r);
				b.recycle();
				break;
			} else {
				continue;
			}
		}
	}
	
	private Bitmap getBitmap(Page p) {
		// Page files are looked up by getTenHinhFull inside cacheDir. The constructor therefore
		// calls this only after cacheDir points at the folder level.
		File f = new File(cacheDir, p.getTenHinhFull());
		return decodeFile(f);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View workView = convertView;
		MyHolder holder = null;
		// New rows get a CustomViewGroupSearch2, and their views are cached in a MyHolder stored
		// as the tag. Recycled rows read the holder back, so the view lookups run once per row
		// view.
		if(workView==null) {
			workView = new CustomViewGroupSearch2(getContext());
			holder = new MyHolder();
			holder.image = ((CustomViewGroupSearch2)workView).image;
			// The size is set only when a row is created, and every row shares the width and
			// height computed in the constructor.
			holder.image.setLayoutParams(new LinearLayout.LayoutParams(widthImageView, heightImageView));
			holder.txtDesc = ((CustomViewGroupSearch2)workView).txtDesc;
			holder.txtMoTa = (TextView)workView.findViewById(R.id.txtMoTa);
			workView.setTag(holder);
		} else {
			holder = (MyHolder)workView.getTag();
		}

		if (array.size() > 0) {
			int maTrang = array.get(position).getMaTrang();
			// When no page matches maTrang for this user, the image view is emptied, so a recycled
			// row shows no other article's picture.
			Page page = db.getPage(maTrang, sp.getInt("userID", 0));
			
			if (page != null) {
				downloader.download(page, holder.image);
			} else {
				holder.image.setImageBitmap(null);
			}
		
			Articles art = array.get(position);
			if(art != null) {
				holder.txtDesc.setText("" + array.get(position).getTieuDe());
				
				// Html.fromHtml turns the article body markup into styled text. subSequence over
				// the whole length passes on the same characters as a CharSequence.
				Spanned span = Html.fromHtml(array.get(position).getNoiDung());					
				CharSequence chars = span.subSequence(0, span.length());
				holder.txtMoTa.setText(chars);
			}
		}
		return workView;
	}
	
	/**
	 * Page images are read only through AESCrypt.decryptBitmap at the target width; with no aes
	 * the result is null.
	 */
	private Bitmap decodeFile(File f) {
		Bitmap b = null;
		if(aes != null) {
			b = aes.decryptBitmap(f, widthImageView);
		}
		
		return b;
	}
	
	class MyHolder {
		public ImageView image;
		public TextView txtDesc;
		public TextView txtMoTa;
	}
}
