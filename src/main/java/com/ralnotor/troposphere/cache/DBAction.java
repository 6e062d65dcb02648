package com.ralnotor.troposphere.cache;

/**
 * Work to run on the database thread (see DBThread).
 */
public interface DBAction {
    /**
     * Runs on the database thread; an action can hand a result back through paramHolder.value.
     */
    void run(WebCacheSQLiteHelper.DBParamHolder paramHolder);
}
