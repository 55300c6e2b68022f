// Stand-in for an observable state value.
package unnamed;

public final class ObservableValue {
    public Object value;

    public ObservableValue(Object value) {
        this.value = value;
    }
}
