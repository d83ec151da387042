/*
 * Checks Proto's builder, parser and framing against hand-made bytes: fields written with varint,
 * string and msg come back through parse and get, frames written by send come back whole through
 * read, and malformed frames and messages are refused or cut short.
 */
package app.fenretec.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ProtoTest {

    @Test
    public void writesVarintsAndNestedMessages() {
        // 300 is 0b100101100: the low seven bits 0x2C with the continuation bit give 0xAC, the
        // remaining bits give 0x02, and the leading 0x08 is field 1 with wire type 0.
        assertArrayEquals(new byte[]{0x08, (byte) 0xAC, 0x02}, new Proto().varint(1, 300).toBytes());
        // negative values take ten bytes after the key
        assertEquals(11, new Proto().varint(1, -1).toBytes().length);
        byte[] m = new Proto().varint(1, 622).msg(10, new Proto().string(1, "tv").varint(2, 3)).toBytes();
        List<Proto.Field> fs = Proto.parse(m);
        assertEquals(622, Proto.get(fs, 1).value);
        List<Proto.Field> inner = Proto.parse(Proto.get(fs, 10).data);
        assertEquals("tv", new String(Proto.get(inner, 1).data));
        assertEquals(3, Proto.get(inner, 2).value);
        // get gives null for a field number that is not in the parsed list.
        assertNull(Proto.get(fs, 2));
    }

    @Test
    public void framesRoundTripAndBadFramesAreRefused() throws IOException {
        byte[] body = new byte[300];
        Arrays.fill(body, (byte) 7);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Proto.send(out, body);
        Proto.send(out, new byte[0]);
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        assertArrayEquals(body, Proto.read(in));
        assertEquals(0, Proto.read(in).length);
        // Once the stream has no bytes left, read reports it as an IOException whose message is
        // closed.
        assertEquals("closed", assertThrows(IOException.class, () -> Proto.read(in)).getMessage());
        // a body shorter than its length
        assertThrows(IOException.class, () -> Proto.read(new ByteArrayInputStream(new byte[]{5, 1, 2})));
        // a sixth length byte
        byte[] longLength = {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 1};
        assertEquals("bad length", assertThrows(IOException.class, () -> Proto.read(new ByteArrayInputStream(longLength))).getMessage());
    }

    @Test
    public void parseSkipsFixedFieldsAndKeepsWhatCameBeforeATruncatedOne() {
        // 0x08 1 is field 1 = 1. 0x15 is field 2 with four fixed bytes and 0x19 is field 3 with
        // eight; both are skipped. 0x20 4 is field 4 = 4. 0x2A 9 claims nine bytes for field 5 but
        // only one follows, so parsing stops there with two fields.
        byte[] m = {0x08, 1, 0x15, 0, 0, 0, 0, 0x19, 0, 0, 0, 0, 0, 0, 0, 0, 0x20, 4, 0x2A, 9, 'x'};
        List<Proto.Field> fs = Proto.parse(m);
        assertEquals(2, fs.size());
        assertEquals(1, fs.get(0).value);
        assertEquals(4, fs.get(1).num);
        assertEquals(4, fs.get(1).value);
    }
}
