/*
 * When a connection is available, fetches the newest item from the web service for the stored
 * user, checks whether its id is saved in the local database for that user, and closes straight
 * away without ever setting a layout. When offline it instead shows a notice dialog and stays
 * open. The user id is read from the "MyFileRef" preferences and defaults to 0 when absent.
 */
package fensatec.android.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import fensatec.android.database.Database;
import fensatec.android.hesman.R;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.utils.MyUtils;
import fensatec.android.utils.WebServices;

public class ShopActivity extends Activity{
	private SharedPreferences sp;
	private WebServices services;
	private Database db;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp=getSharedPreferences("MyFileRef", MODE_PRIVATE);
		services=new WebServices(ShopActivity.this);
    	db=Database.getInstance(ShopActivity.this);
		
    	if(checkInternetConnection())
    	{
    		// The first argument 3 is passed as-is to the service; the user id falls back to 0 for
    		// a user who is not logged in.
    		AnPhamSapBao ap=services.layKyMoiNhat(3, sp.getInt("userID", 0));
    		int maAnPhamDangChon=ap.getMaAnPham();
    		isInMyLIB(maAnPhamDangChon);
    		finish();
    	}
    	else
    		showThongBao();
	}
	
	/**
	 * True only when the database reports a saved record for this id under the current stored user
	 * id.
	 */
	private boolean isInMyLIB(int maAnPham)
    {
    	boolean kq=false;
    	if(db.isExistAnPhamSapbao_Save(maAnPham, sp.getInt("userID", 0)))
    	{
    		kq=true;
    	}
    	
    	return kq;
    }
	
	private boolean checkInternetConnection()
	{
		return MyUtils.checkInternetConnection(ShopActivity.this);
	}
	private void showThongBao()
	{
		LayoutInflater li=getLayoutInflater();
		View view=li.inflate(R.layout.layout_thongbao, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle("Thông báo")
		.setView(view)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			// OK only dismisses the dialog; the activity itself is not closed.
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		builder.show();
	}
}
