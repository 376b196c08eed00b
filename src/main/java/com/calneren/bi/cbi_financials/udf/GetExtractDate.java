/*
 * Mondrian user-defined function that looks up one row of CBI_FIN.EXTRACT_DATE for the mart name
 * passed in from an MDX query. It returns one part of that row as a string, and the name the
 * instance was built with picks the part. On the first cache miss, execute opens a connection from
 * the cube schema's data source and prepares one statement, then reuses both on later misses. Rows
 * that are found are cached per mart, so later calls for that mart skip the database. finalCleanup
 * closes the statement and the connection, and finalize calls it.
 */
package com.calneren.bi.cbi_financials.udf;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import mondrian.olap.Evaluator;
import mondrian.olap.Syntax;
import mondrian.olap.type.StringType;
import mondrian.olap.type.Type;
import mondrian.rolap.RolapSchema;
import mondrian.spi.UserDefinedFunction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Returns various parts of the Extract Date based on the Mart Name.
 */
public class GetExtractDate implements UserDefinedFunction {

	private static int totaltime=0;
	/**
	 * Start time of the current execute call, read back for the elapsed-time debug message.
	 */
	private static long st;

	//Logging
	protected final Log log = LogFactory.getLog(getClass());
	/**
	 * Chooses which part execute returns, by exact comparison with fixed names such as
	 * getExtractYear or getExtractMonthMember.
	 */
	private String udfName;
	
	//Database
	private String queryString;

	/**
	 * Working values of the latest lookup, filled from the cache or the result set before the
	 * answer is built from them.
	 */
	private String extractMartName, extractDateString;
	private int    extractJulianDate, extractYear, extractQuarter, extractMonth, extractDay;
	private String returnString;
	/**
	 * Opened on the first cache miss and kept open until finalCleanup, which also resets them to
	 * null so a later miss would open them again.
	 */
	private Connection conn = null;
	private PreparedStatement ps = null;
	/**
	 * Keys join the mart name and a field name, e.g. mart SALES and field extractYear give
	 * SALESextractYear. Only marts found in the table are stored, so an unknown mart queries the
	 * database on every call.
	 */
	private final Map extractDateCache = new HashMap();
	

	// Constructor
	// ===========================================================================
	
	public GetExtractDate(String name) {
		this.udfName = name;

		log.info("constructor, udfName: " + udfName);
	}
	
	
	// =====================================================================================
    // UserDefinedFunction methods
	// =====================================================================================

	/**
	 * Executes the Function
	 */
	public Object execute(Evaluator evaluator, Argument[] arguments) {
		// The whole lookup works through instance fields, so concurrent calls on one instance are
		// serialized here.
		synchronized(this) {

			st=System.currentTimeMillis();
			try {
				
				// Get Mart Name from passed in parameter from MDX query 
				Object martNameArg = arguments[0].evaluate(evaluator);
				String martName = martNameArg.toString(); 
				
				/* See if data in cache and extractMartName (PK) not null. 
				 * Cache is populated in code below.
				 */ 
				Object result = extractDateCache.get(martName + "extractMartName");
				// All seven keys are put together, so the extractMartName key marks a fully cached
				// mart.
				if (result != null) {   
					extractMartName = result.toString();
					
					// Get values from cache and place into local variables
					result = extractDateCache.get(martName + "extractJulianDate");
					if (result != null) {
						extractJulianDate = (int)result;
					}					

					result = extractDateCache.get(martName + "extractDateString");
					if (result != null) {
						extractDateString = result.toString();
					}

					result = extractDateCache.get(martName + "extractYear");
					if (result != null) {
						extractYear = (int)result;
					}

					result = extractDateCache.get(martName + "extractQuarter");
					if (result != null) {
						extractQuarter = (int)result;
					}

					result = extractDateCache.get(martName + "extractMonth");
					if (result != null) {
						extractMonth = (int)result;
					}

					result = extractDateCache.get(martName + "extractDay");
					if (result != null) {
						extractDay = (int)result;
					}

					log.debug("ExtractDate data for " + martName + "extractMartName retrieved from cache");

				} else {    // if data not in Cache, do DB Select
					
					// initialize conn if null
					if (conn == null) {
						// The connection comes from the data source behind the schema's internal
						// connection, not from a separate configuration.
						final RolapSchema schema = (RolapSchema) evaluator.getCube().getSchema();		
						final mondrian.rolap.RolapConnection internalConnection = schema.getInternalConnection();
						final javax.sql.DataSource ds = internalConnection.getDataSource();
						conn = ds.getConnection();
					}
					
					// Initialize preparedStatement if necessary 
					if (ps == null) {

						// Get Database Metadata
						final DatabaseMetaData dmd = conn.getMetaData();
						// On SQL Server, CONVERT style 120 renders THE_DATE as yyyy-mm-dd
						// hh:mi:ss, and keeping the first 10 characters leaves yyyy-mm-dd for the
						// date string.
						if (dmd.getDatabaseProductName().toUpperCase().indexOf("SQL SERVER") >= 0) {
							// SQLServer specific - change THE_DATE portion of select to string in ODBC canonical format
							queryString =  "select \"MART_NAME\", \"JULIAN_DATE\", " + 
							     "SUBSTRING(CONVERT(CHAR, \"THE_DATE\", 120), 1, 10), " + 
								 "\"CALENDAR_YEAR\", \"CALENDAR_QUARTER\", \"CALENDAR_MONTH\", \"CALENDAR_DAY\" " + 
							     "from \"CBI_FIN\".\"EXTRACT_DATE\""  +
							    " where \"MART_NAME\" = ?";
						}  else {
							// With select *, the positional reads below only work if the table's
							// columns come in the order name, julian date, date, year, quarter,
							// month, day.
							queryString =  "select * from \"CBI_FIN\".\"EXTRACT_DATE\" where \"MART_NAME\" = ?";
						}
						ps = conn.prepareStatement(queryString);
					}
					
					//Set PK value in prepared statement
					ps.setString(1, martName);

					// Execute sql
					log.debug("Not found in cache, executing sql");
					ResultSet rs = ps.executeQuery();
					
					// Only the first matching row is used.
					if (rs.next()) {
						extractMartName  = rs.getString(1);
						extractJulianDate = rs.getInt(2);
						extractDateString = rs.getString(3);
						// Year, quarter, month and day are read as shorts and widened to int.
						extractYear = rs.getShort(4);
						extractQuarter = rs.getShort(5);
						extractMonth = rs.getShort(6);
						extractDay = rs.getShort(7);
						
						//Populate Hashmap cache with data
						extractDateCache.put(martName + "extractMartName", extractMartName);
						extractDateCache.put(martName + "extractJulianDate", extractJulianDate);
						extractDateCache.put(martName + "extractDateString", extractDateString);
						extractDateCache.put(martName + "extractYear"      , extractYear);
						extractDateCache.put(martName + "extractQuarter"   , extractQuarter);
						extractDateCache.put(martName + "extractMonth"     , extractMonth);
						extractDateCache.put(martName + "extractDay"       , extractDay);

						log.debug("extractDateCache populated for " + martName + "extractMartName");
			 		} else { 
						// If nothing found, reset mart name and julian date to defaults
						extractMartName = "";
						extractJulianDate = 0;        
				
						log.debug("no query result, default to first calendar date");
					}

			    closeResultSet(rs);
				}
				
				// An answer is built only when a name was found and it equals the argument
				// exactly; any other case gives "No Extract Date".
				if (extractMartName.length() > 0 && extractMartName.equals(martName)) {

					if (udfName.equals("getExtractJulianDate")) {
						this.returnString = String.valueOf(extractJulianDate);
					} else
					if (udfName.equals("getExtractDateString")) {
						this.returnString = extractDateString;
					} else
					if (udfName.equals("getExtractYear")) {
						this.returnString =   String.valueOf(extractYear);
					} else
					if (udfName.equals("getExtractQuarter")) {
						this.returnString =   String.valueOf(extractQuarter);
					} else
					if (udfName.equals("getExtractMonth")) {
						this.returnString =   String.valueOf(extractMonth);
					} else
					if (udfName.equals("getExtractDay")) {
						this.returnString =   String.valueOf(extractDay);
					} else
					if (udfName.equals("getExtractMember")) {
						// Builds an MDX member path: year Y, month M and date string D give
						// "[Y].[M].[D]".
						this.returnString =   "[" + String.valueOf(extractYear) + "]" + ".[" + String.valueOf(extractMonth) + "].[" + String.valueOf(extractDateString) + "]";
					} else 
						if (udfName.equals("getExtractYearMember")) {
							this.returnString =   "[" + String.valueOf(extractYear) + "]";
						} else 
							if (udfName.equals("getExtractQuarterMember")) {
								// Year Y and quarter Q give "[Y].[Q]"; the month member below has
								// the same form with the month.
								this.returnString =   "[" + String.valueOf(extractYear) + "]" + ".[" + String.valueOf(extractQuarter) + "]";
							} else 
							if (udfName.equals("getExtractMonthMember")) {
								this.returnString =   "[" + String.valueOf(extractYear) + "]" + ".[" + String.valueOf(extractMonth) + "]";
							}
				} else {
					this.returnString = "No Extract Date";
				}
			} catch(Throwable t) {
				// Any failure, including a null argument or an SQL error, is logged here and
				// not rethrown. The call answers "No Extract Date", not an earlier call's result.
				log.error("error: " + t.getMessage());
				this.returnString = "No Extract Date";
			}


			
			// Timing is computed and logged only when debug logging is on.
			if (log.isDebugEnabled())
			{
				final long et=System.currentTimeMillis();
				long elapsedTime=et-st;

				log.debug(".......elapsedTime: " + String.valueOf(elapsedTime) + "return: " + this.returnString);
			}
			return this.returnString;		}


	}



	// =====================================================================================
    // utility methods
	// =====================================================================================


	/**
	 * Closes a Result Set
	 */
	public void closeResultSet(ResultSet rs) {
		// A null result set is skipped, and a close failure is only logged.
		if (rs != null) {
			try	{
				rs.close();
			}catch(SQLException e){
				log.error("GetExtractDate:  unable to close result set");
			}
		}

	}

	
	// =====================================================================================
    // UserDefinedFunction Interface support methods
	// =====================================================================================

	
	public String getDescription() {
		return "Returns the Extract Date parts based on the Mart Name.";
	}



	/**
	 * Returns the constructor argument, so one class can be registered under several function
	 * names, each returning a different part.
	 */
	public String getName() {
		return this.udfName;
	}



	/**
	 * One string argument, the mart name.
	 */
	public Type[] getParameterTypes() {
		return new Type[] {
				new StringType() };
	}

	public String[] getReservedWords() {
		// Null declares no reserved words.
		return null;
	}

	public Type getReturnType(final Type[] parameterTypes) {
		return new StringType();
	}

	public Syntax getSyntax() {
		return Syntax.Function;
	}


	// =====================================================================================
    // Utility methods
	// =====================================================================================
	
	public void finalCleanup() {
		log.info("cleanup, udfName: " + udfName);
		// clean up statement, connection
		if (conn != null) {
			try {
				// The statement is closed before its connection, and each field is nulled after
				// its close succeeds.
				if (ps != null) {
					ps.close();
					ps = null;
				}
				conn.close();
				conn = null;
			} catch  (Exception e) {
				// errors on close are ignored
			} 
		}
	
	}
	
	
	/**
	 * Runs finalCleanup when the garbage collector reclaims the instance, releasing the statement
	 * and connection if nothing called it earlier.
	 */
	protected void finalize()
		throws Throwable {
		log.info("finalizer, udfName: " + udfName);
		finalCleanup();
		super.finalize();
	}



	
}
