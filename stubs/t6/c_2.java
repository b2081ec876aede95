package t6;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the Flutter engine's BinaryMessenger (shortened name). It routes what the Dart
 * side sends to the handlers that the app registered by channel name, and hands replies and
 * events back to the Dart side's own result and sink. Messages are passed as objects, not encoded.
 * An event channel has one stream at a time, as in the engine: a new listen ends the open stream
 * (the handler's onCancel) first, and what is sent on the sink of an ended stream is dropped.
 */
public class c_2 {

    private final Map<String, k_2.c_2> methodHandlers = new HashMap<>();
    private final Map<String, d_2.d_3> streamHandlers = new HashMap<>();
    private final Map<String, d_2.b_2> openStreams = new HashMap<>();

    void setMethodCallHandler(String channel, k_2.c_2 handler) {
        methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, d_2.d_3 handler) {
        streamHandlers.put(channel, handler);
    }

    /**
     * Dart side: invokes a method on a channel. A channel without a handler answers not
     * implemented; a second reply to one call throws, as in the engine.
     */
    public void invokeMethod(String channel, String method, Object arguments, final k_2.d_2 result) {
        k_2.c_2 handler = methodHandlers.get(channel);
        if (handler == null) {
            result.c();
            return;
        }
        final AtomicBoolean replied = new AtomicBoolean();
        handler.b(new j_2(method, arguments), new k_2.d_2() {
            private void submit() {
                if (replied.getAndSet(true)) {
                    throw new IllegalStateException("Reply already submitted");
                }
            }

            @Override
            public void a(Object value) {
                submit();
                result.a(value);
            }

            @Override
            public void b(String code, String message, Object details) {
                submit();
                result.b(code, message, details);
            }

            @Override
            public void c() {
                submit();
                result.c();
            }
        });
    }

    /** Dart side: starts listening on an event channel; events arrive on the sink. */
    public void listen(final String channel, Object arguments, final d_2.b_2 sink) {
        d_2.d_3 handler = streamHandlers.get(channel);
        if (handler == null) {
            return;
        }
        d_2.b_2 stream = new d_2.b_2() {
            private boolean ended;

            private boolean open() {
                return !ended && openStreams.get(channel) == this;
            }

            @Override
            public void a(Object event) {
                if (open()) {
                    sink.a(event);
                }
            }

            @Override
            public void b(String errorCode, String errorMessage, Object errorDetails) {
                if (open()) {
                    sink.b(errorCode, errorMessage, errorDetails);
                }
            }

            @Override
            public void c() {
                if (open()) {
                    ended = true;
                    sink.c();
                }
            }
        };
        if (openStreams.put(channel, stream) != null) {
            handler.a(null);
        }
        handler.b(arguments, stream);
    }

    /** Dart side: stops listening on an event channel; without an open stream nothing happens. */
    public void cancel(String channel, Object arguments) {
        d_2.d_3 handler = streamHandlers.get(channel);
        if (openStreams.remove(channel) != null && handler != null) {
            handler.a(arguments);
        }
    }
}
