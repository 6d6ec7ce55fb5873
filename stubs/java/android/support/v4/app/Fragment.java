// Stand-in for the Android support library v4 (android.support.v4.app.Fragment): the platform android.app.Fragment under the support name.
package android.support.v4.app;

/**
 * A support Fragment is a platform {@link android.app.Fragment}, so a layout's {@code <fragment>} tag inflated
 * by the platform activity instantiates it and the platform FragmentManager runs its lifecycle.
 */
@SuppressWarnings("deprecation")
public class Fragment extends android.app.Fragment {
}
