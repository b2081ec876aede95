package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter MethodCall: the method name and its arguments.
 */
public class MethodCall {

    public final String method;
    private final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }
}
