package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the messenger between the host and Dart. Here the Dart side is played from Java:
 * call() invokes a method channel's handler and returns its reply, messages() lists what the host
 * sent on a message channel.
 */
public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<Object>> messages = new HashMap<>();

    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        handlers.get(channel).onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    public List<Object> messages(String channel) {
        return messages.computeIfAbsent(channel, name -> new ArrayList<>());
    }

    /** What the host answered to one call, or that no answer came yet. */
    public static class Reply implements MethodChannel.Result {
        public boolean answered;
        public Object value;
        public String errorCode;
        public String errorMessage;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answered = true;
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public void notImplemented() {
            error("notImplemented", null, null);
        }

        @Override
        public String toString() {
            return !answered ? "no reply yet" : errorCode == null ? "success: " + value
                    : "error " + errorCode + ": " + errorMessage;
        }
    }
}
