package jp.co.sysarex.process.device;

/**
 * Maps the data type names none, free and record to constants; valueOfEnum matches
 * case-sensitively and falls back to TYPE_NONE, so "Record" or null gives TYPE_NONE.
 */
public enum EnumDataType {
	TYPE_NONE("none"),
	TYPE_FREE("free"),
	TYPE_RECORD("record");

	private String value = null;

	private EnumDataType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public static EnumDataType valueOfEnum(String value) {
		for (int i = 0; i < EnumDataType.values().length; i++) {
			EnumDataType code = EnumDataType.values()[i];
			if (code.value.equals(value)) {
				return code;
			}
		}
		return TYPE_NONE;
	}
}
