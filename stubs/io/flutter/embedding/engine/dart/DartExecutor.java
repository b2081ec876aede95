package io.flutter.embedding.engine.dart;

import t6.c_2;

/**
 * Stand-in for the Flutter engine's DartExecutor: hands out the messenger of the platform channels.
 */
public class DartExecutor {

    private final c_2 messenger = new c_2();

    public c_2 getBinaryMessenger() {
        return messenger;
    }
}
