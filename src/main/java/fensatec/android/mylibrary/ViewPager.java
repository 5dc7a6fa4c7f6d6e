package fensatec.android.mylibrary;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The readers' pager: the support library's ViewPager under the name the readers use.
 */
public class ViewPager extends android.support.v4.view.ViewPager {
	public interface OnPageChangeListener extends
			android.support.v4.view.ViewPager.OnPageChangeListener {
	}

	public ViewPager(Context context) {
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean ismFakeDragging() {
		return isFakeDragging();
	}
}
