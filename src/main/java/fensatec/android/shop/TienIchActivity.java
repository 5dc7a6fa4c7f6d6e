/*
 * Utility screen listing four options (change password, log out, guide, about) under the logged-in
 * user's email, plus footer buttons that move to other sections. Screens coordinate through
 * broadcast action strings: most buttons send a series of "finish.*" actions so other open screens
 * close, then finish this one, leaving whatever lies underneath. This screen in turn closes on
 * "finish.tienich". The stored "typeScreen" value picks the layout behaviour: 1 or 2 wires image
 * buttons, while 0 gives a footer menu toggled by the menu key that hides itself after
 * Cache.timeout.
 */
package fensatec.android.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fensatec.android.activity.HuongDanActivity;
import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.explore.ExploreActivity;
import fensatec.android.hesman.R;
import fensatec.android.login.ChangePasswordActivity;
import fensatec.android.login.LoginActivity;
import fensatec.android.objects.User;
import fensatec.android.optimize_list.OptionListAdapter;
import fensatec.android.utils.MyUtils;

import java.util.ArrayList;

public class TienIchActivity extends Activity{

	private SharedPreferences sp;
	private ListView lvOption;
	/**
	 * Filled from arrStr in onCreate; the click handler compares the clicked text against arrStr,
	 * so labels and their order decide which action runs.
	 */
	private ArrayList<String> arrayOption = new ArrayList<String>();

	/**
	 * The first three labels map to change password, log out and guide; any other label, including
	 * the fourth, falls to the else branch that opens the about dialog.
	 */
	private String arrStr[] = { "Đổi mật khẩu", "Đăng xuất","Hướng dẫn", "Gi\u01a1\u0301i thi\u00ea\u0323u" };

	private Database db;
	private TextView email;
    private ImageView icon;
    /**
     * Created and registered in onResume, and unregistered only on the next onResume or in
     * onDestroy, so it stays active while the screen is paused.
     */
    private BroadcastReceiver receiverFinish;
    
    private LinearLayout linearMenu;
    private Button btnSapBao;
	private Button btnThuVien;
	private Button btnKhamPha;
	private ImageView sapBao;
	private ImageView library;
	private ImageView khampha;
	/**
	 * Assigned only during logout.
	 */
	private SharedPreferences.Editor editor;

	private boolean isFirst=true;

    /**
     * The handler delays the runnable, which hides the footer menu; setTimeOutMenu posts it and
     * hideMenu cancels it.
     */
    private Handler handler = new Handler();

	private Runnable runnable = new Runnable() {
		public void run() {
			hideMenu();
		}
	};
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_tienich);
		sp = getSharedPreferences("MyFileRef", MODE_PRIVATE);        
        db=Database.getInstance(TienIchActivity.this);

        lvOption = (ListView) findViewById(R.id.lvOption);
        email=(TextView)findViewById(R.id.emailText);
        icon=(ImageView)findViewById(R.id.imageView1);
        this.linearMenu=(LinearLayout)findViewById(R.id.linear_footer);
		this.btnSapBao=(Button)findViewById(R.id.btnSapBao);
		this.btnThuVien=(Button)findViewById(R.id.btnThuVien);
		this.btnKhamPha=(Button)findViewById(R.id.btnKhamPha);
		// The explore button is always hidden here, even though it is looked up.
		if(btnKhamPha!=null)
			btnKhamPha.setVisibility(View.GONE);
		
        // When no user record comes back, the email view keeps whatever text the layout gives it.
        User cauHinh=db.getUserLogined(1);
    	if(cauHinh!=null)
    	{
    		email.setText(cauHinh.getEmail());	
    	}
        //inserts array
        for (int i = 0; i < arrStr.length; ++i) {
            arrayOption.add(arrStr[i]);
        }

        lvOption.setAdapter(new OptionListAdapter(getApplicationContext(),
                R.layout.layout_tienich, arrayOption));

        lvOption.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position,
                    long id) {
                // Matching is by label text rather than position, so two equal labels would both
                // run the first matching branch.
                if (arrayOption.get(position).equals(arrStr[0])) {
                	// Changing the password needs a connection; offline, only the notice dialog is
                	// shown.
                	if(checkInternetConnection())
                	{
                		Intent intent = new Intent(TienIchActivity.this,
                                ChangePasswordActivity.class);
	                	startActivity(intent);
                	}
                	else
                		showThongBao();
                }
                else if (arrayOption.get(position).equals(arrStr[1]))
                {
                	dangXuat();
                }
                else if (arrayOption.get(position).equals(arrStr[2]))
                {
                	Intent intent = new Intent(TienIchActivity.this,
                            HuongDanActivity.class);
                	startActivity(intent);
                }
                // gioi thieu
                else                    
                    showGioiThieu();                    
            }
        });

        if(icon!=null)
        {
        	// Closes eight other screens by broadcast and then this one.
        	icon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent("finish.viewpager");
					sendBroadcast(intent);
					
					intent = new Intent("finish.danhsachanpham");
					sendBroadcast(intent);
					
					intent = new Intent("finish.shop");
					sendBroadcast(intent);
					
					intent = new Intent("finish.order");
					sendBroadcast(intent);
					
					intent = new Intent("finish.recyclebin");
					sendBroadcast(intent);
					
					intent = new Intent("finish.notdownloaded");
					sendBroadcast(intent);
					
					intent = new Intent("finish.search");
					sendBroadcast(intent);
					
					intent = new Intent("finish.explore");
					sendBroadcast(intent);

					finish();
				}
			});        	
        }
        
		
		// Modes 1 and 2 expect sapBaoButton and libraryButton in the layout, since only the
		// explore image is null-checked.
		if(sp.getInt("typeScreen", 0)==2||sp.getInt("typeScreen", 0)==1)
		{
			sapBao=(ImageView)findViewById(R.id.sapBaoButton);
			library=(ImageView)findViewById(R.id.libraryButton);
			khampha=(ImageView)findViewById(R.id.khamPhaButton);
			sapBao.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(checkInternetConnection())
				    {
						// When the shop screen is flagged as already open, only this screen
						// closes. Otherwise, unlike the library handler, this list leaves out
						// "finish.recyclebin", so that screen stays open.
						if(sp.getBoolean("isShopExist", false))
						{	
							finish();
						}
						else
						{
							Intent intent = new Intent("finish.viewpager");
							sendBroadcast(intent);
							
							intent = new Intent("finish.danhsachanpham");
							sendBroadcast(intent);
							
							intent = new Intent("finish.shop");
							sendBroadcast(intent);
							
							intent = new Intent("finish.order");
							sendBroadcast(intent);
							
							intent = new Intent("finish.search");
							sendBroadcast(intent);
							
							intent = new Intent("finish.notdownloaded");
							sendBroadcast(intent);
							
							intent = new Intent("finish.explore");
							sendBroadcast(intent);
							
							finish();
						}    
				    	
				    }
				    else //no connection
				    {
				    	showThongBao();
				    }
				}
			});
			
			library.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent("finish.viewpager");
					sendBroadcast(intent);
					
					intent = new Intent("finish.danhsachanpham");
					sendBroadcast(intent);
					
					intent = new Intent("finish.shop");
					sendBroadcast(intent);
					
					intent = new Intent("finish.order");
					sendBroadcast(intent);
					
					intent = new Intent("finish.recyclebin");
					sendBroadcast(intent);
					
					intent = new Intent("finish.notdownloaded");
					sendBroadcast(intent);
					
					intent = new Intent("finish.search");
					sendBroadcast(intent);
					
					intent = new Intent("finish.explore");
					sendBroadcast(intent);
					
					finish();
				}
			});
			
			if(khampha!=null)
			{
				// The image is hidden, so this listener runs only if the view is made visible
				// again.
				khampha.setVisibility(View.GONE);
				khampha.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(checkInternetConnection())
					    {
							// When explore is flagged as open, this screen just closes; otherwise
							// the other screens are closed ("finish.explore" is sent twice) and a
							// new ExploreActivity is started before finishing.
							if(sp.getBoolean("isExploreExist", false))
							{
								finish();
							}
							else
							{
								Intent intent = new Intent("finish.viewpager");
								sendBroadcast(intent);
								
								intent = new Intent("finish.danhsachanpham");
								sendBroadcast(intent);
								
								intent = new Intent("finish.shop");
								sendBroadcast(intent);
								
								intent = new Intent("finish.explore");
								sendBroadcast(intent);
								
								intent = new Intent("finish.order");
								sendBroadcast(intent);
								
								intent = new Intent("finish.search");
								sendBroadcast(intent);
								
								intent = new Intent("finish.notdownloaded");
								sendBroadcast(intent);
								
								intent = new Intent("finish.explore");
								sendBroadcast(intent);
								
								Intent iExp=new Intent(TienIchActivity.this,ExploreActivity.class);
								startActivity(iExp);
								finish();
							}
					    }
					    else //no connection
					    {
					    	showThongBao();
					    }
					}
				});
			}
		}	
		
		if(btnSapBao!=null)
			btnSapBao.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Needs a connection; the same seven actions as the image version are sent,
					// without "finish.recyclebin".
					if(checkInternetConnection())
					{
						Intent intent = new Intent("finish.notdownloaded");
						sendBroadcast(intent);
						
						intent = new Intent("finish.viewpager");
						sendBroadcast(intent);
						
						intent = new Intent("finish.danhsachanpham");
						sendBroadcast(intent);
						
						intent = new Intent("finish.shop");
						sendBroadcast(intent);
						
						intent = new Intent("finish.order");
						sendBroadcast(intent);
						
						intent = new Intent("finish.search");
						sendBroadcast(intent);
						
						intent = new Intent("finish.explore");
						sendBroadcast(intent);
						
						finish();
					}
					else
						showThongBao();
				}
			});
		// Works offline, since the library needs no network check here, and also closes the
		// recycle bin screen.
		if(btnThuVien!=null)
			btnThuVien.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent("finish.notdownloaded");
					sendBroadcast(intent);
					
					intent = new Intent("finish.viewpager");
					sendBroadcast(intent);
					
					intent = new Intent("finish.danhsachanpham");
					sendBroadcast(intent);
					
					intent = new Intent("finish.shop");
					sendBroadcast(intent);
					
					intent = new Intent("finish.order");
					sendBroadcast(intent);
					
					intent = new Intent("finish.recyclebin");
					sendBroadcast(intent);
					
					intent = new Intent("finish.search");
					sendBroadcast(intent);
					
					intent = new Intent("finish.explore");
					sendBroadcast(intent);
					
					finish();
				}
			});
		
		// Only mode 0 starts the auto-hide timer for the footer menu.
		if(sp.getInt("typeScreen", 0)==0)
		{
			setTimeOutMenu();		                
		}
    }
    
    
    // dang xuat
    private void dangXuat()
    {
    	TextView tv=new TextView(this);
		tv.setText(" Bạn muốn đăng xuất? ");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
	    .setTitle("Thông báo")
	    .setView(tv)
	    .setPositiveButton("Đăng xuất", new DialogInterface.OnClickListener() {
	        private NotificationManager nm;

			public void onClick(DialogInterface dialog, int whichButton) {
	        	
	        	// The database flag is cleared for the current user id before that id is reset to
	        	// 0 in preferences; swapping these steps would clear the record for user 0.
	        	db.setUserIsLogin(sp.getInt("userID", 0), 0);
		        editor = sp.edit();
		        editor.putBoolean("isLogin", false);
		        editor.putInt("userID", 0);
		        // commit writes synchronously, so the login screen started below already sees
		        // isLogin false.
		        editor.commit();		        

            	// Eleven finish actions are sent so that no logged-in screen stays behind the
            	// login screen; "finish.list", "finish.library" and "finish.chuyenmuc_noibat" are
            	// sent only here.
            	Intent intent = new Intent("finish.list");
            	sendBroadcast(intent);
            	
            	intent = new Intent("finish.library");
				sendBroadcast(intent);
				
				intent = new Intent("finish.viewpager");
				sendBroadcast(intent);	
				
				intent = new Intent("finish.danhsachanpham");
				sendBroadcast(intent);
				
				intent = new Intent("finish.shop");
				sendBroadcast(intent);
				
				intent = new Intent("finish.order");
				sendBroadcast(intent);
				
				intent = new Intent("finish.recyclebin");
				sendBroadcast(intent);
				
				intent = new Intent("finish.search");
				sendBroadcast(intent);
				
				intent = new Intent("finish.notdownloaded");
				sendBroadcast(intent);
				
				intent = new Intent("finish.explore");
				sendBroadcast(intent);
				
				intent = new Intent("finish.chuyenmuc_noibat");
				sendBroadcast(intent);
				
		        Intent intent1 = new Intent(TienIchActivity.this,LoginActivity.class);
		        // The login screen receives the simple class name "TienIchActivity" as its caller.
		        intent1.putExtra("fromActivity", TienIchActivity.class.getSimpleName());
		        startActivity(intent1);
				finish();
	        }
	    })
	    .setNegativeButton("Không", null);
	    builder.show();
    }
    
 // show gioi thieu
	private void showGioiThieu()
	{
		LayoutInflater li=getLayoutInflater();
		View view=li.inflate(R.layout.layout_about, null);
		
		TextView tv=(TextView)view.findViewById(R.id.about2);
		// Makes links in the about text clickable.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		
		new AlertDialog.Builder(this)
        .setTitle(R.string.stringHeaderGioiThieu)
        .setView(view)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                
            }
        })
        .show();
	}
	
	private boolean checkInternetConnection()
	{
		return MyUtils.checkInternetConnection(TienIchActivity.this);
	}
	private void showThongBao()
	{
		LayoutInflater li=getLayoutInflater();
		View view=li.inflate(R.layout.layout_thongbao, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle("Thông báo")
		.setView(view)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		builder.show();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs on every return to the screen, so the previous receiver is removed first
		// to avoid stacking registrations.
		if(receiverFinish!=null)
			unregisterReceiver(receiverFinish);
		
		receiverFinish=new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// The filter accepts only this action, so the check always passes.
				if(intent.getAction().equals("finish.tienich"))
				{
					finish();
				}
			}
		};
		registerReceiver(receiverFinish, new IntentFilter("finish.tienich"));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is null only if the screen never reached onResume.
		if(receiverFinish!=null)
			unregisterReceiver(receiverFinish);
		// Drops any pending hide so hideMenu cannot run after the screen is gone.
		handler.removeCallbacks(runnable);
	}
	
	private void setTimeOutMenu() {
		// Cache.timeout is a delay in milliseconds; each call adds another post, and hideMenu
		// removes them all.
		handler.postDelayed(runnable, Cache.timeout);
	}
    
    /**
     * Shows the footer with the show_toolbar animation and restarts the hide countdown.
     */
    private void showMenu() {
		if (this.linearMenu != null) {
			Animation slideInLeft = AnimationUtils.loadAnimation(this,
					R.anim.show_toolbar);
			this.linearMenu.setAnimation(slideInLeft);
			this.linearMenu.setVisibility(View.VISIBLE);
			setTimeOutMenu();
		}
	}
    
	private void hideMenu() {
		// Cancelling first keeps a manual hide from leaving a stale timer that would fire later.
		handler.removeCallbacks(runnable);

		if (this.linearMenu != null) {
			Animation slideInLeft = AnimationUtils.loadAnimation(this,
					R.anim.hide_toolbar);
			this.linearMenu.setAnimation(slideInLeft);
			this.linearMenu.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Toggles the footer: hidden shows it, visible or invisible hides it; the inner null check
	 * repeats the outer one.
	 */
	private void dieuKhienMenu() {
		if (linearMenu != null) {
			if (this.linearMenu != null) {
				if (linearMenu.getVisibility() == View.GONE) {
					showMenu();
				} else {
					hideMenu();
				}
			}
		}
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the footer only in mode 0, and the event is still passed on to the
		// default handling.
		if(keyCode==KeyEvent.KEYCODE_MENU&&sp.getInt("typeScreen", 0)==0)
		{
			dieuKhienMenu();
		}
		return super.onKeyDown(keyCode, event);
	}
}
