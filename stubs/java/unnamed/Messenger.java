// Stand-in for Flutter's binary messenger. Calls from the Dart side (call) reach the handler bound on
// their channel; calls towards Dart (send) reach the handler that a run binds with setDartHandler.
// Without a handler the call answers not implemented.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class Messenger {
    private final Map<String, MethodHandler> handlers = new HashMap<>();
    private final Map<String, MethodHandler> dartHandlers = new HashMap<>();

    public void setHandler(String channel, MethodHandler handler) {
        handlers.put(channel, handler);
    }

    public void setDartHandler(String channel, MethodHandler handler) {
        dartHandlers.put(channel, handler);
    }

    public ReplyResult call(String channel, String method, Object arguments) {
        ReplyResult result = new ReplyResult();
        deliver(handlers.get(channel), method, arguments, result);
        return result;
    }

    public void send(String channel, String method, Object arguments, ReplyResult callback) {
        deliver(dartHandlers.get(channel), method, arguments, callback == null ? new ReplyResult() : callback);
    }

    private static void deliver(MethodHandler handler, String method, Object arguments, ReplyResult result) {
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCallInfo(method, arguments), result);
        }
    }
}
