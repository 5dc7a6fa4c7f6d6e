package fensatec.android.utils;

import android.content.Context;

/** Loads a kept cover from Pictures/<userID>/Images_AnPham only. */
public class SetImageOffline extends SetImageOnline {
	public SetImageOffline(Context context, int width) {
		super(context, width);
	}

	@Override
	protected boolean fetches() {
		return false;
	}
}
