package com.solvolix.hytalechunkeditor.terrain;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Minimal BSON decoder (little-endian) for Hytale's nested chunk "components". Types it doesn't keep are skipped; an unknown type byte throws. */
public final class Bson {

    private final ByteBuffer buf;

    private Bson(byte[] data, int offset, int length) {
        // slice() makes position 0 the document start, so offsets inside the document are
        // relative. BSON is little-endian.
        this.buf = ByteBuffer.wrap(data, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Parses one BSON document occupying {@code data[offset .. offset+length)}. */
    public static Map<String, Object> parse(byte[] data, int offset, int length) {
        return new Bson(data, offset, length).readDocument();
    }

    private Map<String, Object> readDocument() {
        int start = buf.position();
        // The size counts its own 4 bytes and the trailing NUL.
        int size = buf.getInt();
        int end = start + size;
        Map<String, Object> out = new LinkedHashMap<>();
        // Stops before the last byte so the document's closing NUL is not read as a type.
        while (buf.position() < end - 1) {
            byte type = buf.get();
            if (type == 0) break;
            String name = readCString();
            out.put(name, readValue(type));
        }
        // Jumps to the declared end whatever was consumed, so skipped values cannot shift the
        // following fields.
        buf.position(end);
        return out;
    }

    private List<Object> readArray() {
        // Arrays are encoded as documents keyed by "0","1",...
        Map<String, Object> doc = readDocument();
        // LinkedHashMap keeps encoded order, so elements follow their "0","1",... keys as written.
        return new ArrayList<>(doc.values());
    }

    private Object readValue(byte type) {
        switch (type) {
            case 0x01: return buf.getDouble();
            case 0x02: return readString();
            case 0x03: return readDocument();
            case 0x04: return readArray();
            case 0x05: { // binary: int32 len, subtype byte, bytes
                // The length excludes the subtype byte.
                int len = buf.getInt();
                buf.get(); // subtype
                byte[] d = new byte[len];
                buf.get(d);
                return d;
            }
            case 0x07: buf.position(buf.position() + 12); return null; // ObjectId: skip
            case 0x08: return buf.get() != 0;
            // Timestamps, datetimes and int64 all come back as Long and cannot be told apart
            // afterwards.
            case 0x09: return buf.getLong();   // UTC datetime as epoch millis
            case 0x0A: return null;             // null
            case 0x0B: { // regex: two cstrings (pattern, options)
                readCString(); readCString(); return null;
            }
            case 0x0C: { // DBPointer: string + 12-byte oid. skip
                readString(); buf.position(buf.position() + 12); return null;
            }
            case 0x0D: // JS code
            case 0x0E: // symbol
                return readString();
            case 0x0F: { // JS code w/ scope: int32 total len, then code + scope doc
                int len = buf.getInt();
                // The length counts its own 4 bytes, hence the minus 4.
                buf.position(buf.position() + len - 4);
                return null;
            }
            case 0x10: return buf.getInt();
            case 0x11: // timestamp
            case 0x12: // int64
                return buf.getLong();
            case 0x13: buf.position(buf.position() + 16); return null; // decimal128: skip
            case 0x06: return null; // deprecated "undefined"
            case 0x7F: // MaxKey
            // The cast is needed because byte is signed: 0xFF is -1 in the switch.
            case (byte) 0xFF: // MinKey
                return null;
            default:
                throw new IllegalArgumentException("Unsupported BSON type 0x" + Integer.toHexString(type & 0xFF));
        }
    }

    private String readString() {
        // The length includes the NUL, so an empty string has len 1 and reads zero bytes.
        int len = buf.getInt();               // includes trailing NUL
        byte[] b = new byte[len - 1];
        buf.get(b);
        buf.get();                            // NUL
        return new String(b, StandardCharsets.UTF_8);
    }

    private String readCString() {
        int start = buf.position();
        // The loop consumes the NUL, leaving the position just past it.
        while (buf.get() != 0) { /* scan to NUL */ }
        int len = buf.position() - start - 1;
        byte[] b = new byte[len];
        // An absolute get, so the position stays after the NUL.
        buf.get(start, b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /** Convenience: walk a {@code Components.Chunk.X} path. Returns null if any part is missing. */
    @SuppressWarnings("unchecked")
    public static Object path(Object root, String... keys) {
        Object cur = root;
        for (String k : keys) {
            // A non-map step returns null. With no keys, root is returned as is.
            if (!(cur instanceof Map)) return null;
            cur = ((Map<String, Object>) cur).get(k);
        }
        return cur;
    }
}
