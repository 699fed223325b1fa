/*
 * Converts serializable objects and text to bytes, files or single-line Base64 strings and back.
 * toString serializes with Java serialization, gzips the bytes through gzipCompress and
 * Base64-encodes them; toObject undoes those steps in reverse order and reads the object under
 * SERIAL_FILTER. writeObject and readObject store plain, uncompressed serialized bytes in a file.
 * getComplessString and getDeComplessString pair UTF-8 text with deflate and Base64, and return
 * null for null input or after a logged failure. The only shared state is the constant filter.
 */
package jp.co.sysarex.xc.webfw.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import jp.co.sysarex.xc.webfw.log.XCWebFwLog;

/**
 * <p>Title: ObjectUtil</p>
 *
 * <p>Description:シリアル化した文字列につき操作する</p>
 * <p>Usage</p>
 * <p>
 * 　シリアル化したオブジェクトをByte配列もしくは文字列として
 * 持ちたいときに使用する。<br>
 * 　文字列化の際にGZIP圧縮を行うので、軽量化できる。
 * </p>
 * <p>Notice</p>
 * <p>
 * 　・Stringがシリアル化したデータであるかの判定は行わない。<br>
 *  ・巨大なデータの復帰は低速になる可能性があるので注意。
 * </p>
 */
@SuppressWarnings({"javadoc"})
public class ObjectUtil
{
	// Patterns are checked left to right and the first match decides. A single star admits classes
	// of that package only, not its subpackages, while jp.co.sysarex.** admits every subpackage.
	// The trailing !* rejects any other class, so reading such a class throws
	// InvalidClassException.
	private static final ObjectInputFilter SERIAL_FILTER = ObjectInputFilter.Config.createFilter(
			"java.lang.*;java.util.*;java.math.*;java.sql.*;java.time.*;java.io.File;jp.co.sysarex.**;!*");

	/**
	 * void writeObject(<br>
	 *                  File file,<br>
	 *                  Serializable target<br>
	 *                  ) throws IOException<br>
	 * <br>
	 * オブジェクトをファイルとしてシリアル化し出力する。
	 *
	 * @param file 対象ファイル
	 * @param target このメソッドがサポートするシリアライズ可能な
	 *               オブジェクト
	 */
	public static void writeObject(File file, Serializable target)
		throws IOException
	{
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;

		byte[] byteArray = null;

		// The object is serialized fully in memory before the file is opened, so a
		// NotSerializableException leaves an existing file untouched instead of truncated.
		baos = new ByteArrayOutputStream();
		oos = new ObjectOutputStream(baos);
		oos.writeObject(target);
		byteArray = baos.toByteArray();
		oos.close();
		baos.close();

		oos = null;
		baos = null;

		FileOutputStream fos = null;
		BufferedOutputStream bos = null;

		try
		{
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			bos.write(byteArray);
			bos.flush();
			fos.flush();
		}
		catch (Exception ex)
		{
			XCWebFwLog.error(ex);
			// IOExceptions are rethrown unchanged and any other exception is wrapped, so callers
			// only ever handle IOException.
			if (ex instanceof IOException) throw (IOException) ex;
			throw new IOException(ex);
		}
		finally
		{
			// Closing the buffered stream also closes fos; the second close is then harmless.
			if (bos != null) bos.close();
			if (fos != null) fos.close();
		}
	}

	/**
	 * Object readObject(File file) throws IOException<br>
	 * <br>
	 * ファイルをオブジェクトに変換する。<br>
	 * 読み込みに失敗した場合はnullを返す。
	 *
	 * @param file 対象ファイル
	 */
	public static Object readObject(File file) throws IOException
	{
		FileInputStream fis = null;
		Object resultObject = null;

		try
		{
			// Any exception while opening or reading, including a missing file or an unknown
			// class, ends in a null result. Only a failure in close reaches the caller. A file
			// holding a serialized null also yields null.
			fis = new FileInputStream(file);

			ObjectInputStream getObject = new ObjectInputStream(fis);
			resultObject = getObject.readObject();
		}
		catch(Exception e)
		{
		}
		finally
		{
			if (fis != null) fis.close();
		}

		return resultObject;
	}

	/**
	 * static String toString(Serializable target) throws IOException<br>
	 * <br>
	 * シリアライズ可能なオブジェクトをシリアライズし文字列化する。<br>
	 * Serializable以外のオブジェクトは文字列化されないので注意。
	 *
	 * @param target このメソッドがサポートするシリアライズ可能な
	 *               オブジェクト
	 */
	public static String toString(Serializable target) throws IOException
	{
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;

		byte[] byteArray = null;
		byte[] zip_byteArray = null;
		String dataString = null;

		baos = new ByteArrayOutputStream();
		oos = new ObjectOutputStream(baos);
		oos.writeObject(target);
		byteArray = baos.toByteArray();
		oos.close();
		baos.close();

		oos = null;
		baos = null;

		// The compressed bytes, not the raw serialized ones, are encoded, so toObject must gunzip
		// after decoding.
		zip_byteArray = gzipCompress(byteArray);

		//BASE64の文字列に変換
		dataString = StringUtil.encodeBase64(zip_byteArray);
		// Line breaks that StringUtil.encodeBase64 may insert are removed, so the text is a single
		// line that toObject passes straight to decodeBase64.
		dataString = dataString.replace("\n", "");
		dataString = dataString.replace("\r", "");

		byteArray = null;
		zip_byteArray = null;

		return dataString;
	}

	/**
	 * Object toObject(<br>
	 *                 String serializableText<br>
	 *                 ) throws IOException, ClassNotFoundException<br>
	 * <br>
	 * シリアル化された文字列をオブジェクトに変換する。<br>
     *
     * @param serializableText シリアライズ文字列
	 */
	public static Object toObject(String serializableText)
		throws IOException,ClassNotFoundException
	{
		ByteArrayInputStream bais = null;
		ObjectInputStream getObject = null;

		byte[] byteArray = null;
		byte[] resultArray = null;

		// The steps mirror toString in reverse: Base64 decode, then gunzip, then deserialize.
		byteArray = StringUtil.decodeBase64(serializableText);
		resultArray = gzipDecompress(byteArray);

		bais = new ByteArrayInputStream(resultArray);
		getObject = new ObjectInputStream(bais);
		// The text comes back from the browser: only the classes that the screens serialize are read
		getObject.setObjectInputFilter(SERIAL_FILTER);

		// The filter is consulted for every class in the object graph, not just the top-level one,
		// and a rejection surfaces as an IOException.
		Object resultObject = getObject.readObject();

		getObject.close();
		bais.close();

		getObject = null;
		bais = null;

		return resultObject;
	}

	/**
	 * gzipCompress(<br>
	 *             byte[] byteArray<br>
	 *             ) throws IOException<br>
	 * <br>
	 * バイト配列をgzip圧縮する。<br>
     *
     * @param byteArray バイト配列
	 */
	public static byte[] gzipCompress(byte[] byteArray) throws IOException
	{
		ByteArrayOutputStream byteArrayOutputStream = null;
		GZIPOutputStream gzipOutputStream = null;

		byte[] resultArray = null;

		byteArrayOutputStream = new ByteArrayOutputStream();
		gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
		// close writes the gzip trailer (CRC and length), so toByteArray must come after close or
		// the result would be truncated.
		gzipOutputStream.write(byteArray, 0, byteArray.length);
		gzipOutputStream.flush();
		gzipOutputStream.close();
		gzipOutputStream = null;

		resultArray = byteArrayOutputStream.toByteArray();
		byteArrayOutputStream.close();
		byteArrayOutputStream = null;

		return resultArray;
	}

	/**
	 * gzipDecompress(<br>
	 *               byte[] byteArray)<br>
	 * <br>
	 * バイト配列をgzip展開する。<br>
     *
     * @param byteArray バイト配列
	 */
	public static byte[] gzipDecompress(byte[] byteArray) throws IOException
	{
		ByteArrayOutputStream byteArrayOutputStream = null;
        byte[] resultArray = null;
        ByteArrayInputStream byteArrayInputStream = null;
        GZIPInputStream gzipInputStream = null;
        byte[] recvBuffer = null;
        int recvSize = 0;

        byteArrayOutputStream = new ByteArrayOutputStream();
		byteArrayInputStream = new ByteArrayInputStream(byteArray);
		// The constructor reads the gzip header at once and throws ZipException if the bytes are
		// not gzip data.
		gzipInputStream = new GZIPInputStream(byteArrayInputStream);

		recvBuffer = new byte[1024];

		// Reads stop when read returns -1 at the end of the stream. For example, 2500 decompressed
		// bytes arrive as chunks of 1024, 1024 and 452.
		while((recvSize = gzipInputStream.read(recvBuffer, 0, recvBuffer.length)) > 0)
		{
			byteArrayOutputStream.write(recvBuffer, 0, recvSize);
		}

		byteArrayOutputStream.flush();

		resultArray = byteArrayOutputStream.toByteArray();

		recvBuffer = null;

		byteArrayInputStream.close();
		gzipInputStream.close();
		byteArrayOutputStream.close();

		byteArrayInputStream = null;
		gzipInputStream = null;
		byteArrayOutputStream = null;

		return resultArray;
	}

	/**
	 * String getComplessString(String value)<br>
	 * <br>
	 * Stringをdeflate圧縮する。<br>
     *
     * @param value 対象文字列
	 */
	public static String getComplessString(String value)
	{
		if(value != null)
		{
			try
			{
		    	// UTF-8 is fixed on both sides, so getDeComplessString rebuilds the same text.
		    	byte[] bytes = value.getBytes("UTF-8");

		    	ByteArrayOutputStream bout = new ByteArrayOutputStream();
		    	// DeflaterOutputStream writes zlib-wrapped deflate, not gzip, so these strings and
		    	// the ones from toString cannot be read by each other's decoder.
		    	DeflaterOutputStream dout = new DeflaterOutputStream(bout);
		    	dout.write(bytes);
		    	// close finishes the deflate stream before its bytes are taken.
		    	dout.close();
		    	String result = StringUtil.encodeBase64(bout.toByteArray());
		    	result = result.replace("\r", "");
		    	result = result.replace("\n", "");
		    	return result;
			}
	    	catch(Exception e)
	    	{
	    		XCWebFwLog.error(e);
	    	}
		}
		// The same null stands for null input and for a failure, so callers cannot tell the two
		// apart.
		return null;
	}


	/**
	 * String getDeComplessString(String value)<br>
	 * <br>
	 * Stringをdeflate展開する。<br>
     *
     * @param value 対象文字列
	 */
	public static String getDeComplessString(String value)
	{
		if(value != null)
		{
			try
			{
				byte[] bytes = StringUtil.decodeBase64(value);
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
				InflaterInputStream iin = new InflaterInputStream(bin);
				while (true)
				{
					byte[] buffer = new byte[1024];
					int readBytes = iin.read(buffer);
					// A -1 from read marks the end of the inflated data. Each pass fills a fresh
					// 1024-byte buffer, and only readBytes of it are copied.
					if (readBytes == -1) break;
					bout.write(buffer, 0, readBytes);
				}
				byte[] readBytes = bout.toByteArray();
				String readString = new String(readBytes, "UTF-8");
				return readString;
			}
	    	catch(Exception e)
	    	{
	    		XCWebFwLog.error(e);
	    	}
		}
		return null;
	}
}
