package app.fenretec.remote;

import android.content.Context;

/** PLACEHOLDER: LG webOS remote, to be written. */
final class LgController implements Controller
{
	LgController(Context ctx, Tv tv) { }

	@Override public void connect(Listener l) { l.onError("todo"); }
	@Override public void press(Key k) { }
	@Override public void submitCode(String code) { }
	@Override public void close() { }
}
