/*
 * Exposes Kotlin's COROUTINE_SUSPENDED marker, the value a suspending call returns once it has
 * suspended, to Java subclasses.
 */
package unnamed;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

public abstract class CoroutineSupport extends CoroutineBase {
    public static Object getCOROUTINE_SUSPENDED() {
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }

    public static void getCOROUTINE_SUSPENDED$annotations() {
    }
}
