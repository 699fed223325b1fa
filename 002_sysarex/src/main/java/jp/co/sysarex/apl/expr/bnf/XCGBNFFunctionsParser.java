/*
 * Recognises a built-in function call at the head of the token queue by trying a fixed table of
 * function parsers in order and handing the tokens to the first one that accepts them. Each table
 * entry pairs a lowercase function name with a class-name string and a group label (string, date,
 * logic, math or array). The entries do the matching and parsing themselves through isParseTarget
 * and parse, so this class only dispatches and pops no tokens itself. The table is static and
 * built once, so every instance and every call shares the same entries. When no entry accepts, the
 * result is null.
 */
package jp.co.sysarex.apl.expr.bnf;

import jp.co.sysarex.apl.expr.element.XCGElement;
import jp.co.sysarex.apl.expr.exception.XCGParseException;

public class XCGBNFFunctionsParser extends XCGBNFParserBase {

	/**
	 * Order matters here: the loop in doParse stops at the first entry whose isParseTarget
	 * accepts, so an earlier row wins over a later row that would also accept. Only the rows for
	 * null, true and false pass the extra false argument; every other row uses the three-argument
	 * constructor. A new function is added as one row giving its name, class-name string and group
	 * label.
	 */
	private static XCGBNFFunctionParser[] functions = {
		new XCGBNFFunctionParser("len", "CXLen", "string"),
		new XCGBNFFunctionParser("left", "CXLeft", "string"),
		new XCGBNFFunctionParser("right", "CXRight", "string"),
		new XCGBNFFunctionParser("mid", "CXMid", "string"),
		new XCGBNFFunctionParser("upper", "CXUpper", "string"),
		new XCGBNFFunctionParser("lower", "CXLower", "string"),
		new XCGBNFFunctionParser("value", "CXValue", "string"),
		new XCGBNFFunctionParser("null", "CXNull", "string", false),
		new XCGBNFFunctionParser("trim", "CXTrim", "string"),
		new XCGBNFFunctionParser("substitute", "CXSubstitute", "string"),
		new XCGBNFFunctionParser("text", "CXText", "string"),
		
		new XCGBNFFunctionParser("date", "CXDate", "date"),
		new XCGBNFFunctionParser("time", "CXTime", "date"),
		new XCGBNFFunctionParser("datevalue", "CXDateValue", "date"),
		new XCGBNFFunctionParser("timevalue", "CXTimeValue", "date"),
		new XCGBNFFunctionParser("year", "CXYear", "date"),
		new XCGBNFFunctionParser("month", "CXMonth", "date"),
		new XCGBNFFunctionParser("day", "CXDay", "date"),
		new XCGBNFFunctionParser("hour", "CXHour", "date"),
		new XCGBNFFunctionParser("minute", "CXMinute", "date"),
		new XCGBNFFunctionParser("second", "CXSecond", "date"),
		new XCGBNFFunctionParser("now", "CXNow", "date"),
		new XCGBNFFunctionParser("today", "CXToday", "date"),
		new XCGBNFFunctionParser("weekday", "CXWeekDay", "date"),
		new XCGBNFFunctionParser("epochdate", "CXEpochDate", "date"),
		new XCGBNFFunctionParser("epochtime", "CXEpochTime", "date"),
		new XCGBNFFunctionParser("epochdatevalue", "CXEpochDateValue", "date"),
		new XCGBNFFunctionParser("epochtimevalue", "CXEpochTimeValue", "date"),
		new XCGBNFFunctionParser("epochyear", "CXEpochYear", "date"),
		new XCGBNFFunctionParser("epochmonth", "CXEpochMonth", "date"),
		new XCGBNFFunctionParser("epochday", "CXEpochDay", "date"),
		new XCGBNFFunctionParser("epochhour", "CXEpochHour", "date"),
		new XCGBNFFunctionParser("epochminute", "CXEpochMinute", "date"),
		new XCGBNFFunctionParser("epochsecond", "CXEpochSecond", "date"),
		new XCGBNFFunctionParser("epochnow", "CXEpochNow", "date"),


		new XCGBNFFunctionParser("and", "CXAnd", "logic"),
		new XCGBNFFunctionParser("or", "CXOr", "logic"),
		new XCGBNFFunctionParser("true", "CXTrue", "logic", false),
		new XCGBNFFunctionParser("false", "CXFalse", "logic", false),
		new XCGBNFFunctionParser("not", "CXNot", "logic"),
		new XCGBNFFunctionParser("if", "CXIf", "logic"),
		new XCGBNFFunctionParser("istext", "CXIsText", "logic"),
		new XCGBNFFunctionParser("isnumber", "CXIsNumber", "logic"),
		new XCGBNFFunctionParser("islogical", "CXIsLogical", "logic"),
		new XCGBNFFunctionParser("isblank", "CXIsBlank", "logic"),
		new XCGBNFFunctionParser("iserror", "CXIsError", "logic"),
		new XCGBNFFunctionParser("type", "CXType", "logic"),
		new XCGBNFFunctionParser("exact", "CXExact", "logic"),
		new XCGBNFFunctionParser("nz", "CXNz", "logic"),
	
	
		new XCGBNFFunctionParser("abs", "CXAbs", "math"),
		new XCGBNFFunctionParser("int", "CXInt", "math"),
		new XCGBNFFunctionParser("mod", "CXMod", "math"),
		new XCGBNFFunctionParser("floor", "CXFloor", "math"),
		new XCGBNFFunctionParser("ceiling", "CXCeiling", "math"),
		new XCGBNFFunctionParser("trunc", "CXTrunc", "math"),
		new XCGBNFFunctionParser("power", "CXPower", "math"),
		new XCGBNFFunctionParser("sqrt", "CXSqrt", "math"),
		new XCGBNFFunctionParser("round", "CXRound", "math"),
		new XCGBNFFunctionParser("roundup", "CXRoundUp", "math"),
		new XCGBNFFunctionParser("rounddown", "CXRoundDown", "math"),
		new XCGBNFFunctionParser("sin", "CXSin", "math"),
		new XCGBNFFunctionParser("cos", "CXCos", "math"),
		new XCGBNFFunctionParser("tan", "CXTan", "math"),
		new XCGBNFFunctionParser("radians", "CXRadians", "math"),
		new XCGBNFFunctionParser("degrees", "CXDegrees", "math"),
		new XCGBNFFunctionParser("bin2dec", "CXBin2Dec", "math"),
		new XCGBNFFunctionParser("dec2bin", "CXDec2Bin", "math"),
		new XCGBNFFunctionParser("oct2dec", "CXOct2Dec", "math"),
		new XCGBNFFunctionParser("dec2oct", "CXDec2Oct", "math"),
		new XCGBNFFunctionParser("hex2dec", "CXHex2Dec", "math"),
		new XCGBNFFunctionParser("dec2hex", "CXDec2Hex", "math"),
		new XCGBNFFunctionParser("rand", "CXRand", "math"),
		new XCGBNFFunctionParser("pi", "CXPi", "math"),

		new XCGBNFFunctionParser("sum", "CXSum", "array"),
		new XCGBNFFunctionParser("count", "CXCount", "array"),
		new XCGBNFFunctionParser("counta", "CXCountA", "array"),
		new XCGBNFFunctionParser("countif", "CXCountIf", "array"),
		new XCGBNFFunctionParser("countblank", "CXCountBlank", "array"),
		new XCGBNFFunctionParser("average", "CXAverage", "array"),
		new XCGBNFFunctionParser("min", "CXMin", "array"),
		new XCGBNFFunctionParser("max", "CXMax", "array"),
		
	};
	
	/**
	 * 定義済情報のキー文字列
	 * @return
	 */
	public static String getInformationJsonString() {
		// Returns a fixed key string; nothing in this class reads it.
		return "xcgate.xcgate.api.report.actionpost.expr.bnf.xcgenumuserlogincate.value001";
	}

	/**
	 * Linear scan of the table, so the cost grows with the number of rows. The accepting entry's
	 * parse result is returned as is, and it may itself be null.
	 */
	@Override
	public XCGElement doParse(XCGBNFTokenParser tokens) throws XCGParseException {
		XCGElement result = null;

		for (int i = 0; i < functions.length; i++) {
			XCGBNFFunctionParser f = functions[i];
			if (f.isParseTarget(tokens)) {
				result = f.parse(tokens);
				// Stops after one entry has parsed, so the consumed tokens belong to exactly one
				// function.
				break;
			}
		}
		
		// Null when no entry accepted the front of the queue.
		return result;
	}

}
