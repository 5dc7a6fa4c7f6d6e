package fensatec.android.utils;

import android.content.Context;

/** Loads the one large cover of the issue page, as SetImageOnline does. */
public class SetImageOnline_One_Image extends SetImageOnline {
	public SetImageOnline_One_Image(Context context, int width) {
		super(context, width);
	}
}
