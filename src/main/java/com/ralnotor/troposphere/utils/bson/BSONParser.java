package com.ralnotor.troposphere.utils.bson;

import org.bson.BsonArray;
import org.bson.BsonBinaryReader;
import org.bson.BsonDocument;
import org.bson.BsonSerializationException;
import org.bson.BsonValue;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.DecoderContext;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Reads a background update body: BSON documents one after another, each starting with its
 * little-endian int32 length. The first is the update state, each next one a record {url, fts}.
 * Decoding is done by the org.mongodb bson package; a truncated or malformed document throws a
 * BsonSerializationException (or another unchecked exception from the decoder).
 */
public class BSONParser {
    /**
     * One codec serves all parsers; each decode gets its own reader and context.
     */
    private static final BsonDocumentCodec CODEC = new BsonDocumentCodec();

    private final byte[] data;
    /**
     * Offset of the next document's length prefix. It moves only after a document decodes, so it
     * never passes data.length.
     */
    private int position;

    public static class BSON {
        public String url;
        public FTS fts;
    }

    /**
     * The search data of one page; any field may be null. NULL marks a record whose fts is null
     * or missing: the page's search data is to be removed.
     */
    public static class FTS {
        public static final FTS NULL = new FTS();

        public String t, r, c, s, i, f;
        public List<String> k;
    }

    public BSONParser(byte[] data) {
        // A null body reads as empty: readRecord returns null at once and readUpdateState throws.
        this.data = data == null ? new byte[0] : data;
    }

    /**
     * Reads the next document (the first one) as the update state {db_name, is_full_changeset}.
     */
    public JSONObject readUpdateState() {
        BsonDocument document = readDocument();
        if (document == null)
            throw new BsonSerializationException("No update state in the data");
        return toJSONObject(document);
    }

    /**
     * @return the next record, or null at the end of the data
     */
    public BSON readRecord() {
        BsonDocument document = readDocument();
        if (document == null)
            return null;
        BSON bson = new BSON();
        // A missing url stays null; a numeric url becomes its text.
        bson.url = string(document.get("url"));
        BsonValue fts = document.get("fts");
        // An fts that is null, missing or not a document gives the shared FTS.NULL, so callers can
        // test for removal by identity.
        bson.fts = fts != null && fts.isDocument() ? toFTS(fts.asDocument()) : FTS.NULL;
        return bson;
    }

    private BsonDocument readDocument() {
        // The end is recognised only at a document boundary; a partial tail throws below instead.
        if (position >= data.length)
            return null;
        int remaining = data.length - position;
        // Five bytes is the smallest document: the int32 length plus the terminating zero byte.
        if (remaining < 5)
            throw new BsonSerializationException("Truncated BSON document at offset " + position);
        // Example: bytes 05 00 00 00 give size 5, an empty document.
        int size = ByteBuffer.wrap(data, position, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        // The size counts its own four bytes. Checking it against remaining keeps the slice inside
        // data, so size 40 with 30 bytes left throws here.
        if (size < 5 || size > remaining)
            throw new BsonSerializationException("Bad BSON document size " + size + " at offset " + position);
        // slice() makes this document start at index 0 so the reader sees nothing past it. slice()
        // also resets the byte order, so order() comes after it.
        ByteBuffer buffer = ByteBuffer.wrap(data, position, size).slice().order(ByteOrder.LITTLE_ENDIAN);
        try (BsonBinaryReader reader = new BsonBinaryReader(buffer)) {
            BsonDocument document = CODEC.decode(reader, DecoderContext.builder().build());
            // Advanced only after a successful decode, so a failed document leaves position on its
            // start.
            position += size;
            return document;
        }
    }

    private static FTS toFTS(BsonDocument document) {
        FTS fts = new FTS();
        fts.t = string(document.get("t"));
        fts.r = string(document.get("r"));
        fts.c = string(document.get("c"));
        fts.s = string(document.get("s"));
        fts.i = string(document.get("i"));
        fts.f = string(document.get("f"));
        BsonValue k = document.get("k");
        // A k that is not an array leaves fts.k null; an empty array gives an empty list.
        if (k != null && k.isArray()) {
            fts.k = new ArrayList<>();
            for (BsonValue keyword : k.asArray()) {
                String s = string(keyword);
                // Null elements are dropped, so k may be shorter than the BSON array.
                if (s != null)
                    fts.k.add(s);
            }
        }
        return fts;
    }

    // A string as is, another scalar as its text, null or missing as null.
    private static String string(BsonValue value) {
        Object o = toJava(value);
        return o == null ? null : String.valueOf(o);
    }

    private static JSONObject toJSONObject(BsonDocument document) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, BsonValue> entry : document.entrySet()) {
            json.put(entry.getKey(), toJava(entry.getValue()));
        }
        return json;
    }

    private static Object toJava(BsonValue value) {
        if (value == null)
            return null;
        // Types not listed fall to default and become the BsonValue's toString text.
        switch (value.getBsonType()) {
            case NULL:
            case UNDEFINED:
                return null;
            case STRING:
                return value.asString().getValue();
            case BOOLEAN:
                return value.asBoolean().getValue();
            case INT32:
                return value.asInt32().getValue();
            case INT64:
                return value.asInt64().getValue();
            case DOUBLE:
                return value.asDouble().getValue();
            case DATE_TIME:
                // Epoch milliseconds as a long, not a Date.
                return value.asDateTime().getValue();
            case OBJECT_ID:
                // The ObjectId as its 24-character hex text.
                return value.asObjectId().getValue().toHexString();
            case DOCUMENT:
                return toJSONObject(value.asDocument());
            case ARRAY:
                JSONArray array = new JSONArray();
                // Elements convert recursively; a null element is added as null.
                for (BsonValue element : (BsonArray) value) {
                    array.add(toJava(element));
                }
                return array;
            default:
                return value.toString();
        }
    }
}
