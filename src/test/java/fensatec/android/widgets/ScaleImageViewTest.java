package fensatec.android.widgets;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScaleImageViewTest {
	private static ScaleImageView page(ScaleImageView view) {
		view.setImageBitmap(Bitmap.createBitmap(300, 420, Bitmap.Config.ARGB_8888));
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(420, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 300, 420);
		return view;
	}

	private static void doubleTap(View view) {
		long t = SystemClock.uptimeMillis();
		for (long at : new long[] { t, t + 100 }) {
			view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 150, 200, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(at, at + 20, MotionEvent.ACTION_UP, 150, 200, 0));
		}
	}

	@Test
	public void aPageZoomsUpToTheBoundItsReaderGave() {
		ScaleImageView.setmMaxScale(1.6f);
		ScaleImageViewPreview.setmMaxScale(1.2f);
		ScaleImageView reader = page(new ScaleImageView(RuntimeEnvironment.getApplication()));
		ScaleImageView preview = page(new ScaleImageViewPreview(RuntimeEnvironment.getApplication()));

		doubleTap(reader);
		doubleTap(preview);
		assertEquals(1.6f, reader.getScale(), 0.001f);
		assertEquals(1.2f, preview.getScale(), 0.001f);
		doubleTap(reader);
		assertEquals(1f, reader.getScale(), 0.001f);
	}
}
