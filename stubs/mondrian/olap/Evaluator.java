// Stand-in for Mondrian's mondrian.olap.Evaluator.
package mondrian.olap;

public interface Evaluator {
	Cube getCube();
}
