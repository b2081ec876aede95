package t6;

/**
 * Stand-in for the Flutter EventChannel (shortened names).
 */
public class d_2 {

    private final c_2 messenger;
    private final String name;

    public d_2(c_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** setStreamHandler */
    public void d(d_3 handler) {
        messenger.setStreamHandler(name, handler);
    }

    /** StreamHandler: a = onCancel, b = onListen. */
    public interface d_3 {
        void a(Object arguments);

        void b(Object arguments, b_2 events);
    }

    /** EventSink: a = success, b = error, c = endOfStream. */
    public interface b_2 {
        void a(Object event);

        void b(String errorCode, String errorMessage, Object errorDetails);

        void c();
    }
}
