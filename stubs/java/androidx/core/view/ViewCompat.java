// Stand-in for androidx.core's ViewCompat: a small replacement written for this project, not the
// real library; only the one helper the app calls.
package androidx.core.view;

import android.view.View;

public final class ViewCompat {
    private ViewCompat() {
    }

    public static boolean isAttachedToWindow(View view) {
        return view.isAttachedToWindow();
    }
}
