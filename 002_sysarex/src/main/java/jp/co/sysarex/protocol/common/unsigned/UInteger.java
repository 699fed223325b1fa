package jp.co.sysarex.protocol.common.unsigned;

/**
 * 符号なし32ビット整数 (0 - 4294967295)
 */
public final class UInteger extends Number {

	private static final long serialVersionUID = -6821055240959745390L;

	private final long value;

	private UInteger(long value) {
		this.value = value;
	}

	/**
	 * Reads the int as unsigned, e.g. -1 gives 4294967295.
	 */
	public static UInteger valueOf(int value) {
		return new UInteger(Integer.toUnsignedLong(value));
	}

	@Override
	public int intValue() {
		return (int) value;
	}

	@Override
	public long longValue() {
		return value;
	}

	@Override
	public float floatValue() {
		return value;
	}

	@Override
	public double doubleValue() {
		return value;
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof UInteger) && ((UInteger) obj).value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}
}
