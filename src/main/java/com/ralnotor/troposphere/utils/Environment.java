package com.ralnotor.troposphere.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide values computed once and shared, e.g. "internet_available". A synchronized HashMap
 * rather than a ConcurrentHashMap, so null values may be stored.
 */
public class Environment {
    public static final Map<String, Object> env = Collections.synchronizedMap(new HashMap<String, Object>());

    private Environment() {}
}
