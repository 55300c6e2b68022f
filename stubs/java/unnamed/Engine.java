// Stand-in for the Flutter engine: no Dart VM runs; its executor holds the messenger the channels use.
package unnamed;

public final class Engine {
    public final Executor executor = new Executor();

    public static final class Executor {
        public final Messenger messenger = new Messenger();
    }
}
