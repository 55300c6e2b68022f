// Stand-in for Flutter's method result type: how a handler answers a call.
package unnamed;

public interface MethodResult {
    void success(Object value);

    void notImplemented();
}
