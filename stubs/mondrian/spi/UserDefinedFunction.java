// Stand-in for Mondrian's mondrian.spi.UserDefinedFunction: only what GetExtractDate implements.
package mondrian.spi;

import mondrian.olap.Evaluator;
import mondrian.olap.Syntax;
import mondrian.olap.type.Type;

public interface UserDefinedFunction {
	String getName();

	String getDescription();

	Syntax getSyntax();

	Type getReturnType(Type[] parameterTypes);

	Type[] getParameterTypes();

	Object execute(Evaluator evaluator, Argument[] arguments);

	String[] getReservedWords();

	/**
	 * Unlike Mondrian's Argument, this one lacks getType and evaluateScalar.
	 */
	interface Argument {
		Object evaluate(Evaluator evaluator);
	}
}
