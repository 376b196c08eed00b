// Stand-in for Mondrian's mondrian.olap.Schema.
package mondrian.olap;

public interface Schema {
}
