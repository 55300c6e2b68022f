/*
 * Holds a lock object, a running flag that starts false, and an ArrayList named queue.
 */
package unnamed;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public final class TaskQueue {
    public boolean running;
    public final Object lock;
    public final ArrayList queue;

    public TaskQueue(Executor delegate, TaskDispatcher dispatcher) {
        this.lock = new Object();
        this.queue = new ArrayList<>();
    }
}
