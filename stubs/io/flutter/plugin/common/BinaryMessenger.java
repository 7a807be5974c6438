package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the engine's messenger, which carries the Dart side's calls: each channel registers
 * its handler here under the channel's name, and the Dart side (the example, a test) finds it there.
 */
public class BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();

    public void setHandler(String channel, Object handler) {
        handlers.put(channel, handler);
    }

    public Object handler(String channel) {
        return handlers.get(channel);
    }
}
