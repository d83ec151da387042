package stubs;

/** Starts every stand-in on 127.0.0.1 (the README's stand-in command) until the process is stopped. */
public final class Devices {
    private Devices() {
    }

    public static void main(String[] args) throws Exception {
        LgTv.start();
        AndroidTv.start();
        SamsungTv.start();
        AdbDaemon.start();
        System.out.println("stand-ins up on 127.0.0.1: LG 3000/3001, Android TV 6466/6467, Samsung 8001/8002, ADB 5555");
        Thread.currentThread().join();
    }
}
