// Stand-in for Kotlin's string functions under the names the code calls; hands on to kotlin-stdlib.
package unnamed;

import java.util.List;

import kotlin.text.StringsKt;

public final class StringFunctions {
    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }

    public static List split(CharSequence text, char[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }

    public static boolean contains(CharSequence text, CharSequence other) {
        return StringsKt.contains(text, other, false);
    }
}
