/*
 * A lazily created singleton whose daemon thread alone owns the ADB connection and shell. press()
 * only enqueues key codes, and its return value tells the caller whether to fall back to another
 * path. After any failure, loop() calls drop(), which resets the state so that the next pass
 * reconnects.
 */
package app.fenretec.remote;

import android.content.Context;
import android.util.Log;

import dadb.AdbKeyPair;
import dadb.AdbShellStream;
import dadb.Dadb;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sends key presses to this device's own shell over ADB on 127.0.0.1:5555
 * ("input keyevent"), using a key pair stored in the app's files directory.
 * A background thread connects (retrying at most every 30 s) and drains a
 * small queue of key codes.
 */
final class SelfAdb {

    private static final String TAG = "TvSelf";
    /**
     * This is the minimum gap between connection attempts, measured from lastTry.
     */
    private static final long RETRY_MS = 30000;

    private static SelfAdb instance;

    /**
     * Synchronized so that only one instance, and so only one worker thread, is ever created. It
     * keeps the application context, not the caller's.
     */
    static synchronized SelfAdb get(Context c) {
        if (instance == null) instance = new SelfAdb(c.getApplicationContext());
        return instance;
    }

    private final File priv, pub;
    private final LinkedBlockingQueue<Integer> queue = new LinkedBlockingQueue<>();
    private Dadb dadb;
    private AdbShellStream shell;
    /**
     * Volatile because the worker thread writes it and callers of press() read it on other
     * threads.
     */
    private volatile boolean ready;
    /**
     * Starts at 0, so the first connection attempt runs without waiting.
     */
    private long lastTry;

    private SelfAdb(Context app) {
        priv = new File(app.getFilesDir(), "adbkey");
        pub = new File(app.getFilesDir(), "adbkey.pub");
        Thread t = new Thread(this::loop, "self-adb");
        t.setDaemon(true);
        t.start();
    }

    boolean ready() { return ready; }

    /**
     * Keys that return false are refused by press(), so the caller handles them its own way.
     */
    private static boolean real(Key k) {
        switch (k) {
            case HOME: case DEL: case ENTER:
            case VOL_UP: case VOL_DOWN: case MUTE:
                return false;            // keep these on the no-key paths
            default: return true;        // d-pad, OK, back, menu, power, media
        }
    }

    /**
     * Returns true even when the key is discarded because three codes are already pending. It
     * returns false only when not connected or when the key is excluded.
     */
    boolean press(Key k) {
        if (!ready || !real(k)) return false;
        if (queue.size() < 3) queue.add(k.android);
        return true;
    }

    private void loop() {
        while (true) {
            try {
                if (shell == null) {
                    // For example, if a failure comes 10 s after the last attempt, wait is 20000
                    // and the thread sleeps 20 s.
                    long wait = lastTry + RETRY_MS - System.currentTimeMillis();
                    if (wait > 0) Thread.sleep(wait);
                    lastTry = System.currentTimeMillis();
                    connect();
                }
                // Blocks until a key arrives. A failed write falls into the Throwable branch.
                int code = queue.take();
                shell.write("input keyevent " + code + "\n");
            } catch (InterruptedException e) {
                return;
            } catch (Throwable e) {
                Log.w(TAG, "adb " + e);
                drop();
            }
        }
    }

    private void connect() throws Exception {
        // A key pair is generated only when the private key file is missing, and it is reused
        // afterwards.
        if (!priv.exists()) AdbKeyPair.Companion.generate(priv, pub);
        dadb = Dadb.Companion.create("127.0.0.1", 5555, AdbKeyPair.Companion.read(priv, pub));
        shell = dadb.openShell("");
        ready = true;
        Log.d(TAG, "adb ready");
    }

    private void drop() {
        ready = false;
        // Pending codes are cleared so they are not replayed after a reconnect.
        queue.clear();
        try { if (shell != null) shell.close(); } catch (Throwable ignored) { }
        try { if (dadb != null) dadb.close(); } catch (Throwable ignored) { }
        shell = null;
        dadb = null;
    }
}
