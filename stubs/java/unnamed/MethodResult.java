// Stand-in for Flutter's method result type; ReplyResult is the one that answers.
package unnamed;

public interface MethodResult {
}
