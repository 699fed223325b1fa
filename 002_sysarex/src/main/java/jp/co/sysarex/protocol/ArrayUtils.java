/*
 * Decodes raw byte arrays into boxed arrays of booleans, signed and unsigned integers, floats and
 * doubles. Most decoders first pass the input through getByteArray, which can swap each adjacent
 * byte pair, then wrap the result in a ByteBuffer set to the caller's ByteOrder. They then read a
 * number of elements set by the original input length and the element size. The overloads without
 * a swap flag delegate with swapping off, and no state is kept between calls.
 */
package jp.co.sysarex.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import jp.co.sysarex.protocol.common.unsigned.UByte;
import jp.co.sysarex.protocol.common.unsigned.UInteger;
import jp.co.sysarex.protocol.common.unsigned.ULong;
import jp.co.sysarex.protocol.common.unsigned.UShort;

public class ArrayUtils {
    /**
     * Each two-argument overload in this group delegates with isByteSwap false, so the bytes are
     * decoded only by byteOrder.
     */
    public static Integer[] getIntList(byte[] dataBuffer, ByteOrder byteOrder) {
        return getIntList(dataBuffer, byteOrder, false);
    }

    public static Short[] getShortList(byte[] dataBuffer, ByteOrder byteOrder) {
        return getShortList(dataBuffer, byteOrder, false);
    }

    public static Long[] getLongList(byte[] dataBuffer, ByteOrder byteOrder) {
        return getLongList(dataBuffer, byteOrder, false);
    }

    public static Float[] getFloatList(byte[] dataBuffer, ByteOrder byteOrder) {
        return getFloatList(dataBuffer, byteOrder, false);
    }

    public static Double[] getDoubleList(byte[] dataBuffer, ByteOrder byteOrder) {
        return getDoubleList(dataBuffer, byteOrder, false);
    }

    public static UByte[] getUByteList(byte[] dataBuffer, ByteOrder byteOrder) {
        return getUByteList(dataBuffer, byteOrder, false);
    }

    public static UShort[] getUShortList(byte[] dataBuffer, ByteOrder byteOrder) {
        return getUShortList(dataBuffer, byteOrder, false);
    }

    public static UInteger[] getUIntList(byte[] dataBuffer, ByteOrder byteOrder) {
        return getUIntList(dataBuffer, byteOrder, false);
    }

    public static ULong[] getULongList(byte[] dataBuffer, ByteOrder byteOrder) {
        return getULongList(dataBuffer, byteOrder, false);
    }

	public static byte[] getByteArray(byte[] bytes, boolean isByteSwap) {
		return getByteArray(bytes, isByteSwap, 0);
	}
    /**
     * Returns the bytes from offset onward, swapping each adjacent pair when isByteSwap is set;
     * {1,2,3,4} at offset 0 becomes {2,1,4,3}. A new array of length bytes.length minus offset is
     * built in every case but one: with no swap and offset 0 the caller's own array is returned,
     * so writing to the result changes the input.
     */
    public static byte[] getByteArray(byte[] bytes, boolean isByteSwap, int offset) {
    	byte convBytes[] = null;
    	if (isByteSwap) {
	    	// Counts whole pairs only; 5 bytes at offset 1 give 2 pairs, covering input positions
	    	// 1 to 4.
	    	int length = (bytes.length - offset) / 2;
	    	convBytes = new byte[bytes.length - offset];
	        for (int i=0; i<length; i++) {
	        	convBytes[i * 2 + 0] = bytes[offset + i * 2 + 1];
	        	convBytes[i * 2 + 1] = bytes[offset + i * 2 + 0];
	        }
    	} else {
    		if (offset != 0) {
    	    	int length = (bytes.length - offset);
    	    	convBytes = new byte[bytes.length - offset];
    	        for (int i=0; i<length; i++) {
    	        	convBytes[i] = bytes[i + offset];
    	        }
    		} else {
    			convBytes = bytes;
    		}
    	}
        return convBytes;
    }

    /**
     * Single-byte get() ignores the buffer's order, so byteOrder does not change the result here.
     */
    public static Boolean[] getBoolList(byte[] dataBuffer, ByteOrder byteOrder) {
    	ByteBuffer buf = ByteBuffer.wrap(dataBuffer);
    	buf.order(byteOrder);
    	// Entries are counted as half the input length but read one byte each from the start, so 4
    	// input bytes yield 2 entries taken from bytes 0 and 1, each true when its byte is
    	// nonzero.
    	final int length = dataBuffer.length / 2;
    	ArrayList<Boolean> array = new ArrayList<Boolean>();
        for (int i = 0; i < length; i++) {
        	array.add(buf.get() != 0);
        }
    	return (Boolean[]) array.toArray(new Boolean[0]);
    }

    /**
     * One Boolean per input byte, true for any nonzero byte; byteOrder has no effect on
     * single-byte reads.
     */
    public static Boolean[] getBoolList2(byte[] dataBuffer, ByteOrder byteOrder) {
    	ByteBuffer buf = ByteBuffer.wrap(dataBuffer);
    	buf.order(byteOrder);
    	final int length = dataBuffer.length;
    	ArrayList<Boolean> array = new ArrayList<Boolean>();
        for (int i = 0; i < length; i++) {
        	array.add(buf.get() != 0);
        }
    	return (Boolean[]) array.toArray(new Boolean[0]);
    }

    /**
     * Swapping happens before the reads, so input {0,5} becomes {5,0} and yields true, false.
     */
    public static Boolean[] getBoolList2(byte[] dataBuffer, ByteOrder byteOrder, boolean isByteSwap) {
    	ByteBuffer buf = ByteBuffer.wrap(getByteArray(dataBuffer, isByteSwap));
    	buf.order(byteOrder);
    	final int length = dataBuffer.length;
    	ArrayList<Boolean> array = new ArrayList<Boolean>();
        for (int i = 0; i < length; i++) {
        	array.add(buf.get() != 0);
        }
    	return (Boolean[]) array.toArray(new Boolean[0]);
    }

    /**
     * Expands each byte into eight flags, least significant bit first, so the result is eight
     * times the input length; byte 0x05 gives true, false, true and then five false.
     */
    public static Boolean[] getBoolBitsList(byte[] dataBuffer, ByteOrder byteOrder, boolean isByteSwap) {
    	ByteBuffer buf = ByteBuffer.wrap(getByteArray(dataBuffer, isByteSwap));
    	buf.order(byteOrder);
    	final int length = dataBuffer.length;
    	ArrayList<Boolean> array = new ArrayList<Boolean>();
        for (int i = 0; i < length; i++) {
        	byte val = buf.get();
        	array.add((val & 0x01) != 0);
        	array.add((val & 0x02) != 0);
        	array.add((val & 0x04) != 0);
        	array.add((val & 0x08) != 0);
        	array.add((val & 0x10) != 0);
        	array.add((val & 0x20) != 0);
        	array.add((val & 0x40) != 0);
        	array.add((val & 0x80) != 0);
        }
    	return (Boolean[]) array.toArray(new Boolean[0]);
    }
    
    public static Byte[] getByteList(byte[] dataBuffer, ByteOrder byteOrder) {
    	ByteBuffer buf = ByteBuffer.wrap(dataBuffer);
    	buf.order(byteOrder);
    	final int length = dataBuffer.length;
    	ArrayList<Byte> array = new ArrayList<Byte>();
        for (int i = 0; i < length; i++) {
        	array.add((byte)buf.get());
        }
    	return (Byte[]) array.toArray(new Byte[0]);
    }

    /**
     * With isByteSwap set, only the order of the bytes changes, in pairs; {1,2} yields 2 then 1.
     */
    public static Byte[] getByteList(byte[] dataBuffer, ByteOrder byteOrder, boolean isByteSwap) {
    	ByteBuffer buf = ByteBuffer.wrap(getByteArray(dataBuffer, isByteSwap));
    	buf.order(byteOrder);
    	final int length = dataBuffer.length;
    	ArrayList<Byte> array = new ArrayList<Byte>();
        for (int i = 0; i < length; i++) {
        	array.add((byte)buf.get());
        }
    	return (Byte[]) array.toArray(new Byte[0]);
    }

    /**
     * Reads length / 2 shorts, so an odd trailing byte is not read. For shorts the swap has the
     * same effect as the opposite byte order: bytes {0x12,0x34} in BIG_ENDIAN give 0x1234
     * unswapped and 0x3412 swapped.
     */
    public static Short[] getShortList(byte[] dataBuffer, ByteOrder byteOrder, boolean isByteSwap) {
    	ByteBuffer buf = ByteBuffer.wrap(getByteArray(dataBuffer, isByteSwap));
    	buf.order(byteOrder);
    	final int length = dataBuffer.length / 2;
    	ArrayList<Short> array = new ArrayList<Short>();
        for (int i = 0; i < length; i++) {
        	array.add(buf.getShort());
        }
    	return (Short[]) array.toArray(new Short[0]);
    }

    /**
     * Reads length / 4 ints and leaves any remainder bytes unread. Swap and byte order combine:
     * {1,2,3,4} swapped becomes {2,1,4,3}, which BIG_ENDIAN reads as 0x02010403, a result neither
     * byte order alone gives.
     */
    public static Integer[] getIntList(byte[] dataBuffer, ByteOrder byteOrder, boolean isByteSwap) {
    	ByteBuffer buf = ByteBuffer.wrap(getByteArray(dataBuffer, isByteSwap));
    	buf.order(byteOrder);
    	final int length = dataBuffer.length / 4;
    	ArrayList<Integer> array = new ArrayList<Integer>();
        for (int i = 0; i < length; i++) {
        	array.add(buf.getInt());
        }
    	return (Integer[]) array.toArray(new Integer[0]);
    }

    /**
     * Reads length / 8 longs. The pair swap runs over the whole buffer before the reads, so each
     * 8-byte value is read from four swapped pairs.
     */
    public static Long[] getLongList(byte[] dataBuffer, ByteOrder byteOrder, boolean isByteSwap) {
    	ByteBuffer buf = ByteBuffer.wrap(getByteArray(dataBuffer, isByteSwap));
    	buf.order(byteOrder);
    	final int length = dataBuffer.length / 8;
    	ArrayList<Long> array = new ArrayList<Long>();
        for (int i = 0; i < length; i++) {
        	array.add(buf.getLong());
        }
    	return (Long[]) array.toArray(new Long[0]);
    }

    /**
     * Four bytes per float. The raw bits come after the pair swap and the byte order, so both must
     * match the source layout or the values come out as unrelated numbers.
     */
    public static Float[] getFloatList(byte[] dataBuffer, ByteOrder byteOrder, boolean isByteSwap) {
    	ByteBuffer buf = ByteBuffer.wrap(getByteArray(dataBuffer, isByteSwap));
    	buf.order(byteOrder);
    	final int length = dataBuffer.length / 4;
    	ArrayList<Float> array = new ArrayList<Float>();
        for (int i = 0; i < length; i++) {
        	array.add(buf.getFloat());
        }
    	return (Float[]) array.toArray(new Float[0]);
    }

    /**
     * Eight bytes per double, with the same swap and order handling as getLongList; input shorter
     * than 8 bytes yields an empty array.
     */
    public static Double[] getDoubleList(byte[] dataBuffer, ByteOrder byteOrder, boolean isByteSwap) {
    	ByteBuffer buf = ByteBuffer.wrap(getByteArray(dataBuffer, isByteSwap));
    	buf.order(byteOrder);
    	final int length = dataBuffer.length / 8;
    	ArrayList<Double> array = new ArrayList<Double>();
        for (int i = 0; i < length; i++) {
        	array.add(buf.getDouble());
        }
    	return (Double[]) array.toArray(new Double[0]);
    }

    /**
     * One element per byte; the signed byte from get() is passed as is to UByte.valueOf.
     */
    public static UByte[] getUByteList(byte[] dataBuffer, ByteOrder byteOrder, boolean isByteSwap) {
    	ByteBuffer buf = ByteBuffer.wrap(getByteArray(dataBuffer, isByteSwap));
    	buf.order(byteOrder);
    	final int length = dataBuffer.length;
    	ArrayList<UByte> array = new ArrayList<UByte>();
        for (int i = 0; i < length; i++) {
        	array.add(UByte.valueOf(buf.get()));
        }
    	return (UByte[]) array.toArray(new UByte[0]);
    }

    /**
     * The signed short from getShort() is passed to UShort.valueOf; 2 bytes per element.
     */
    public static UShort[] getUShortList(byte[] dataBuffer, ByteOrder byteOrder, boolean isByteSwap) {
    	ByteBuffer buf = ByteBuffer.wrap(getByteArray(dataBuffer, isByteSwap));
    	buf.order(byteOrder);
    	final int length = dataBuffer.length / 2;
    	ArrayList<UShort> array = new ArrayList<UShort>();
        for (int i = 0; i < length; i++) {
        	array.add(UShort.valueOf(buf.getShort()));
        }
    	return (UShort[]) array.toArray(new UShort[0]);
    }

    /**
     * The signed int from getInt() is passed to UInteger.valueOf; 4 bytes per element.
     */
    public static UInteger[] getUIntList(byte[] dataBuffer, ByteOrder byteOrder, boolean isByteSwap) {
    	ByteBuffer buf = ByteBuffer.wrap(getByteArray(dataBuffer, isByteSwap));
    	buf.order(byteOrder);
    	final int length = dataBuffer.length / 4;
    	ArrayList<UInteger> array = new ArrayList<UInteger>();
        for (int i = 0; i < length; i++) {
        	array.add(UInteger.valueOf(buf.getInt()));
        }
    	return (UInteger[]) array.toArray(new UInteger[0]);
    }

    /**
     * The signed long from getLong() is passed to ULong.valueOf; 8 bytes per element.
     */
    public static ULong[] getULongList(byte[] dataBuffer, ByteOrder byteOrder, boolean isByteSwap) {
    	ByteBuffer buf = ByteBuffer.wrap(getByteArray(dataBuffer, isByteSwap));
    	buf.order(byteOrder);
    	final int length = dataBuffer.length / 8;
    	ArrayList<ULong> array = new ArrayList<ULong>();
        for (int i = 0; i < length; i++) {
        	array.add(ULong.valueOf(buf.getLong()));
        }
    	return (ULong[]) array.toArray(new ULong[0]);
    }
}
