// Stand-in for the base class of CoroutineSupport.
package unnamed;

public abstract class CoroutineBase {
}
