/*
 * Answers only the remote-control channel path on 8001 and on TLS 8002, where the certificate is
 * new on each start, and gives every other path a 404. When a socket opens, it sends
 * ms.channel.unauthorized if refuse is set and otherwise ms.channel.connect, which carries a fresh
 * token only when the given token is unknown. Tokens persist across connections and both ports.
 * Keys are logged from the first DataOfCmd value a regex finds in each message, without parsing
 * the JSON.
 */
package stubs;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for a Samsung Tizen TV's remote-control channel (WebSocket, TLS on 8002 with its own
 * self-signed certificate, plain on 8001), used by the tests and the README's stand-in command;
 * not part of the app. A remote with no or an unknown token is asked to allow and, allowed, gets
 * a fresh token; a known token connects at once; refuse answers unauthorized.
 */
public final class SamsungTv extends Dispatcher {
    private static final Pattern KEY = Pattern.compile("\"DataOfCmd\"\\s*:\\s*\"([^\"]*)\"");

    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /** Tokens of the remotes allowed on this TV. */
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    public volatile boolean refuse;
    private final MockWebServer tls = new MockWebServer(), plain = new MockWebServer();

    public static SamsungTv start() throws Exception {
        SamsungTv tv = new SamsungTv();
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        tv.tls.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        tv.tls.setDispatcher(tv);
        tv.plain.setDispatcher(tv);
        tv.tls.start(InetAddress.getByName("127.0.0.1"), 8002);
        tv.plain.start(InetAddress.getByName("127.0.0.1"), 8001);
        return tv;
    }

    private void log(String s) {
        log.add(s);
        System.out.println("SamsungTv: " + s);
    }

    @Override
    public MockResponse dispatch(RecordedRequest r) {
        HttpUrl u = r.getRequestUrl();
        if (!u.encodedPath().equals("/api/v2/channels/samsung.remote.control"))
            return new MockResponse().setResponseCode(404);
        String token = u.queryParameter("token"), n = u.queryParameter("name");
        String name = n == null ? "" : new String(Base64.getDecoder().decode(n));
        log("connect " + (u.isHttps() ? "tls" : "plain") + " token=" + token);
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response res) {
                if (refuse) {
                    log("unauthorized " + name);
                    ws.send("{\"event\":\"ms.channel.unauthorized\"}");
                    return;
                }
                String data = "";
                if (token == null || !tokens.contains(token)) {
                    String t = UUID.randomUUID().toString();
                    tokens.add(t);
                    log("allow " + name + "? allowed, token=" + t);
                    data = ",\"token\":\"" + t + "\"";
                }
                ws.send("{\"event\":\"ms.channel.connect\",\"data\":{\"id\":\"" + UUID.randomUUID() + "\"" + data + "}}");
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                Matcher m = KEY.matcher(text);
                if (m.find()) log("key " + m.group(1));
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(code, null);
            }
        });
    }

    public void close() {
        try {
            tls.shutdown();
            plain.shutdown();
        } catch (Exception ignored) { }
    }
}
