package app.fenretec.remote;

/** One connection to a TV. Listener calls may come on any thread. */
interface Controller {

    interface Listener {
        void onReady();

        /** The TV asks the user to allow this remote. */
        void onConfirmOnTv();

        /** The TV shows a pairing code; the answer goes to submitCode. */
        void onCodeNeeded();

        /** "code" means a wrong pairing code; anything else is a lost or refused connection. */
        void onError(String message);
    }

    void connect(Listener l);

    void press(Key k);

    void submitCode(String code);

    void close();
}
