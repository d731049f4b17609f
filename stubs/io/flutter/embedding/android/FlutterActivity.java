package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Stand-in for the Flutter embedding's activity: no Dart runs here. Its content is a FlutterView
 * with id FLUTTER_VIEW_ID, and its engine's messenger is where the Dart side is played.
 */
public class FlutterActivity extends Activity {
    public static final int FLUTTER_VIEW_ID = 0x0F1A77E2;
    private final FlutterEngine flutterEngine = new FlutterEngine();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlutterView flutterView = new FlutterView(this);
        flutterView.setId(FLUTTER_VIEW_ID);
        setContentView(flutterView);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public Context getContext() {
        return this;
    }
}
