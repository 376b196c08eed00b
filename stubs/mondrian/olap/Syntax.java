// Stand-in for Mondrian's mondrian.olap.Syntax.
package mondrian.olap;

public enum Syntax {
	Function
}
