// Stand-in for Flutter's generated plugin registrant: the Dart side's plugins are not in this project,
// so there is nothing to register.
package unnamed;

public final class Plugins {
    public static void registerGenerated(Engine engine) {
    }
}
