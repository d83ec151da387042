package app.fenretec.remote;

import android.view.KeyEvent;

/**
 * A remote key, with its name for LG webOS (pointer-input socket button), for Samsung Tizen
 * (remote-control key) and its Android key code (Android TV, and this device through SelfAdb).
 */
enum Key {
    POWER("POWER", "KEY_POWER", KeyEvent.KEYCODE_POWER),
    INPUT("INPUT_HUB", "KEY_SOURCE", KeyEvent.KEYCODE_TV_INPUT),
    MUTE("MUTE", "KEY_MUTE", KeyEvent.KEYCODE_VOLUME_MUTE),
    BACK("BACK", "KEY_RETURN", KeyEvent.KEYCODE_BACK),
    HOME("HOME", "KEY_HOME", KeyEvent.KEYCODE_HOME),
    MENU("MENU", "KEY_MENU", KeyEvent.KEYCODE_MENU),
    VOL_UP("VOLUMEUP", "KEY_VOLUP", KeyEvent.KEYCODE_VOLUME_UP),
    VOL_DOWN("VOLUMEDOWN", "KEY_VOLDOWN", KeyEvent.KEYCODE_VOLUME_DOWN),
    PLAY_PAUSE("PLAY", "KEY_PLAY", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE),
    REWIND("REWIND", "KEY_REWIND", KeyEvent.KEYCODE_MEDIA_REWIND),
    FORWARD("FASTFORWARD", "KEY_FF", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD),
    CH_UP("CHANNELUP", "KEY_CHUP", KeyEvent.KEYCODE_CHANNEL_UP),
    CH_DOWN("CHANNELDOWN", "KEY_CHDOWN", KeyEvent.KEYCODE_CHANNEL_DOWN),
    N0("0", "KEY_0", KeyEvent.KEYCODE_0),
    N1("1", "KEY_1", KeyEvent.KEYCODE_1),
    N2("2", "KEY_2", KeyEvent.KEYCODE_2),
    N3("3", "KEY_3", KeyEvent.KEYCODE_3),
    N4("4", "KEY_4", KeyEvent.KEYCODE_4),
    N5("5", "KEY_5", KeyEvent.KEYCODE_5),
    N6("6", "KEY_6", KeyEvent.KEYCODE_6),
    N7("7", "KEY_7", KeyEvent.KEYCODE_7),
    N8("8", "KEY_8", KeyEvent.KEYCODE_8),
    N9("9", "KEY_9", KeyEvent.KEYCODE_9),
    UP("UP", "KEY_UP", KeyEvent.KEYCODE_DPAD_UP),
    DOWN("DOWN", "KEY_DOWN", KeyEvent.KEYCODE_DPAD_DOWN),
    LEFT("LEFT", "KEY_LEFT", KeyEvent.KEYCODE_DPAD_LEFT),
    RIGHT("RIGHT", "KEY_RIGHT", KeyEvent.KEYCODE_DPAD_RIGHT),
    OK("ENTER", "KEY_ENTER", KeyEvent.KEYCODE_DPAD_CENTER),
    ENTER("ENTER", "KEY_ENTER", KeyEvent.KEYCODE_ENTER),
    DEL("BACK", "KEY_RETURN", KeyEvent.KEYCODE_DEL);

    final String lg, samsung;
    final int android;

    Key(String lg, String samsung, int android) {
        this.lg = lg; this.samsung = samsung; this.android = android;
    }
}
