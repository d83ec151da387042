/*
 * Encodes and decodes a small protobuf-style wire format. A builder instance appends tagged fields
 * into its own buffer: integers as varints, and strings, byte arrays and nested messages as
 * length-prefixed bytes. toBytes returns everything written so far, and send writes it to a stream
 * after a varint length prefix. On the receiving side, read takes one such frame from a stream,
 * parse splits its body into Field records, and get finds a field by its number.
 */
package app.fenretec.remote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Минимальная протобуф-обвязка: целые — varint, всё прочее — длиной с префиксом,
 * длина фрейма перед телом — тоже varint.
 */
final class Proto {

    /* запись: msg = new Proto().varint(1,v).string(2,s)...; Proto.send(out, msg.toBytes()) */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    Proto varint(int field, long v) { tag(field, 0); raw(v); return this; }
    /**
     * Wire type 2 is written as the tag, then the byte count as a varint, then the bytes
     * themselves.
     */
    Proto bytes(int field, byte[] v) { tag(field, 2); raw(v.length); out.write(v, 0, v.length); return this; }
    Proto string(int field, String v) { return bytes(field, v.getBytes(StandardCharsets.UTF_8)); }
    Proto msg(int field, Proto m) { return bytes(field, m.toBytes()); }
    byte[] toBytes() { return out.toByteArray(); }

    /**
     * The key is the field number shifted left by three, with the wire type in the low bits; for
     * example, field 2 with wire type 2 gives 18.
     */
    private void tag(int field, int wire) { raw(((long) field << 3) | wire); }

    private void raw(long v) {
        // Writes seven bits per byte, low group first, and sets the high bit while more bytes
        // follow; for example, 300 becomes 0xAC 0x02.
        while ((v & ~0x7FL) != 0) {
            out.write((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        out.write((int) v);
    }

    /* -------- фрейм: [varint длина][тело] -------- */

    static void send(OutputStream s, byte[] body) throws IOException {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        long len = body.length;
        // Uses the same varint coding as raw, built in a separate buffer so that the length and
        // the body leave in a single write.
        while ((len & ~0x7FL) != 0) {
            f.write((int) ((len & 0x7F) | 0x80));
            len >>>= 7;
        }
        f.write((int) len);
        f.write(body, 0, body.length);
        s.write(f.toByteArray());
        s.flush();
    }

    static byte[] read(InputStream in) throws IOException {
        long len = 0;
        int shift = 0, b;
        while (true) {
            b = in.read();
            if (b < 0) throw new IOException("closed");
            len |= ((long) (b & 0x7F)) << shift;
            if ((b & 0x80) == 0) break;
            shift += 7;
            // Five seven-bit groups reach shift 28, so a sixth continuation byte is refused here.
            if (shift >= 35) throw new IOException("bad length");
        }
        // Five bytes can encode values up to 2^35-1, so any length above Integer.MAX_VALUE is
        // rejected before the int cast.
        if (len < 0 || len > Integer.MAX_VALUE) throw new IOException("bad length");
        // тело читаем кусками: память растёт по мере прихода данных, а не по заявленной длине
        ByteArrayOutputStream body = new ByteArrayOutputStream((int) Math.min(len, 8192));
        byte[] chunk = new byte[8192];
        long left = len;
        while (left > 0) {
            // Each read is capped at the bytes still owed, so bytes of the next frame stay in the
            // stream; a short read simply loops.
            int n = in.read(chunk, 0, (int) Math.min(chunk.length, left));
            if (n < 0) throw new IOException("closed");
            body.write(chunk, 0, n);
            left -= n;
        }
        return body.toByteArray();
    }

    /* -------- разбор: поле = номер + (varint | сырые байты) -------- */

    static final class Field {
        final int num;
        final long value;  // целое
        final byte[] data; // строка/байты; для вложенного сообщения тоже пригодится

        Field(int n, long value, byte[] d) { num = n; this.value = value; data = d; }
    }

    static List<Field> parse(byte[] buf) {
        List<Field> out = new ArrayList<>();
        // A one-element array acts as a shared cursor that readVarint advances in place.
        int[] p = {0};
        // Skipping a fixed32 or fixed64 value near the end can move the cursor past the buffer,
        // and this condition then ends the loop.
        while (p[0] < buf.length) {
            long key = readVarint(buf, p);
            int num = (int) (key >>> 3), wire = (int) (key & 7);
            if (wire == 0) {
                out.add(new Field(num, readVarint(buf, p), null));
            } else if (wire == 2) {
                long len = readVarint(buf, p);
                // Comparing the length with the bytes left keeps arraycopy inside the buffer.
                if (len < 0 || len > buf.length - p[0]) break; // обрезанное поле — отдаём что есть
                int n = (int) len;
                byte[] d = new byte[n];
                System.arraycopy(buf, p[0], d, 0, n);
                p[0] += n;
                out.add(new Field(num, 0, d));
            } else if (wire == 5) { p[0] += 4; }  // fixed32 — пропустить
            else if (wire == 1) { p[0] += 8; }    // fixed64 — пропустить
            else break;                            // неизвестный wire-тип — отдаём что есть
        }
        return out;
    }

    /**
     * Returns the first field with that number, or null if there is none; any later repeats are
     * ignored.
     */
    static Field get(List<Field> fs, int num) {
        for (Field f : fs) if (f.num == num) return f;
        return null;
    }

    private static long readVarint(byte[] b, int[] p) {
        long v = 0;
        int shift = 0;
        // A varint cut off by the end of the buffer returns the bits gathered up to that point.
        while (p[0] < b.length) {
            int c = b[p[0]++] & 0xFF;
            v |= ((long) (c & 0x7F)) << shift;
            if ((c & 0x80) == 0) break;
            shift += 7;
        }
        return v;
    }
}
