// Stand-in for the Android support library v4 (android.support.v4.view.PagerAdapter): supplies the pages a ViewPager shows.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies pages to a {@link ViewPager}. A page is any object the adapter returns from
 * {@link #instantiateItem}; {@link #isViewFromObject} tells which view belongs to it.
 */
public abstract class PagerAdapter {

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    /** Adds the page for {@code position} to {@code container} and returns the object standing for it. */
    public Object instantiateItem(ViewGroup container, int position) {
        throw new UnsupportedOperationException("PagerAdapter#instantiateItem must be overridden");
    }

    /** Takes the page for {@code position} (the object instantiateItem returned) out of {@code container}. */
    public void destroyItem(ViewGroup container, int position, Object object) {
        throw new UnsupportedOperationException("PagerAdapter#destroyItem must be overridden");
    }

    /** Where the page {@code object} now is. */
    public abstract int getItemPosition(Object object);
}
