/*
 * Abstract base for forward protocols: subclasses supply the connection, URL, timing and
 * forwarding logic, and this class adds shared helpers. getTrxFile finds the pending JSON files
 * for one forward config and one data config. getForwardProcessData turns one such file into a
 * ForwardProcessData of typed rows, using the data config's column mapping and optional extra
 * parameters or an updater hook. writeErrorLog appends a message to an error file for each config
 * and data pair. setProcess links a ForwardProcess, whose answers the protected isProcess and
 * isShutdownWait checks pass on.
 */
package jp.co.sysarex.process.forward.protocol;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.deser.std.NumberDeserializers;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.sysarex.apl.expr.bnf.XCGBNFStatementParser;
import jp.co.sysarex.apl.expr.bnf.XCGBNFTokenParser;
import jp.co.sysarex.apl.expr.element.XCGElement;
import jp.co.sysarex.apl.expr.element.XCGStmtParam;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.FileUtil;
import jp.co.sysarex.common.util.StringUtil;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardDataConfig;
import jp.co.sysarex.process.device.EnumDataType;
import jp.co.sysarex.process.forward.ForwardProcess;
import jp.co.sysarex.process.forward.ForwardProcessData;
import jp.co.sysarex.process.forward.ForwardProcessRecord;
import jp.co.sysarex.process.forward.ForwardProcessRecordAddParam;

import org.apache.commons.io.FileUtils;

public abstract class AbstractForwardProtocol {

	/**
	 * Status values kept for each instance, written through setExtMap and read through getExtMap;
	 * setting a key again overwrites the earlier value.
	 */
	protected HashMap<String, Object> extStatusMap = new HashMap<String, Object>();

	/**
	 * <B>[機能] </B>URLを生成します。<BR>
	 * <P>
	 * 特定のホストに対するURLを生成して返却します。
	 * </P>
	 * 
	 * @param path 転送設定
	 * @return URL
	 */
	public abstract String getUrl(ForwardConfig path);

	/**
	 * <B>[機能] </B>データタイトルを取得します。<BR>
	 * 
	 * @param dataConfig データ設定
	 * @return データタイトル
	 */
	public abstract String getForwardDataTitle(ForwardDataConfig dataConfig);

	/**
	 * <B>[機能] </B>再接続を行う間隔時間（秒）を取得します。<BR>
	 * 
	 * @return 再接続を行う間隔時間（秒）
	 */
	public abstract int getConnectRetryTm();

	/**
	 * <B>[機能] </B>サイクル時間（秒）を取得します。<BR>
	 * 
	 * @return サイクル時間（秒）
	 */
	public abstract int getCycleTm();

	/**
	 * <B>[機能] </B>再読み込みを行います。<BR>
	 * 
	 * @param forwardConfig 転送設定
	 * @throws ForwardProtocolException
	 */
	public abstract void reload(ForwardConfig forwardConfig) throws ForwardProtocolException;

	/**
	 * <B>[機能] </B>接続を行います。<BR>
	 * 
	 * @throws ForwardProtocolException
	 */
	public abstract void connect() throws ForwardProtocolException;

	/**
	 * <B>[機能] </B>切断を行います。<BR>
	 * 
	 * @throws ForwardProtocolException
	 */
	public abstract void close() throws ForwardProtocolException;

	/**
	 * <B>[機能] </B>接続状態を確認します。<BR>
	 * 
	 * @return 接続状態
	 * @throws ForwardProtocolException
	 */
	public abstract boolean isConnect() throws ForwardProtocolException;

	/**
	 * <B>[機能] </B>対象データの転送を実施します。<BR>
	 * 
	 * @param dataConfig データ設定
	 * @param readParams 読み込みパラメータ
	 * @return 転送結果
	 * @throws ForwardProtocolException
	 */
	public abstract Object forward(ForwardDataConfig dataConfig, ForwardProtocolReadParams readParams) throws ForwardProtocolException;

	/**
	 * <B>[機能] </B>コマンドの処理を実施します。<BR>
	 * 
	 * @param command
	 * @throws Exception
	 */
	public abstract void executeCommand(ForwardProtocolCommand command) throws Exception;

	public void setExtMap(String key, Object value) {
		extStatusMap.put(key, value);
	}

	/**
	 * Returns the map's live key view, so later setExtMap calls show up in it.
	 */
	public Set<String> extMapKeySet() {
		return extStatusMap.keySet();
	}

	public Object getExtMap(String key) {
		return extStatusMap.get(key);
	}


	/**
	 * Stays null until setProcess is called; while null, isProcess and isShutdownWait both report
	 * true.
	 */
	private ForwardProcess forwardProcess = null;

	/**
	 * Collects the .json files under <trx root>/<config UCd>/<data UCd>, creating both directories
	 * if absent. It returns them sorted by file name, leaving out the last one when there are
	 * several. Example: a.json, b.json and c.json yield a.json and b.json; a lone a.json is
	 * returned as is; no files give an empty array.
	 */
	public File[] getTrxFile(ForwardConfig forwardConfig, ForwardDataConfig dataConfig) throws Exception {
		XCAppManager appMng = XCAppManager.getInstance();
		// The root directory comes from the app setting xciot.forward.trx.path.
		String strTrxRootPath = appMng.getAppConfig("xciot.forward.trx.path");
		File trxRootPath = new File(strTrxRootPath);
		File trxPath = new File(trxRootPath, forwardConfig.getConfigUCd());
		if (!trxPath.exists()) {
			FileUtils.forceMkdir(trxPath);
		}
		File trxFilePath = new File(trxPath, dataConfig.getDataUCd());
		if (!trxFilePath.exists()) {
			FileUtils.forceMkdir(trxFilePath);
		}
		final ArrayList<Path> fileArray = new ArrayList<Path>();
		// ファイルツリーウォーク処理を使ってJSONファイルを取得する。
		Path trxFileDir = Paths.get(trxFilePath.getAbsolutePath());
		// walkFileTree also descends into subdirectories, so .json files at any depth under the
		// data directory are collected.
		Files.walkFileTree(trxFileDir, new SimpleFileVisitor<Path>() {
			// ファイルに到達した時
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				if (file.getFileName().toString().endsWith(".json")) {
					fileArray.add(file);
				}
				return FileVisitResult.CONTINUE;
			}
		});
		if (fileArray.size() == 0) {
			return new File[]{};
		}
		// Only the file name is compared, not its directory, so equal names in different
		// subdirectories compare equal and keep walk order, since List.sort is stable.
		fileArray.sort(new Comparator<Path>() {
			@Override
			public int compare(Path f1, Path f2) {
				return f1.getFileName().compareTo(f2.getFileName());
			}

		});
		// 複数ある場合は最新のファイルを除外する
		if (fileArray.size() != 1) {
			// Only the highest-sorted name is dropped; with exactly one file nothing is held back,
			// so that file is returned.
			fileArray.remove(fileArray.size() - 1);
		}
		File[] results = new File[fileArray.size()];
		for (int i = 0; i < fileArray.size(); i++) {
			results[i] = fileArray.get(i).toFile();
		}
		return results;
	}


	/**
	 * Hook called for each mapped column of each record, right after that column's converted value
	 * is stored. As a non-static inner class, an instance needs an enclosing
	 * AbstractForwardProtocol.
	 */
	abstract public class FrowardProcessDataUpdate {
		public abstract void updateData(ForwardDataConfig dataConfig,
				ForwardProcessRecord forwardRecord,
				Map<String, Object> column, Object value) throws Exception;
	}

	/**
	 * These overloads call the four-argument form, passing null for whichever of the extra
	 * parameters or the updater is not given.
	 */
	public ForwardProcessData getForwardProcessData(File file, ForwardDataConfig dataConfig) throws Exception {
		return getForwardProcessData(file, dataConfig, null, null);
	}

	public ForwardProcessData getForwardProcessData(File file, ForwardDataConfig dataConfig, ForwardProcessRecordAddParam addParams) throws Exception {
		return getForwardProcessData(file, dataConfig, addParams, null);
	}

	public ForwardProcessData getForwardProcessData(File file, ForwardDataConfig dataConfig, FrowardProcessDataUpdate dataUpdater) throws Exception {
		return getForwardProcessData(file, dataConfig, null, dataUpdater);
	}

	/**
	 * Reads the column mapping from the data config setting columnMappingJson, then reads the file
	 * as a JSON list and builds one ForwardProcessRecord for each kept row of each record-type
	 * entry. Each mapping entry gives cn (target name), typ (str or num), src, srcTyp (0 record
	 * field, 1 literal, 2 expression) and rv (1 means required).
	 */
	public ForwardProcessData getForwardProcessData(File file, ForwardDataConfig dataConfig,
			ForwardProcessRecordAddParam addParams, FrowardProcessDataUpdate dataUpdater) throws Exception {

		ForwardProcessData resultData = new ForwardProcessData();
		ObjectMapper mapper = new ObjectMapper();
		SimpleModule module = new SimpleModule();
		// A BigDecimal deserializer is registered for Number, so numbers read into the untyped
		// lists and maps arrive as BigDecimal.
		module.addDeserializer(Number.class, new NumberDeserializers.BigDecimalDeserializer() {
			private static final long serialVersionUID = 7928507881364343061L;
		});
		mapper.registerModule(module);
		ObjectReader objectReader = mapper.readerFor(List.class);

		String strColumnMapping = dataConfig.getStrConfig("columnMappingJson");
		// A JSON null mapping leaves columnList null; the loops below then declare no columns, and
		// each kept record comes out empty.
		List<Object> columnList = (List<Object>) objectReader.readValue(strColumnMapping);

		resultData.setColumnMapList(columnList);
		// Declares each mapped column and its type before any row is read.
		for (int j = 0; columnList != null && j < columnList.size(); j++) {
			Map<String, Object> column = (Map<String, Object>) columnList.get(j);
			String columnName = (String) column.get("cn");
			String columnType = (String) column.get("typ");
			resultData.addColumn(columnName, columnType);
		}

		byte bytes[] = FileUtils.readFileToByteArray(file);
		// Each top-level entry is a map with t (data type) and v (value); null entries and null
		// values are skipped.
		List<Object> list = (List<Object>) objectReader.readValue(bytes);

		if (list == null) {
			return resultData;
		}
		for (Object resultValue : list) {
			Map<String, Object> resultMap = (Map<String, Object>) resultValue;
			if (resultMap == null) {
				continue;
			}

			String strType = (String) resultMap.get("t");
			EnumDataType dataType = EnumDataType.valueOfEnum(strType);

			// A list in v, rather than a map, ends the whole read with a warning exception, so no
			// partial result is returned.
			if (resultMap.get("v") instanceof List) {
				throw new ForwardProtocolWarnException("WRFRD-E0100",
						"機器設定で対象のデータ設定に項目設定がされていません。設定を確認してください。また転送データの設定から「転送用受信データのクリア」を実行し転送用データのクリアを行ってください。");
			}

			Map<String, Object> resultValueMap = (Map<String, Object>) resultMap.get("v");

			if (resultValueMap == null) {
				continue;
			}
			List<Object> recordArray = null;

			// Only TYPE_RECORD entries supply rows; entries of other types add nothing.
			if (dataType == EnumDataType.TYPE_RECORD) {
				recordArray = (List<Object>) resultValueMap.get("records");
			}

			if (recordArray != null) {
				for (Object recordValue : recordArray) {
					Map<String, Object> record = (Map<String, Object>) recordValue;
					if (record == null) {
						continue;
					}
					boolean isSkipRow = false;
					ForwardProcessRecord dataRecord = new ForwardProcessRecord();

					for (int j = 0; columnList != null && j < columnList.size(); j++) {
						Map<String, Object> column = (Map<String, Object>) columnList.get(j);
						String columnName = (String) column.get("cn");
						String columnType = (String) column.get("typ");
						String srcColumnName = (String) column.get("src");
						String srcType = (String) column.get("srcTyp");
						String requireValue = (String) column.get("rv");


						Object value = null;
						// srcType 0 reads the record field named by src, 1 uses src itself as the
						// value, and 2 parses src as an expression and runs it with the record as
						// data. Any other srcType leaves the value null.
						if ("0".equals(srcType)) {
							value = record.get(srcColumnName);
						} else if ("1".equals(srcType)) {
							value = srcColumnName;
						} else if ("2".equals(srcType)) {
							try {
								String stmt = srcColumnName;
								XCGBNFTokenParser t = new XCGBNFTokenParser(stmt, false);
								XCGBNFStatementParser ps = new XCGBNFStatementParser();
								XCGElement actElement = ps.parse(t);
								XCGStmtParam stmtParam = new XCGStmtParam();
								stmtParam.setData(record);
								value = actElement.run(stmtParam);
							} catch (Exception ex) {
								// Parse or run failures are printed and rethrown, which ends the
								// whole read.
								ex.printStackTrace();
								throw ex;
							}
						}

						// For a required column, a null value, empty text or Boolean false drops
						// the row and stops its remaining columns, so the updater is not called
						// for them. Example: rv 1 with the src field missing from the record skips
						// that row.
						if ("1".equals(requireValue)) {
							if (value == null || String.valueOf(value).length() == 0) {
								isSkipRow = true;
								break;
							}
							if (value != null && value instanceof Boolean) {
								if ((Boolean) value == false) {
									isSkipRow = true;
									break;
								}
							}
						}

						// str stores toString() or null. num turns true into 1 and false into 0,
						// stores null for null or an empty string, and otherwise parses the text
						// as BigDecimal, so non-numeric text throws NumberFormatException. Any
						// other typ stores nothing for the column. Example: "12.5" gives 12.5 and
						// true gives 1.
						if ("str".equals(columnType)) {
							String str = null;
							if (value != null) {
								str = value.toString();
							}
							dataRecord.put(columnName, str);
						} else if ("num".equals(columnType)) {
							BigDecimal num = null;
							if (value != null) {
								if (value instanceof Boolean) {
									if ((Boolean) value) {
										value = "1";
									} else {
										value = "0";
									}
								}
								if (!"".equals(value)) {
									num = new BigDecimal(value.toString());
								}
							}
							dataRecord.put(columnName, num);
						}
						// For num columns the updater gets the value after the Boolean rewrite, so
						// true arrives as the string "1".
						if (dataUpdater != null) {
							dataUpdater.updateData(dataConfig, dataRecord, column, value);
						}
					}
					// Each kept row adds one custom record, in the same order, whenever addParams
					// is non-empty.
					if (!isSkipRow) {
						resultData.addRecord(dataRecord);

						if (addParams == null || addParams.getSize() == 0) {
							continue;
						}

						//Custom Param
						ForwardProcessRecord addDataRecord = new ForwardProcessRecord();

						// Custom values follow the same source and type rules as the mapped
						// columns, keyed by the parameter key, but with no required check and no
						// updater call.
						for (String key : addParams.getKeys()) {
							Object value = null;
							String srcType = addParams.getDataType(key);
							String param = addParams.getDataValue(key);
							String valueType = addParams.getDataValueType(key);
							if ("0".equals(srcType)) {
								value = record.get(param);
							} else if ("1".equals(srcType)) {
								value = param;
							} else if ("2".equals(srcType)) {
								try {
									String stmt = param;
									XCGBNFTokenParser t = new XCGBNFTokenParser(stmt, false);
									XCGBNFStatementParser ps = new XCGBNFStatementParser();
									XCGElement actElement = ps.parse(t);
									XCGStmtParam stmtParam = new XCGStmtParam();
									stmtParam.setData(record);
									value = actElement.run(stmtParam);
								} catch (Exception ex) {
									ex.printStackTrace();
									throw ex;
								}
							}
							if ("str".equals(valueType)) {
								String str = null;
								if (value != null) {
									str = value.toString();
								}
								addDataRecord.put(key, str);
							} else if ("num".equals(valueType)) {
								BigDecimal num = null;
								if (value != null) {
									if (value instanceof Boolean) {
										if ((Boolean) value) {
											value = "1";
										} else {
											value = "0";
										}
									}
									if (!"".equals(value)) {
										num = new BigDecimal(value.toString());
									}
								}
								addDataRecord.put(key, num);
							}
						}
						resultData.addCustomDataRecord(addDataRecord);
					}
				}
			}
		}
		return resultData;
	}


	/**
	 * <B>[機能] </B>エラーログ出力<BR>
	 * 
	 * @param forwardConfig
	 * @param dataConfig
	 * @param fileName
	 * @param message
	 */
	public void writeErrorLog(ForwardConfig forwardConfig, ForwardDataConfig dataConfig, String fileName, String message) {
		// The file is written under the directory from the setting xciot.path.error.forward, named
		// <configName>_<dataName>_<fileName>; for example config A, data B and fileName x.log give
		// A_B_x.log.
		XCAppManager appMng = XCAppManager.getInstance();
		String strTrxRootPath = appMng.getAppConfig("xciot.path.error.forward");
		String configName = forwardConfig.getConfigName();
		String dataName = dataConfig.getDataName();

		// A null or empty fileName is replaced by a yyyyMMddHHmmss timestamp plus .log, so calls
		// made in different seconds go to different files.
		if (fileName == null || "".equals(fileName)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			fileName = sdf.format(new Date()) + ".log";
		}
		String writeFileName = configName + "_" + dataName + "_" + fileName;
		File writeFile = new File(FileUtil.pathAppend(new String[]{strTrxRootPath, writeFileName}));
		try {
			FileUtil.mkdir(writeFile.getParentFile().getAbsolutePath());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			StringBuffer sb = new StringBuffer();
			sb.append(message);
			// The message is passed on exactly as given; nothing is added to it here.
			StringUtil.appendFile(writeFile, sb.toString());
		} catch (Exception ex) {
			// Failures while creating the directory or appending are printed and not rethrown.
			ex.printStackTrace();
		}
	}



	public void setProcess(ForwardProcess process) {
		this.forwardProcess = process;
	}

	/**
	 * Delegates to the linked process, or reports true when none is set; isShutdownWait below
	 * follows the same rule.
	 */
	protected boolean isProcess() {
		if (forwardProcess == null) {
			return true;
		}
		return forwardProcess.isProcess();
	}

	protected boolean isShutdownWait() {
		if (forwardProcess == null) {
			return true;
		}
		return forwardProcess.isShutdownWait();
	}

}
