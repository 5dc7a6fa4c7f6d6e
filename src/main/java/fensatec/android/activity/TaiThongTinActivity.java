/*
 * Opens a publication's pages in SimpleViewPagerActivity, first downloading its data when the
 * local database holds no pages for it for the stored user. xuLy starts XuLyTask, whose
 * onPreExecute sets db, services, sp and cacheDir; the constructor leaves these null, so xuLy must
 * run before anything else here. XuLyTask asks the database for stored pages and opens the viewer
 * at once if there are any. Otherwise, when online, it starts TaiThongTinTask, which fetches the
 * XML file and page list, saves the first page's images into per-user, per-publication folders and
 * then opens the viewer. The tasks share arrayPage, folder and folder_thumb with the download
 * methods.
 */
package fensatec.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;

import fensatec.android.database.Database;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.Page;
import fensatec.android.show.SimpleViewPagerActivity;
import fensatec.android.utils.MyUtils;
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

public class TaiThongTinActivity{
	/**
	 * Set by TaiThongTinTask to <folder>/thumb and null until then; downloadThumbBitmap writes its
	 * files here.
	 */
	public File folder_thumb;

	private Activity activity;

	private WebServices services;
	private Database db;
	/**
	 * Replaced with the list from khoiTaoArrayPage on each TaiThongTinTask run; only its first
	 * entry is downloaded.
	 */
	private ArrayList<Page> arrayPage;
	private TaiThongTinTask thongTinTask;
	private Context context;
	private AnPhamSapBao ap;
	private File cacheDir;
	private SharedPreferences sp;
	private XuLyTask xuLyTask;
	/**
	 * Ends up as <pictures dir>/<userID>/<maAnPham>; holds the full images and the <maAnPham>.xml
	 * file.
	 */
	private File folder;

	/**
	 * Only stores its arguments; database, web service and preferences are created later in
	 * XuLyTask.onPreExecute.
	 */
	public TaiThongTinActivity(Activity activity, AnPhamSapBao ap) {
		arrayPage = new ArrayList<Page>();
		this.thongTinTask = null;
		this.activity = activity;
		this.ap = ap;
		context =activity.getApplicationContext();
	}

	/**
	 * Starts a new XuLyTask only when none exists or the last one has finished, so calls made
	 * while one is pending or running are ignored.
	 */
	public void xuLy()
	{
		if( xuLyTask ==null )
		{
			xuLyTask = new XuLyTask();
			xuLyTask.execute();
		}
		else
		if( xuLyTask.getStatus() == AsyncTask.Status.FINISHED )
		{
			xuLyTask = new XuLyTask();
			xuLyTask.execute();
		}
	}

	/**
	 * True when db.checkPage reports more than zero pages for this publication and the stored user
	 * id (0 if none is stored); for example a count of 12 gives true and 0 gives false.
	 */
	private boolean kiemTraThongTin(AnPhamSapBao ap2) {
		boolean b = false;

		int size = db.checkPage(ap2.getMaAnPham(), sp.getInt("userID",0));
		if(size > 0)
		{
			b= true;			
		}
		return b;
	}	

	@SuppressWarnings("resource")
	private  void downloadThumbBitmap(Page page) {
		String thumbUrl = page.getThumbUrl();
		// Backslashes become slashes so lastIndexOf finds the file name; for example
		// "a\\b\\p1.jpg" becomes "a/b/p1.jpg" and the name "p1.jpg".
		thumbUrl = thumbUrl.replace("\\", "/");

		String filename = thumbUrl.substring( thumbUrl.lastIndexOf("/")+1 );
		File urlToFile = new File(folder_thumb,filename);
		// An existing thumbnail is kept as it is and the database flag is left untouched.
		if( urlToFile==null || !urlToFile.exists() )
		{
			if (MyUtils.checkInternetConnection(activity)) {
				try {
					URL url = new URL(thumbUrl);
					HttpGet httpRequest = null;
					try {
						httpRequest = new HttpGet(url.toURI());
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response;
					response = httpclient.execute(httpRequest);
					HttpEntity entity = response.getEntity();
					BufferedHttpEntity bufHttpEntity = null;
					bufHttpEntity = new BufferedHttpEntity(entity);
					InputStream is = bufHttpEntity.getContent();
					OutputStream os = new FileOutputStream(urlToFile);
					Utils.CopyStream(is, os);
					os.close(); 
					is.close();			
					// The thumbnail flag is set only after the copy finished and both streams
					// closed; any failure is printed and swallowed, so the caller cannot tell it
					// happened.
					db.setThumbDownloaded(sp.getInt("userID",0), 1, page.getMaTrang());			
				} catch (FileNotFoundException ex) {   
					ex.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	private  void downloadFullBitmap(Page page) {
		String fullUrl =page.getFullUrl();
		fullUrl = fullUrl.replace("\\", "/");

		String filename = fullUrl.substring( fullUrl.lastIndexOf("/")+1 );
		File urlToFile = new File(folder,filename);
		// Unlike the thumbnail case, a file already on disk still marks the page as fully
		// downloaded in the database.
		if( urlToFile!=null && urlToFile.exists() )
		{
			db.setFullDownloaded(sp.getInt("userID",0), 1, page.getMaTrang());
		}
		else
		{
			if (MyUtils.checkInternetConnection(activity)) {
				try {
					URL url = new URL(fullUrl);
					HttpGet httpRequest = null;
					try {
						httpRequest = new HttpGet(url.toURI());
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response;
					response = httpclient.execute(httpRequest);
					HttpEntity entity = response.getEntity();
					BufferedHttpEntity bufHttpEntity = null;
					bufHttpEntity = new BufferedHttpEntity(entity);
					InputStream is = bufHttpEntity.getContent();
					OutputStream os = new FileOutputStream(urlToFile);
					Utils.CopyStream(is, os);
					os.close(); 
					is.close();	
					db.setFullDownloaded(sp.getInt("userID",0), 1, page.getMaTrang());				
				} catch (FileNotFoundException ex) {   
					ex.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Background download of one publication followed by opening the viewer; the ap field shadows
	 * the outer one with the same object.
	 */
	private class TaiThongTinTask extends AsyncTask<Void, Void, Boolean> {
		private AnPhamSapBao ap = null;
		private MyProgressDialog dialog;
		private int maAnPham = 0;
		private SharedPreferences.Editor editor;
		public TaiThongTinTask(AnPhamSapBao anpham) {
			ap = anpham;	
		}

		protected void onPreExecute() {			
			dialog = MyProgressDialog.show(activity, "", "");	
			super.onPreExecute();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			if (!isCancelled() && ap != null) {
				maAnPham = ap.getMaAnPham();
				// Stores the publication code under "LibraryDownloading"; onPostExecute and
				// onCancelled reset it to 0.
				if (maAnPham > 0)
					setLibraryDownloadingState(maAnPham);
				try {
					if (MyUtils.checkInternetConnection(activity)) {
						services.getListTOC(maAnPham,sp.getInt("userID",0));	
						// Three nested folders, each created if missing; user 5 and publication 42
						// give <pictures>/5/42/thumb.
						folder = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),sp.getInt("userID",0)+"");
						if (!folder.exists())
							folder.mkdirs();
						
						folder=new File(folder,Integer.toString(maAnPham));
						if (!folder.exists())
							folder.mkdirs();
							
						folder_thumb=new File(folder,"thumb");
						if (!folder_thumb.exists())
							folder_thumb.mkdirs();

						if (isCancelled()) return result;

						// The XML is fetched only when the file is absent, and an empty link skips
						// writing it.
						File file = new File(folder,maAnPham+".xml");
						if(!file.exists())
						{
							String url=null;
							if (MyUtils.checkInternetConnection(activity)){
								url = services.getXmlLink(maAnPham);
								if (!url.equals(""))
									UtilsPaser.writeXmlFile(url, file.getAbsolutePath());
							}
							else return false;}
					}
					else
						return false;
				} 
				catch (Exception e) {
					e.printStackTrace();
					return result;
				}

				try {
					if (isCancelled()) return result;
					// Emptied before the replacement so a failed fetch does not leave pages from
					// an earlier run.
					if (arrayPage.size() > 0) arrayPage.clear();
					if (MyUtils.checkInternetConnection(activity)){
						arrayPage = services.khoiTaoArrayPage(maAnPham,sp.getInt("userID",0));}
					else return false;
					
				} 
				catch (Exception e) {
					e.printStackTrace();
					return result;
				}

				// An empty page list or a cancellation leaves result false; if the database
				// already marks the first page as fully downloaded, both image downloads are
				// skipped.
				if (arrayPage.size()>0)
				if (!isCancelled()) {
					try {
						Page page = arrayPage.get(0);
						boolean b = db.isFullDownloaded(page.getMaTrang(),sp.getInt("userID",0));
						if (!b){
							if (MyUtils.checkInternetConnection(activity)){
								if (!isCancelled()) {
									downloadThumbBitmap(page);
									downloadFullBitmap(page);
								}
							}
							else return false;
					}
					
					} catch (Exception e) {
						e.printStackTrace();
						return result;
					}
					// Set even when the image downloads failed, because those methods swallow
					// their errors.
					result = true;
				}
			}
			return result;
		}

		/**
		 * Called from the background thread at the start and from the UI thread when the task
		 * ends; commit writes synchronously.
		 */
		private void setLibraryDownloadingState(int maAnPham) {
			editor = sp.edit();
			editor.putInt("LibraryDownloading",maAnPham);
			editor.commit();
		}

		@Override
		protected void onCancelled() {
			if (dialog!=null)
			{
				dialog.dismiss();
				dialog = null;
			}
			super.onCancelled();
			setLibraryDownloadingState(0);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			setLibraryDownloadingState(0);
			
			// The viewer opens whatever result is, as long as the task was not cancelled, ap is
			// set and the "isShowPagerExist" flag is false.
			if(!isCancelled() && ap != null){ 
				if(!sp.getBoolean("isShowPagerExist", false))
				{
					String s = ap.getNgayDoc();
					// A missing reading date is stamped in the database before the viewer opens.
					if( s == null)
						db.updateNgayDoc_Anpham_Save(maAnPham,sp.getInt("userID",0));
					Intent intent = new Intent(activity, SimpleViewPagerActivity.class);
					intent.putExtra("maAnPham", maAnPham);
					intent.putExtra("maLoaiAnPham", ap.getMaLoaiAnPham());
					intent.putExtra("tenLoaiAnPham", ap.getTenLoaiAnPham());
					activity.startActivity(intent);
					
					// Both broadcasts are sent only after the viewer has been started.
					Intent intent4 = new Intent("finish.preview");
					activity.sendBroadcast(intent4);
					
					Intent intent5 = new Intent("ACTION_FINISH_ACTIVITY");
					activity.sendBroadcast(intent5);
				}
			}
			if (dialog!=null)
			{
				dialog.dismiss();
				dialog = null;
			}
		}
	}	

	/**
	 * Checks for stored pages, then either opens the viewer or hands over to TaiThongTinTask.
	 */
	private class XuLyTask extends AsyncTask<Void, Void, Boolean>
	{
		private MyProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			dialog = MyProgressDialog.show(activity, "", "");
			// These fields are set on the UI thread before doInBackground runs, since
			// kiemTraThongTin and both download methods read db and sp.
			db = Database.getInstance(activity);
			services = new WebServices(activity);
			sp = activity.getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
			cacheDir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),sp.getInt("userID",0)+"");
			if(!cacheDir.exists()) cacheDir.mkdirs();
			cacheDir = new File(cacheDir,"Images_AnPham");
			if(!cacheDir.exists()) cacheDir.mkdirs();
			super.onPreExecute();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// When pages are stored, a missing reading date is stamped; a failure there is printed
			// and the result stays true.
			boolean result = kiemTraThongTin(ap);
			if(result )
			{
				try { 
					String s = ap.getNgayDoc();
					if( s == null)
						db.updateNgayDoc_Anpham_Save(ap.getMaAnPham(),sp.getInt("userID",0));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if( result )
			{
				Intent intent = new Intent(activity, SimpleViewPagerActivity.class);
				intent.putExtra("maAnPham", ap.getMaAnPham());
				intent.putExtra("maLoaiAnPham", ap.getMaLoaiAnPham());
				intent.putExtra("tenLoaiAnPham", ap.getTenLoaiAnPham());
				activity.startActivity(intent);
			}
			else
			{
				if( MyUtils.checkInternetConnection(activity) )
				{
					// Same guard as xuLy: a running TaiThongTinTask is not started twice.
					if( thongTinTask ==null )
					{
						thongTinTask = new TaiThongTinTask(ap);
						thongTinTask.execute();
					}
					else
					if( thongTinTask.getStatus() == AsyncTask.Status.FINISHED )
					{
						thongTinTask = new TaiThongTinTask(ap);
						thongTinTask.execute();
					}					
				}
				else
				{
					MyUtils.showThongBao(activity);
				}
			}
			// Dismissed without a null check, relying on onPreExecute having shown the dialog.
			dialog.dismiss();
			dialog = null;
		}
	}
}
