package io.flutter.embedding.engine.dart;

import t6.c_2;

/**
 * Stand-in for the Flutter engine's DartExecutor; {@code k()} is getBinaryMessenger.
 */
public class DartExecutor {

    private final c_2 messenger = new c_2();

    public c_2 k() {
        return messenger;
    }
}
