/*
 * Callback contract for gesture events: a scroll with per-step, absolute and total deltas, four
 * swipe directions, and a tap-up.
 */
package fensatec.android.main;

import java.util.EventListener;

public interface MainControllerGestureEventListener extends EventListener {
	void onScroll(float xScrollDelta, float yScrollDelta, float xAbsoluteDelta, float yAbsoluteDelta, float deltaTotalX, float deltaTotalY);
	void onSwipeRight();
	void onSwipeLeft();
	void onSwipeTop();
	void onSwipeBottom();
	void tapUp();
}
