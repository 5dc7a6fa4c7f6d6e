package fensatec.android.indicator;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The five shelves of the main screen; each key is both the shelf's title and what
 * ActivityFragments compares to choose its list.
 */
public class TestFragmentAdapter extends FragmentPagerAdapter {
	public static final String[] CONTENT = new String[] { "Thư viện", "Mới nhất", "Nổi bật",
			"Bán chạy", "Miễn phí" };

	public TestFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return ActivityFragments.newInstance(CONTENT[position]);
	}

	@Override
	public int getCount() {
		return CONTENT.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return CONTENT[position];
	}
}
