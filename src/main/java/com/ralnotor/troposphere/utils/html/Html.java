/*
 * Wraps android.text.Html so callers get legacy-mode parsing, and an empty Spanned rather than an
 * exception when the source is null.
 */
package com.ralnotor.troposphere.utils.html;

import android.text.Spanned;
import android.text.SpannedString;

public class Html {
    private Html() {}

    /**
     * android.text.Html in legacy mode; null gives empty text.
     */
    public static Spanned fromHtml(String source) {
        if (source == null)
            return new SpannedString("");
        return android.text.Html.fromHtml(source, android.text.Html.FROM_HTML_MODE_LEGACY);
    }
}
