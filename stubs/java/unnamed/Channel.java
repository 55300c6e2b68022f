// Stand-in for Flutter's method channel: a name on a Messenger.
package unnamed;

public final class Channel {
    public final Messenger messenger;
    public final String name;

    public Channel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodHandler handler) {
        messenger.setHandler(name, handler);
    }

    /**
     * Here the Dart-side handler runs and answers before this returns; in Flutter, invokeMethod
     * only posts the message, and the callback is answered later.
     */
    public void invokeMethod(String method, Object arguments, ReplyResult callback) {
        messenger.send(name, method, arguments, callback);
    }
}
