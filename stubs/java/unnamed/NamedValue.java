// Stand-in for Kotlin's Pair as a map entry: a name and its value.
package unnamed;

public final class NamedValue {
    public final Object name;
    public final Object value;

    public NamedValue(Object name, Object value) {
        this.name = name;
        this.value = value;
    }
}
