package com.ralnotor.troposphere.cache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import org.jsonmap.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * One answer of the cache: the url it was asked for, the HTTP status, the content type, the
 * headers and the body. The value (JSON, text or image) is computed from the body on first use
 * and kept.
 */
public class CacheResponse {

    public static final int OK = 200;
    public static final int BAD_REQUEST = 400;
    public static final int NOT_FOUND = 404;

    private final String url;
    private final int statusCode;
    private final String contentType;
    private final byte[] data;
    private final Map<String, String> headers;

    private boolean valueComputed;
    private Object value;
    private JSONObject json;
    private String stringValue;

    /** A response without a body. */
    public CacheResponse(String url, int statusCode) {
        this(url, statusCode, null, null, null);
    }

    /**
     * @param contentType may carry parameters (";charset=..."), which are dropped; when null the
     *                    headers' Content-Type is used
     * @param headers     may be null
     */
    public CacheResponse(String url, int statusCode, String contentType, byte[] data,
                         Map<String, String> headers) {
        this.url = url;
        this.statusCode = statusCode;
        this.data = data;
        // Case-insensitive, so "content-type" and "Content-Type" are one key. Null keys are
        // skipped because this comparator cannot compare null.
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey() != null)
                    map.put(e.getKey(), e.getValue());
            }
        }
        this.headers = Collections.unmodifiableMap(map);
        // A content type passed in explicitly wins over the header.
        if (contentType == null)
            contentType = map.get("Content-Type");
        this.contentType = stripParameters(contentType);
    }

    private static String stripParameters(String contentType) {
        if (contentType == null)
            return "";
        // For example, " Text/HTML; charset=UTF-8" becomes "text/html".
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0)
            contentType = contentType.substring(0, semicolon);
        return contentType.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The same response under another url, parsed afresh: an action's answer without a url, and a
     * cached response handed out so that changes to its JSON stay with the caller.
     */
    CacheResponse withUrl(String newUrl) {
        // A new object with no cached value, so JSON is parsed again and changes to it stay with
        // this copy.
        return new CacheResponse(newUrl, statusCode, contentType, data, headers);
    }

    /**
     * A 304 answer to a revalidation: keeps the 304 status, carries this (cached) response's body
     * and content type, and the headers of both, the new ones winning.
     */
    CacheResponse asNotModified(CacheResponse notModified) {
        Map<String, String> merged = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        merged.putAll(headers);
        merged.putAll(notModified.headers);
        // Dropped so the merged map describes the cached body; the cached content type is passed
        // separately below.
        merged.remove("Content-Type");
        merged.remove("Content-Length");
        return new CacheResponse(notModified.url, notModified.statusCode, contentType, data, merged);
    }

    public byte[] getData() {
        return data;
    }

    public String getURL() {
        return url;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** The content type without parameters, lower case; "" when unknown. */
    public String getContentType() {
        return contentType;
    }

    /** A response header, the name compared without case; null when absent. */
    public String getHeader(String name) {
        if (name == null)
            return null;
        return headers.get(name);
    }

    /** The body as UTF-8 text; null without a body. */
    public synchronized String getStringValue() {
        // Synchronized because values may be read both on the download thread (processResponse)
        // and on the UI thread.
        if (stringValue == null && data != null)
            stringValue = new String(data, StandardCharsets.UTF_8);
        return stringValue;
    }

    /** The body as a JSON object; an empty object when the body is missing or not JSON. */
    public synchronized JSONObject getJSONResources() {
        if (json == null) {
            JSONObject parsed = null;
            // Only JSON content types are parsed: a JSON body sent as text/plain, or a body that
            // fails to parse, gives an empty object and never null.
            if (data != null && isJsonType(contentType)) {
                try {
                    parsed = new JSONObject(data);
                } catch (Exception e) {
                    parsed = null;
                }
            }
            json = parsed != null ? parsed : new JSONObject();
        }
        return json;
    }

    /** The JSON's "meta" object; an empty object when absent. */
    public JSONObject getMetadata() {
        // Any non-object "meta" value, such as an array or a string, also gives an empty object.
        Object meta = getJSONResources().get("meta");
        return meta instanceof JSONObject ? (JSONObject) meta : new JSONObject();
    }

    /**
     * A JSONObject for JSON types, a String for text and mustache types, a Drawable for images;
     * null for other types.
     */
    public synchronized Object getValue() {
        // The flag, not a null check, marks the value as computed, so a null result (unknown type
        // or undecodable image) is not recomputed on every call.
        if (!valueComputed) {
            value = computeValue();
            valueComputed = true;
        }
        return value;
    }

    private Object computeValue() {
        if (isJsonType(contentType))
            return getJSONResources();
        // JSON is tested first, so a "+json" type wins even when it starts with "text/".
        if (contentType.startsWith("text/") || contentType.contains("mustache"))
            return getStringValue();
        if (contentType.startsWith("image/")) {
            if (data == null)
                return null;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null)
                return null;
            return new BitmapDrawable(Resources.getSystem(), bitmap);
        }
        return null;
    }

    private static boolean isJsonType(String type) {
        // "application/vnd.api+json" counts as JSON; "text/json" does not.
        return type.equals("application/json") || type.endsWith("+json");
    }

    @Override
    public String toString() {
        return "CacheResponse{" + statusCode + " " + url + " " + contentType + "}";
    }
}
