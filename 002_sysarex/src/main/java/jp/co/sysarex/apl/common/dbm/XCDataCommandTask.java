/*
 * Takes one queued request at a time and replays its JSON transaction files into a per-device data
 * store file. The files come from walking the request's file path for names ending in ".json" and
 * sorting them by name; when there are several, the last one is held back. The rest are processed
 * under an exclusive file lock in one open, apply and commit cycle: "R" clears the store, "D"
 * deletes records and "A" writes a record. The outcome is stored in the request's
 * CommandTaskStatus and written to the access log. On success the processed files are deleted, and
 * run() always hands a polled request back to the dispatcher.
 */
package jp.co.sysarex.apl.common.dbm;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.deser.std.NumberDeserializers;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import jp.co.sysarex.apl.cmd.XCConnectConfig;
import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.cmd.XCDatabaseFileSystem;
import jp.co.sysarex.apl.common.dbm.XCDataCommandProcessor.CommandQueue;
import jp.co.sysarex.apl.common.dbm.XCDataCommandProcessor.CommandTaskStatus;
import jp.co.sysarex.apl.common.dbm.XCDataCommandProcessor.RequestCommand;
import jp.co.sysarex.apl.common.dbm.XCDataCommandProcessor.XCCommandDispatcher;
import jp.co.sysarex.apl.common.dbm.XCDataJsonStore.XCDataJsonStoreConfig;
import jp.co.sysarex.apl.common.exception.XCDataCommandTaskException;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.process.AccessLogManager;
import jp.co.sysarex.process.EnumLogEventType;
import jp.co.sysarex.process.EnumLogResultType;
import jp.co.sysarex.xc.webfw.util.FileUtil;

import org.apache.commons.io.FileUtils;

/**
 * Runnable worker whose run() handles at most one request per call; the static methods hold all
 * the processing, so process() can also be called without a task instance.
 */
public class XCDataCommandTask implements Runnable {
	//---------------------------------------------------------------------------
	// メンバ変数
	//---------------------------------------------------------------------------
	// Task固有のID
	private String taskUCd = UUID.randomUUID().toString();

	// コマンドディスパッチャ
	private XCCommandDispatcher commandDispatcher = null;

	// コマンドキュー
	private CommandQueue commandQueue = null;

	//---------------------------------------------------------------------------
	// コンストラクタ
	//---------------------------------------------------------------------------
	/**
	 * XCDataCommandTask :
	 * @param commandDispatcher
	 * @param commandQueue
	 */
	public XCDataCommandTask(XCCommandDispatcher commandDispatcher, CommandQueue commandQueue) {
		this.commandDispatcher = commandDispatcher;
		this.commandQueue = commandQueue;
	}

	//---------------------------------------------------------------------------
	// Getter処理
	//---------------------------------------------------------------------------
	/**
	 * タスクUCDを取得する
	 * @return
	 */
	public String getTaskUCd() {
		return this.taskUCd;
	}

	//---------------------------------------------------------------------------
	// 機能処理
	//---------------------------------------------------------------------------
	@Override
	public void run() {
		// Declared outside the try so the finally block can return the request to the dispatcher
		// even when process() throws.
		RequestCommand record = null;

		try {
			// 未処理リクエストを１件取得
			record = this.commandQueue.poll();
			// An empty queue ends the run without notifying the dispatcher.
			if(record==null){
				return;
			}

			// 処理時間を測定
			long dtm1 = System.currentTimeMillis();

			// TRXファイルを読み込んでDB処理を実行する。
			process(record);

			// 処理経過時間を報告
			long dtm2 = System.currentTimeMillis();
			// Timing is reported whenever process() returns, whether it returned true or false; a
			// thrown exception skips this report.
			DeviceConfig config = record.getDeviceConfig();
			XCConnectManager.notifyDeviceDatabaseProcess(
					config.getConfigUCd(),
					"w",
					Thread.currentThread().getId(),
					Thread.currentThread().getName(),
					dtm2-dtm1);
		}catch(Exception ex){
			// 捕捉した例外をログ出力します。
			ex.printStackTrace();

		}finally{
			// Runs after success, a false return or an exception, so the dispatcher can read the
			// status that process() or commandProcess() stored on the request.
			if(record!=null){
				// 処理結果を送信
				this.commandDispatcher.onProcessResult(record);
			}
		}

	}

	/**
	 * コマンドファイル(Transaction File)の内容を読み取り、データベースへ反映する。
	 * @param trxRecord
	 * @return
	 * @throws Exception
	 */
	public static boolean process(RequestCommand trxRecord) throws Exception {
		if(trxRecord==null) {
			return false;
		}
		// Returns false before any status is set, so the request's status keeps its previous
		// values.
		if(trxRecord.getTrxFile().exists()==false) {
			return false;
		}

		// 処理対象ファイルリストを取得
		final ArrayList<Path> fileArray = new ArrayList<>();
		Path rootPath = Paths.get(trxRecord.getTrxFile().getAbsolutePath());
		// If the path is a regular file, walkFileTree visits just that file; if it is a directory,
		// every nested file is visited.
		Files.walkFileTree(rootPath, new SimpleFileVisitor<Path>(){
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				// Suffix test: for "001.json" (length 8) the last ".json" starts at index 3 = 8-5,
				// so the file is collected.
				if(file.getFileName().toString().lastIndexOf(".json")==file.getFileName().toString().length()-5) {
					fileArray.add(file);
				}
				return FileVisitResult.CONTINUE;
			}
		});


		// 空の場合は処理対象外
		if(fileArray.size()==0) {
			return false;
		}

		// ファイル名でソート
		fileArray.sort(new Comparator<Path>() {
			@Override
			public int compare(Path f1, Path f2) {
				// Compares names as strings, so "10.json" sorts before "9.json".
				return f1.getFileName().compareTo(f2.getFileName());
			}
		});

		// 最新ファイルは処理対象外にする
		if(fileArray.size()!=1){
			// With three files only the first two by name are processed and the last stays for a
			// later run; a lone file is processed.
			fileArray.remove(fileArray.size()-1);
		}


		// ファイルロック管理インスタンスを生成
		XCFileLockManager lockMng = XCFileLockManager.getInstance();

		// 所要データを取得
		DeviceConfig config = trxRecord.getDeviceConfig();
		DeviceValueConfig vConfig = trxRecord.getDeviceValueConfig();
		XCDataJsonStoreConfig storeConfig = trxRecord.getStoreConfig();
		CommandTaskStatus status = trxRecord.getStatus();

		try {
			// 排他ロックを実行してDB処理を実行する
			File targetTrxFile = fileArray.get(0).toFile();
			// The lock file is named after the first file's path plus ".lock", and the callable's
			// boolean result becomes the return value.
			return (Boolean)lockMng.exclusiveLock(
					targetTrxFile.getAbsolutePath() + ".lock",
					true,
					-1,
					() -> {
						// ファイル処理を実行
						return commandProcess(config, vConfig, fileArray, status, storeConfig);
					});
		}catch(TimeoutException toe) {
			// タイムアウトが発生した場合は処理せずに終了する
			return false;

		}catch(Exception ex) {
			// エラーステータス書き込み
			status.setError(true);
			status.setFatal(true);
			status.setErrorMessage("DB登録処理で予期せぬエラーが発生しました。");
			throw ex;
		}

	}

	/**
	 * コマンド処理のコア処理
	 * @param config
	 * @param vConfig
	 * @param fileArray
	 * @param status
	 * @param storeConfig
	 * @return
	 * @throws Exception
	 */
	public static boolean commandProcess(
			DeviceConfig config,
			DeviceValueConfig vConfig,
			List<Path> fileArray,
			CommandTaskStatus status,
			XCDataJsonStoreConfig storeConfig) throws Exception {
		// 所要データを取得
		String configUCd = config.getConfigUCd();
		String valueUCd = vConfig.getValueUCd();

		// JSONオブジェクトマッパーを生成
		ObjectMapper fileMapper = new ObjectMapper();

		// 数値はBigDecimalとして読み込む
		SimpleModule module = new SimpleModule();
		// Numbers in the parsed lists are read as BigDecimal, which is why deleteRecord can cast
		// "fv" to BigDecimal and why getBigDec usually receives BigDecimal keys.
		module.addDeserializer(Number.class, new NumberDeserializers.BigDecimalDeserializer() {
			private static final long serialVersionUID = 7928507881364343061L;
		});
		fileMapper.registerModule(module);


		ObjectReader objectReader = fileMapper.readerFor(List.class);

		// JSONファイル存在チェック
		for(int i=0;i<fileArray.size();i++) {
			File file = fileArray.get(i).toFile();
			// A file that vanished after the walk aborts with false before the store is touched,
			// the status is changed or a log entry is written.
			if(file.exists()==false) {
				return false;
			}
		}

		// 経過時間測定開始
		long tm1 = System.currentTimeMillis();  // 処理開始時間

		// DB処理関連
		// DBファイルを取得
		File dbmFile = new File(
				XCDatabaseFileSystem.getDBPath(configUCd, valueUCd),
				valueUCd + ".dat");

		// The store file is "<valueUCd>.dat" in the directory that XCDatabaseFileSystem gives for
		// this config and value.
		long tm2 = System.currentTimeMillis();  // DBファイル取得時間

		// フラグ
		boolean isProcessTimeout = false;	// true:タイムアウト処理だった場合
		boolean isProcessSuccess = false;	// true:正常に処理が完了した場合

		// JSONストア処理
		XCDataJsonStore dataStore = new XCDataJsonStore(dbmFile, false);
		int delNum = 0;
		int insNum = 0;
		long tm3 = 0;
		long tm4 = 0;
		long tm5 = 0;
		long tm6 = 0;

		// Kept so the failure message stored in the status can include the exception text.
		Exception exception=null;
		try {
			tm3 = System.currentTimeMillis();  // 読込開始時間

			// 読み込み処理
			ArrayList<File> processFileArray = new ArrayList<>();


			// First pass: each file is parsed only to check it and to find "R" records; a file
			// with an "R" drops every earlier file from processing, while the file itself is kept.
			for(int i=0;i<fileArray.size();i++) {
				// JSONデータ処理
				File file = fileArray.get(i).toFile();

				// JSONファイルをバイト配列で読み込み
				byte[] bytes = FileUtils.readFileToByteArray(file);

				// 空ファイルは処理対象外
				if (bytes==null || bytes.length==0) {
					// Empty files are not processed, but they stay in fileArray, so they are still
					// deleted after a successful commit.
					continue;
				}

				// Set per file so the finally block copies only files that failed to parse while
				// skipping is on.
				boolean isErrDataMoveFlg = false;
				try {
					// オブジェクトに変換
					List<Object> trxList = (List<Object>)objectReader.readValue(bytes);

					for(Object object:trxList) {
						if((object instanceof Map)==false){
							continue;
						}

						// 転送対象の行レコードを取得
						Map<String,Object> valueRecord = (Map<String,Object>)object;
						// A non-string "typ" raises ClassCastException, which the generic catch
						// below handles like a parse error.
						String type = (String)valueRecord.get("typ");

						// 全データ削除
						// - それまでに溜まっている処理対象ファイルをクリアする
						if("R".equals(type)){
							processFileArray.clear();
						}
					}

					// 処理対象のJSONファイルを追加
					processFileArray.add(file);
				}catch(JsonParseException jso) {
					// JSON文字列が不正な場合、スキップ設定が有効ならエラーファイルとして退避する
					if(isSaveErrorSkip()) {
						// The finally block runs before the continue, so the file is copied to the
						// error location, left out of processing, and still deleted on success.
						isErrDataMoveFlg =true;
						continue;
					}else {
						throw new XCDataCommandTaskException(jso, file.getAbsolutePath());
					}
				}catch(Exception ex) {
					if(isSaveErrorSkip()){
						isErrDataMoveFlg =true;
						continue;
					}else {
						throw new XCDataCommandTaskException(ex, file.getAbsolutePath());

					}
				}finally {
					// 読込エラーのファイルをエラー格納先へコピー
					if(isErrDataMoveFlg) {
						try {
							System.out.println("XCDB TRXファイル読込エラーをスキップしました。対象のファイル:"+file.getAbsolutePath());
							// A failed copy raises XCDataCommandTaskException, and the outer catch
							// turns that into a rollback and a fatal status for the whole request.
							errorFileCopy(file.getAbsolutePath(),configUCd,valueUCd,file.getName());
							System.out.println("XCDB 読込エラーのTRXファイルを移動しました。");
						}catch (IOException ex) {
							throw new XCDataCommandTaskException(ex, file.getAbsolutePath());
						}
					}
				}

			}


			tm4 = System.currentTimeMillis();  // TRXファイル読込時間

			// データベースをオープン
			dataStore.open(storeConfig, 15000);


			tm5 = System.currentTimeMillis();  // データベースオープン時間


			// 読み込んだレコードに従って処理していく
			for(int i=0;i<processFileArray.size();i++) {
				File file = processFileArray.get(i);
				byte[] bytes = FileUtils.readFileToByteArray(file);


				// オブジェクトに変換
				List<Object> trxList = (List<Object>)objectReader.readValue(bytes);

				// 処理対象のレコードリストに振り分ける
				// - 全データ削除指定があればそれ以前のレコードをクリアする
				// - 同一フィールドへのREC_DEL指定が連続する場合は先頭のみを処理対象とする
				List<Object> trxArray = new ArrayList<>();
				for(Object object:trxList) {
					if((object instanceof Map)==false){
						continue;
					}

					// 転送対象の行レコードを取得
					Map<String,Object> valueRecord = (Map<String,Object>)object;
					String type = (String)valueRecord.get("typ");

					// 全データ削除

					if("R".equals(type)){
						// Within one file, records before the last "R" are dropped; the "R" itself
						// stays so the store is cleared before later records apply.
						trxArray.clear();
					}

					// 抽出した行レコードを処理配列に入れる
					trxArray.add(object);
				}

				// Removes repeats: from [D RECNUM fn=a, D RECNUM fn=a, A] only the first delete
				// survives, because prev moves only when a record is kept.
				Object[] items = trxArray.toArray();
				trxArray = new ArrayList<>();
				Map<String,Object> prev = null;
				for(Object object:items) {
					if((object instanceof Map)==false){
						continue;
					}

					// 転送対象の行レコードを取得
					Map<String,Object> record = (Map<String,Object>)object;
					String type = (String)record.get("typ");
					String dtyp = (String)record.get("dtyp");
					String fn = (String)record.get("fn");
					// Records that are not "D"/"RECNUM" with a field name, and the first record
					// seen, are always kept.
					if(prev==null || (!"D".equals(type) || !"RECNUM".equals(dtyp) || fn==null)){
						// 削除指定(RECNUM)があった場合は**直前のレコード**で削除対象指定を確認する
						trxArray.add(object);
						prev = record;
						continue;
					}
					String prev_type = (String)prev.get("typ");
					String prev_dtyp = (String)prev.get("dtyp");
					String prev_fn = (String)prev.get("fn");
					// A RECNUM delete is kept only when the last kept record was not a RECNUM
					// delete on the same field.
					if(!"D".equals(prev_type) || !"RECNUM".equals(prev_dtyp) || !fn.equals(prev_fn)){
						// 連続ではない場合のみ削除対象とする
						trxArray.add(object);
						prev = record;
					}
				}


				for(Object object:trxArray) {
					if((object instanceof Map)==false){
						continue;
					}

					// 転送対象の行レコードを取得
					Map<String,Object> valueRecord = (Map<String,Object>)object;
					String type = (String)valueRecord.get("typ");

					// 全データ削除
					if("R".equals(type)){
						// Counts the records present before the clear as deleted.
						delNum += dataStore.size();
						deleteStore(storeConfig, dataStore);
					}

					// レコード削除
					if("D".equals(type)){
						// データを削除
						delNum += deleteRecord(dataStore, valueRecord);
					}

					// レコード追加・置換
					if("A".equals(type)){
						// データを追加
						insertRecord(dataStore, valueRecord);
						// Counted for every "A" record, whether writeData added a new key or
						// replaced an existing one.
						insNum++;
					}
				}

			}

			tm6 = System.currentTimeMillis();  // データ処理(追加・削除・置換)時間


			// データベース処理をコミット
			dataStore.commit();

			isProcessSuccess = true;  // 処理成功

		} catch (TimeoutException te) {
			// 指定した時間内に処理が完了しなかった場合

			isProcessTimeout = true;  // タイムアウト処理だった場合

		} catch (Exception ex) {

			// エラー処理

			// ロールバック
			try{ dataStore.rollback(); }catch(Exception ex2){}

			if(ex instanceof XCDataCommandTaskException) {
				System.out.println("XCDB TRXファイル読込エラー");
				System.out.println(((XCDataCommandTaskException)ex).getFilePath());
			}
			ex.printStackTrace();
			// Keeps the exception so its message can be added to the status text below.
			exception=ex;
		} finally {
			// データベースをクローズ
			try{ dataStore.close(); }catch(Exception ex2){}
		}

		// 経過時間算出
		long tm7 = System.currentTimeMillis();  // 処理完了時間
		long t1 = tm2-tm1;  // DBファイル取得時間
		long t3 = tm4-tm3;  // TRXファイル読込時間
		long t4 = tm5-tm4;  // データベースオープン時間
		long t5 = tm6-tm5;  // データ処理(追加・削除・置換)時間
		long t6 = tm7-tm6;  // コミット・クローズ時間
		// Only this total goes into the log; if the run failed before a checkpoint, that stamp
		// stays 0.
		long t9 = tm7-tm1;  // 合計時間

		// ログ出力
		StringBuilder sb = new StringBuilder();
		EnumLogResultType resultType = EnumLogResultType.SUCCESS;

		// The status is reset on success so the error, timeout or fatal flags left by an earlier
		// request are cleared.
		if(isProcessSuccess){
			sb.append("成功:");
			resultType = EnumLogResultType.SUCCESS;

			// ステータス情報保存
			status.setError(false);
			status.setTimeout(false);
			status.setFatal(false);

		}else{
			// ステータス情報保存
			status.setError(true);

			// ロックタイムアウトだった場合
			// 正常処理が出来なかった場合
			if(isProcessTimeout) {
				status.setTimeout(true);
				status.setFatal(false);
				status.setErrorMessage("DB登録処理でタイムアウトが発生しました。");

				sb.append("タイムアウト:");
				resultType = EnumLogResultType.ERROR_WORN;

			}else{
				status.setTimeout(false);
				status.setFatal(true);
				// For example, a bad key gives the fixed text followed by ":" and the message from
				// getBigDec.
				status.setErrorMessage("DB登録処理で予期せぬエラーが発生しました。"+(exception!=null?":"+exception.getMessage():""));

				sb.append("失敗:");
				resultType = EnumLogResultType.ERROR_FATAL;

			}
		}

		// For example "成功:追加[3 件] 削除[2 件] 時間[120 ms]".
		sb.append("追加["+insNum+" 件] 削除["+delNum+" 件] 時間["+t9+" ms]");
		// ログ保存
		AccessLogManager.addLog(EnumLogEventType.TYPE_DBM, resultType, config, vConfig, sb.toString());

		if(isProcessSuccess){
			// 転送ファイルを削除
			for(int i=0;i<fileArray.size();i++) {
				// Deletes every listed file, including empty and error-copied ones, from the last
				// name down to the first; a delete failure throws after the commit, and process()
				// then marks the request fatal.
				File file = fileArray.get(fileArray.size()-1-i).toFile();
				FileUtils.delete(file);
			}

		}

		return isProcessSuccess;
	}

	/**
	 * DBファイルをバックアップ処理する
	 * @param configUCd
	 * @param valueUCd
	 * @param dbmFile
	 * @return
	 * @throws Exception
	 */
	public static File backupDBFileXX(String configUCd, String valueUCd, File dbmFile) throws Exception {
		// =======================================
		// [STOCK]DBサブディレクトリへオリジナルをコピー
		// =======================================
		// 保存ルートディレクトリを読み込む
		XCAppManager appMng = XCAppManager.getInstance();
		String stockPath = appMng.getAppConfig("xciot.path.database.stock");
		File stockRootPath = new File(stockPath);

		// バックアップ日：
		long days =  ( System.currentTimeMillis() / 86400000L ) * 86400000L;
		File stockDaysPath = new File(stockRootPath, String.valueOf(days));
		File stockConfigPath = new File(stockDaysPath, configUCd);
		File stockValuePath = new File(stockConfigPath, valueUCd);
		File backupFile = new File(stockValuePath, dbmFile.getName());


		// コピーファイルが存在しない場合のみコピーする
		if(backupFile.exists() == false) {
			FileUtils.forceMkdirParent(backupFile);

			// バックアップするファイルが存在する場合のみ
			if(dbmFile.exists()) {
				// データベースをファイルコピー
				FileUtils.copyFile(dbmFile, backupFile);
			}
		}

		// Returns the value folder, not the copied file.
		return stockValuePath;
	}

	/**
	 * 全データ削除
	 * @param storeConfig
	 * @param dataStore
	 * @throws Exception
	 */
	private static void deleteStore(XCDataJsonStoreConfig storeConfig, XCDataJsonStore dataStore) throws Exception {
		dataStore.removeAll(storeConfig);
	}

	/**
	 * レコード削除
	 * - keyの有無で判定
	 * - keyが無い場合はフィールド名と値(dtypがRECNUMなら保持行数)で削除を実行
	 * @param dataStore
	 * @param valueRecord
	 * @throws Exception
	 */
	private static int deleteRecord(XCDataJsonStore dataStore, Map<String,Object> valueRecord) throws Exception {
		int deleteCount = 0;

		// キーデータを取得
		BigDecimal key = getBigDec(valueRecord.get("key"));
		String fieldName = (String)valueRecord.get("fn");
		Object fieldValue = valueRecord.get("fv");

		// A "key" takes precedence, and "fn"/"fv" are ignored when it is present.
		if(key!=null){
			// プライマリーキー指定がある場合は、そのキーのデータを削除する
			deleteCount += dataStore.removeData(key);

		}else{
			if(fieldName!=null){
				String deleteType = (String)valueRecord.get("dtyp");
				if("RECNUM".equals(deleteType)){
					// 保持する行レコード数を指定して、超過分を削除する

					// 対象フィールドのインデックスが無い場合は処理対象外
					String indexName = dataStore.getIndexName(new String[]{fieldName});
					// A field with no index deletes nothing, and 0 is returned.
					if(indexName!=null) {
						// 全データ件数からレコード指定数を除いたレコードを削除する
						long size = dataStore.getSizeIndex(indexName);
						// "fv" gives the number of rows to keep: size 120 with fv 100 gives
						// deleteNum 20, and the first 20 keys returned by
						// getIndexKeyMap(indexName, false, 0, 20) are removed.
						long limit = ((BigDecimal)fieldValue).longValue();	// 保持行数

						// 削除行数を算出
						long deleteNum = size - limit;
						if(deleteNum>0){
							// 先頭から削除行数分のキーを取得
							LinkedHashMap<BigDecimal,BigDecimal> keyMap = dataStore.getIndexKeyMap(indexName, false, 0, deleteNum);

							for(BigDecimal pKey:keyMap.keySet()){
								// 取得したキーのデータを削除する
								deleteCount += dataStore.removeData(pKey);
							}
						}
					}

				}else{
					// フィールド値に対して実行
					deleteCount += dataStore.removeData(fieldName, fieldValue);
				}
			}
		}

		// Sums what each removeData call reports; a record with neither key nor field name returns
		// 0.
		return deleteCount;
	}

	/**
	 * データを追加する。
	 * @param dataStore
	 * @param valueRecord
	 * @throws Exception
	 */
	private static void insertRecord(XCDataJsonStore dataStore, Map<String,Object> valueRecord) throws Exception {
		// キーデータを取得
		BigDecimal key = getBigDec(valueRecord.get("key"));
		// The key may be null when "key" is absent; it is passed on to writeData as it is.
		Object value = valueRecord.get("val");

		// データを書き込み
		dataStore.writeData(key, value);
	}

	/**
	 * Byte, Short, Integer and Long are widened to long, and BigDecimal and BigInteger are used
	 * directly; any other type, such as a String, throws, and this fails the whole request.
	 */
	private static BigDecimal getBigDec(Object value) throws Exception {
		if(value==null) {
			return null;
		}
		if(value instanceof Byte) {
			return BigDecimal.valueOf((long)((Byte)value).byteValue());
		}
		if(value instanceof Short) {
			return BigDecimal.valueOf((long)((Short)value).shortValue());
		}
		if(value instanceof Integer) {
			return BigDecimal.valueOf((long)((Integer)value).intValue());
		}
		if(value instanceof Long) {
			return BigDecimal.valueOf((long)((Long)value).longValue());
		}

		if(value instanceof BigDecimal) {
			return (BigDecimal)value;
		}
		if(value instanceof BigInteger) {
			return new BigDecimal((BigInteger)value);
		}

		throw new Exception(value+"はPrimaryKeyの形式が使用できない形式です。");
	}

	private static boolean isSaveErrorSkip() {
		XCConnectManager xccMng = XCConnectManager.getInstance();
		XCConnectConfig config = xccMng.readDataSaveConfig();

		//trxファイル読込時のエラー時データをエラーファイル格納-flg有効ならtrue
		// 設定が未保存(Sys7000で未保存)の場合はスキップしない
		String saveErrorSkipFlg = config == null ? null : config.getSaveErrorSkipFlg();
		// Only the exact value "1" turns skipping on; a missing config or flag turns it off.
		if(saveErrorSkipFlg!=null&& "1".equals(saveErrorSkipFlg)){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Copies to "<error dir>/<configUCd>/<valueUCd>/<jsonName>"; FileUtils.copyFile overwrites a
	 * file with the same name there, and the source is left in place.
	 */
	private static void errorFileCopy(String srcAbsolutePath,String configUCd,String valueUCd,String jsonName) throws IOException {
		XCAppManager appMng = XCAppManager.getInstance();

		//コピー先Fileを生成する
		String destPath = appMng.getAppConfig("xciot.path.error.database.trx");
		File destFile = new File( FileUtil.pathAppend(destPath, configUCd, valueUCd,jsonName));
		//コピー先親ディレクトリ存在しなかったら生成
		File destgParent = destFile.getParentFile();
		if( !destgParent.exists()) {
			FileUtils.forceMkdir(destgParent);
		}

		//コピー元File生成
		File srcFile = new File(srcAbsolutePath);

		// データをファイルコピー
		FileUtils.copyFile(srcFile, destFile);

	}
}
