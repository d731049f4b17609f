package io.flutter.plugin.common;

/** Stand-in for Flutter's standard codec: messages pass to Dart unchanged, so it encodes nothing. */
public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
