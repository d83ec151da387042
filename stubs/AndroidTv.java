/*
 * Runs two TLS listeners that share one certificate. The pairing session derives the code from
 * both public keys and a random nonce, and records the client's modulus once the matching secret
 * comes back. The remote session serves only clients recorded that way and logs the keys they
 * send.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for an Android TV / Google TV (Android TV Remote v2: pairing on TLS port 6467, remote
 * messages on TLS port 6466, clients known by their certificates), used by the tests and the
 * README's stand-in command; not part of the app. The pairing code it "shows" is printed and kept
 * in {@link #code}.
 */
public final class AndroidTv
{
	public final List<String> log = Collections.synchronizedList(new ArrayList<>());
	public volatile String code;
	private final HeldCertificate cert = new HeldCertificate.Builder().rsa2048().commonName("Android TV stand-in").build();
	/**
	 * Paired clients are kept only in memory, so every start begins with none, unlike a real TV,
	 * which remembers paired devices.
	 */
	private final Set<BigInteger> paired = ConcurrentHashMap.newKeySet();
	private final List<Closeable> open = new CopyOnWriteArrayList<>();

	private interface Work
	{
		void run() throws Exception;
	}

	private interface Session
	{
		void run(RSAPublicKey client, InputStream in, OutputStream out) throws Exception;
	}

	public static AndroidTv start() throws Exception
	{
		AndroidTv t = new AndroidTv();
		SSLContext c = SSLContext.getInstance("TLS");
		// any client certificate passes TLS; the sessions decide who is known
		c.init(new KeyManager[]{new HandshakeCertificates.Builder().heldCertificate(t.cert).build().keyManager()},
			new TrustManager[]{new X509TrustManager()
			{
				public void checkClientTrusted(X509Certificate[] chain, String auth) {}
				public void checkServerTrusted(X509Certificate[] chain, String auth) {}
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			}}, null);
		t.listen(c, 6467, t::pair);
		t.listen(c, 6466, t::remote);
		return t;
	}

	private void listen(SSLContext c, int port, Session session) throws IOException
	{
		SSLServerSocket ss = (SSLServerSocket) c.getServerSocketFactory().createServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		ss.setWantClientAuth(true);
		open.add(ss);
		thread(() ->
		{
			while (true)
			{
				SSLSocket s = (SSLSocket) ss.accept();
				open.add(s);
				thread(() ->
				{
					try (s)
					{
						session.run((RSAPublicKey) s.getSession().getPeerCertificates()[0].getPublicKey(), s.getInputStream(), s.getOutputStream());
					}
				});
			}
		});
	}

	private static void thread(Work w)
	{
		Thread t = new Thread(() ->
		{
			try
			{
				w.run();
			}
			catch (Exception ignored) {}
		});
		t.setDaemon(true);
		t.start();
	}

	private void add(String item)
	{
		log.add(item);
		System.out.println("Android TV: " + item);
	}

	private void pair(RSAPublicKey client, InputStream in, OutputStream out) throws Exception
	{
		byte[] nonce = null;
		while (true)
		{
			Map<Integer, Object> m = read(in);
			byte[] answer, secret = m.get(40) instanceof byte[] ? (byte[]) parse((byte[]) m.get(40)).get(1) : null;
			if (m.containsKey(10)) answer = f(11, f(1, "Android TV stand-in"));
			else if (m.containsKey(20)) answer = f(20, join(f(1, join(f(1, 3), f(2, 6))), f(3, 1)));
			else if (m.containsKey(30))
			{
				nonce = new byte[2];
				new SecureRandom().nextBytes(nonce);
				code = String.format("%02X%02X%02X", hash(client, nonce)[0], nonce[0], nonce[1]);
				add("code " + code);
				answer = f(31, new byte[0]);
			}
			else if (nonce != null && secret != null && MessageDigest.isEqual(secret, hash(client, nonce)))
			{
				paired.add(client.getModulus());
				add("paired");
				answer = f(41, f(1, secret));
			}
			else
			{
				add(secret != null ? "bad secret" : "bad message");
				send(out, join(f(1, 2), f(2, secret != null ? 402 : 400)));
				continue;
			}
			send(out, join(f(1, 2), f(2, 200), answer));
		}
	}

	private void remote(RSAPublicKey client, InputStream in, OutputStream out) throws Exception
	{
		if (!paired.contains(client.getModulus()))
		{
			add("unknown client refused");
			return;
		}
		send(out, f(1, join(f(1, 1), f(2, join(f(1, "stand-in"), f(2, "fenretec"))))));
		if (!read(in).containsKey(1)) return;
		send(out, f(2, new byte[0]));
		if (!read(in).containsKey(2)) return;
		send(out, f(8, f(1, 7)));
		while (true)
		{
			Map<Integer, Object> m = read(in);
			if (m.get(10) instanceof byte[]) add("key " + parse((byte[]) m.get(10)).get(1));
			else if (m.get(9) instanceof byte[]) add("ping answer " + parse((byte[]) m.get(9)).get(1));
		}
	}

	/** SHA-256 of both RSA moduli and exponents (unsigned, client first) and the code's last two bytes. */
	private byte[] hash(RSAPublicKey client, byte[] nonce) throws Exception
	{
		MessageDigest d = MessageDigest.getInstance("SHA-256");
		RSAPublicKey tv = (RSAPublicKey) cert.keyPair().getPublic();
		for (BigInteger n : new BigInteger[]{client.getModulus(), client.getPublicExponent(), tv.getModulus(), tv.getPublicExponent()})
		{
			byte[] u = n.toByteArray();
			d.update(u, u[0] == 0 ? 1 : 0, u[0] == 0 ? u.length - 1 : u.length);
		}
		d.update(nonce);
		return d.digest();
	}

	// protobuf: a field is a number with a varint (Integer) or length-prefixed bytes (String, byte[])
	private static byte[] f(int field, Object v)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		boolean num = v instanceof Integer;
		varint(b, field << 3 | (num ? 0 : 2));
		if (num) varint(b, (Integer) v);
		else
		{
			byte[] d = v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8) : (byte[]) v;
			varint(b, d.length);
			b.writeBytes(d);
		}
		return b.toByteArray();
	}

	private static byte[] join(byte[]... parts)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts) b.writeBytes(p);
		return b.toByteArray();
	}

	private static void varint(ByteArrayOutputStream b, long v)
	{
		for (; (v & ~0x7FL) != 0; v >>>= 7) b.write((int) (v & 0x7F | 0x80));
		b.write((int) v);
	}

	private static long varint(InputStream in) throws IOException
	{
		long v = 0;
		for (int s = 0; ; s += 7)
		{
			int c = in.read();
			if (c < 0) throw new EOFException();
			v |= (long) (c & 0x7F) << s;
			if (c < 0x80) return v;
		}
	}

	private static Map<Integer, Object> parse(byte[] body) throws IOException
	{
		InputStream in = new ByteArrayInputStream(body);
		Map<Integer, Object> m = new HashMap<>();
		while (in.available() > 0)
		{
			long key = varint(in);
			m.put((int) (key >>> 3), (key & 7) == 0 ? (Object) varint(in) : in.readNBytes((int) varint(in)));
		}
		return m;
	}

	/** One frame: its length as a varint, then the message. */
	private static Map<Integer, Object> read(InputStream in) throws IOException
	{
		return parse(in.readNBytes((int) varint(in)));
	}

	private static void send(OutputStream out, byte[] body) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		varint(b, body.length);
		b.writeBytes(body);
		out.write(b.toByteArray());
		out.flush();
	}

	public void close()
	{
		for (Closeable s : open)
		{
			try
			{
				s.close();
			}
			catch (IOException ignored) {}
		}
	}
}
