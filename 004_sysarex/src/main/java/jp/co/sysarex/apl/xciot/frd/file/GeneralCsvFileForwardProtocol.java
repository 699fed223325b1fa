/*
 * Writes forwarded records as CSV files into a local output folder, and offers static helpers that
 * browse, check, read and write files there. forward takes the source files from getTrxFile and
 * turns each into records with getForwardProcessData. It collects column names and types into a
 * ColumnsMap, renders rows with doProcess using the format from createFormatBuilder, and stores
 * the bytes through writeFile. In formula mode each record is appended to its own computed file,
 * with checkHeader guarding column agreement; otherwise records are batched into new files. reload
 * must run before connect, getConnectRetryTm or getCycleTm, since they read the stored
 * forwardConfig.
 */
package jp.co.sysarex.apl.xciot.frd.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.sysarex.apl.common.utils.FileNameUtils;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.apl.common.utils.XCFileUtils;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardDataConfig;
import jp.co.sysarex.process.device.protocol.AbstractProtocol;
import jp.co.sysarex.process.device.protocol.ProtocolWarnException;
import jp.co.sysarex.process.forward.ForwardProcessData;
import jp.co.sysarex.process.forward.ForwardProcessRecord;
import jp.co.sysarex.process.forward.ForwardProcessRecordAddParam;
import jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolCommand;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolException;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolFatalException;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolReadParams;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolWarnException;
import jp.co.sysarex.protocol.smb.XCSmbClient;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.BOMInputStream;

/**
 * 一般CSVファイル転送プロトコル.
 * <p>
 * 転送データをCSVファイルとして出力先フォルダに書き込む。<br>
 *
 */
public class GeneralCsvFileForwardProtocol extends AbstractForwardProtocol {

	/** 転送設定情報 */
	private ForwardConfig forwardConfig = null;

	/** 接続状態フラグ */
	private boolean isConnect = false;

	/**
	 * 転送先情報を取得する.
	 * 
	 * @param forwardConfig データ転送設定情報
	 * @return 転送先情報
	 */
	@Override
	public String getUrl(ForwardConfig forwardConfig) {

		String fileTarget = forwardConfig.getStrConfig("fileTarget");
		
		String remoteHostName = forwardConfig.getStrConfig("remoteHostName");
		String remoteShareName = forwardConfig.getStrConfig("remoteShareName");
		
		// Any fileTarget other than "local", including a missing one, yields a UNC-style path from
		// host and share, e.g. host srv and share data give \\srv\data.
		if("local".equals(fileTarget)) {
			return "ローカルファイル";
		}else {
			return "\\\\" + remoteHostName +"\\" + remoteShareName;
		}
		
	}

	/**
	 * 転送データの表示名を取得する.
	 * 
	 * @param dataConfig 転送データ設定情報
	 * @return 転送データ表示名
	 */
	@Override
	public String getForwardDataTitle(ForwardDataConfig dataConfig) {

		// The configured output folder doubles as the display title and is returned exactly as
		// stored.
		String folderName = dataConfig.getStrConfig("folderName");

		return folderName;
	}

	/**
	 * 接続リトライ時間を取得する.
	 * <p>
	 * プロトコルの処理で接続状態を維持できなくなったと判断した時の、接続リトライの待ち時間をミリ秒単位で指定する。<br>
	 * CSVプロトコルでは、この時間(ミリ秒）を 3秒未満には設定できない仕組みとし、3秒（3000）にしている。
	 * 
	 * @return 接続リトライ時間（ミリ秒）
	 */
	@Override
	public int getConnectRetryTm() {
		
		Integer connectWaitTimeout = forwardConfig.getIntConfig("connectWaitTimeout");

		// A missing value or anything under 3000 ms is raised to 3000, so 1500 returns 3000 while
		// 5000 passes through unchanged.
		if(connectWaitTimeout == null || connectWaitTimeout <3000){
			connectWaitTimeout = 3000;
		}
		return connectWaitTimeout;
	}

	/**
	 * 読み込み/出力周期時間を取得する.<br>
	 * <p>
	 * このプロトコルの特性に合わせて周期時間を取得する。<br>
	 * 
	 * @return 読み込み/出力周期時間(ミリ秒)
	 */
	@Override
	public int getCycleTm() {
		
		// Starts at 1000 ms and keeps the minimum of half of each data entry's cycle time, so
		// entries of 600 and 4000 ms give min(1000, 300, 2000) = 300; with no entries the result
		// stays 1000.
		int cycleTm = 1000;
		
		for(String key : forwardConfig.getForwardDataMap().keySet()) {
			
			ForwardDataConfig topicConfig = forwardConfig.getForwardDataConfig(key);
			
			int tm = topicConfig.getCycleTime();
			cycleTm = Math.min(cycleTm, tm / 2);
			
		}
		
		// Clamps the lower end, so an entry with a 30 ms cycle (half is 15) yields 20.
		if(cycleTm <= 20) {
			cycleTm = 20;
		}
		
		return cycleTm;
		
	}

	/**
	 * 転送設定を再読込する.
	 * 
	 * @param forwardConfig データ転送設定情報
	 * @throws ForwardProtocolException プロトコル呼び出し例外
	 */
	@Override
	public void reload(ForwardConfig forwardConfig) throws ForwardProtocolException {

		// Only the configuration is replaced; the connection flag keeps its current value.
		this.forwardConfig = forwardConfig;

	}

	/**
	 * データ転送先に接続する.
	 * <p>
	 * 事前に転送設定情報に含まれる接続先情報が正しいかなど、
	 * チェックしておくことが望ましい。<br>
	 * 
	 * @throws ForwardProtocolException プロトコル呼び出し例外
	 */
	@Override
	public void connect() throws ForwardProtocolException {

		try {

			String browseShare = forwardConfig.getStrConfig("isBrowseShare");

			String fileTarget = forwardConfig.getStrConfig("fileTarget");
			
			// The root probe through browseFolder runs only when share browsing isn't flagged "1"
			// and the target isn't "local"; browseFolder throws for a "remote" target, so that
			// case reaches the catch below.
			if(!"1".equals(browseShare) && !"local".equals(fileTarget)) {
				GeneralCsvFileForwardProtocol.browseFolder(forwardConfig, "/", "*");
			}
			
			// The flag is set only after the optional probe succeeds; any exception clears it and
			// is rethrown as WRCSV-E0000 carrying the cause's message.
			isConnect = true;
			
		}catch(Exception ex) {
			isConnect = false;
			throw new ForwardProtocolException("WRCSV-E0000",ex.getMessage());
		}
		
	}

	/**
	 * データ転送先から切断する.
	 * 
	 * @throws ForwardProtocolException プロトコル呼び出し例外
	 */
	@Override
	public void close() throws ForwardProtocolException {

		// Disconnecting only clears the flag; this class keeps no file handles open between calls.
		isConnect = false;
		
	}

	/**
	 * 転送先の接続状態を取得する.
	 * 
	 * @return 転送先の接続状態(true=接続中 false=未接続)
	 * @throws ForwardProtocolException プロトコル呼び出し例外
	 */
	@Override
	public boolean isConnect() throws ForwardProtocolException {

		return isConnect;
	}

	/**
	 * 転送先データに向けて、転送処理を実行する.
	 * 
	 * @param dataConfig       転送設定データ
	 * @param params          転送設定データ別パラメータ(キー:topic名 値:各パラメータ)
	 * @return 転送結果
	 * @throws ForwardProtocolException プロトコル呼び出し例外
	 */
	@Override
	public Object forward(ForwardDataConfig dataConfig, ForwardProtocolReadParams params)
			throws ForwardProtocolException {
		Object result = null;

		try {

			boolean isWriteCsvData = true;
			
			String fileNameType = dataConfig.getStrConfig("fileNameType");

			String fileExt = dataConfig.getStrConfig("fileExt");
			// A missing or empty extension defaults to "csv".
			if(fileExt ==null || fileExt.length() == 0) {
				fileExt = "csv";
			}

			String folderName = dataConfig.getStrConfig("folderName");
			// The trailing slash is added before backslashes are converted, so "C:\out" becomes
			// "C:\out/" and then "C:/out/", which the later file-name concatenation relies on.
			if(!folderName.endsWith("/")) {
				folderName += "/";
			}
			folderName = folderName.replaceAll("\\\\", "/");
			
			if(!FileNameUtils.isFolderNameCheck(folderName)) {
				
				throw new ForwardProtocolWarnException(
						"WRCSV-E0205",
						"フォルダ名称に使用不可能な文字[: * ? \" < > |]があります。(" + dataConfig.getDataName() + ")"
						);

			}
			
			
			// Test mode writes and deletes a uniquely named .tmp file in the folder to prove
			// create and delete rights, then skips all CSV output and source-file deletion; any
			// failure becomes warning E0205.
			if(params != null && params.get("isTest") instanceof Boolean) {
				if((boolean)params.get("isTest") == true) {

					isWriteCsvData = false;
					
					String testFolder = folderName;
					try {
						testFile(forwardConfig,testFolder,testFolder + "/" + UUID.randomUUID().toString() + ".tmp");
					}catch(Exception ex) {
						throw new ForwardProtocolWarnException(
								"WRCSV-E0205",
								"「ファイルの作成、削除」のテストに失敗しました。権限が正しいか確認してください。(" + dataConfig.getDataName() + ")"
								);
						
					}

				}
			}

			ForwardProcessRecordAddParam addParam = null;
			
			// Formula mode registers a "fileName" formula so each produced record carries a
			// computed name in its custom data record, read back per record below.
			if("formula".equals(fileNameType)) {
				// 数式の場合

				String fileNameFormula = dataConfig.getStrConfig("fileNameFormula");
				addParam = new ForwardProcessRecordAddParam();
				addParam.addParams("fileName",ForwardProcessRecordAddParam.EnumParamType.FORMULA,fileNameFormula,ForwardProcessRecordAddParam.EnumValueType.STRING);
	
			}

			String headerConf = (String)dataConfig.getConfig("csvHeader");
			// Headers are written unless csvHeader is exactly "0", so a missing setting means
			// write them.
			boolean isHeaderWrite = !"0".equals(headerConf);
			
			// パラメータを生成する
			CSVFormat.Builder formatBuilder = createFormatBuilder(dataConfig);

			// カラム情報
			AbstractProtocol.ColumnsMap columnsMap = new AbstractProtocol.ColumnsMap();
			
			ForwardProcessData frdProcData = new ForwardProcessData();
			// Source files are processed in array order and deleted only after the whole loop has
			// finished.
			File[] files = getTrxFile(forwardConfig,dataConfig);

			if( isWriteCsvData ) {

				for(int i = 0;i < files.length;i++) {
	
					File file = files[i];
	
					ForwardProcessData forwardData = this.getForwardProcessData(file,dataConfig,addParam);
	
					// ファイルのカラム情報を集める
					for(String columnName :forwardData.columnMapKeys() ) {
						
						Map<String,Object> column = forwardData.getColumnMap(columnName);
						
						columnsMap.put(columnName, (String)column.get("typ"));
						
					}
					
					if("formula".equals(fileNameType)) {
						// 数式の場合
						
						for(int n=0;n < forwardData.size();n++) {
							
							ForwardProcessRecord record = forwardData.getRecord(n);
	
							if(record == null) {
								continue;
							}
	
							// Each non-null record becomes its own one-record data set so it can
							// go to the file its own formula names.
							frdProcData = new ForwardProcessData();
							frdProcData.addRecord(record);
	
							if(frdProcData.size() == 0) {
								continue;
							}
	
							ForwardProcessRecord customRecord = forwardData.getCustomDataRecord(n);
							
							String fileName = (String)customRecord.get("fileName");
							// A blank computed name falls back to the current epoch milliseconds,
							// and characters invalid in file names become underscores, e.g.
							// "a/b:c" becomes "a_b_c".
							if(fileName == null || "".equals(fileName)) {
								fileName = String.valueOf(System.currentTimeMillis());
							}
							fileName = fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
							String csvName = folderName + fileName + "." + fileExt;
							Path filePath = Path.of(csvName);
	
							// 現在、処理中のファイルがどうか判定する
							// 現在、処理中のファイル：'xxxxxxxxxxxxxxxxxxx.csv.lock' 
							AbstractProtocol.ColumnsMap finalColumnsMap = columnsMap;
							ForwardProcessData finalFrdProcData = frdProcData;
							XCFileLockManager lockMng = XCFileLockManager.getInstance();
							// The check-then-write sequence runs inside the lock manager's
							// callback, keyed by a temp lock path built from the CSV name plus
							// ".lock".
							lockMng.sharedLock(XCFileLockManager.SystemTempLockFilePath(csvName + ".lock"), true,0,()->{
								// An existing non-empty file must match the current columns and
								// gets rows without a header; a new or empty file gets a header
								// first when headers are enabled. Both branches append.
								if(new File(csvName).exists() && Files.size(filePath) != 0) {
									
									if(!checkHeader(forwardConfig,dataConfig,formatBuilder,finalColumnsMap,csvName)){
										throw new ProtocolWarnException(
												"WRCSV-E0206","データの出力に失敗しました。出力済みのファイル「" + csvName + "」と「" + dataConfig.getDataName() + "」の項目が一致していません。"
												);
									}

									byte[] bytes = doProcess(dataConfig,formatBuilder,finalColumnsMap,finalFrdProcData,false);
									Thread.sleep(1);
									writeFile(forwardConfig,csvName,bytes,true);
	
								}else {
	
									byte[] bytes = doProcess(dataConfig,formatBuilder,finalColumnsMap,finalFrdProcData,isHeaderWrite);
									Thread.sleep(1);
									writeFile(forwardConfig,csvName,bytes,true);
									
								}
								return null;
							});
	
						}
	
					}else {
						
						// Batch mode: records pile up across files and are flushed on the last
						// file, when this file's records exceed 64 MB of total length, or when the
						// batch holds more than 10,000 records.
						boolean isFlush = i == files.length - 1;
	
						// バイト数チェック
						long totalLength = 0;
						for(ForwardProcessRecord record : forwardData) {
							
							frdProcData.addRecord(record);
							totalLength += record.getTotalLength();
	
						}
	
						// 64MB
						if(totalLength > 64 * 1024 * 1024L) {
							isFlush = true;
						}
						
						// ファイルには 10,000行までの出力とする
						if(frdProcData.size() > 10 * 1000) {
							isFlush = true;
						}
						
						// With four files of 4,000 records, the batch reaches 12,000 after the
						// third file and is flushed; the fourth file is then written alone as the
						// last one.
						if(isFlush) {
							
							if(frdProcData.size() != 0) {
								byte[] bytes = doProcess(dataConfig,formatBuilder,columnsMap,frdProcData,isHeaderWrite);
	
								// Default names are epoch milliseconds, while "datetime" uses
								// local time as yyyyMMdd_HHmmss_SSS; writeFile refuses to
								// overwrite, so a name collision raises warning E0210.
								String csvName = folderName + System.currentTimeMillis() + "." + fileExt;
								if("datetime".equals(fileNameType)) {
				
									SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
									csvName = folderName + sdf.format(new Date()) + "." + fileExt;
									
								}
	
	
								Thread.sleep(1);
								writeFile(forwardConfig,csvName,bytes,false);
	
							}
	
							// Columns and records restart empty after each flush, so the next
							// batch builds its own header set.
							columnsMap = new AbstractProtocol.ColumnsMap();
							frdProcData =new ForwardProcessData();
	
						}
	
						
					}
					
				}
	
				// テスト以外の場合には処理済みのファイルを削除する
				if(params == null || !(params.get("isTest") instanceof Boolean) || !(boolean)params.get("isTest") ) {
	
					// The sources are deleted only after all output succeeded; an exception
					// earlier skips this and leaves them in place.
					for(File file :files) {
						XCFileUtils.delete(null, file);
					}
					
				}

			}
			
			// On success the result is an empty map.
			LinkedHashMap<String,Object> jsonMap = new LinkedHashMap<>();
			result = jsonMap;

			
		}catch(ForwardProtocolWarnException ex) {
			// Warnings pass through unchanged; any other exception is printed and wrapped as
			// warning E0200 with the data name and the cause's message.
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ForwardProtocolWarnException(
					"WRCSV-E0200",
					"ファイルが出力できません。(" + dataConfig.getDataName() + "):" + ex.getMessage()
					);
			
		}

		return result;
	}

	/**
	 * 転送先データに向けて、任意のコマンドを実行する.
	 * 
	 * @param command 実行コマンド
	 * @throws Exception プロトコル呼び出し例外
	 */
	@Override
	public void executeCommand(ForwardProtocolCommand command) throws Exception {

		Object result = null;

		// "test" reuses forward with isTest set, so only the create/delete probe runs; a params
		// object supplied by the caller is modified in place.
		if("test".equals(command.getCommand())) {

			ForwardDataConfig topicConfig = (ForwardDataConfig)command.getParamValue();

			ForwardProtocolReadParams params = command.getParams();
			if(params == null) {
				params = new ForwardProtocolReadParams();
			}
			params.put("isTest", true);

			result = forward(topicConfig,params);
			
			
		}

		if("browse".equals(command.getCommand())) {

			// "browse" expects an array whose second element is the folder path; the first element
			// isn't read here.
			Object[] params = (Object[])command.getParamValue();
			String folderName = (String)params[1];
			
			result = GeneralCsvFileForwardProtocol.browseFolder(forwardConfig,folderName,"*");
			
			
		}

		if("browseShare".equals(command.getCommand())) {

		}

		// Any other command, including "browseShare", sets a null result.
		command.setResult(result);
		
	}

    // =============
    // ファイル操作
    // =============

	/**
	 * FileTimeから日付型に変換する.
	 * 
	 * @param fileTime 日付型（FileTime型）
	 * @return 日付型（Date型）
	 */
	public static Date toDate(FileTime fileTime){

		// Null-tolerant, so a missing attribute time becomes a null date.
		if(fileTime == null) {
			return null;
		}

		return new Date(fileTime.toMillis());
		
	}

	/**
	 * ローカルファイルの場合のファイル・フォルダの参照を行う.
	 * 
	 * @param folderName "/"で始まるパス名を指定する(Windowsパスは～/対応)
	 * @param fileExt 対象とする拡張子
	 * @return ファイル情報の配列
	 * @throws Exception 参照時の例外
	 */
	public static XCSmbClient.XCFileInfo[] browseLocalFolder(String folderName,String fileExt) throws Exception{

		ArrayList<XCSmbClient.XCFileInfo> fileArray = new ArrayList<>();

		// Starts from the filesystem roots, so a null or empty folder name lists the roots with
		// access flagged false.
		File[] files = File.listRoots();

		boolean isAllowAccess = false;

		if(folderName != null && folderName.length() != 0) {


			isAllowAccess = true;

	        File folder = new File(folderName);

	        // A "*.ext" pattern is reduced to "ext"; in the filter "*" accepts every entry and a
	        // null or empty extension accepts nothing.
	        if(fileExt !=null && fileExt.startsWith("*.")) {
	        	fileExt = fileExt.substring(2,fileExt.length());
	        }
	        // ディレクトリに存在するファイルを取得する
	        final String filterExt = fileExt;
	        FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir,String name) {
					
					String lowName = name.toLowerCase();

					if(filterExt == null || filterExt.length() == 0) {
						return false;
					}
					
					if("*".equals(filterExt)) {
						return true;
					}

					// The suffix test ignores case, so "csv" accepts "DATA.CSV".
					if(!lowName.endsWith("." + filterExt.toLowerCase())) {
						return false;
					}

					return true;
				}
			};

	        
	        // A missing or non-directory path leaves the root list in files.
	        if(folder.exists() && folder.isDirectory()) {
	        	files = folder.listFiles(filter);
	        }

		}
	
		if(files != null) {

	        // ファイル情報を作成する
			for(File file :files) {
				
				// Parents and names are converted to forward slashes; a root has an empty name, so
				// its path is used instead, e.g. "C:\" becomes "C:/".
				String parentName = file.getParent();
				if(parentName != null) {					
					parentName = parentName.replaceAll("\\\\", "/");
				}
				
				
				// ファイル属性
		        Path path = Path.of(file.getAbsolutePath());
		        BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
				
				String fileName = file.getName();
				if(fileName == null || fileName.length() == 0) {
					fileName = file.getPath();
				}
				if(fileName != null) {
					fileName = fileName.replaceAll("\\\\", "/");
				}

				Long fileSize = attrs.size();
				// No attribute bits are read, and both the change time and the last-write time
				// come from the modification time.
				Long fileAttributes = 0L;
				
				Date changeTime = toDate(attrs.lastModifiedTime());
				Date creationTime = toDate(attrs.creationTime());
				Date lastAccessTime = toDate(attrs.lastAccessTime());
				Date lastWriteTime = toDate(attrs.lastModifiedTime());

				// ディレクトリ
				if(file.isDirectory()) {
					// Directories are reported as the directory subtype so callers can tell them
					// from files.
					XCSmbClient.XCFileInfo fileInfo = new XCSmbClient.XCDirectoryInfo(parentName,fileName,fileSize,fileAttributes,changeTime,creationTime,lastAccessTime,lastWriteTime);
					fileInfo.setAllowAccess(isAllowAccess);
					fileArray.add(fileInfo);
				}else {
					XCSmbClient.XCFileInfo fileInfo = new XCSmbClient.XCFileInfo(parentName,fileName,fileSize,fileAttributes,changeTime,creationTime,lastAccessTime,lastWriteTime);
					fileInfo.setAllowAccess(isAllowAccess);
					fileArray.add(fileInfo);
				}
				
			}
				
		}
		
		return fileArray.toArray(new XCSmbClient.XCFileInfo[0]);
		
	}

	/**
	 * ローカルファイル、共有フォルダに関係なく、フォルダ内のファイル、フォルダの参照を行う.
	 * 
	 * @param config 転送設定情報
	 * @param folderName "/"で開始するか、「/」文字列のフォルダ名称
	 * @param fileExt 対象とする拡張子
	 * @return ファイル情報の配列
	 * @throws Exception 参照時の例外
	 */
	public static XCSmbClient.XCFileInfo[] browseFolder(ForwardConfig config,String folderName,String fileExt) throws Exception {
		
		// ローカルか、リモートか
		String fileTarget = config.getStrConfig("fileTarget");

		XCSmbClient.XCFileInfo[] result = null;

		// Only "remote" is rejected; any other target, including a missing one, browses the local
		// disk.
		if("remote".equals(fileTarget)) {
			throw new ForwardProtocolFatalException("WRCSV-E0240","この操作は対応していません。");
		}
		
		result = browseLocalFolder(folderName,fileExt);

		
		return result;
		
	}

	/**
	 *  フォルダの存在確認を行う.
	 * @param config 転送設定情報
	 * @param folderName フォルダ名称
	 * @return フォルダが存在する場合はtrue
	 * @throws Exception 確認時の例外
	 */
	public static boolean folderExists(ForwardConfig config,String folderName) throws Exception {

		// ローカルか、リモートか
		String fileTarget = config.getStrConfig("fileTarget");
		
		boolean result = false;

		if("remote".equals(fileTarget)) {
			throw new ForwardProtocolFatalException("WRCSV-E0240","この操作は対応していません。");
		}
		
		result = FileUtils.isDirectory(new File(folderName));

		return result;
		
	}

	public static void createFolder(ForwardConfig config, String folderName) throws Exception {

		// ローカルか、リモートか
		String fileTarget = config.getStrConfig("fileTarget");
		
		if("remote".equals(fileTarget)) {
			throw new ForwardProtocolFatalException("WRCSV-E0240","この操作は対応していません。");
		}

		// forceMkdir also creates any missing parent folders.
		FileUtils.forceMkdir(new File(folderName));

	}

	public static byte[] readFile(ForwardConfig config, String fileName) throws Exception {
		
		// ローカルか、リモートか
		String fileTarget = config.getStrConfig("fileTarget");
		
		if("remote".equals(fileTarget)) {
			throw new ForwardProtocolFatalException("WRCSV-E0240","この操作は対応していません。");
		}

		byte[] bytes = FileUtils.readFileToByteArray(new File(fileName));
		
		return bytes;
	}

	public static boolean checkHeader(ForwardConfig config, ForwardDataConfig dataConfig, CSVFormat.Builder originalFormatBuilder,
			AbstractProtocol.ColumnsMap columnsMap, String fileName) throws Exception {

		// ローカルか、リモートか
		String fileTarget = config.getStrConfig("fileTarget");
		
		if("remote".equals(fileTarget)) {
			throw new ForwardProtocolFatalException("WRCSV-E0240","この操作は対応していません。");
		}

		// Works on a copy built from the caller's builder, so the header settings below don't
		// reach the builder that doProcess uses.
		CSVFormat.Builder formatBuilder = CSVFormat.Builder.create(originalFormatBuilder.build());

		try {

			String headerConf = (String)dataConfig.getConfig("csvHeader");
			boolean isHeaderWrite = !"0".equals(headerConf);
	
			// With headers enabled, the empty header array from createFormatBuilder makes the
			// parser take the file's first line as header names, which toMap exposes below;
			// otherwise header parsing is off and only field counts are compared.
			if(isHeaderWrite) {
				formatBuilder.setSkipHeaderRecord(false);
			}else {
				formatBuilder.setSkipHeaderRecord(true).setHeader((String[]) null).setIgnoreEmptyLines(false).setAllowMissingColumnNames(true);
			}
			
			CSVFormat csvFormat = formatBuilder.build();
	
			// 文字コード
			String csvCharEncode = dataConfig.getStrConfig("csvCharEncode");
	
			// "UTF-8(BOM)" is read as plain UTF-8, and BOMInputStream strips a leading byte-order
			// mark if one is present.
			String charsetName = "UTF-8(BOM)".equals(csvCharEncode) ? "UTF-8" : csvCharEncode;
			try(CSVParser csvParser = csvFormat.parse(new InputStreamReader(new BOMInputStream(Files.newInputStream(Path.of(fileName))), Charset.forName(charsetName)))){
	
				// Only the first record is checked: its field count must equal the column count,
				// and with headers each name must match by position, e.g. a file header "id,temp"
				// against columns id, value fails at index 1.
				CSVRecord firstRecord = csvParser.iterator().next();
	
				// ヘッダチェック
				String[] checkHeaders = columnsMap.columnMap.keySet().toArray(new String[0]);
	
				if(firstRecord.size() != checkHeaders.length) {
					return false;
				}
				
				if(isHeaderWrite) {
	
					String[] fileHeaders = firstRecord.toMap().keySet().toArray(new String[0]);
		
					String[] checkHeaders1 = columnsMap.columnMap.keySet().toArray(new String[0]);
		
					for(int i =0; i< checkHeaders1.length; i++) {
		
						if(!checkHeaders1[i].equals(fileHeaders[i])){
							return false;
						}
						
					}
		
				}
				
			}
	
		}catch(Exception e) {
			// Any failure while parsing or comparing becomes fatal E0211.
			e.printStackTrace();
			throw new ForwardProtocolFatalException("WRCSV-E0211","ヘッダー情報の比較で予期せぬエラーが発生しました。");

		}finally {
			formatBuilder.setSkipHeaderRecord(true);
		}
		return true;
		
	}

	public static void writeFile(ForwardConfig config, String fileName, byte[] bytes, boolean isAppend) throws Exception {

		// ローカルか、リモートか
		String fileTarget = config.getStrConfig("fileTarget");
		
		if("remote".equals(fileTarget)) {
			throw new ForwardProtocolFatalException("WRCSV-E0240","この操作は対応していません。");
		}
		
		
		// Without append an existing file is never overwritten; in both modes the write creates
		// missing parent folders.
		if(!isAppend) {
			if(new File(fileName).exists()) {
				throw new ForwardProtocolWarnException("WRCSV-E0210","同名のファイルが出力先にすでに存在しているため、出力できません。");
			}
		}
		
		FileUtils.writeByteArrayToFile(new File(fileName), bytes, isAppend);
		
		
	}

	public static void testFile(ForwardConfig config,String testPath,String testFileName) throws Exception {
	
		byte[] bytes = new byte[100];
		for(int i=0;i<bytes.length;i++) {
			bytes[i] = (byte)(i % 255);
		}
	
		String fileTarget = config.getStrConfig("fileTarget");
	
		// A null path or the root "/" is refused before anything is written.
		if(testPath == null || "/".equals(testPath)) {
			throw new Exception("[/]フォルダはテスト不可能です。");
		}

		if("remote".equals(fileTarget)) {
			
			throw new ForwardProtocolFatalException("WRCSV-E0240","この操作は対応していません。");
			
		}else {

			File pathFile = new File(testPath);
			File file = new File(testFileName);
		
			// Writes 100 filler bytes to the probe file and deletes it again, exercising both
			// create and delete rights on the target folder.
			FileUtils.forceMkdirParent(pathFile);
			FileUtils.writeByteArrayToFile(file, bytes);
			XCFileUtils.delete(null, file);
		
		}
	
	}


	// =============
    // オプション作成
    // =============

	/**
	 * 転送設定情報からCSVFormatを作成する.
	 * @param dataConfig 転送データ設定情報
	 * @return CSVFormatのビルダー
	 */
	public static CSVFormat.Builder createFormatBuilder(ForwardDataConfig dataConfig) {

		// CSVフォーマット種類
		String csvFormatType = dataConfig.getStrConfig("csvFormatType");

		// フィールドの区切り
		String csvDelimiter = dataConfig.getStrConfig("csvDelimiter");
		String csvDelimiterText = dataConfig.getStrConfig("csvDelimiterText");
		// クォート文字
		String csvQuoteChar = dataConfig.getStrConfig("csvQuoteChar");
		String csvQuoteCharText = dataConfig.getStrConfig("csvQuoteCharText");
		// エスケープ文字
		String csvQuoteCharEscape = dataConfig.getStrConfig("csvQuoteCharEscape");

		// パラメータを生成する
		CSVFormat.Builder formatBuilder = null;

		// RFC4180
		if("RFC4180".equals(csvFormatType) ) {

			formatBuilder = CSVFormat.RFC4180.builder();

			// クォートモード
			formatBuilder.setQuoteMode(QuoteMode.NON_NUMERIC);

		}else if("EXCEL".equals(csvFormatType) ) {

			formatBuilder = CSVFormat.EXCEL.builder();

			// クォートモード
			formatBuilder.setQuoteMode(QuoteMode.NON_NUMERIC);

		}else if("MANUAL".equals(csvFormatType)) {

			formatBuilder = CSVFormat.RFC4180.builder();

			// クォートモード
			formatBuilder.setQuoteMode(QuoteMode.NON_NUMERIC);

			// Delimiter codes: "0" comma, "1" tab, "2" semicolon, "3" space, "99" the free text;
			// any other code keeps the preset comma.
			if("0".equals(csvDelimiter)) {
				formatBuilder.setDelimiter(",");
			}else if("1".equals(csvDelimiter)) {
				formatBuilder.setDelimiter("\t");
			}else if("2".equals(csvDelimiter)) {
				formatBuilder.setDelimiter(";");
			}else if("3".equals(csvDelimiter)) {
				formatBuilder.setDelimiter(" ");
			}else if("99".equals(csvDelimiter)) {
				formatBuilder.setDelimiter(csvDelimiterText);
			}

			// "2" turns quoting off; "99" takes the first character of the custom quote text and,
			// when the escape setting isn't empty, its first character as the escape.
			if("0".equals(csvQuoteChar)) {
				formatBuilder.setQuote('"');
			}else if("1".equals(csvQuoteChar)) {
				formatBuilder.setQuote('\'');
			}else if("2".equals(csvQuoteChar)) {
				formatBuilder.setQuote(null);
			}else if("99".equals(csvQuoteChar)) {
				formatBuilder.setQuote(csvQuoteCharText.charAt(0));
				//エスケープ文字
				if(!"".equals(csvQuoteCharEscape)) {
					formatBuilder.setEscape(csvQuoteCharEscape.charAt(0));
				}
			}

		}

		// ヘッダは出力しない
		formatBuilder.setHeader(new String[0]).setSkipHeaderRecord(true);

		// The empty header with skip enabled means printing adds no header line of its own:
		// doProcess prints headers itself, and checkHeader changes these settings only on a copy.
		return formatBuilder;

	}

	public static byte[] doProcess(
	    	ForwardDataConfig dataConfig,
	    	CSVFormat.Builder formatBuilder,
	    	AbstractProtocol.ColumnsMap columnsMap,
	    	ForwardProcessData processData,
	    	boolean isHeaderWrite) throws Exception {

		byte[] bytes = null;

		// 文字コード
		String csvCharEncode = dataConfig.getStrConfig("csvCharEncode");

		OutputStreamWriter writer = null;

		CSVFormat csvFormat = null;

		try(ByteArrayOutputStream baos = new ByteArrayOutputStream()){
			// Encoding names map to Java charsets; "UTF-8(BOM)" writes the three-byte UTF-8
			// byte-order mark before the text, and "Shift_JIS" maps to the charset name
			// "Shift-JIS".
			if("UTF-8".equals(csvCharEncode)) {

				writer = new OutputStreamWriter(baos,"UTF-8");

			}else if("UTF-8(BOM)".equals(csvCharEncode)) {

				baos.write(0xef);
				baos.write(0xbb);
				baos.write(0xbf);

				writer = new OutputStreamWriter(baos,"UTF-8");

			}else if("Shift_JIS".equals(csvCharEncode)) {

				writer = new OutputStreamWriter(baos,"Shift-JIS");

			}else if("EUC_JP".equals(csvCharEncode)) {

				writer = new OutputStreamWriter(baos,"EUC_JP");

			}
			
			csvFormat =formatBuilder.build();

			try(CSVPrinter printer = new CSVPrinter(writer,csvFormat)){
				
				// The header line follows the ColumnsMap key order, and each row prints values in
				// that same order, with null or missing values as empty fields, e.g. columns
				// id,temp and a record holding only id=1 give a row of 1 and an empty field.
				if(isHeaderWrite) {
					// ヘッダのみを先に出力する
					for(String columnName :columnsMap.columnMap.keySet() ) {
						printer.print(columnName);
					}
					printer.println();
				}
				
				// 各レコードを出力する
				for(ForwardProcessRecord record : processData) {
	
					for(String columnName :columnsMap.columnMap.keySet() ) {
						
						Object value = record.get(columnName);

						if(value == null) {
							printer.print("");
						}else {
							printer.print(value);

						}
		
					}

					printer.println();

				}

			}catch(Exception ex) {
				ex.printStackTrace();
				throw ex;
			}

			// Closing the printer at the end of its try block flushes the writer into baos before
			// the bytes are copied out.
			baos.flush();
			
			bytes = baos.toByteArray();
			
		}catch(Exception ex) {
			throw ex;
		}finally {
			
			if(writer != null) {
				try {
					writer.close();
					writer = null;
				}catch(Exception e) {
					
				}
			}
		}
		
		return bytes;

		
	}

	

}
