package io.flutter.embedding.android;

import android.content.Context;
import android.view.View;

/** Stand-in for the view that shows the Flutter UI: an empty view that can take focus. */
public class FlutterView extends View {
    public FlutterView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }
}
