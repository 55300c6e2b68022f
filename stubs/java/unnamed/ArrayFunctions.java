// Stand-in for Kotlin's Array.asList(); hands on to kotlin-stdlib.
package unnamed;

import java.util.List;

import kotlin.collections.ArraysKt;

public final class ArrayFunctions {
    public static List asList(Object[] array) {
        return ArraysKt.asList(array);
    }
}
