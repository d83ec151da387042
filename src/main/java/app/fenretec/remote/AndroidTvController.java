package app.fenretec.remote;

/** PLACEHOLDER: Android TV remote, to be written. */
final class AndroidTvController implements Controller
{
	AndroidTvController(Tv tv) { }

	static String identity() { return ""; }

	@Override public void connect(Listener l) { l.onError("todo"); }
	@Override public void press(Key k) { }
	@Override public void submitCode(String code) { }
	@Override public void close() { }
}
