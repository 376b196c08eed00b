package com.calneren.bi.cbi_financials.udf;

import javax.sql.DataSource;

import mondrian.olap.Evaluator;
import mondrian.rolap.RolapConnection;
import mondrian.rolap.RolapSchema;
import mondrian.spi.UserDefinedFunction.Argument;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 *  Plays Mondrian's part: runs every registered name of GetExtractDate for the marts given.
 *  Usage: RunGetExtractDate jdbc-url user password mart [mart...]
 */
public class RunGetExtractDate {

	static final String[] NAMES = { "getExtractJulianDate", "getExtractDateString", "getExtractYear",
			"getExtractQuarter", "getExtractMonth", "getExtractDay", "getExtractMember",
			"getExtractYearMember", "getExtractQuarterMember", "getExtractMonthMember" };

	public static void main(String[] args) throws Exception {
		BasicDataSource ds = new BasicDataSource();
		ds.setUrl(args[0]);
		ds.setUsername(args[1]);
		ds.setPassword(args[2]);
		Evaluator evaluator = evaluator(ds);
		for (String name : NAMES) {
			// Mondrian constructs one instance for each <UserDefinedFunction> of a schema.
			GetExtractDate udf = new GetExtractDate(name);
			for (int i = 3; i < args.length; i++) {
				System.out.println(udf.getName() + "(\"" + args[i] + "\") = " + udf.execute(evaluator, martName(args[i])));
			}
			// Mondrian calls this when it drops the schema.
			udf.finalCleanup();
		}
		ds.close();
	}

	/** An Evaluator whose cube has a schema over the given DataSource. */
	static Evaluator evaluator(DataSource ds) {
		final RolapSchema schema = new RolapSchema(new RolapConnection(ds));
		return () -> () -> schema;
	}

	/** The single argument of an MDX call such as getExtractYear("CBI_FIN"). */
	static Argument[] martName(final String mart) {
		return new Argument[] { evaluator -> mart };
	}
}
