package com.ralnotor.troposphere.utils;

import com.ralnotor.troposphere.utils.logging.TropoLogger;

/**
 * Stands in for the crash-report service (Fabric/Crashlytics), which is not part of this build:
 * reported exceptions are only written to the log.
 */
public class FabricErrorProvider {
    private static final String TAG = "FabricErrorProvider";

    private FabricErrorProvider() {}

    public static void sendException(Exception e) {
        TropoLogger.e(TAG, e, "Reported exception: %s", String.valueOf(e));
    }
}
