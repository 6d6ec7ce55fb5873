// Stand-in for the Android support library v4 (android.support.v4.view.ViewPager): a FrameLayout showing its PagerAdapter's current page.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one page of a {@link PagerAdapter} at a time. There is no swiping or scroll animation: changing
 * the item instantiates the new page through the adapter, destroys the page left, and reports
 * {@link OnPageChangeListener#onPageSelected}. onPageScrolled/onPageScrollStateChanged are never called.
 */
public class ViewPager extends FrameLayout {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private PagerAdapter adapter;
    private int currentItem;
    private Object currentPage;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Drops the old adapter's page, then shows page 0 of {@code adapter} (if it has any pages). */
    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null && currentPage != null) {
            this.adapter.destroyItem(this, currentItem, currentPage);
        }
        this.adapter = adapter;
        currentItem = 0;
        currentPage = null;
        if (adapter != null && adapter.getCount() > 0) {
            currentPage = adapter.instantiateItem(this, 0);
        }
    }

    /**
     * Shows page {@code item} (clamped to the adapter's range); ignored without an adapter or pages.
     * Listeners hear onPageSelected only when the item changes.
     */
    public void setCurrentItem(int item) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item == currentItem && currentPage != null) {
            return;
        }
        int oldItem = currentItem;
        Object oldPage = currentPage;
        currentItem = item;
        currentPage = adapter.instantiateItem(this, item);
        if (oldPage != null) {
            adapter.destroyItem(this, oldItem, oldPage);
        }
        if (item != oldItem) {
            for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
                listener.onPageSelected(item);
            }
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }
}
