package t6;

/**
 * Stand-in for the Flutter MethodCall (shortened names): {@code a} is the method name,
 * {@code b()} the arguments.
 */
public class j_2 {

    public final String a;
    private final Object arguments;

    public j_2(String method, Object arguments) {
        this.a = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T b() {
        return (T) arguments;
    }
}
