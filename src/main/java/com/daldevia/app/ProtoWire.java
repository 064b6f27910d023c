/*
 * Encodes and decodes a subset of the Protocol Buffers wire format and frames messages on streams
 * with a varint length prefix. n, b and s each encode one field, join concatenates fields into a
 * message, and writeFrame sends it. On the receiving side, readFrame returns the body and parse
 * indexes its fields by number into a Message. Length-delimited fields, joined messages and frames
 * are held to MAX_FRAME bytes, parse caps a message at 256 fields, and validation failures surface
 * as IOException with short codes.
 */
package com.daldevia.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ProtoWire {
    public static final int MAX_FRAME = 65536;
    private ProtoWire() {}

    /**
     * Stores the last varint of each field in numbers and the last length-delimited value in
     * blobs. repeated keeps every length-delimited value in arrival order, and fields records
     * every field number seen, including fixed-width ones.
     */
    public static final class Message {
        private final Map<Integer,Long> numbers = new HashMap<>();
        private final Map<Integer,byte[]> blobs = new HashMap<>();
        private final Map<Integer,List<byte[]>> repeated = new HashMap<>();
        private final Set<Integer> fields = new HashSet<>();

        /**
         * Returns a read-only view that is empty for absent or varint-only fields.
         */
        public List<byte[]> allBytes(int field) {
            List<byte[]> values = repeated.get(field);
            return values == null ? Collections.emptyList() : Collections.unmodifiableList(values);
        }
        public boolean has(int field) { return fields.contains(field); }
        /**
         * Falls back to def when the field is absent, fixed-width, or its latest occurrence was
         * length-delimited.
         */
        public long number(int field, long def) { return numbers.getOrDefault(field, def); }
        /**
         * Returns the stored array itself, so changes by the caller show up in later reads.
         */
        public byte[] bytes(int field) throws IOException {
            byte[] v = blobs.get(field);
            if (v == null) throw new IOException("protobuf_missing_bytes");
            return v;
        }
        /**
         * Nested messages go through parse again, so the same size and field-count limits apply at
         * each level.
         */
        public Message child(int field) throws IOException { return parse(bytes(field)); }
    }

    /**
     * Emits 7 bits per byte, low bits first, with 0x80 set on all but the last byte; for example,
     * 300 becomes 0xAC 0x02. The unsigned shift makes negative values take 10 bytes.
     */
    private static void varint(OutputStream o, long v) throws IOException {
        while ((v & ~0x7FL) != 0L) { o.write((int)v & 0x7F | 0x80); v >>>= 7; }
        o.write((int)v);
    }

    private static long varint(InputStream i) throws IOException {
        long r = 0L;
        for (int s = 0; s < 10; s++) {
            int x = i.read();
            if (x < 0) throw new EOFException("protobuf_truncated_varint");
            // After nine bytes 63 bits are filled, so the tenth byte may only contribute bit 0.
            // Any higher bit, including a continuation bit, would exceed 64 bits.
            if (s == 9 && (x & 0xFE) != 0) throw new IOException("protobuf_varint_overflow");
            r |= (long)(x & 0x7F) << (s * 7);
            if ((x & 0x80) == 0) return r;
        }
        throw new IOException("protobuf_bad_varint");
    }

    /**
     * The tag is field<<3 with wire type 0; for example, field 1 with value 150 encodes as 08 96
     * 01.
     */
    public static byte[] n(int field, long value) throws IOException {
        checkField(field);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        varint(o, ((long)field << 3));
        varint(o, value);
        return o.toByteArray();
    }

    /**
     * The tag carries wire type 2, followed by the length and the raw bytes; for example, field 2
     * with 3 bytes starts 12 03.
     */
    public static byte[] b(int field, byte[] value) throws IOException {
        checkField(field);
        if (value == null || value.length > MAX_FRAME) throw new IOException("protobuf_field_too_large");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        varint(o, ((long)field << 3) | 2L);
        varint(o, value.length);
        o.write(value);
        return o.toByteArray();
    }

    /**
     * The limit in b applies to the UTF-8 byte count, not the character count.
     */
    public static byte[] s(int field, String value) throws IOException {
        return b(field, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Encoded fields are self-delimiting, so they are appended in argument order with no
     * separators. The running total is checked before each write, so the result never exceeds
     * MAX_FRAME, and no arguments gives an empty array.
     */
    public static byte[] join(byte[]... fields) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] f : fields) {
            if (o.size() + f.length > MAX_FRAME) throw new IOException("protobuf_message_too_large");
            o.write(f);
        }
        return o.toByteArray();
    }

    private static void checkField(int f) throws IOException {
        // 536870911 is 2^29-1, the largest field number the wire format allows once three bits go
        // to the wire type.
        if (f < 1 || f > 536870911) throw new IOException("protobuf_bad_field");
    }

    private static byte[] readBytes(InputStream i, int n) throws IOException {
        // The length is validated before allocation. The loop handles short reads, and a zero-byte
        // read is treated as an error rather than retried.
        if (n < 0 || n > MAX_FRAME) throw new IOException("protobuf_bad_length");
        byte[] x = new byte[n];
        int off = 0;
        while (off < n) {
            int r = i.read(x, off, n - off);
            if (r < 0) throw new EOFException("protobuf_truncated_field");
            if (r == 0) throw new IOException("protobuf_no_progress");
            off += r;
        }
        return x;
    }

    public static Message parse(byte[] data) throws IOException {
        if (data == null || data.length > MAX_FRAME) throw new IOException("protobuf_message_too_large");
        ByteArrayInputStream i = new ByteArrayInputStream(data);
        Message m = new Message();
        int fields = 0;
        while (i.available() > 0) {
            if (++fields > 256) throw new IOException("protobuf_too_many_fields");
            long tagValue = varint(i);
            // A zero tag (field 0) or negative value fails here, and oversized field numbers are
            // rejected before the int cast could truncate them.
            if (tagValue <= 0L || (tagValue >>> 3) > 536870911L) throw new IOException("protobuf_bad_tag");
            int field = (int)(tagValue >>> 3);
            checkField(field);
            int wire = (int)(tagValue & 7L);
            // Recording before the switch means has() is true even for fixed-width fields that
            // number() and bytes() cannot return.
            m.fields.add(field);
            switch (wire) {
                // A varint drops any earlier blob for the field, and a length-delimited value
                // drops any earlier number, so the latest occurrence decides which getter sees it;
                // repeated is left intact.
                case 0: m.numbers.put(field, varint(i)); m.blobs.remove(field); break;
                // Fixed64 payloads are consumed only to stay aligned and are not stored; fixed32
                // at case 5 is handled the same way.
                case 1: readBytes(i, 8); break;
                case 2:
                    long len = varint(i);
                    // A declared length beyond the remaining data fails here, for example length
                    // 10 with 4 bytes left.
                    if (len < 0L || len > i.available()) throw new IOException("protobuf_bad_length");
                    byte[] value = readBytes(i, (int)len);
                    m.blobs.put(field, value);
                    m.repeated.computeIfAbsent(field, key -> new ArrayList<>()).add(value);
                    m.numbers.remove(field);
                    break;
                case 5: readBytes(i, 4); break;
                // Group types 3 and 4 and the undefined types 6 and 7 are rejected.
                default: throw new IOException("protobuf_unsupported_wire_type");
            }
        }
        return m;
    }

    public static byte[] readFrame(InputStream i) throws IOException {
        long len = varint(i);
        // Frames of length zero are rejected. readBytes then blocks until the full body has
        // arrived or the stream ends.
        if (len < 1L || len > MAX_FRAME) throw new IOException("tv_frame_too_large_or_empty");
        return readBytes(i, (int)len);
    }

    public static void writeFrame(OutputStream o, byte[] frame) throws IOException {
        // Applies the same 1 to MAX_FRAME bounds as readFrame, and flushes after every frame.
        if (frame == null || frame.length < 1 || frame.length > MAX_FRAME) throw new IOException("tv_frame_too_large_or_empty");
        varint(o, frame.length); o.write(frame); o.flush();
    }
}
