// Stand-in for Kotlin's List.last(); hands on to kotlin-stdlib.
package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ListFunctions {
    public static Object last(List list) {
        return CollectionsKt.last(list);
    }
}
