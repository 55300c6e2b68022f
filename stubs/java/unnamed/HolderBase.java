// Stand-in for the base class of StateHolder.
package unnamed;

public abstract class HolderBase {
}
