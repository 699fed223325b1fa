package jp.co.sysarex.protocol.common.unsigned;

/**
 * 符号なし8ビット整数 (0 - 255)
 */
public final class UByte extends Number {

	private static final long serialVersionUID = -4726413170418206561L;

	private final short value;

	private UByte(short value) {
		this.value = value;
	}

	/**
	 * Reads the byte as unsigned, e.g. (byte)0xFF gives 255.
	 */
	public static UByte valueOf(byte value) {
		return new UByte((short) (value & 0xFF));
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
		return Short.toString(value);
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof UByte) && ((UByte) obj).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}
}
