/*
 * Fixed integer constants numbered 0 to 3, with no logic.
 */
package com.ralnotor.troposphere.html;

public class BR {
    public static final int _all = 0;

    public static final int dismissListener = 1;

    public static final int handler = 2;

    public static final int section = 3;

}
