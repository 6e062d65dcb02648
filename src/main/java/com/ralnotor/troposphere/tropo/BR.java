package com.ralnotor.troposphere.tropo;

/**
 * Ids of the data-binding variables.
 */
public class BR {
    /**
     * Zero is the id used for all variables at once; the others must stay distinct from it.
     */
    public static final int _all = 0;
    public static final int dismissListener = 1;
    public static final int handler = 2;
    public static final int section = 3;
}
