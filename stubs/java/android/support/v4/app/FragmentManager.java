// Stand-in for the Android support library v4 (android.support.v4.app.FragmentManager): looks fragments up through the platform FragmentManager.
package android.support.v4.app;

/** Thin view of the platform activity's FragmentManager that answers with support {@link Fragment}s. */
@SuppressWarnings("deprecation")
public class FragmentManager {

    private final android.app.FragmentManager platform;

    FragmentManager(android.app.FragmentManager platform) {
        this.platform = platform;
    }

    /** The support fragment with this id (from a layout's {@code <fragment>} tag or a container), or null. */
    public Fragment findFragmentById(int id) {
        android.app.Fragment fragment = platform.findFragmentById(id);
        return fragment instanceof Fragment ? (Fragment) fragment : null;
    }
}
