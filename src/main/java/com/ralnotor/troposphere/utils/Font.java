package com.ralnotor.troposphere.utils;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.Locale;

import org.jsonmap.JSONObject;

/**
 * A text style from the config: "name" (font family), "size" (sp as a number or a string such as
 * "14", "14sp", "14dp" or "14px"), "color" and "selected_color" ("#rrggbb"). Only the values
 * present are applied; a null JSON changes nothing.
 */
public class Font {
    private final String name;
    private final Float size;
    private final int sizeUnit;
    private final Integer color;
    private final Integer selectedColor;
    private final boolean isBold;

    /**
     * @param isBold when true the typeface is made bold.
     */
    public Font(JSONObject json, boolean isBold) {
        this.isBold = isBold;
        String name = null;
        Float size = null;
        int unit = TypedValue.COMPLEX_UNIT_SP;
        Integer color = null;
        Integer selectedColor = null;
        if (json != null) {
            Object n = json.get("name");
            if (n instanceof String && !((String) n).isEmpty())
                name = (String) n;

            Object s = json.get("size");
            if (s instanceof Number) {
                size = ((Number) s).floatValue();
            } else if (s instanceof String) {
                String str = ((String) s).trim().toLowerCase(Locale.US);
                if (str.endsWith("px")) {
                    unit = TypedValue.COMPLEX_UNIT_PX;
                    str = str.substring(0, str.length() - 2);
                } else if (str.endsWith("dp")) {
                    unit = TypedValue.COMPLEX_UNIT_DIP;
                    str = str.substring(0, str.length() - 2);
                } else if (str.endsWith("sp")) {
                    str = str.substring(0, str.length() - 2);
                }
                try {
                    size = Float.parseFloat(str.trim());
                } catch (NumberFormatException ignored) {
                }
            }

            color = colorOf(json.get("color"));
            selectedColor = colorOf(json.get("selected_color"));
        }
        this.name = name;
        this.size = size;
        this.sizeUnit = unit;
        this.color = color;
        this.selectedColor = selectedColor;
    }

    private static Integer colorOf(Object value) {
        if (value instanceof String && !((String) value).isEmpty())
            return Utils.string2color((String) value);
        return null;
    }

    public void setFont(TextView view) {
        int style = isBold ? Typeface.BOLD : Typeface.NORMAL;
        if (name != null)
            view.setTypeface(Typeface.create(name, style));
        else if (isBold)
            view.setTypeface(view.getTypeface(), Typeface.BOLD);
        if (size != null)
            view.setTextSize(sizeUnit, size);
        if (color != null)
            view.setTextColor(color);
    }

    /**
     * A selected view gets selected_color, falling back to color; otherwise color.
     */
    public void setFontColor(TextView view, boolean selected) {
        Integer c = selected && selectedColor != null ? selectedColor : color;
        if (c != null)
            view.setTextColor(c);
    }
}
