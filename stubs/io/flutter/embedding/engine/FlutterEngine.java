package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Stand-in for the Flutter engine: no Dart VM runs; {@code k()} is getDartExecutor, whose
 * messenger carries the platform channels.
 */
public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor k() {
        return dartExecutor;
    }
}
