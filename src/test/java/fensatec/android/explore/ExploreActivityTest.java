/*
 * Opens the explore screen, which lists two categories from the service. Choosing category 2
 * starts the order screen for its newest issue, 502, and a finish.explore broadcast closes the
 * screen.
 */
package fensatec.android.explore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import fensatec.android.AppTest;
import fensatec.android.activity.OrderActivity;
import fensatec.android.hesman.R;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.Category;

import org.junit.Test;
import org.robolectric.Robolectric;

import host.AppHost;

public class ExploreActivityTest extends AppTest {
	@Test
	public void listsTheCategoriesAndACategoryOpensItsNewestIssue() {
		ExploreActivity activity = Robolectric.buildActivity(ExploreActivity.class).setup().get();
		AppHost.settle();
		ListView list = (ListView) activity.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// The order of the two rows isn't fixed, so the test clicks whichever row holds category
		// id 2. The position is passed as the item id as well.
		int position = ((Category) list.getAdapter().getItem(0)).getCategoryID() == 2 ? 0 : 1;
		list.performItemClick(null, position, position);
		AppHost.settle();
		Intent order = shadowOf(activity).getNextStartedActivity();
		assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
		assertEquals(502, ((AnPhamSapBao) order.getSerializableExtra("ANPHAM")).getMaAnPham());

		// The screen listens for this action and finishes itself on receiving it.
		activity.sendBroadcast(new Intent("finish.explore"));
		AppHost.settle();
		assertEquals(true, activity.isFinishing());
	}
}
