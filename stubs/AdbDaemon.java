/*
 * accept hands each socket to its own serve thread. serve answers the connect, open, write and
 * close messages. stdin turns buffered shell packets into log lines and keeps any incomplete
 * packet for the next write.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a device's ADB daemon on 127.0.0.1:5555, used by the tests and the README's
 * stand-in command; not part of the app. Speaks the ADB wire protocol as a device without
 * authentication (ro.adb.secure=0), opens shell v2 services and logs each command line written
 * to a shell's stdin; it runs none.
 */
public class AdbDaemon {
    static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, WRTE = 0x45545257, CLSE = 0x45534c43;

    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket server;
    private final List<Socket> conns = Collections.synchronizedList(new ArrayList<>());

    private AdbDaemon(ServerSocket server) {
        this.server = server;
    }

    public static AdbDaemon start() throws Exception {
        AdbDaemon d = new AdbDaemon(new ServerSocket(5555, 8, InetAddress.getByName("127.0.0.1")));
        new Thread(d::accept, "adbd").start();
        return d;
    }

    public void close() {
        try {
            server.close();
            synchronized (conns) {
                for (Socket s : conns) s.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                conns.add(s);
                new Thread(() -> serve(s), "adbd-conn").start();
            }
        } catch (IOException ignored) {
        }
    }

    /** One transport: messages are a 24-byte little-endian header and a payload. */
    private void serve(Socket s) {
        Map<Integer, ByteArrayOutputStream> shells = new HashMap<>();   // our stream id -> unparsed shell v2 bytes
        Map<Integer, StringBuilder> lines = new HashMap<>();
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] head = new byte[24];
            while (true) {
                in.readFully(head);
                ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                int cmd = h.getInt(), a0 = h.getInt(), a1 = h.getInt();
                byte[] data = new byte[h.getInt()];
                in.readFully(data);
                if (cmd == CNXN) {
                    send(out, CNXN, 0x01000001, 1 << 20, "device::ro.product.name=stand-in;features=shell_v2\0");
                } else if (cmd == OPEN) {
                    if (new String(data, StandardCharsets.UTF_8).startsWith("shell,v2,")) {
                        int id = shells.size() + 1;
                        shells.put(id, new ByteArrayOutputStream());
                        lines.put(id, new StringBuilder());
                        send(out, OKAY, id, a0, "");
                    } else {
                        send(out, CLSE, 0, a0, "");
                    }
                } else if (cmd == WRTE && shells.containsKey(a1)) {
                    // Unlike a real adbd, this stub sends nothing back on a shell stream except
                    // the OKAY for each write: no stdout, no stderr and no exit packet.
                    send(out, OKAY, a1, a0, "");
                    shells.get(a1).write(data);
                    stdin(shells.get(a1), lines.get(a1));
                } else if (cmd == CLSE) {
                    send(out, CLSE, a1, a0, "");
                }
            }
        } catch (IOException ignored) {
        }
    }

    /** Shell v2 packets: id byte (0 = stdin), 4-byte little-endian length, data. */
    private void stdin(ByteArrayOutputStream raw, StringBuilder line) {
        ByteBuffer b = ByteBuffer.wrap(raw.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        while (b.remaining() >= 5 && b.remaining() >= 5 + b.getInt(b.position() + 1)) {
            byte id = b.get();
            byte[] p = new byte[b.getInt()];
            b.get(p);
            if (id != 0) continue;
            for (char c : new String(p, StandardCharsets.UTF_8).toCharArray()) {
                if (c != '\n') { line.append(c); continue; }
                System.out.println("adbd: " + line);
                log.add(line.toString());
                line.setLength(0);
            }
        }
        raw.reset();
        raw.write(b.array(), b.position(), b.remaining());
    }

    private static void send(OutputStream out, int cmd, int a0, int a1, String data) throws IOException {
        byte[] d = data.getBytes(StandardCharsets.UTF_8);
        // protocol version 0x01000001 skips the data checksum: sent as 0
        out.write(ByteBuffer.allocate(24 + d.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(cmd).putInt(a0).putInt(a1).putInt(d.length).putInt(0).putInt(~cmd).put(d).array());
        out.flush();
    }
}
