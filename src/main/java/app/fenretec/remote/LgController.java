package app.fenretec.remote;

import android.content.Context;
import android.util.Log;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LG webOS remote over SSAP (WebSocket). The TV asks to allow the app and hands back a
 * client-key, which is persisted. Keys go through the TV's pointer-input socket. Port 3001 is
 * TLS; 3000 is the plain fallback.
 */
final class LgController implements Controller
{
	private static final String TAG = "TvRemote";

	private final Context ctx;
	private final Tv tv;
	private Listener listener;
	private volatile WebSocket ws, pointer;
	private volatile boolean ready, closed;
	private boolean triedPlain;
	private int ids;

	LgController(Context ctx, Tv tv)
	{
		this.ctx = ctx.getApplicationContext();
		this.tv = tv;
	}

	@Override
	public void connect(Listener l)
	{
		listener = l;
		open(true);
	}

	private void open(boolean tls)
	{
		String url = tls ? "wss://" + tv.host + ":3001" : "ws://" + tv.host + ":3000";
		ws = Net.client().newWebSocket(new Request.Builder().url(url).build(), new Socket(true)
		{
			@Override
			public void onOpen(WebSocket w, Response r)
			{
				ws = w;
				try
				{
					JSONObject manifest = new JSONObject().put("permissions",
						new JSONArray().put("CONTROL_POWER").put("CONTROL_INPUT_JOYSTICK"));
					JSONObject p = new JSONObject().put("forcePairing", false).put("pairingType", "PROMPT")
						.put("manifest", manifest);
					if (!tv.key.isEmpty()) p.put("client-key", tv.key);
					w.send(new JSONObject().put("type", "register").put("id", "reg" + ids++).put("payload", p).toString());
				}
				catch (Exception ignored) {}
				// Without a stored key, the user must allow the app on the TV.
				if (tv.key.isEmpty() && !closed) listener.onConfirmOnTv();
			}

			@Override
			public void onMessage(WebSocket w, String text)
			{
				try
				{
					JSONObject m = new JSONObject(text);
					JSONObject p = m.optJSONObject("payload");
					switch (m.optString("type"))
					{
						case "registered":
							tv.key = p.getString("client-key");
							Tv.put(ctx, tv);
							request("ssap://com.webos.service.networkinput/getPointerInputSocket");
							break;
						case "error":
							fail(m.optString("error"));
							break;
						default:
							if (p != null && p.has("socketPath")) openPointer(p.getString("socketPath"));
					}
				}
				catch (Exception e)
				{
					Log.w(TAG, "lg msg", e);
				}
			}
		});
	}

	private void openPointer(String path)
	{
		pointer = Net.client().newWebSocket(new Request.Builder().url(path).build(), new Socket(false)
		{
			@Override
			public void onOpen(WebSocket w, Response r)
			{
				ready = true;
				if (!closed) listener.onReady();
			}
		});
	}

	/** Failures retry once on the plain port before the TV is ready; others go to the listener. */
	private class Socket extends WebSocketListener
	{
		final boolean main;

		Socket(boolean main)
		{
			this.main = main;
		}

		@Override
		public void onFailure(WebSocket w, Throwable t, Response r)
		{
			// The lock keeps close() from running between this check and the retry, so no retry
			// socket is left open.
			synchronized (LgController.this)
			{
				if (closed) return;
				Log.w(TAG, "lg", t);
				if (!ready && !triedPlain && main)
				{
					triedPlain = true;
					open(false);
					return;
				}
			}
			fail(String.valueOf(t.getMessage()));
		}
	}

	private void fail(String message)
	{
		ready = false;
		if (!closed) listener.onError(message);
	}

	private void request(String uri)
	{
		try
		{
			ws.send(new JSONObject().put("type", "request").put("id", "req" + ids++).put("uri", uri).toString());
		}
		catch (Exception ignored) {}
	}

	@Override
	public void press(Key k)
	{
		// Keys pressed before the TV is ready are dropped.
		if (!ready) return;
		if (k == Key.POWER) request("ssap://system/turnOff");
		else pointer.send("type:button\nname:" + k.lg + "\n\n");
	}

	@Override
	public void submitCode(String code) {}

	@Override
	public synchronized void close()
	{
		closed = true;
		// 1000 is the WebSocket normal-closure code.
		if (ws != null) ws.close(1000, null);
		if (pointer != null) pointer.close(1000, null);
	}
}
