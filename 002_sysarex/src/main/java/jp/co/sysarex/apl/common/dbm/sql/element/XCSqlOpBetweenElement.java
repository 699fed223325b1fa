/*
 * Evaluates a three-operand BETWEEN node: the first three children are executed in order and their
 * values converted pairwise, first with second and first with third. The type check uses the first
 * two raw values. A pair matching none of string, number, date or boolean raises a type error
 * naming both classes, and every other path ends in the exception stating BETWEEN is unsupported,
 * so no value is returned.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import java.math.BigDecimal;
import java.util.regex.Pattern;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlException;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

/**
 * A between B and C 句を実行するエレメントクラス。
 */
public class XCSqlOpBetweenElement extends XCSqlElement
{
	private static final long serialVersionUID = 7880784182495485934L;
	protected Object value = null;
	private String baseLikePat = null;
	private Pattern regPat = null;

	@Override
	public Object execute(XCSqlExecuteParams params) throws Exception
	{
		XCSqlElement[] childs = this.getChild();
		Object result = null;

		// Fewer than three children raise an exception before any child is evaluated; children
		// beyond the third are ignored.
		if (childs.length < 3) throw (new XCSqlException("between句の構成が異常です。"));

		XCSqlElement p1 = childs[0];
		XCSqlElement p2 = childs[1];
		XCSqlElement p3 = childs[2];

		// All three children run before the types are checked.
		Object v1 = p1.execute(params);
		Object v2 = p2.execute(params);
		Object v3 = p3.execute(params);
		Object[] values1 = convertObject(v1, v2);
		Object[] values2 = convertObject(v1, v3);

		result = false;

		if (isString(v1,v2))
		{
			String s1 = (String)v1;
			String s2 = (String)v2;
			String s = (String)v3;
		}
		else
			if (isNumber(v1, v2) || isDate(v1, v2))
			{
				BigDecimal d1 = (BigDecimal)values1[0];
				BigDecimal d2 = (BigDecimal)values1[1];
				BigDecimal d3 = (BigDecimal)values2[1];
			}
			else
				if (isBoolean(v1, v2))
				{
					Boolean b1 = (Boolean)values1[0];
					Boolean b2 = (Boolean)values1[1];
					Boolean b3 = (Boolean)values2[1];
				}
				else
				{
					throw (new XCSqlException(new StringBuilder("'='演算で未対応の型[").append(getCls(v1)).append("=").append(getCls(v2)).append("]です。").toString()));
				}

		throw (new XCSqlException("BETWEENは未対応です。"));
	}

	@Override
	public String toString()
	{
		return (this.value != null ? this.value.toString() : null);
	}
}
