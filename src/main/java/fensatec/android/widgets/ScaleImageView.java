/*
 * Displays a page through its own image matrix: fit() scales the drawable to fit the view, centres
 * it and resets the zoom to 1 whenever the image or the size changes. Pinches scale that matrix
 * about their focus, drags move it only while zoomed, and each change ends in keepInView(), which
 * recentres or clamps the page. The zoom bound is static, so setmMaxScale changes it for every
 * instance at once.
 */
package fensatec.android.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import fensatec.android.hesman.R;
import fensatec.android.show.SimpleViewPagerActivity;

/**
 * The reader's page view: the page fits the view, and pinching zooms it from 1 up to the bound
 * that setmMaxScale gives (MAX_SCALE until then); a zoomed page is dragged, and a tap shows or
 * hides the reader's bars.
 */
public class ScaleImageView extends ImageView {
	public static float MAX_SCALE = 2.0f;
	/**
	 * Zero means unset, and maxScale() then falls back to MAX_SCALE.
	 */
	private static float mMaxScale = 0;

	private final Matrix matrix = new Matrix();
	/**
	 * Zoom relative to the fitted size, held between 1 and maxScale() by zoom(); fit() resets it
	 * to 1.
	 */
	private float scale = 1;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public ScaleImageView(Context context) {
		super(context);
		init(context);
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public static void setmMaxScale(float maxScale) {
		mMaxScale = maxScale;
	}

	protected float maxScale() {
		return mMaxScale > 0 ? mMaxScale : MAX_SCALE;
	}

	private void init(Context context) {
		// MATRIX makes the view draw with setImageMatrix, which fit, zoom and keepInView all rely
		// on.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// The detector's factor is relative to the previous event, so multiplying
						// by the current scale gives the absolute zoom that zoom() then clamps.
						zoom(scale * detector.getScaleFactor(), detector.getFocusX(),
								detector.getFocusY());
						return true;
					}
				});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				toggleBars();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (scale <= 1)
					return false;
				// onScroll distances are the previous position minus the current one, so negating
				// them moves the page with the finger.
				matrix.postTranslate(-dx, -dy);
				keepInView();
				return true;
			}
		});
	}

	// As the reader's MY_ACTION receiver does: typeScreen 2 shows the header and the thumbnail
	// strip together, then hides the strip after a while; other settings show the header alone.
	protected void toggleBars() {
		// The shared flag is flipped first, so the visibility chosen below follows its new value.
		SimpleViewPagerActivity.isShowHeaderFooter = !SimpleViewPagerActivity.isShowHeaderFooter;
		boolean show = SimpleViewPagerActivity.isShowHeaderFooter;
		boolean withStrip = getContext().getSharedPreferences("MyFileRef", Context.MODE_PRIVATE)
				.getInt("typeScreen", 0) == 2;
		setBar(SimpleViewPagerActivity.header, show);
		// With typeScreen 2 the strip follows the header; otherwise it is hidden when the header
		// shows and left alone when the header hides.
		if (withStrip || show)
			setBar(SimpleViewPagerActivity.bottom_Thumb, show && withStrip);
		// This cast requires the view's context to be a SimpleViewPagerActivity.
		if (show)
			((SimpleViewPagerActivity) getContext()).hideToolBar();
	}

	private void setBar(View bar, boolean show) {
		bar.setAnimation(AnimationUtils.loadAnimation(getContext(), show ? R.anim.show_toolbar
				: R.anim.hide_toolbar));
		bar.setVisibility(show ? VISIBLE : INVISIBLE);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A new image discards any zoom and refits the page.
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// The parent may take over the gesture only while the page is unzoomed and one finger is
		// down.
		if (getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(scale > 1 || event.getPointerCount() > 1);
		return true;
	}

	private void fit() {
		Drawable d = getDrawable();
		matrix.reset();
		scale = 1;
		// Before layout, or while the drawable has no intrinsic size, the identity matrix is used.
		if (d != null && d.getIntrinsicWidth() > 0 && getWidth() > 0) {
			// The smaller ratio makes the whole page fit: a 1000x1500 page in a 600x800 view gives
			// min(0.6, 0.533) = 0.533, then a horizontal offset of (600 - 533) / 2 ≈ 33 and none
			// vertically.
			float s = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight()
					/ d.getIntrinsicHeight());
			matrix.postScale(s, s);
			matrix.postTranslate((getWidth() - s * d.getIntrinsicWidth()) / 2,
					(getHeight() - s * d.getIntrinsicHeight()) / 2);
		}
		setImageMatrix(matrix);
	}

	private void zoom(float newScale, float focusX, float focusY) {
		// Scaling by the ratio to the current scale keeps the matrix's total zoom equal to the
		// clamped value: going from 1.5 to 2 scales by 1.333 around the focus.
		newScale = Math.max(1, Math.min(newScale, maxScale()));
		matrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
		scale = newScale;
		keepInView();
	}

	// A page smaller than the view stays centred; a larger one keeps its edges outside the view.
	private void keepInView() {
		Drawable d = getDrawable();
		if (d != null) {
			RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			matrix.mapRect(r);
			// For a page wider than the view, a left edge moved inside to 20 gives -20, and a
			// right edge at 560 in a 600 view gives +40, pulling each edge back to the border; a
			// narrower page is centred.
			float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left
					: Math.min(0, -r.left) + Math.max(0, getWidth() - r.right);
			float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top
					: Math.min(0, -r.top) + Math.max(0, getHeight() - r.bottom);
			matrix.postTranslate(dx, dy);
		}
		setImageMatrix(matrix);
	}
}
