/*
 * Tests the CSV writer behind the CSV file forward by building a fixed two-column, two-row data
 * set and checking the exact bytes it writes. The byte array from one call is compared against
 * expected text under each format and quote setting, and against re-encoded text under each
 * character encoding. It is also written to a temp file with writeFile and read back through
 * checkHeader, which decides whether a file may be appended to.
 */
package jp.co.sysarex.apl.xciot.frd.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardDataConfig;
import jp.co.sysarex.process.device.protocol.AbstractProtocol;
import jp.co.sysarex.process.forward.ForwardProcessData;
import jp.co.sysarex.process.forward.ForwardProcessRecord;

/**
 * The CSV writer of the CSV file forward: header on/off, the format and quoting choices of the
 * data item screen, and the character encodings.
 */
class CsvWriterTest {

	/** two columns (a text and a number) and two rows: one needing quotes, one with a missing number */
	private static byte[] write(String... settings) throws Exception {
		// Settings come as key and value pairs; a trailing key without a value is ignored because
		// the loop needs i + 1 within the array.
		ForwardDataConfig dataConfig = new ForwardDataConfig();
		for (int i = 0; i + 1 < settings.length; i += 2) {
			dataConfig.setConfig(settings[i], settings[i + 1]);
		}
		// Column order sets the field order of every line, so "name" comes first and "温度" second
		// in all expected strings.
		AbstractProtocol.ColumnsMap columns = new AbstractProtocol.ColumnsMap();
		columns.put("name", "str");
		columns.put("温度", "num");
		ForwardProcessData data = new ForwardProcessData();
		ForwardProcessRecord record = new ForwardProcessRecord();
		// The comma inside the value forces quoting, or shows up bare where the manual setting
		// turns quoting off.
		record.put("name", "a,b");
		record.put("温度", new BigDecimal("12.5"));
		data.addRecord(record);
		record = new ForwardProcessRecord();
		// This value holds both a double and a single quote, so each quote setting shows its own
		// escaping; the record has no "温度" entry, which gives the missing number.
		record.put("name", "x\"y'z");
		data.addRecord(record);
		// The header is written unless csvHeader is exactly "0", so an absent setting (null) still
		// writes it.
		boolean isHeaderWrite = !"0".equals(dataConfig.getConfig("csvHeader"));
		return GeneralCsvFileForwardProtocol.doProcess(dataConfig,
				GeneralCsvFileForwardProtocol.createFormatBuilder(dataConfig), columns, data, isHeaderWrite);
	}

	/**
	 * Decodes with the same charset the writer was told to use, so the comparison is on text
	 * rather than bytes.
	 */
	private static String text(byte[] bytes, String charset) {
		return new String(bytes, Charset.forName(charset));
	}

	@Test
	void headerAndQuoting() throws Exception {
		// RFC4180: text quoted ("" inside), numbers bare, a missing value as an empty text field
		assertEquals("\"name\",\"温度\"\r\n\"a,b\",12.5\r\n\"x\"\"y'z\",\"\"\r\n",
				text(write("csvFormatType", "RFC4180", "csvCharEncode", "UTF-8"), "UTF-8"));
		// csvHeader "0": no header line
		assertEquals("\"a,b\",12.5\r\n\"x\"\"y'z\",\"\"\r\n",
				text(write("csvFormatType", "RFC4180", "csvCharEncode", "UTF-8", "csvHeader", "0"), "UTF-8"));
		// Excel format writes the same
		assertEquals("\"name\",\"温度\"\r\n\"a,b\",12.5\r\n\"x\"\"y'z\",\"\"\r\n",
				text(write("csvFormatType", "EXCEL", "csvCharEncode", "UTF-8"), "UTF-8"));
		// manual: tab and single quotes
		assertEquals("'name'\t'温度'\r\n'a,b'\t12.5\r\n'x\"y''z'\t''\r\n",
				text(write("csvFormatType", "MANUAL", "csvCharEncode", "UTF-8", "csvDelimiter", "1", "csvQuoteChar", "1"), "UTF-8"));
		// manual: semicolon, no quotes
		assertEquals("name;温度\r\na,b;12.5\r\nx\"y'z;\r\n",
				text(write("csvFormatType", "MANUAL", "csvCharEncode", "UTF-8", "csvDelimiter", "2", "csvQuoteChar", "2"), "UTF-8"));
		// manual: space and double quotes
		assertEquals("\"name\" \"温度\"\r\n\"a,b\" 12.5\r\n\"x\"\"y'z\" \"\"\r\n",
				text(write("csvFormatType", "MANUAL", "csvCharEncode", "UTF-8", "csvDelimiter", "3", "csvQuoteChar", "0"), "UTF-8"));
		// manual: own delimiter, own quote with an escape character
		assertEquals("'name'|'温度'\r\n'a,b'|12.5\r\n'x\"y\\'z'|''\r\n",
				text(write("csvFormatType", "MANUAL", "csvCharEncode", "UTF-8", "csvDelimiter", "99", "csvDelimiterText", "|",
						"csvQuoteChar", "99", "csvQuoteCharText", "'", "csvQuoteCharEscape", "\\"), "UTF-8"));
	}

	@Test
	void encodings() throws Exception {
		// Each expected byte array is this string encoded with the target charset, which checks
		// the writer's encoding of the non-ASCII column name.
		String expected = "\"name\",\"温度\"\r\n\"a,b\",12.5\r\n\"x\"\"y'z\",\"\"\r\n";
		byte[] utf8 = write("csvFormatType", "RFC4180", "csvCharEncode", "UTF-8");
		assertArrayEquals(expected.getBytes(StandardCharsets.UTF_8), utf8);
		// UTF-8(BOM): the byte order mark once, then the same bytes
		byte[] bom = write("csvFormatType", "RFC4180", "csvCharEncode", "UTF-8(BOM)");
		// 0xEF 0xBB 0xBF is the UTF-8 byte order mark; everything after it must equal the plain
		// UTF-8 output.
		assertArrayEquals(new byte[] { (byte) 0xef, (byte) 0xbb, (byte) 0xbf }, Arrays.copyOf(bom, 3));
		assertArrayEquals(utf8, Arrays.copyOfRange(bom, 3, bom.length));
		assertArrayEquals(expected.getBytes("Shift_JIS"), write("csvFormatType", "RFC4180", "csvCharEncode", "Shift_JIS"));
		// The setting value "EUC_JP" differs from the charset name "EUC-JP" used to build the
		// expected bytes, so the writer maps the setting to a charset itself.
		assertArrayEquals(expected.getBytes("EUC-JP"), write("csvFormatType", "RFC4180", "csvCharEncode", "EUC_JP"));
		// an encoding the screen does not offer fails rather than writing an empty file
		assertThrows(Exception.class, () -> write("csvFormatType", "RFC4180", "csvCharEncode", "Windows-31J"));
	}

	@Test
	void appendChecksHeaderOfExistingFile(@TempDir Path dir) throws Exception {
		// a file written with a header is appended to only when its header names the same columns
		ForwardConfig config = new ForwardConfig();
		// "local" makes writeFile and checkHeader work on a local path.
		config.setConfig("fileTarget", "local");
		ForwardDataConfig dataConfig = new ForwardDataConfig();
		dataConfig.setConfig("csvFormatType", "RFC4180");
		dataConfig.setConfig("csvCharEncode", "UTF-8");
		Path file = dir.resolve("out.csv");
		// The file gets the full RFC4180 output, header line included, so checkHeader has a header
		// to compare.
		GeneralCsvFileForwardProtocol.writeFile(config, file.toString(), write("csvFormatType", "RFC4180", "csvCharEncode", "UTF-8"), false);

		AbstractProtocol.ColumnsMap same = new AbstractProtocol.ColumnsMap();
		same.put("name", "str");
		same.put("温度", "num");
		// The same column names in the same order match the file's header line.
		assertTrue(GeneralCsvFileForwardProtocol.checkHeader(config, dataConfig,
				GeneralCsvFileForwardProtocol.createFormatBuilder(dataConfig), same, file.toString()));
		AbstractProtocol.ColumnsMap other = new AbstractProtocol.ColumnsMap();
		other.put("name", "str");
		other.put("humidity", "num");
		assertFalse(GeneralCsvFileForwardProtocol.checkHeader(config, dataConfig,
				GeneralCsvFileForwardProtocol.createFormatBuilder(dataConfig), other, file.toString()));
		// checkHeader only reads the file; after both checks the file is still there with its
		// content.
		assertTrue(Files.size(file) > 0);

		// a file written with a byte order mark has the same header
		dataConfig.setConfig("csvCharEncode", "UTF-8(BOM)");
		Path bom = dir.resolve("bom.csv");
		// The file begins with the byte order mark, and checkHeader must still match the header
		// behind it.
		GeneralCsvFileForwardProtocol.writeFile(config, bom.toString(), write("csvFormatType", "RFC4180", "csvCharEncode", "UTF-8(BOM)"), false);
		assertTrue(GeneralCsvFileForwardProtocol.checkHeader(config, dataConfig,
				GeneralCsvFileForwardProtocol.createFormatBuilder(dataConfig), same, bom.toString()));
	}
}
