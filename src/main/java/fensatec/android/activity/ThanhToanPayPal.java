/*
 * Starts a checkout for either a single publication or several issues of a publication type.
 * payPalCash checks connectivity and a stored user id; with no user id it opens LoginActivity and
 * finishes the current activity. PayPalTask creates an order through WebServices in the background
 * and, for a nonzero order id, requests a checkout token. Back on the UI thread it opens
 * LauchWebPayPalActivity with the checkout address, or shows a toast when no token was obtained.
 * The url and orderID fields carry the result from the background step to onPostExecute.
 */
package fensatec.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import fensatec.android.login.LoginActivity;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.shop.LauchWebPayPalActivity;
import fensatec.android.utils.MyUtils;
import fensatec.android.utils.WebServices;
import fensatec.android.widgets.MyProgressDialog;

public class ThanhToanPayPal{
	private Activity activity;
	private PayPalTask task ;
	private MyProgressDialog dialog;
	private WebServices services;
	private Context context;
	private AnPhamSapBao ap;
	private SharedPreferences sp;
	private String url;
	private int orderID ;

	public ThanhToanPayPal(Activity at,AnPhamSapBao anpham) {
		task = null;
		dialog = null;
		url = "";
		orderID = -1;
		activity = at;
		context = activity;
		ap = anpham;
		sp = activity.getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
		services =  new WebServices(activity);
	}

	/**
	 * Does nothing when offline; isOne picks a single-issue or multi-issue order, "noValue" is
	 * sent as the discount code, and a new task starts only when none is running.
	 */
	public void payPalCash( boolean isOne)
	{
		if( MyUtils.checkInternetConnection(context) )
		{
			String maPhieuGiamGia = "noValue";
			if( sp.getInt("userID", 0) > 0 )
			{
				if( task == null )
				{
					task = new PayPalTask(isOne);
					task.execute(maPhieuGiamGia);
				}
				else
				{
					if( task.getStatus() == AsyncTask.Status.FINISHED )
					{
						task = new PayPalTask(isOne);
						task.execute(maPhieuGiamGia);
					}
				}
			}
			else
			{
				requestLogin();
			}
		} 
	}

	private void requestLogin()
	{
		Intent intent = new Intent(activity, LoginActivity.class);
		activity.startActivity(intent);
		activity.finish();
	}
	
	private class PayPalTask extends AsyncTask<String, Void, Void>
	{
		private boolean isOne;
		
		public PayPalTask(boolean isOne) {
			this.isOne = isOne;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = MyProgressDialog.show(activity, "", "\u0110ang x\u01b0\u0309 ly\u0301...");
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				String maPhieuGiamGia = params[0];
				// Reset at the start so that a failure in this run leaves it empty and triggers
				// the toast instead of reopening an earlier link.
				url = "";
				if(ap != null){
					// 7 is the PayPal payment type
					if(isOne)
					{
						orderID = services.getOrderSingleIssue(ap.getMaAnPham(), 7,sp.getInt("userID",0) ,maPhieuGiamGia);
					}
					else
					{
						orderID = services.getOrderMultiIssue(ap.getMaLoaiAnPham(), 7, sp.getInt("userID",0),maPhieuGiamGia);
					}
					// An order id of 0 skips the token request, so url stays empty.
					if( orderID != 0 ) url = services.getPayPalUrl( orderID );
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if( !url.equals("") ){
				launchMyWeb( url );
			}
			else{
				Toast.makeText(activity, "Vui lo\u0300ng th\u01b0\u0309 la\u0323i!", Toast.LENGTH_SHORT).show();
			}
			if (dialog!=null)
			{
				dialog.dismiss();
				dialog = null;
			}
		}
		
		/**
		 * The token from getPayPalUrl is appended as the token parameter of a fixed checkout
		 * address.
		 */
		private void launchMyWeb(String token)
		{
			String url;
			url = "https://www.paypal.com/cgi-bin/webscr?cmd=_express-checkout&token=" + token;
			Intent intent = new Intent(activity, LauchWebPayPalActivity.class);
			intent.putExtra("url", url);
			activity.startActivity(intent);
		}
	}
}
