// Stand-in for Flutter's method call: a method name and its arguments, a map or null.
package unnamed;

import java.util.Map;

public final class MethodCallInfo {
    public final String method;
    public final Object arguments;

    public MethodCallInfo(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public Object argument(String key) {
        return arguments == null ? null : ((Map) arguments).get(key);
    }
}
