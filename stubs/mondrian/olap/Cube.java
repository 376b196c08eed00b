// Stand-in for Mondrian's mondrian.olap.Cube.
package mondrian.olap;

public interface Cube {
	Schema getSchema();
}
