// Stand-in for the dispatcher that TaskQueue takes.
package unnamed;

public interface TaskDispatcher {
}
