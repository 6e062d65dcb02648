package com.ralnotor.troposphere.cache;

/**
 * Holds the parameter block that database actions exchange with DBThread.
 */
public final class WebCacheSQLiteHelper {

    /** The action to run and the value it hands back. */
    public static class DBParamHolder {
        public DBAction param;
        /**
         * Set by the action and read by the caller of DBThread.makeAction after it returns.
         */
        public Object value;
    }

    private WebCacheSQLiteHelper() {
    }
}
