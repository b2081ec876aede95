package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the Flutter engine's BinaryMessenger. It routes what the Dart
 * side sends to the handlers that the app registered by channel name, and hands replies and
 * events back to the Dart side's own result and sink. Messages are passed as objects, not encoded.
 * An event channel has one stream at a time, as in the engine: a new listen ends the open stream
 * (the handler's onCancel) first, and what is sent on the sink of an ended stream is dropped.
 */
public class BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final Map<String, EventChannel.EventSink> openStreams = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /**
     * Dart side: invokes a method on a channel. A channel without a handler answers not
     * implemented; a second reply to one call throws, as in the engine.
     */
    public void invokeMethod(String channel, String method, Object arguments, final MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        final AtomicBoolean replied = new AtomicBoolean();
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            private void submit() {
                if (replied.getAndSet(true)) {
                    throw new IllegalStateException("Reply already submitted");
                }
            }

            @Override
            public void success(Object value) {
                submit();
                result.success(value);
            }

            @Override
            public void error(String code, String message, Object details) {
                submit();
                result.error(code, message, details);
            }

            @Override
            public void notImplemented() {
                submit();
                result.notImplemented();
            }
        });
    }

    /** Dart side: starts listening on an event channel; events arrive on the sink. */
    public void listen(final String channel, Object arguments, final EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return;
        }
        EventChannel.EventSink stream = new EventChannel.EventSink() {
            private boolean ended;

            private boolean open() {
                return !ended && openStreams.get(channel) == this;
            }

            @Override
            public void success(Object event) {
                if (open()) {
                    sink.success(event);
                }
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                if (open()) {
                    sink.error(errorCode, errorMessage, errorDetails);
                }
            }

            @Override
            public void endOfStream() {
                if (open()) {
                    ended = true;
                    sink.endOfStream();
                }
            }
        };
        if (openStreams.put(channel, stream) != null) {
            handler.onCancel(null);
        }
        handler.onListen(arguments, stream);
    }

    /** Dart side: stops listening on an event channel; without an open stream nothing happens. */
    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (openStreams.remove(channel) != null && handler != null) {
            handler.onCancel(arguments);
        }
    }
}
