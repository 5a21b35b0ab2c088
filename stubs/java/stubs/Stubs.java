package stubs;

/**
 * Starts every stand-in server that tests and the example talk to, on this machine (stubs/hosts
 * points chatserver.example and portal.example at 127.0.0.1). Each start is idempotent.
 */
public final class Stubs {
    private Stubs() {
    }

    public static synchronized void startAll() {
        ChatServer.start();
        SdkHttpServer.start();
        GameApiServer.start();
    }
}
