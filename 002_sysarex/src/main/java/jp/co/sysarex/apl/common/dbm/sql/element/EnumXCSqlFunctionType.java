/*
 * Names the scalar functions an expression may call, each constant holding the lowercase name it
 * is written with, and OP_NONE holding an empty name; getFuncName returns that name and toFuncType
 * maps a name back to its constant.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

/**
 * 関数型
 */
public enum EnumXCSqlFunctionType {

	OP_NONE(""),
	OP_INT("int"),
	OP_CONCAT("concat"),
	OP_NUM("num"),
	OP_STR("str"),
	OP_DATE_YEAR("dateyear"),
	OP_DATE_MONTH("datemonth"),
	OP_DATE_DAY("dateday"),
	OP_DATE_HOURE("datehoure"),
	OP_DATE_HOUR("datehour"),
	OP_DATE_MIN("datemin"),
	OP_DATE_SECOND("datesecond"),
	OP_DATE_FMT("datefmt"),
	OP_DATE_PARSE("dateparse"),
	OP_DATE_FLOOR("datefloor"),
	OP_DATE_TOEXCEL("toexceldate"),
	OP_DATE_TOXCC("toxccdate");
	/** 関数名 */
	private String funcName = null;

	/**
	 * 関数のタイプ
	 *
	 * @param funcName
	 */
	EnumXCSqlFunctionType(String funcName) {
		this.funcName = funcName;
	}

	/**
	 * @return funcName
	 */
	public String getFuncName() {
		return funcName;
	}

	/**
	 * 関数名から関数タイプを変換して返す
	 *
	 * @param funcName 関数名
	 * @return 関数タイプ
	 */
	public static EnumXCSqlFunctionType toFuncType(String funcName) {
		EnumXCSqlFunctionType[] list = EnumXCSqlFunctionType.values();

		for (int i = 0; i < list.length; i++) {
			// Matching is exact and case-sensitive: "dateyear" gives OP_DATE_YEAR, but "DateYear",
			// null or an unknown name falls through to OP_NONE.
			if (list[i].funcName.equals(funcName)) {
				return list[i];
			}
		}

		return OP_NONE;
	}
}
