package app.fenretec.remote;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Android TV / Google TV over the Android TV Remote v2 protocol: TLS with a client certificate,
 * remote messages on port 6466; an unknown certificate is paired first on port 6467 with the
 * 6-character hexadecimal code the TV shows.
 */
final class AndroidTvController implements Controller
{
	private final Tv tv;
	// writes leave the main thread here, in order
	private final ExecutorService io = Executors.newSingleThreadExecutor();
	private Listener listener;
	private HeldCertificate held;
	private SSLSocketFactory ssl;
	private volatile SSLSocket sock;
	private volatile boolean closed;

	AndroidTvController(Tv tv)
	{
		this.tv = tv;
	}

	/** A new client identity: a self-signed RSA certificate and its private key, as PEM text. */
	static String identity()
	{
		HeldCertificate h = new HeldCertificate.Builder().rsa2048().commonName("TV Remote").build();
		return h.certificatePem() + h.privateKeyPkcs8Pem();
	}

	@Override
	public void connect(Listener l)
	{
		listener = l;
		new Thread(this::run).start();
	}

	private void run()
	{
		try
		{
			if (tv.key.isEmpty()) tv.key = identity();
			held = HeldCertificate.decode(tv.key);
			KeyManager km = new HandshakeCertificates.Builder().heldCertificate(held).build().keyManager();
			ssl = Net.tls(new KeyManager[]{km}).getSocketFactory();
			if (!remote(false) && pair()) remote(true);
		}
		catch (Exception e)
		{
			if (!closed) listener.onError(String.valueOf(e.getMessage()));
		}
	}

	private SSLSocket open(int port) throws IOException
	{
		SSLSocket s = (SSLSocket) ssl.createSocket(), old = sock;
		sock = s;
		if (old != null) old.close();
		if (closed) s.close();
		s.connect(new InetSocketAddress(tv.host, port), 5000);
		s.startHandshake();
		return s;
	}

	private synchronized void send(Proto m) throws IOException
	{
		Proto.send(sock.getOutputStream(), m.toBytes());
	}

	/** The remote channel until it ends; false when the TV refuses an unpaired client at once. */
	private boolean remote(boolean paired) throws IOException
	{
		InputStream in;
		List<Proto.Field> m;
		try
		{
			in = open(6466).getInputStream();
			m = Proto.parse(Proto.read(in));
		}
		catch (IOException e)
		{
			if (paired) throw e;
			return false;
		}
		while (true)
		{
			Proto.Field f;
			if (Proto.get(m, 1) != null)
				send(new Proto().msg(1, new Proto().varint(1, 622).msg(2, new Proto().string(1, "TV Remote")
					.string(2, "fenretec").varint(3, 1).string(4, "1").string(5, "app.fenretec.remote").string(6, "1.0"))));
			else if (Proto.get(m, 2) != null)
			{
				send(new Proto().msg(2, new Proto().varint(1, 622)));
				if (!closed) listener.onReady();
			}
			else if ((f = Proto.get(m, 8)) != null)
			{
				Proto.Field v = Proto.get(Proto.parse(f.data), 1);
				send(new Proto().msg(9, new Proto().varint(1, v == null ? 0 : v.value)));
			}
			m = Proto.parse(Proto.read(in));
		}
	}

	/** Pairing: request, options and configuration, then the code; true once the TV takes the secret. */
	private boolean pair() throws IOException
	{
		InputStream in = open(6467).getInputStream();
		step(in, polo(10, new Proto().string(1, "atvremote").string(2, "TV Remote")));
		Proto hex = new Proto().varint(1, 3).varint(2, 6);
		step(in, polo(20, new Proto().msg(1, hex).varint(3, 1)));
		step(in, polo(30, new Proto().msg(1, hex).varint(2, 1)));
		if (!closed) listener.onCodeNeeded();
		if (status(in) == 200) return true;
		if (!closed) listener.onError("code");
		return false;
	}

	private static Proto polo(int field, Proto m)
	{
		return new Proto().varint(1, 2).varint(2, 200).msg(field, m);
	}

	private void step(InputStream in, Proto m) throws IOException
	{
		send(m);
		long s = status(in);
		if (s != 200) throw new IOException("pairing refused: " + s);
	}

	private static long status(InputStream in) throws IOException
	{
		Proto.Field s = Proto.get(Proto.parse(Proto.read(in)), 2);
		return s == null ? 0 : s.value;
	}

	@Override
	public void press(Key k)
	{
		if (!closed) io.execute(() ->
		{
			try
			{
				send(new Proto().msg(10, new Proto().varint(1, k.android).varint(2, 3)));
			}
			catch (Exception ignored) {}
		});
	}

	@Override
	public void submitCode(String code)
	{
		if (!closed) io.execute(() ->
		{
			try
			{
				byte[] s = secret(code);
				if (s != null) send(polo(40, new Proto().bytes(1, s)));
				else if (!closed) listener.onError("code");
			}
			catch (Exception e)
			{
				if (!closed) listener.onError(String.valueOf(e.getMessage()));
			}
		});
	}

	/**
	 * SHA-256 of the client's and the TV's RSA modulus and exponent and the code's last two bytes;
	 * null when its first byte is not the code's first.
	 */
	private byte[] secret(String code) throws Exception
	{
		if (!code.matches("[0-9A-Fa-f]{6}")) return null;
		MessageDigest d = MessageDigest.getInstance("SHA-256");
		RSAPublicKey a = (RSAPublicKey) held.keyPair().getPublic();
		RSAPublicKey b = (RSAPublicKey) sock.getSession().getPeerCertificates()[0].getPublicKey();
		for (BigInteger n : new BigInteger[]{a.getModulus(), a.getPublicExponent(), b.getModulus(), b.getPublicExponent()})
		{
			// unsigned: without the sign byte
			byte[] u = n.toByteArray();
			d.update(u, u[0] == 0 ? 1 : 0, u[0] == 0 ? u.length - 1 : u.length);
		}
		int c = Integer.parseInt(code, 16);
		d.update(new byte[]{(byte) (c >> 8), (byte) c});
		byte[] s = d.digest();
		return (s[0] & 0xFF) == c >> 16 ? s : null;
	}

	@Override
	public void close()
	{
		if (closed) return;
		closed = true;
		io.execute(() ->
		{
			try
			{
				if (sock != null) sock.close();
			}
			catch (IOException ignored) {}
		});
		io.shutdown();
	}
}
