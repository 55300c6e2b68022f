// Stand-in for Flutter's method call handler.
package unnamed;

public interface MethodHandler {
    void onMethodCall(MethodCallInfo call, MethodResult result);
}
