package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Stand-in for the Flutter embedding's FlutterActivity (shortened name): onCreate builds an
 * engine and hands it to {@code F} (configureFlutterEngine), as the embedding does.
 */
public class d_2 extends Activity {

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        F(flutterEngine);
    }

    /** configureFlutterEngine; the embedding registers generated plugins here, none exist. */
    public void F(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
