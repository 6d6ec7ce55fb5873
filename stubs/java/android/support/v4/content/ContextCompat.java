// Stand-in for the Android support library v4 (android.support.v4.content.ContextCompat): getDrawable handed on to the platform Context.
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class ContextCompat {

    private ContextCompat() {
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
