// Stand-in for Kotlin's empty list; hands on to kotlin-stdlib.
package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class EmptyCollections {
    public static final List LIST = CollectionsKt.emptyList();
}
