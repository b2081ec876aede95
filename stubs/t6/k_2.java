package t6;

/**
 * Stand-in for the Flutter MethodChannel (shortened names).
 */
public class k_2 {

    private final t6.c_2 messenger;
    private final String name;

    public k_2(t6.c_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** setMethodCallHandler */
    public void e(c_2 handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /** MethodCallHandler: b = onMethodCall. */
    public interface c_2 {
        void b(j_2 call, d_2 result);
    }

    /** Result: a = success, b = error, c = notImplemented. */
    public interface d_2 {
        void a(Object result);

        void b(String errorCode, String errorMessage, Object errorDetails);

        void c();
    }
}
