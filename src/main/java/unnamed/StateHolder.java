/*
 * Holds one ObservableValue that starts as false. Equality and hashCode both follow that value, so
 * two holders are equal whenever their states are equal.
 */
package unnamed;

public final class StateHolder extends HolderBase {
    public final ObservableValue state;

    public StateHolder() {
        this.state = new ObservableValue(false);
    }

    @Override
    public final boolean equals(Object other) {
        return this == other || ((other instanceof StateHolder) && ((StateHolder) other).state.equals(this.state));
    }

    @Override
    public final int hashCode() {
        return this.state.hashCode();
    }
}
