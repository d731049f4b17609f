package io.flutter.plugin.common;

/** Stand-in for Flutter's message channel: each message sent goes to the messenger's list for Dart. */
public class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;

    public BasicMessageChannel(BinaryMessenger messenger, String name, StandardMessageCodec codec) {
        this.messenger = messenger;
        this.name = name;
    }

    public void send(T message) {
        messenger.messages(name).add(message);
    }
}
