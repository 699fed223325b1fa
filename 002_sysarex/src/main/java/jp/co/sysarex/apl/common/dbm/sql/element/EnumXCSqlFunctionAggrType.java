/*
 * Names the aggregate functions count, sum, min and max, plus OP_NONE with an empty name.
 * toAggrType scans values() in declaration order using a case-sensitive equals, so "COUNT", null
 * or any unknown name yields OP_NONE.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

/**
 * 集約型
 *
 */
public enum EnumXCSqlFunctionAggrType {

	OP_NONE(""),
	OP_COUNT("count"),
	OP_SUM("sum"),
	OP_MIN("min"),
	OP_MAX("max");
	/** 関数名 */
	private String funcName = null;

	/**
	 * 演算子のタイプ
	 *
	 * @param funcName
	 */
	EnumXCSqlFunctionAggrType(String funcName) {
		this.funcName = funcName;
	}

	/**
	 * 関数名から集約型を変換して返す
	 * @param funcName 関数名
	 * @return 集約型
	 */
	public static EnumXCSqlFunctionAggrType toAggrType(String funcName) {
		EnumXCSqlFunctionAggrType[] list = EnumXCSqlFunctionAggrType.values();

		for (int i = 0; i < list.length; i++) {
			if (list[i].funcName.equals(funcName)) {
				return list[i];
			}
		}

		return OP_NONE;
	}
}
