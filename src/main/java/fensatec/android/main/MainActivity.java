/*
 * Builds the main screen and keeps it in step with broadcasts from other screens. onCreate wires
 * the pager's fragment adapter, the menu buttons and the account label. It then registers one
 * receiver for page changes, menu closing, login changes, two finish actions and connectivity
 * changes, and onDestroy unregisters it. A click on a menu entry hides the menu and opens the
 * chosen screen, picking login or account by whether a user id is stored.
 */
package fensatec.android.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import fensatec.android.activity.GioiThieuActivity;
import fensatec.android.activity.TaiKhoanActivity;
import fensatec.android.hesman.R;
import fensatec.android.indicator.ActivityFragments;
import fensatec.android.indicator.TestFragmentAdapter;
import fensatec.android.login.LoginActivity;
import fensatec.android.search.SearchActivity;
import fensatec.android.shop.TienIchActivity;
import fensatec.android.utils.MyUtils;

/**
 * The main screen: the five shelves in a pager with their titles, and a small menu into the
 * account (or the login), the utilities, the search and the about page.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
	private ViewPager pager;
	private LinearLayout menu;
	private Button btnTaiKhoan;
	private SharedPreferences sp;
	/**
	 * Last connectivity state seen, so a reconnect is broadcast only on a change from offline to
	 * online.
	 */
	private boolean wasConnected;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Actions arrive only through the filter built in onCreate, so the final else handles
			// "finish.list" and "finish.library" by closing this screen.
			String action = intent.getAction();
			if (action.equals("ACTION_CHANGE_PAGE"))
				pager.setCurrentItem(intent.getIntExtra("POSITION", 0));
			else if (action.equals("ACTION_CLOSE_MENU"))
				menu.setVisibility(View.GONE);
			else if (action.equals("ACTION_CHANGE_LAYOUT"))
				showAccountEntry();
			else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				boolean connected = MyUtils.checkInternetConnection(context);
				// Example: going from offline to online sends ACTION_RE_CONNECT once; a further
				// online report while already online sends nothing.
				if (connected && !wasConnected)
					sendBroadcast(new Intent(ActivityFragments.ACTION_RE_CONNECT));
				wasConnected = connected;
			} else
				finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		sp = getSharedPreferences("MyFileRef", MODE_PRIVATE);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new TestFragmentAdapter(getSupportFragmentManager()));
		menu = (LinearLayout) findViewById(R.id.linearMenu);
		btnTaiKhoan = (Button) findViewById(R.id.btnTaiKhoan);
		findViewById(R.id.btnMenu).setOnClickListener(this);
		btnTaiKhoan.setOnClickListener(this);
		findViewById(R.id.btnTienIch).setOnClickListener(this);
		findViewById(R.id.btnTimKiem).setOnClickListener(this);
		findViewById(R.id.btnGioiThieu).setOnClickListener(this);
		showAccountEntry();

		// Seeded before the receiver is registered, so the first connectivity broadcast compares
		// against the state at startup.
		wasConnected = MyUtils.checkInternetConnection(this);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "ACTION_CHANGE_PAGE", "ACTION_CLOSE_MENU",
				"ACTION_CHANGE_LAYOUT", "finish.list", "finish.library",
				ConnectivityManager.CONNECTIVITY_ACTION })
			filter.addAction(action);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the receiver does not outlive this activity.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void showAccountEntry() {
		// A stored id above 0 counts as logged in; 0 is the default when none is stored.
		btnTaiKhoan.setText(sp.getInt("userID", 0) > 0 ? "Tài khoản" : "Đăng nhập");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnMenu) {
			menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			return;
		}
		// btnGioiThieu is the only registered button not matched below, so it gets this default.
		Class<?> screen = GioiThieuActivity.class;
		if (id == R.id.btnTaiKhoan)
			screen = sp.getInt("userID", 0) > 0 ? TaiKhoanActivity.class : LoginActivity.class;
		else if (id == R.id.btnTienIch)
			screen = TienIchActivity.class;
		else if (id == R.id.btnTimKiem)
			screen = SearchActivity.class;
		// Hidden before leaving, so the menu is closed on return.
		menu.setVisibility(View.GONE);
		startActivity(new Intent(this, screen));
	}
}
