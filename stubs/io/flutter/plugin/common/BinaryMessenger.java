package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Stand-in for Flutter's messenger between Dart and Java. Calls pass as they are, without a codec:
 * whatever plays Dart sends calls with send and receives Java's invokeMethod calls in dartSide.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /** Gets the channel name and the call of every invokeMethod. */
    public BiConsumer<String, MethodCall> dartSide = (channel, call) -> { };

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /**
     * A call from Dart. With no handler on the channel it is not implemented; a RuntimeException
     * from the handler comes back as an error, as in Flutter.
     */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), null);
        }
    }
}
