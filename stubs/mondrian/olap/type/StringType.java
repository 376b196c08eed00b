// Stand-in for Mondrian's mondrian.olap.type.StringType.
package mondrian.olap.type;

public class StringType implements Type {
}
