/*
 * Shares one H2 MVStore per data file among callers in the same JVM and guards each file with its
 * own fair read-write lock. openDataStore finds or creates an XCStoreRecord for the file name and
 * calls openRead or openWrite on it. Each of these returns an XCDataStore that holds the lock it
 * took and the MVStore, and the caller must later pass it to closeDataStore. Readers reuse a
 * read-only store that the first of them opened, while a writer reopens the file with auto-commit
 * disabled. A per-record reference count decides when the store is closed, and records are never
 * removed from the map.
 */
package jp.co.sysarex.apl.common.dbm;

import java.nio.file.NoSuchFileException;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlException;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteProgressInterface;
import jp.co.sysarex.common.XCAppManager;

import org.h2.mvstore.MVStore;
import org.h2.mvstore.MVStoreException;

/**
 * このクラスは、H2データファイルを複数の処理から扱えるようにする処理です。
 * 同一のJVM上で同一のH2データファイルを使いたい場合、同じMVStoreインスタンスを使います。
 * ファイル毎に読み書きのロックを管理します。
 */
public class XCDataStoreManager {

	/**
	 * このクラスのインスタンスです
	 */
	private static XCDataStoreManager instance = null;

	/**
	 * 排他ロックを行うためのオブジェクトです
	 */
	private Object lockObject = new Object();

	/**
	 * FileStoreとそのロック処理を管理するためのマップ
	 */
	private HashMap<String, XCStoreRecord> dataStoreMap = new HashMap<String, XCStoreRecord>();

	/**
	 * このクラスは H2データファイルとそのロックを管理するための内部クラスです。
	 * 書き込みは排他ロック、読み出しは共有ロックで行い、
	 * 読み出し専用アクセス同士は同じMVStoreインスタンスを共有します。
	 * 参照カウントが0になった時点でMVStoreをクローズします。
	 */
	private static class XCStoreRecord {

		/**
		 * H2データベースファイルを開くクラス
		 */
		public MVStore dataStore = null;

		/**
		 * 取り扱うデータファイル名
		 */
		public String fileName = null;

		/**
		 * 排他ロックを行うためのオブジェクトです
		 */
		public Object lockObject = new Object();

		/**
		 * ReadWriteLockを管理するクラスです
		 */
		private ReadWriteLock readWriteLock = new ReentrantReadWriteLock(true);

		/**
		 * 参照カウントです。
		 */
		private AtomicInteger count = new AtomicInteger();

		/**
		 * コンストラクタです
		 *
		 * @param fileName 確認対象となる H2データファイルです。
		 */
		public XCStoreRecord(String fileName) {
			this.fileName = fileName;
			// The count covers readers and the writer alike, and close() shuts the MVStore only
			// when it falls back to 0.
			this.count.set(0);
		}

		/**
		 * Writeアクセスを行うためにH2データファイルを開きます。
		 * タイムアウト時間以内に呼び出しが終わらない場合TimeoutExceptionがスローされます。
		 *
		 * @param timeout タイムアウト時間 (ms)
		 * @param prgInterface プログレス処理I/F
		 * @return オープンした H2データファイルです。
		 * @throws Exception
		 */
		public XCDataStore openWrite(int timeout, XCSqlExecuteProgressInterface prgInterface) throws Exception {
			//まずロックを確立します
			Lock wLock = readWriteLock.writeLock();
			//排他ロックを設定します
			XCDataStore ds = new XCDataStore(fileName, wLock);
			// The lock is taken before the try block, so a failure here leaves the count
			// untouched; timeout is not passed to this call and bounds only the open loop below.
			ds.lock();

			try {
			//参照カウントを増やしておきます
			this.count.incrementAndGet();

			//ロックを取得して
			//JVM上で同じ名前のH2データファイルのインスタンスを複数もてないため先に
			//クローズ処理をして、autoCommitDisabledをアクティブにしてオープンします。
			synchronized(lockObject) {
				if (dataStore != null) {
					dataStore.close();
				}

				// Retries are bounded by wall-clock time: with timeout 1000 the open is retried
				// about every 10 ms until a second has passed, then TimeoutException is thrown.
				long expire = System.currentTimeMillis() + timeout;
				while( true ) {
					try {
						if (prgInterface != null) prgInterface.openStoreWait();

						dataStore = new MVStore.Builder()
								.fileName(fileName)
								.autoCommitDisabled()
					            .open();

						//オープンした場合はループを抜ける
						break;

					} catch(MVStoreException ex) {
						ex.printStackTrace();

						//ファイル破損エラー
						if (ex.getErrorCode() == 6) {
							// Error code 6 ends the retries at once with an XCSqlException
							// carrying the user message, instead of waiting out the timeout.
							throw new XCSqlException("ファイルが破損しています。データは消えますが削除してから再度トライしてください。");
						}

						if (expire <= System.currentTimeMillis()) {
							throw new TimeoutException();
						}

						try {
							// An interrupt only cuts the 10 ms sleep short; the loop keeps
							// retrying and the interrupt status is not restored.
							Thread.sleep(10);
						} catch (InterruptedException e) {}
					}
				}
			}

			} catch(Exception ex) {
				// A failed open undoes the count increment and releases the write lock, as openRead does.
				close(ds); //処理失敗時に終了処理して抜ける
				throw ex;
			}

			//処理結果を設定
			ds.setDataStore(dataStore);
			return ds;
		}

		/**
		 * Readアクセスを行うためにH2データファイルを開きます。
		 * タイムアウト時間以内に呼び出しが終わらない場合 TimeoutException
		 * がスローされます。
		 *
		 * @param timeout タイムアウト時間 (ms)
		 * @param prgInterface プログレス処理I/F
		 * @return オープンした H2データファイルです。
		 * @throws Exception
		 */
		public XCDataStore openRead(int timeout, XCSqlExecuteProgressInterface prgInterface) throws Exception {
			//まずロックを確立します
			Lock rLock = readWriteLock.readLock();

			//共有ロックを設定します
			XCDataStore ds = new XCDataStore(fileName, rLock);
			// hasLock separates a failed lock attempt from a failure after it; only in the latter
			// case were the lock and count taken, so only then may close(ds) undo them.
			boolean hasLock = false;
			try {
				ds.tryLock(timeout);
				hasLock = true;

				//参照カウントを増やしておきます
				this.count.incrementAndGet();

				//ロックを取得して
				//まだ開かれていない場合のみ読み出し専用でオープンします。
				synchronized(lockObject) {
					// A store already open is shared as it is; only a reader that finds no open
					// store opens the file, read-only.
					if (dataStore == null) {
						long expire = System.currentTimeMillis() + timeout;
						while( true ) {
							try {
								if (prgInterface != null) prgInterface.openStoreWait();

								dataStore = new MVStore.Builder()
										.fileName(fileName)
										.readOnly()
							            .open();

								//オープンした場合はループを抜ける
								break;

							} catch(MVStoreException ex) {
								//ファイルが存在していない場合例外が発生する
								if (ex.getCause() instanceof NoSuchFileException) {
									// A missing file ends the retries at once with an
									// XCSqlException instead of waiting out the timeout.
									throw new XCSqlException("データファイルが見つかりません。保存設定が正しいか確認してください。");
								}

								if (expire <= System.currentTimeMillis()) {
									throw new TimeoutException();
								}

								try {
									Thread.sleep(10);
								} catch (InterruptedException e) {}
							}
						}
					}
				}

				//処理結果を設定
				ds.setDataStore(dataStore);

			} catch(Exception ex) {
				if (hasLock) {
					close(ds); //処理失敗時に終了処理して抜ける
				}

				throw ex;
			}

			return ds;
		}

		/**
		 * XCDataStoreで開いたDataStoreを閉じます。
		 * 参照カウンタが0になったらMVStoreをクローズします。
		 * 更新用に開いていて猶予時間が設定されている場合は
		 * コンパクション処理を行ってクローズします。
		 */
		public void close(XCDataStore ds) {
			try {
				//排他ロックを取得して
				synchronized(lockObject) {
				//カウントを減らして、
				int remaining = this.count.decrementAndGet();
				//参照がなくなったらクローズをする
				if (remaining == 0 && dataStore != null) {

					// The compaction allowance in ms comes from the app config and is 0 if unset;
					// 0 or a read-only store closes at once, and any other value lets MVStore
					// compact for up to that long before closing.
					XCAppManager appMng = XCAppManager.getInstance();
					int allowedCompactionTime = appMng.getIntAppConfig("xciot.database.close.allowedCompactionTime", 0);

					if (allowedCompactionTime == 0) {
						//即時クローズ
						dataStore.close();

					} else if (dataStore.isReadOnly()) {
						//ROの場合はそのまま終了
						dataStore.close();

					} else {
						//指定時間コンパクションを行ってからクローズ
						dataStore.close(allowedCompactionTime);
					}

					dataStore = null;
				}
				}

			} finally {
				// The unlock sits in finally so the lock is freed even if closing the MVStore
				// throws.
				ds.unlock();
			}
		}

	}

	/**
	 * 固定コンストラクタです
	 */
	private XCDataStoreManager() {
	}

	/**
	 * インスタンスを生成します。
	 * 呼び出す度に新しいインスタンスで置き換えます。
	 */
	public static void init() {
		// Each call replaces the singleton with an empty map, so records held by the previous
		// instance are no longer reachable through getInstance.
		instance = new XCDataStoreManager();
	}

	/**
	 * インスタンスを返却します
	 * @return インスタンス
	 */
	public static XCDataStoreManager getInstance() {
		// Returns null until init has run.
		return instance;
	}

	/**
	 * 指定されたファイル名のデータストアを開きます。
	 * まず扱うファイルのレコードを取得または登録し、
	 * 読み出し専用か読み書きかを選択して開きます。
	 *
	 * @param fileName データファイル名
	 * @param timeout データストアが正常にオープンするまでの時間
	 * @param isReadOnly 読み出し専用アクセスの場合true
	 * @param prgInterface H2仮想テーブルのプログレス処理
	 * @return 内部のデータストアとロック機能を持ったクラスを返します。
	 * @throws Exception 失敗時発生
	 */
	public XCDataStore openDataStore(String fileName, int timeout, boolean isReadOnly, XCSqlExecuteProgressInterface prgInterface) throws Exception {
		//対象となるストレージレコードがなければ登録処理を行う
		//内部でロック制御を行う事になる
		XCStoreRecord record = null;
		// The manager lock covers only the map lookup and insert; the blocking open runs outside
		// it, so a slow open of one file does not stall callers of other files.
		synchronized(lockObject) {
			record = dataStoreMap.get(fileName);
			if (record == null) {
				record = new XCStoreRecord(fileName);
				dataStoreMap.put(fileName, record);
			}
		}

		XCDataStore ds = null;
		if (isReadOnly) {
			ds = record.openRead(timeout, prgInterface);

		} else {
			ds = record.openWrite(timeout, prgInterface);
		}

		return ds;
	}

	/**
	 * 指定されたデータストアをクローズします。
	 * @param ds データストア
	 */
	public void closeDataStore(XCDataStore ds) {
		XCStoreRecord record = null;

		if (ds != null) {
			//このレコードを削除する事はありません。
			synchronized(lockObject) {
				// The record is found again by the file name kept in ds, so a later open of the
				// same file reuses the same lock and count.
				record = dataStoreMap.get(ds.fileName);
			}

			record.close(ds);
		}
	}

}
