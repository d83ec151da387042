/*
 * Serves both MockWebServers through one dispatcher after start gives the TLS one a fresh
 * certificate for 127.0.0.1. A socket path handed out by getPointerInputSocket is shared across
 * both ports. An upgrade on that path gets a Peer that logs the text after each "name:" line. Any
 * other path gets a new Ssap session, which must register before its requests are answered. Issued
 * client-keys are also shared across both ports, and log gathers prompts, turnOff calls and
 * pointer names.
 */
package stubs;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;

/**
 * Stand-in for an LG webOS TV (SSAP over WebSocket, TLS on 3001, plain on 3000, and its
 * pointer-input socket), used by the tests and the README's stand-in command; not part of the app.
 * A new client is asked on the "screen" and allowed at once; known client-keys register directly.
 */
public final class LgTv
{
	public final List<String> log = Collections.synchronizedList(new ArrayList<>());
	private final Set<String> keys = ConcurrentHashMap.newKeySet(), paths = ConcurrentHashMap.newKeySet();
	private final MockWebServer plain = new MockWebServer(), tls = new MockWebServer();

	public static LgTv start() throws Exception
	{
		LgTv t = new LgTv();
		HeldCertificate cert = new HeldCertificate.Builder().rsa2048().addSubjectAlternativeName("127.0.0.1").build();
		t.tls.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
		t.serve(t.plain, "ws://127.0.0.1:3000", 3000);
		t.serve(t.tls, "wss://127.0.0.1:3001", 3001);
		return t;
	}

	private void serve(MockWebServer s, String base, int port) throws Exception
	{
		s.setDispatcher(new Dispatcher()
		{
			@Override
			public MockResponse dispatch(RecordedRequest r)
			{
				return new MockResponse().withWebSocketUpgrade(paths.contains(r.getPath()) ? new Peer()
				{
					@Override
					public void onMessage(WebSocket w, String text)
					{
						for (String line : text.split("\n"))
							if (line.startsWith("name:")) add(line.substring(5));
					}
				} : new Ssap(base));
			}
		});
		s.start(InetAddress.getByName("127.0.0.1"), port);
	}

	private void add(String item)
	{
		log.add(item);
		System.out.println("LG TV: " + item);
	}

	private class Peer extends WebSocketListener
	{
		@Override
		public void onClosing(WebSocket w, int code, String reason)
		{
			w.close(1000, null);
		}
	}

	/** One SSAP connection: register first, then requests. */
	private class Ssap extends Peer
	{
		final String base;
		boolean registered;

		Ssap(String base)
		{
			this.base = base;
		}

		@Override
		public void onMessage(WebSocket w, String text)
		{
			try
			{
				JSONObject m = new JSONObject(text), p = m.optJSONObject("payload");
				String id = m.optString("id"), uri = m.optString("uri"), key = p == null ? "" : p.optString("client-key");
				if ("register".equals(m.optString("type")))
				{
					if (key.isEmpty())
					{
						add("prompt");
						send(w, "response", id, new JSONObject().put("pairingType", "PROMPT"));
						key = UUID.randomUUID().toString().replace("-", "");
						keys.add(key);
					}
					else if (!keys.contains(key))
					{
						send(w, "error", id, "403 access denied");
						return;
					}
					registered = true;
					send(w, "registered", id, new JSONObject().put("client-key", key));
				}
				else if (!registered) send(w, "error", id, "401 insufficient permissions");
				else if (uri.equals("ssap://com.webos.service.networkinput/getPointerInputSocket"))
				{
					String path = "/resources/" + UUID.randomUUID() + "/netinput.pointer.sock";
					paths.add(path);
					send(w, "response", id, new JSONObject().put("returnValue", true).put("socketPath", base + path));
				}
				else if (uri.equals("ssap://system/turnOff"))
				{
					add("turnOff");
					send(w, "response", id, new JSONObject().put("returnValue", true));
				}
				else send(w, "error", id, "404 no such service or method");
			}
			catch (Exception e)
			{
				add("bad message: " + text);
			}
		}
	}

	private static void send(WebSocket w, String type, String id, Object payload) throws Exception
	{
		// An error carries its text beside an empty payload.
		JSONObject m = new JSONObject().put("type", type).put("id", id);
		if (payload instanceof String) m.put("error", payload).put("payload", new JSONObject());
		else m.put("payload", payload);
		w.send(m.toString());
	}

	public void close()
	{
		try
		{
			plain.shutdown();
			tls.shutdown();
		}
		catch (Exception ignored) {}
	}
}
