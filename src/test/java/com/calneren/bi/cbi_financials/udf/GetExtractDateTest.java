/*
 * Checks GetExtractDate against an in-memory H2 database. Each test builds a fresh database from
 * the shipped script and inserts one extract row for each of two marts. It then calls the function
 * through an Evaluator whose schema hands back that same DataSource. The tests pin down the answer
 * for every registered name and the "No Extract Date" answer for a missing row, a null mart or a
 * failing query. They also cover answers served from cache once read, and the connection the
 * function keeps open until finalCleanup.
 */
package com.calneren.bi.cbi_financials.udf;

import static com.calneren.bi.cbi_financials.udf.RunGetExtractDate.martName;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import mondrian.olap.Evaluator;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 *  Runs GetExtractDate as RunGetExtractDate joins it, on an in-memory H2 database made from the
 *  shipped src/main/sql/extract_date.sql.
 */
public class GetExtractDateTest {

	/**
	 * Numbers each test's database, so no test sees rows or tables left by another.
	 */
	private static int databases = 0;

	/**
	 * Stays open for the whole test; H2 keeps an in-memory database only while some connection to
	 * it is open.
	 */
	private Connection admin;
	private Evaluator evaluator;

	@Before
	public void createDatabase() throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL("jdbc:h2:mem:extract" + (databases++));
		ds.setUser("sa");
		admin = ds.getConnection();
		admin.createStatement().execute("RUNSCRIPT FROM 'src/main/sql/extract_date.sql'");
		insert("CBI_FIN", 2461391, "2026-12-16", 2026, 4, 12, 16);
		insert("CBI_HR", 2461372, "2026-11-27", 2026, 4, 11, 27);
		// Same DataSource as admin, so the function reads the rows inserted above through a
		// connection of its own.
		evaluator = RunGetExtractDate.evaluator(ds);
	}

	@After
	public void dropDatabase() throws Exception {
		admin.close();
	}

	private void insert(String mart, int julianDate, String date, int year, int quarter, int month, int day) throws Exception {
		// VALUES has no column list, so the parameter order must follow the column order of the
		// table the script creates.
		PreparedStatement ps = admin.prepareStatement("INSERT INTO \"CBI_FIN\".\"EXTRACT_DATE\" VALUES (?, ?, ?, ?, ?, ?, ?)");
		ps.setString(1, mart);
		ps.setInt(2, julianDate);
		ps.setDate(3, java.sql.Date.valueOf(date));
		ps.setShort(4, (short) year);
		ps.setShort(5, (short) quarter);
		ps.setShort(6, (short) month);
		ps.setShort(7, (short) day);
		ps.executeUpdate();
	}

	private int sessions() throws Exception {
		// Counts every open session, the admin connection included.
		ResultSet rs = admin.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
		rs.next();
		return rs.getInt(1);
	}

	@Test
	public void everyNameAnswersItsPart() {
		// Indexes match NAMES; the member forms are built from year, month and date string, e.g.
		// [2026].[12].[2026-12-16].
		String[] expected = { "2461391", "2026-12-16", "2026", "4", "12", "16", "[2026].[12].[2026-12-16]",
				"[2026]", "[2026].[4]", "[2026].[12]" };
		for (int i = 0; i < expected.length; i++) {
			GetExtractDate udf = new GetExtractDate(RunGetExtractDate.NAMES[i]);
			assertEquals(RunGetExtractDate.NAMES[i], expected[i], udf.execute(evaluator, martName("CBI_FIN")));
			udf.finalCleanup();
		}
	}

	@Test
	public void martWithNoRowAnswersNoExtractDate() {
		GetExtractDate udf = new GetExtractDate("getExtractMember");
		// A mart with no row neither throws nor stops a later lookup of a real mart.
		assertEquals("No Extract Date", udf.execute(evaluator, martName("NO_SUCH_MART")));
		assertEquals("[2026].[12].[2026-12-16]", udf.execute(evaluator, martName("CBI_FIN")));
		assertEquals("No Extract Date", udf.execute(evaluator, martName("NO_SUCH_MART")));
		udf.finalCleanup();
	}

	@Test
	public void answerComesFromCacheOnceRead() throws Exception {
		GetExtractDate udf = new GetExtractDate("getExtractDay");
		assertEquals("16", udf.execute(evaluator, martName("CBI_FIN")));
		assertEquals("27", udf.execute(evaluator, martName("CBI_HR")));
		// Changes the stored day of both rows; the next call still answers 16, so the earlier read
		// was kept rather than queried again.
		admin.createStatement().executeUpdate("UPDATE \"CBI_FIN\".\"EXTRACT_DATE\" SET \"CALENDAR_DAY\" = 1");
		assertEquals("16", udf.execute(evaluator, martName("CBI_FIN")));
		udf.finalCleanup();
	}

	@Test
	public void errorIsLoggedAndAnswersNoExtractDate() throws Exception {
		GetExtractDate udf = new GetExtractDate("getExtractMonth");
		// A null mart answers the fallback and leaves the function usable for the next call.
		assertEquals("No Extract Date", udf.execute(evaluator, martName(null)));
		assertEquals("12", udf.execute(evaluator, martName("CBI_FIN")));
		assertEquals("No Extract Date", udf.execute(evaluator, martName(null)));
		admin.createStatement().execute("DROP TABLE \"CBI_FIN\".\"EXTRACT_DATE\"");
		// CBI_HR was not read before the drop, so this call must query and the failed query
		// answers the fallback.
		assertEquals("No Extract Date", udf.execute(evaluator, martName("CBI_HR")));
		udf.finalCleanup();
	}

	@Test
	public void finalCleanupClosesConnectionAndLaterCallOpensOne() throws Exception {
		GetExtractDate udf = new GetExtractDate("getExtractMonth");
		assertEquals("12", udf.execute(evaluator, martName("CBI_FIN")));
		// Two sessions means the function keeps its connection open after execute returns.
		assertEquals(2, sessions());
		udf.finalCleanup();
		assertEquals(1, sessions());
		assertEquals("11", udf.execute(evaluator, martName("CBI_HR")));
		assertEquals(2, sessions());
		udf.finalCleanup();
	}
}
