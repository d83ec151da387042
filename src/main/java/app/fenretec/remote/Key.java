package app.fenretec.remote;

/**
 * A remote key, with its name for LG webOS (pointer-input socket button), for Samsung Tizen
 * (remote-control key) and its Android key code (Android TV, and this device through SelfAdb).
 */
enum Key {
    POWER("POWER", "KEY_POWER", 26),
    INPUT("INPUT_HUB", "KEY_SOURCE", 178),
    MUTE("MUTE", "KEY_MUTE", 164),
    BACK("BACK", "KEY_RETURN", 4),
    HOME("HOME", "KEY_HOME", 3),
    MENU("MENU", "KEY_MENU", 82),
    VOL_UP("VOLUMEUP", "KEY_VOLUP", 24),
    VOL_DOWN("VOLUMEDOWN", "KEY_VOLDOWN", 25),
    PLAY_PAUSE("PLAY", "KEY_PLAY", 85),
    REWIND("REWIND", "KEY_REWIND", 89),
    FORWARD("FASTFORWARD", "KEY_FF", 90),
    CH_UP("CHANNELUP", "KEY_CHUP", 166),
    CH_DOWN("CHANNELDOWN", "KEY_CHDOWN", 167),
    N0("0", "KEY_0", 7), N1("1", "KEY_1", 8), N2("2", "KEY_2", 9), N3("3", "KEY_3", 10),
    N4("4", "KEY_4", 11), N5("5", "KEY_5", 12), N6("6", "KEY_6", 13), N7("7", "KEY_7", 14),
    N8("8", "KEY_8", 15), N9("9", "KEY_9", 16),
    UP("UP", "KEY_UP", 19),
    DOWN("DOWN", "KEY_DOWN", 20),
    LEFT("LEFT", "KEY_LEFT", 21),
    RIGHT("RIGHT", "KEY_RIGHT", 22),
    OK("ENTER", "KEY_ENTER", 23),
    ENTER("ENTER", "KEY_ENTER", 66),
    DEL("BACK", "KEY_RETURN", 67);

    final String lg, samsung;
    final int android;

    Key(String lg, String samsung, int android) {
        this.lg = lg; this.samsung = samsung; this.android = android;
    }
}
