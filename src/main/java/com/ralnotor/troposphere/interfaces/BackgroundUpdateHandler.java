package com.ralnotor.troposphere.interfaces;

import com.ralnotor.troposphere.utils.bson.BSONParser.BSON;

import org.jsonmap.JSONObject;

/**
 * Receives a background update: start with the update state, each record, then end.
 */
public interface BackgroundUpdateHandler {
    /**
     * Called once per update on a background thread, before any record.
     */
    void start(JSONObject state);

    void handleRecord(BSON record);

    /**
     * @param success false when the update's body could not be read
     * @return false when no update had been started
     */
    boolean end(boolean success);
}
