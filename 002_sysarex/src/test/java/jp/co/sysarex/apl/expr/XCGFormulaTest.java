/*
 * Checks the formula language end to end: each case is a formula text and the expected text of its
 * result. A formula is tokenized, parsed into an element tree and run against a fixed record, and
 * the result is turned into comparable text. The operator cases cover precedence, string joining,
 * comparisons and record references, and the function cases cover strings, logic, math, arrays and
 * dates. The error cases only check that something throws, at parse time or at run time.
 */
package jp.co.sysarex.apl.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import jp.co.sysarex.apl.expr.bnf.XCGBNFStatementParser;
import jp.co.sysarex.apl.expr.bnf.XCGBNFTokenParser;
import jp.co.sysarex.apl.expr.element.XCGElement;
import jp.co.sysarex.apl.expr.element.XCGStmtParam;

/**
 * The formula language used by forward column mappings and the formula screen (Fml1000):
 * parsed and run the way AbstractForwardProtocol and Fml1000View do.
 */
class XCGFormulaTest {

	/** the record a formula is run on: {name} looks the name up as written */
	private static Map<String, Object> record() {
		// A HashMap is used because it accepts the null value stored under "empty", so that name
		// is present but null. "Sheet1!v" shows that a name may contain "!", and x1 and x2 are the
		// two names that {x*} matches.
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("temp", new BigDecimal("12.5"));
		m.put("name", "Hello");
		m.put("empty", null);
		m.put("Sheet1!v", new BigDecimal("3"));
		m.put("x1", new BigDecimal("1"));
		m.put("x2", new BigDecimal("2"));
		return m;
	}

	/**
	 * The statement parser takes the token parser as its input, and the element it returns is run
	 * against a new parameter that carries the record.
	 */
	private static Object run(String stmt) throws Exception {
		XCGBNFTokenParser t = new XCGBNFTokenParser(stmt, false);
		XCGElement element = new XCGBNFStatementParser().parse(t);
		XCGStmtParam param = new XCGStmtParam();
		param.setData(record());
		Object result = element.run(param);
		// numbers are compared by value (10/4 gives 2.5000...)
		if (result instanceof BigDecimal) {
			// stripTrailingZeros drops the zeros of a division, so 2.5000 gives "2.5".
			// toPlainString is needed after it because roundup(150.01,-1) becomes 1.6E+2 once
			// stripped, and only the plain form prints as "160".
			return ((BigDecimal) result).stripTrailingZeros().toPlainString();
		}
		// Booleans and strings compare through toString, and null stays null so that an expected
		// null in a case matches.
		return result == null ? null : result.toString();
	}

	private static void check(String[][] cases) throws Exception {
		for (String[] c : cases) {
			// The formula is passed as the assertion message, so a failure names the case that
			// broke.
			assertEquals(c[1], run(c[0]), c[0]);
		}
	}

	@Test
	void operators() throws Exception {
		// Traced examples: "2^3^2" is 8^2 = 64, "\"10\"+1" turns the string into a number and
		// gives 11, and "1&2" joins the two numbers as text to give "12".
		check(new String[][] {
			{ "1+2*3", "7" }, { "(1+2)*3", "9" }, { "7-10", "-3" }, { "-3+1", "-2" }, { "10/4", "2.5" },
			// "^" is left-associative: (2^3)^2
			{ "2^3^2", "64" },
			{ "\"a\"&\"b\"&1", "ab1" }, { "1&2", "12" }, { "\"10\"+1", "11" },
			{ "1=1", "true" }, { "1<>2", "true" }, { "2<1", "false" }, { "2>1", "true" }, { "1<=1", "true" }, { "2>=3", "false" },
			{ "\"a\"=\"a\"", "true" }, { "\"a\"<\"b\"", "true" },
			{ "{temp}*2", "25" }, { "{temp}>10", "true" }, { "{name}&\"!\"", "Hello!" }, { "{Sheet1!v}+1", "4" },
			// a missing or empty reference is null, and counts as 0 in arithmetic
			{ "{nothing}", null }, { "{empty}+1", "1" },
		});
	}

	@Test
	void functions() throws Exception {
		// {x*} collects x1 = 1 and x2 = 2, so sum({x*},10) is 1+2+10 = 13 and countif({x*},">1")
		// counts only x2. count skips "a", counta skips the null {empty}, and date(2024,1,31) is
		// serial day 45322, a Wednesday, which weekday reports as 4.
		check(new String[][] {
			// string
			{ "len(\"abcd\")", "4" }, { "left(\"abcd\",2)", "ab" }, { "right(\"abcd\",2)", "cd" }, { "mid(\"abcdef\",2,3)", "bcd" },
			{ "mid(\"日本語です\",2,2)", "本語" }, { "upper(\"ab\")", "AB" }, { "lower(\"AB\")", "ab" }, { "value(\"12.5\")", "12.5" },
			{ "trim(\"  a  \")", "a" }, { "substitute(\"a-b-c\",\"-\",\"+\")", "a+b+c" }, { "text(1234.5,\"#,##0.00\")", "1,234.50" },
			{ "text(0.5,\"0%\")", "50%" }, { "null", null },
			// a negative number keeps its sign in front of the digits
			{ "text(-0.5,\"0.00\")", "-0.50" }, { "text(-123,\"#,##0\")", "-123" },
			// logic
			{ "and(1=1,2=2)", "true" }, { "and(true,false)", "false" }, { "or(true,false)", "true" }, { "not(true)", "false" },
			{ "if(1>2,\"y\",\"n\")", "n" }, { "if(and(1={x1},2={x2}),\"o\",\"x\")", "o" }, { "istext(\"a\")", "true" },
			{ "isnumber(1)", "true" }, { "islogical(true)", "true" }, { "isblank({empty})", "true" }, { "iserror(1/0)", "true" },
			{ "iserror(value(\"abc\"))", "true" }, { "type(1)", "1" }, { "type(\"a\")", "2" }, { "type(true)", "4" },
			{ "exact(\"a\",\"A\")", "false" }, { "nz({empty},5)", "5" },
			// math
			{ "abs(-3)", "3" }, { "int(-2.5)", "-3" }, { "mod(7,3)", "1" }, { "floor(2.7,1)", "2" }, { "ceiling(2.1,1)", "3" },
			{ "trunc(2.789,2)", "2.78" }, { "power(2,10)", "1024" }, { "sqrt(16)", "4" }, { "round(2.345,2)", "2.35" },
			{ "round(-2.5,0)", "-3" }, { "roundup(2.341,2)", "2.35" }, { "roundup(150.01,-1)", "160" }, { "rounddown(2.349,2)", "2.34" }, { "sin(0)", "0" },
			{ "cos(0)", "1" }, { "tan(0)", "0" }, { "degrees(pi())", "180" }, { "round(radians(180),5)", "3.14159" },
			{ "bin2dec(\"1010\")", "10" }, { "dec2bin(10)", "1010" }, { "oct2dec(\"17\")", "15" }, { "dec2oct(15)", "17" },
			{ "hex2dec(\"ff\")", "255" }, { "dec2hex(255)", "ff" }, { "and(rand()>=0,rand()<1)", "true" },
			// array (a reference with * collects every matching name)
			{ "sum(1,2,3)", "6" }, { "sum({x*},10)", "13" }, { "count(1,\"a\",2)", "2" }, { "counta(1,\"a\",{empty})", "2" },
			{ "countif({x*},\">1\")", "1" }, { "countif({x*},\"?\")", "2" }, { "countblank({empty},1)", "1" },
			{ "average(1,2,3)", "2" }, { "min(3,1,2)", "1" }, { "max(3,1,2)", "3" },
			// date: serial day numbers as a spreadsheet counts them, epoch functions in milliseconds
			{ "date(2024,1,31)", "45322" }, { "datevalue(\"2024/01/31\")", "45322" }, { "year(date(2024,1,31))", "2024" },
			{ "month(date(2024,1,31))", "1" }, { "day(date(2024,1,31))", "31" }, { "weekday(date(2024,1,31))", "4" },
			{ "hour(time(12,34,56))", "12" }, { "minute(timevalue(\"12:34:56\"))", "34" }, { "second(time(12,34,56))", "56" },
			{ "text(date(2024,1,31),\"yyyy-MM-dd\")", "2024-01-31" }, { "int(now())=today()", "true" },
			{ "epochyear(epochdate(2024,1,31))", "2024" }, { "epochmonth(epochdatevalue(\"2024/01/31\"))", "1" },
			{ "epochday(epochdate(2024,1,31))", "31" }, { "epochtime(1,0,0)", "3600000" }, { "epochtimevalue(\"01:00:00\")", "3600000" },
			{ "epochminute(epochtime(0,5,0))-epochminute(0)", "5" }, { "epochsecond(epochtime(0,0,7))-epochsecond(0)", "7" },
			{ "epochnow()>epochdate(2024,1,1)", "true" },
		});
	}

	@Test
	void errors() {
		// a dangling operator, an unknown function and an unclosed string do not parse
		assertThrows(Exception.class, () -> run("1+"));
		// An unknown function name counts as a failure just like a syntax error, because
		// assertThrows with Exception.class accepts any exception from either stage.
		assertThrows(Exception.class, () -> run("foo(1)"));
		assertThrows(Exception.class, () -> run("\"abc"));
		// division by zero and a function given a null fail when run
		assertThrows(Exception.class, () -> run("1/0"));
		// A null counts as 0 only for the arithmetic operators, as {empty}+1 = 1 shows; as a
		// function argument it fails. 1/0 throws here at the top level, while iserror(1/0) among
		// the function cases returns true.
		assertThrows(Exception.class, () -> run("abs({empty})"));
	}
}
