package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A blank list row whose height is set in code; it lets a list scroll past an overlay.
 */
public class OverdrawItem extends View {

    public OverdrawItem(Context context) {
        super(context);
    }

    public OverdrawItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutHeight(int px) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // A view not yet added to a parent has no params; its width then fills the parent.
        if (params == null)
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px);
        else
            params.height = px;
        // setLayoutParams requests a new layout, so the height applies on the next pass.
        setLayoutParams(params);
    }
}
