/*
 * A Source that also reports an integer count.
 */
package unnamed;

public interface CountedSource extends Source {
    int count();
}
