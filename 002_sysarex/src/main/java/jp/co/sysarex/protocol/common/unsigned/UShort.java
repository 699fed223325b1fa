package jp.co.sysarex.protocol.common.unsigned;

/**
 * 符号なし16ビット整数 (0 - 65535)
 */
public final class UShort extends Number {

	private static final long serialVersionUID = 3570371093316474785L;

	private final int value;

	private UShort(int value) {
		this.value = value;
	}

	/**
	 * Reads the short as unsigned, e.g. (short)0xFFFF gives 65535.
	 */
	public static UShort valueOf(short value) {
		return new UShort(value & 0xFFFF);
	}

	@Override
	public int intValue() {
		return value;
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
		return Integer.toString(value);
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof UShort) && ((UShort) obj).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}
}
