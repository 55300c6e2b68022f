// Stand-in for Kotlin's equality check; hands on to kotlin-stdlib.
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class Checks {
    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }
}
