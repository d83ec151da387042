package app.fenretec.remote;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * Samsung Tizen remote over WebSocket. No pairing code: the TV asks to allow
 * the connection and hands back a token, which is persisted. Port 8002 is TLS
 * (with the token); 8001 is the plain fallback.
 */
final class SamsungController implements Controller
{
	private static final String TAG = "TvRemote";

	private final Context ctx;
	private final Tv tv;
	private Listener listener;
	private volatile WebSocket ws;
	private volatile boolean ready, closed;
	private boolean triedPlain;

	SamsungController(Context ctx, Tv tv)
	{
		// The application context is kept, so the controller does not hold on to the activity.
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
		// The client name is sent Base64-encoded in the query string.
		String name = Base64.encodeToString("TV Remote".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		String url = (tls ? "wss://" + tv.host + ":8002" : "ws://" + tv.host + ":8001")
			+ "/api/v2/channels/samsung.remote.control?name=" + name
			+ (tls && !tv.key.isEmpty() ? "&token=" + tv.key : "");
		// Without a stored token, the user must allow the connection on the TV, so that prompt is
		// shown first.
		if (listener != null && tv.key.isEmpty()) listener.onConfirmOnTv();
		ws = Net.client().newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener()
		{
			@Override
			public void onMessage(WebSocket w, String text)
			{
				try
				{
					JSONObject m = new JSONObject(text);
					String ev = m.optString("event");
					if ("ms.channel.connect".equals(ev))
					{
						JSONObject data = m.optJSONObject("data");
						if (data != null && data.has("token"))
						{
							// The token is kept on the TV record and saved, so later TLS connects
							// can skip the prompt on the TV.
							tv.key = data.getString("token");
							Tv.put(ctx, tv);
						}
						ready = true;
						if (listener != null) listener.onReady();
					}
					else if ("ms.channel.unauthorized".equals(ev) && listener != null)
						listener.onError("unauthorized");
				}
				catch (Exception e)
				{
					Log.w(TAG, "samsung msg", e);
				}
			}

			@Override
			public void onFailure(WebSocket w, Throwable t, Response r)
			{
				// Failures after close() are expected and not reported. The lock keeps close() from
				// running between this check and the retry, so no retry socket is left open.
				synchronized (SamsungController.this)
				{
					if (closed) return;
					Log.w(TAG, "samsung", t);
					// The first failure before connecting retries once on the plain port; any later
					// failure goes to the listener.
					if (!ready && !triedPlain)
					{
						triedPlain = true;
						open(false);
						return;
					}
				}
				// valueOf turns a null message into the text "null".
				if (listener != null) listener.onError(String.valueOf(t.getMessage()));
			}
		});
	}

	@Override
	public void press(Key k)
	{
		// Keys pressed before the socket exists are dropped.
		if (ws == null) return;
		try
		{
			JSONObject params = new JSONObject().put("Cmd", "Click").put("DataOfCmd", k.samsung)
				.put("Option", "false").put("TypeOfRemote", "SendRemoteKey");
			ws.send(new JSONObject().put("method", "ms.remote.control").put("params", params).toString());
		}
		catch (Exception ignored) {}
	}

	@Override
	public void submitCode(String code) {}

	@Override
	public synchronized void close()
	{
		closed = true;
		// 1000 is the WebSocket normal-closure code.
		if (ws != null) ws.close(1000, null);
	}
}
