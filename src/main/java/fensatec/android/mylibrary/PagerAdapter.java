package fensatec.android.mylibrary;

/**
 * The readers' pager adapter: the support library's PagerAdapter, whose View-based
 * instantiateItem, destroyItem, startUpdate and finishUpdate the readers override.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}
