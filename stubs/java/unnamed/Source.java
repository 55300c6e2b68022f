// Stand-in for the source type that CountedSource extends.
package unnamed;

public interface Source {
}
