package fensatec.android.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The preview's page view: a ScaleImageView with a zoom bound of its own.
 */
public class ScaleImageViewPreview extends ScaleImageView {
	public static float MAX_SCALE = 2.0f;
	private static float mMaxScale = 0;

	public ScaleImageViewPreview(Context context) {
		super(context);
	}

	public ScaleImageViewPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void setmMaxScale(float maxScale) {
		mMaxScale = maxScale;
	}

	@Override
	protected float maxScale() {
		return mMaxScale > 0 ? mMaxScale : MAX_SCALE;
	}

	// The preview's bars open from the menu key (PreViewActivity.onKeyDown), not from a tap.
	@Override
	protected void toggleBars() {
	}
}
