// Stand-in for Mondrian's mondrian.olap.type.Type.
package mondrian.olap.type;

public interface Type {
}
