/*
 * Evaluates a binary operator node over its first two children: equality, ordering comparisons,
 * and add, subtract, multiply and divide. execute runs both children, converts the pair with
 * convertObject, then picks a branch by operator and by the raw value types: string, number or
 * date, or boolean. invertOp rewrites the node in place so its operands swap sides while the
 * result stays the same. The lookup helpers find a column operand of a given table and the element
 * on its opposite side.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import java.math.BigDecimal;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlException;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

/**
 * 演算式構文の要素クラス。
 */
public class XCSqlOpElement extends XCSqlElement
{
	private static final long serialVersionUID = 7880784182495485934L;
	protected Object value = null;
	protected String name = null;
	/**
	 * Can be changed by invertOp, so read it through getOpType after any inversion rather than
	 * caching it.
	 */
	protected EnumXCSqlOpType opType = null;

	/**
	 * コンストラクタ。
	 * @param opType
	 * @param name
	 */
	public XCSqlOpElement(EnumXCSqlOpType opType, String name)
	{
		// name is the text returned by toString; opType drives both execute and invertOp.
		this.opType = opType;
		this.name = name;
	}

	public EnumXCSqlOpType getOpType()
	{
		return this.opType;
	}

	/**
	 * 子エレメントの演算対象のテーブルが逆の順番の場合に、順番を入れ替える。
	 * @throws Exception
	 */
	public void invertOp() throws Exception
	{
		XCSqlElement[] childs = this.getChild();
		// Only the first two children survive: the child list is cleared and just these two are
		// re-added, so any extra children are dropped.
		if (childs.length < 2) throw (new XCSqlException("比較対象の数量エラー"));

		XCSqlElement p1 = childs[0];
		XCSqlElement p2 = childs[1];

		// Equality and inequality are symmetric, so only the operand order changes.
		if (this.opType == EnumXCSqlOpType.OP_EQ || this.opType == EnumXCSqlOpType.OP_NOTEQ)
		{
			// 「＝」「<>」の場合は演算子はそのままで順番のみ入れ替える。
			this.array.clear();
			this.addChild(p2);
			this.addChild(p1);
		}
		else
			if (this.opType == EnumXCSqlOpType.OP_GT)
			{
				// Swapping sides mirrors the operator: a > b becomes b < a, and likewise >=
				// becomes <=, so the comparison result is unchanged.
				this.opType = EnumXCSqlOpType.OP_LT;
				this.array.clear();
				this.addChild(p2);
				this.addChild(p1);
			}
		 	else
				if (this.opType == EnumXCSqlOpType.OP_LT)
				{
					this.opType = EnumXCSqlOpType.OP_GT;
					this.array.clear();
					this.addChild(p2);
					this.addChild(p1);
				}
				else
					if (this.opType == EnumXCSqlOpType.OP_GTEQ)
					{
						this.opType = EnumXCSqlOpType.OP_LTEQ;
						this.array.clear();
						this.addChild(p2);
						this.addChild(p1);
					}
					else
						if (this.opType == EnumXCSqlOpType.OP_LTEQ)
						{
							this.opType = EnumXCSqlOpType.OP_GTEQ;
							this.array.clear();
							this.addChild(p2);
							this.addChild(p1);
						}
						else
						{
							// Any other operator, including the arithmetic ones, is rejected
							// before the children are touched.
							throw (new XCSqlException(new StringBuilder("[").append(this.opType.toString()).append("]対象外のオペ―レーターです。").toString()));
						}
		return;
	}

	/**
	 * 指定した演算のエレメントを実行します。
	 * @throws Exception
	 */
	@Override
	public Object execute(XCSqlExecuteParams params) throws Exception
	{
		XCSqlElement[] childs = this.getChild();
		Object result = null;

		// At least two children are required; further children are not evaluated.
		if (childs.length < 2) throw (new XCSqlException("演算子の構成が異常です。"));

		XCSqlElement p1 = childs[0];
		XCSqlElement p2 = childs[1];

		// Both operands are evaluated, left first, before the operator is examined.
		Object v1 = p1.execute(params);
		Object v2 = p2.execute(params);
		// The branch is chosen from the raw values v1 and v2, while the comparison uses the
		// converted pair; the number and date branches cast both converted values to BigDecimal,
		// so they depend on convertObject returning that type for dates as well.
		Object[] values = convertObject(v1, v2);

		if (this.opType == EnumXCSqlOpType.OP_EQ || this.opType == EnumXCSqlOpType.OP_NOTEQ)
		{
			// Starts false, so a null on either side yields false for '=', which the inversion
			// below turns into true for '<>': null <> 5 gives true.
			result = false;

			if (isString(v1,v2))
			{
				if (values[0] != null && values[1] != null)
				{
					result = values[0].equals(values[1]);
				}
			}
			else
				if (isNumber(v1, v2) || isDate(v1, v2))
				{
					// compareTo is used rather than equals, so 1.0 and 1.00 count as equal despite
					// their different scale.
					BigDecimal d1 = (BigDecimal)values[0];
					BigDecimal d2 = (BigDecimal)values[1];
					if (d1 != null && d2 != null)
					{
						result = d1.compareTo(d2)==0;
					}
				}
				else
					if (isBoolean(v1, v2))
					{
						Boolean b1 = (Boolean)values[0];
						Boolean b2 = (Boolean)values[1];
						if (b1 != null && b2 != null)
						{
							// Booleans are equal only when both hold the same value; a null on
							// either side leaves the false default.
							result = b1.compareTo(b2) == 0;
						}
					}
					else
					{
						// A pair of types matching none of the checks raises an exception naming
						// both classes.
						throw (new XCSqlException(new StringBuilder("'='演算で未対応の型[").append(getCls(v1)).append("=").append(getCls(v2)).append("]です。").toString()));
					}

			// 否定の演算子の場合にはtrue,falseを入れ替える。
			if (this.opType == EnumXCSqlOpType.OP_NOTEQ)
			{
				result = !(Boolean)result;
			}
		}
		else
			if (this.opType == EnumXCSqlOpType.OP_GT)
			{
				// For ordering comparisons result stays null when either side is null, so callers
				// see null rather than false.
				if (isString(v1,v2))
				{
					String s1 = (String)((values[0] != null) ? values[0] : "");
					String s2 = (String)((values[1] != null) ? values[1] : "");

					if (values[0] != null && values[1] != null)
					{
						// Strings are ordered by String.compareTo, that is by UTF-16 code unit, so
						// "B" > "A" is true and so is "a" > "B".
						result = s1.compareTo(s2) > 0;
					}
				}
				else
					if (isNumber(v1, v2) || isDate(v1, v2))
					{
						BigDecimal d1 = (BigDecimal)values[0];
						BigDecimal d2 = (BigDecimal)values[1];
						if (d1 != null && d2 != null)
						{
							result = d1.compareTo(d2) > 0;
						}
					}
					else
						if (isBoolean(v1, v2))
						{
							Boolean b1 = (Boolean)values[0];
							Boolean b2 = (Boolean)values[1];
							if (b1 != null && b2 != null)
							{
								// Boolean.compareTo orders false before true, so true > false is
								// true and false > true is false.
								result = b1.compareTo(b2) > 0;
							}
						}
						else
						{
							throw (new XCSqlException(new StringBuilder("'>'演算で未対応の型[").append(getCls(v1)).append("=").append(getCls(v2)).append("]です。").toString()));
						}
			}
			else
				if (this.opType == EnumXCSqlOpType.OP_LT)
				{
					if (isString(v1,v2))
					{
						String s1 = (String)((values[0] != null) ? values[0] : "");
						String s2 = (String)((values[1] != null) ? values[1] : "");
						if (values[0] != null && values[1] != null)
						{
							result = s1.compareTo(s2) < 0;
						}
					}
					else
						if (isNumber(v1, v2) || isDate(v1, v2))
						{
							BigDecimal d1 = (BigDecimal)values[0];
							BigDecimal d2 = (BigDecimal)values[1];
							if (d1 != null && d2 != null)
							{
								result = d1.compareTo(d2) < 0;
							}
						}
						else
							if (isBoolean(v1, v2))
							{
								Boolean b1 = (Boolean)values[0];
								Boolean b2 = (Boolean)values[1];
								if (b1 != null && b2 != null)
								{
									result = b1.compareTo(b2) < 0;
								}
							}
							else
							{
									throw (new XCSqlException(new StringBuilder("'<'演算で未対応の型[").append(getCls(v1)).append("=").append(getCls(v2)).append("]です。").toString()));
							}
				}
				else
					if (this.opType == EnumXCSqlOpType.OP_GTEQ)
					{
						if (isString(v1,v2))
						{
							String s1 = (String)((values[0] != null) ? values[0] : "");
							String s2 = (String)((values[1] != null) ? values[1] : "");
							if (values[0] != null && values[1] != null)
							{
								result = s1.compareTo(s2) >= 0;
							}
						}
						else
							if (isNumber(v1, v2) || isDate(v1, v2))
							{
								BigDecimal d1 = (BigDecimal)values[0];
								BigDecimal d2 = (BigDecimal)values[1];
								if (d1 != null && d2 != null)
								{
									result = d1.compareTo(d2) >= 0;
								}
							}
							else
								if (isBoolean(v1, v2))
								{
									Boolean b1 = (Boolean)values[0];
									Boolean b2 = (Boolean)values[1];
									if (b1 != null && b2 != null)
									{
										result = b1.compareTo(b2) >= 0;
									}
								}
								else
								{
									throw (new XCSqlException(new StringBuilder("'>='演算で未対応の型[").append(getCls(v1)).append("=").append(getCls(v2)).append("]です。").toString()));
								}
					}
					else
						if (this.opType == EnumXCSqlOpType.OP_LTEQ)
						{
							if (isString(v1,v2))
							{
								String s1 = (String)((values[0] != null) ? values[0] : "");
								String s2 = (String)((values[1] != null) ? values[1] : "");
								if (values[0] != null && values[1] != null)
								{
									result = s1.compareTo(s2) <= 0;
								}
							}
							else
								if (isNumber(v1, v2) || isDate(v1, v2))
								{
									BigDecimal d1 = (BigDecimal)values[0];
									BigDecimal d2 = (BigDecimal)values[1];
									if (d1 != null && d2 != null)
									{
										result = d1.compareTo(d2) <= 0;
									}
								}
								else
									if (isBoolean(v1, v2))
									{
										Boolean b1 = (Boolean)values[0];
										Boolean b2 = (Boolean)values[1];
										if (b1 != null && b2 != null)
										{
											result = b1.compareTo(b2) <= 0;
										}
									}
									else
									{
											throw (new XCSqlException(new StringBuilder("'<='演算で未対応の型[").append(getCls(v1)).append("=").append(getCls(v2)).append("]です。").toString()));
									}
						}
						else
							if (this.opType == EnumXCSqlOpType.OP_ADD)
							{
								// For '+', a null on either side gives null for numbers, but
								// strings treat null as empty: "AB" + null gives "AB".
								result = null;

								if (isString(v1,v2))
								{
									String s1 = (String)((values[0] != null) ? values[0] : "");
									String s2 = (String)((values[1] != null) ? values[1] : "");
									result = new StringBuilder(s1).append(s2).toString();
								}
								else
									if (isNumber(v1, v2) || isDate(v1, v2))
									{
										BigDecimal d1 = (BigDecimal)values[0];
										BigDecimal d2 = (BigDecimal)values[1];

										if (d1 != null && d2 != null)
										{
											// add keeps exact BigDecimal precision, so 1.5 + 2.25
											// gives 3.75.
											result = d1.add(d2);
										}
									}
									else
									{
										throw (new XCSqlException(new StringBuilder("'+'演算で未対応の型[").append(getCls(v1)).append("+").append(getCls(v2)).append("]です。").toString()));
									}
							}
							else
								if (this.opType == EnumXCSqlOpType.OP_SUB)
								{
									// '-', '*' and '/' accept only numbers or dates; any other
									// type pair raises an exception naming both classes.
									result = null;

									if (isNumber(v1, v2) || isDate(v1, v2))
									{
										BigDecimal d1 = (BigDecimal)values[0];
										BigDecimal d2 = (BigDecimal)values[1];
										if (d1 != null && d2 != null)
										{
											result = d1.subtract(d2);
										}
									}
									else
									{
										throw (new XCSqlException(new StringBuilder("'-'演算で未対応の型[").append(getCls(v1)).append("-").append(getCls(v2)).append("]です。").toString()));
									}
								}
								else
									if (this.opType == EnumXCSqlOpType.OP_MUL)
									{
										result = null;

										if (isNumber(v1, v2) || isDate(v1, v2))
										{
											BigDecimal d1 = (BigDecimal)values[0];
											BigDecimal d2 = (BigDecimal)values[1];
											if (d1 != null && d2 != null)
											{
												result = d1.multiply(d2);
											}
										}
										else
										{
											throw (new XCSqlException(new StringBuilder("'*'演算で未対応の型[").append(getCls(v1)).append("*").append(getCls(v2)).append("]です。").toString()));
										}
									}
									else
										if (this.opType == EnumXCSqlOpType.OP_DIV)
										{
											result = null;

											if (isNumber(v1, v2) || isDate(v1, v2))
											{
												BigDecimal d1 = (BigDecimal)values[0];
												BigDecimal d2 = (BigDecimal)values[1];
												if (d1 != null && d2 != null)
												{
													// The quotient has scale 6 with rounding mode 4,
													// BigDecimal.ROUND_HALF_UP: 2 / 3 gives 0.666667 and
													// 1 / 8 gives 0.125000. A zero divisor makes
													// BigDecimal throw ArithmeticException.
													result = d1.divide(d2, 6, 4);
												}
											}
											else
											{
												throw (new XCSqlException(new StringBuilder("'/'演算で未対応の型[").append(getCls(v1)).append("/").append(getCls(v2)).append("]です。").toString()));
											}
										}

		// An operator not handled above leaves result null.
		return result;
	}

	@Override
	public String toString()
	{
		return this.name;
	}

	public boolean isOp(EnumXCSqlOpType op)
	{
		// Reflects the current operator, so the answers from these checks change after invertOp.
		if (this.opType == op) return true;
		return false;
	}

	public boolean isOpEq()
	{
		return this.isOp(EnumXCSqlOpType.OP_EQ);
	}

	public boolean isOpLt()
	{
		return this.isOp(EnumXCSqlOpType.OP_LT);
	}

	public boolean isOpGt()
	{
		return this.isOp(EnumXCSqlOpType.OP_GT);
	}

	public boolean isOpLtEq()
	{
		return this.isOp(EnumXCSqlOpType.OP_LTEQ);
	}

	public boolean isOpGtEq()
	{
		return this.isOp(EnumXCSqlOpType.OP_GTEQ);
	}

	/**
	 * 指定したテーブルのカラムエレメントを取得します。
	 * @param tableName
	 * @return
	 */
	public XCSqlColumnElement getColumnElement(String tableName)
	{
		XCSqlElement[] childs = this.getChild();

		// Checks the first child, then the second, so when both are columns of the named table the
		// first wins; at least two children and a non-null tableName are required.
		if (childs[0] instanceof XCSqlColumnElement)
		{
			XCSqlColumnElement c1 = (XCSqlColumnElement)childs[0];
			if (tableName.equals(c1.getFullTableName())) return c1;
		}

		if (childs[1] instanceof XCSqlColumnElement)
		{
			XCSqlColumnElement c2 = (XCSqlColumnElement)childs[1];
			if (tableName.equals(c2.getFullTableName())) return c2;
		}

		// Null when neither side is a column of that table.
		return null;
	}

	/**
	 * 指定したテーブル＆カラムの値のエレメントを取得します。
	 * @param tableName
	 * @param columnName
	 * @return
	 */
	public XCSqlElement getValueElement(String tableName, String columnName)
	{
		XCSqlElement[] childs = this.getChild();

		return getValueElement(childs, tableName, columnName);
	}

	/**
	 * 指定したテーブル＆カラムの値のエレメントを取得します。
	 * @param childs
	 * @param tableName
	 * @param columnName
	 * @return
	 */
	public static XCSqlElement getValueElement(XCSqlElement[] childs, String tableName, String columnName)
	{
		// 指定したカラムと反対側のエレメントを取得する。
		if (childs[0] instanceof XCSqlColumnElement)
		{
			XCSqlColumnElement c1 = (XCSqlColumnElement)childs[0];
			// Returns the operand opposite the matching column: for a node comparing column C of
			// table T with a value, asking for T and C yields the value element, whichever side
			// the column is on.
			if (tableName.equals(c1.getFullTableName()) && columnName.equals(c1.getColumnName())) return childs[1];
		}

		// Reached only when the first child is not the matching column, so if both sides match,
		// childs[1] is returned.
		if (childs[1] instanceof XCSqlColumnElement)
		{
			XCSqlColumnElement c2 = (XCSqlColumnElement)childs[1];
			if (tableName.equals(c2.getFullTableName()) && columnName.equals(c2.getColumnName())) return childs[0];
		}

		// Null when neither side is the named column, including when both sides are values.
		return null;
	}
}
