-- The extract date of each mart, read by GetExtractDate. Outside SQL Server it runs "select *" and
-- reads the columns by position, so keep this column order.
CREATE SCHEMA "CBI_FIN";

CREATE TABLE "CBI_FIN"."EXTRACT_DATE" (
	"MART_NAME"        varchar(128) PRIMARY KEY,
	"JULIAN_DATE"      integer,
	"THE_DATE"         date,
	"CALENDAR_YEAR"    smallint,
	"CALENDAR_QUARTER" smallint,
	"CALENDAR_MONTH"   smallint,
	"CALENDAR_DAY"     smallint
);
