// Stand-in for Kotlin's mapOf(pairs); hands on to kotlin-stdlib.
package unnamed;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class MapHelpers {
    public static Map mapOf(NamedValue... entries) {
        Pair[] pairs = new Pair[entries.length];
        for (int index = 0; index < entries.length; index++) {
            pairs[index] = new Pair(entries[index].name, entries[index].value);
        }
        return MapsKt.mapOf(pairs);
    }
}
