// Stand-in for the Android support library v4 (android.support.v4.app.FragmentActivity): a platform Activity offering getSupportFragmentManager().
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    private FragmentManager supportFragmentManager;

    /** The support view of this activity's platform FragmentManager (one per activity). */
    @SuppressWarnings("deprecation")
    public FragmentManager getSupportFragmentManager() {
        if (supportFragmentManager == null) {
            supportFragmentManager = new FragmentManager(getFragmentManager());
        }
        return supportFragmentManager;
    }
}
