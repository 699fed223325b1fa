/*
 * Runs caller-supplied work while holding a two-level lock. The first level is a
 * ReentrantReadWriteLock inside this JVM, and the second is an OS file lock on a lock file, so
 * threads and other processes are serialized on the same path. The singleton maps each file-name
 * string to an XCFileLock entry. exclusiveLock, sharedLock and tryLock look up or create that
 * entry under lockObject and then delegate to it. Each entry tracks its in-flight callers and an
 * expiry time, and a scheduled cleanup task drops entries that are unused and past expiry. The
 * remaining static members are a test harness that starts reader and writer threads and logs to
 * files in the working directory.
 */
package jp.co.sysarex.apl.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.AccessDeniedException;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.co.sysarex.common.XCAppManager;

import org.apache.commons.io.FileUtils;

/**
 * 排他、共有ロックマネージャ
 */
public class XCFileLockManager {

    /**
     * 排他処理用インターフェース
     */
    public static interface XCFileLockProcessInterface {
        /**
         * The returned object is what exclusiveLock and sharedLock hand back to their caller, cast
         * to the caller's type T; an exception thrown here propagates out of those methods.
         */
        Object process() throws Exception;
    }

    /**
     * 排他処理用スーパークラス
     */
    public static abstract class XCFileLockProcess {
        /**
         * 排他処理用インターフェース
         */
        public abstract void process() throws Exception;
    }

    /**
     * Created eagerly when the class is loaded, and its constructor starts the cleanup scheduler,
     * so the first use of the class also starts that background thread.
     */
    private static XCFileLockManager instance = new XCFileLockManager();

    /**
     * Keyed by the exact string callers pass, so a relative and an absolute name for the same file
     * get separate entries and separate in-JVM locks; read and changed only inside
     * synchronized(lockObject).
     */
    private HashMap<String, XCFileLock> lockMap = new HashMap<>();
    private Object lockObject = new Object();

    /**
     * Exclusive upper bound for the byte offset handed to shared locks; offsets cycle 1, 2, ...,
     * 8191, 0, 1, ...
     */
    private static final long maxReadLockPos = 8192;

    /**
     * The part of the runtime MXBean name before the first '@'; used only in test output and log
     * rows.
     */
    private static final String PID;

    static {
        // プロセスIDを取得
        PID = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
    }

    /**
     * ロックファイルクラス
     */
    private static class XCFileLock {
        /**
         * Number of callers currently waiting in or running a lock method of this entry; the
         * cleanup task drops an entry only when this is zero or less.
         */
        private AtomicLong useCount = new AtomicLong(0);
        /**
         * Last shared-lock offset handed out; changed only under this entry's lockObject.
         */
        private long readLockPosition = 0;
        /**
         * Epoch milliseconds after which this entry may be removed, once it is also unused.
         */
        private long expire = 0L;
        private Object lockObject = new Object();

        private File lockFile = null;

        /**
         * In-JVM gate taken before the file lock: a writer excludes other writers and readers in
         * this process, while the file lock handles other processes.
         */
        private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
        /**
         * Thread that last acquired the whole-file lock; together with isWriteLock it lets a
         * nested call from that same thread skip reopening and relocking the file.
         */
        private transient java.lang.Thread exclusiveOwnerThread = null;

        /**
         * True only while an exclusive callback is running on this entry.
         */
        private boolean isWriteLock = false;
        /**
         * Set while a shared callback is running.
         */
        private boolean isReadLock = false;

        public XCFileLock(File lockFile) {
            this.lockFile = lockFile;
        }

        /**
         * A timeout of 0 (wait without limit) gets a 3000 ms grace period. For example, timeout
         * 12000 called at time 1000 gives expire 13000, and timeout 0 at time 1000 gives 4000.
         */
        public long updateExpire(int timeout) {
            expire = System.currentTimeMillis() + (timeout == 0 ? 3000 : timeout);
            return expire;
        }

        /**
         * Both conditions are needed so that an entry someone is still waiting on is never
         * removed, even after its expiry time has passed.
         */
        public boolean isExpireTimeout() {
            if (getUseCount() <= 0 && expire <= System.currentTimeMillis()) {
                return true;
            }
            return false;
        }

        /**
         * 使用カウンタの値を取得します。
         * @return カウンタ値
         */
        public long getUseCount() {
            return useCount.longValue();
        }

        /**
         * 参照読み込み位置を取得します。
         * @return 参照読み込み位置
         */
        public long getReadLockPosition() {
            // Each call advances the offset by one and wraps at maxReadLockPos, so after 8191 the
            // next value is 0. Concurrent readers in this JVM therefore lock different bytes,
            // because the JVM refuses overlapping locks on the same file even when they are
            // shared.
            synchronized (lockObject) {
                readLockPosition++;
                if (readLockPosition >= maxReadLockPos) {
                    readLockPosition = 0;
                }
            }
            return readLockPosition;
        }

        /**
         * ロックファイルのロックを （排他ロック）して処理を実行します。
         * @param timeout タイムアウト時間(ミリ秒)
         * @param process 排他ロック中に実行する処理のインターフェース
         * @return 処理結果のオブジェクト
         * @throws Exception 実行時の例外
         */
        public Object exclusiveLock(boolean isLockFileDelete, int timeout, XCFileLockProcessInterface process) throws Exception {

            // Raised before waiting, so the cleanup task cannot drop this entry while this thread
            // is blocked on the lock.
            useCount.incrementAndGet();
            updateExpire(timeout);

            Object result = null;
            boolean hasLock = false;

            Lock wlock = this.readWriteLock.writeLock();

            // A timeout of -1 means a single attempt without waiting. The file-lock deadlines
            // computed below then already lie in the past, so one refused file-lock attempt also
            // ends in a TimeoutException.
            if (timeout == -1 && !wlock.tryLock()) {
                throw new TimeoutException();
            }

            // A positive timeout bounds the wait for the in-JVM write lock; for example, 12000
            // waits up to 12 s.
            if (timeout != 0 && timeout != -1 && !wlock.tryLock(timeout, TimeUnit.MILLISECONDS)) {
                throw new TimeoutException();
            }
            // A timeout of 0 blocks until the write lock is free.
            if (timeout == 0) {
                wlock.lock();
            }

            // Marks that the finally block below must release the write lock.
            hasLock = true;

            // Creates missing parent directories. Any failure here is swallowed, so a missing
            // directory shows up later as an exception from FileChannel.open.
            try {
                File parentFile = lockFile.getParentFile();
                if (!parentFile.exists()) {
                    FileUtils.forceMkdir(parentFile);
                }
            } catch (Exception e) {
            }

            // DELETE_ON_CLOSE is added only when the caller asks for it and this is not a nested
            // call by the owning thread. In that case the lock file is removed when this channel
            // closes after the callback.
            StandardOpenOption[] options = new StandardOpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.WRITE };
            if (isLockFileDelete && (!this.isWriteLock || Thread.currentThread() != this.exclusiveOwnerThread)) {
                options = new StandardOpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.DELETE_ON_CLOSE };
            }

            try {

                // If this thread is already inside its own exclusive callback on this entry, it
                // already holds the reentrant write lock and the whole-file lock. A second
                // whole-file tryLock would then overlap in this JVM and keep failing until
                // timeout, so the else branch runs the callback directly.
                if (!this.isWriteLock || Thread.currentThread() != this.exclusiveOwnerThread) {

                    // Deadline for retrying the open when it fails with AccessDeniedException;
                    // with timeout 0 the check below skips the deadline and these retries never
                    // end by timeout.
                    long openExpire = System.currentTimeMillis() + timeout;
                    while (true) {
                        try (FileChannel fc = FileChannel.open(lockFile.toPath(), options)) {

                            // Deadline for retrying the file lock once the channel is open; for
                            // example, timeout 12000 allows about 12 s of attempts.
                            long expire = System.currentTimeMillis() + timeout;

                            while (true) {
                                updateExpire(timeout);

                                // The no-argument tryLock requests an exclusive lock over the
                                // whole file, so it overlaps every one-byte shared region. It
                                // returns null when another process holds a conflicting lock, and
                                // try-with-resources releases it after the callback.
                                try (FileLock flock = fc.tryLock()) {
                                    if (flock != null) {
                                        // Owner and flag are set before the callback so that
                                        // nested calls from inside it take the direct path.
                                        this.exclusiveOwnerThread = java.lang.Thread.currentThread();
                                        this.isWriteLock = true;
                                        try {
                                            result = process.process();
                                        } finally {
                                            // Cleared even if the callback throws.
                                            // exclusiveOwnerThread is left set, which is harmless
                                            // because the nested-call test requires both values.
                                            this.isWriteLock = false;
                                        }
                                        break;
                                    }
                                } catch (OverlappingFileLockException e) {
                                }
                                // Reached when the lock was refused, or when
                                // OverlappingFileLockException showed that another channel in this
                                // JVM holds an overlapping lock; both cases retry until the
                                // deadline.
                                if (expire <= System.currentTimeMillis()) {
                                    // タイムアウト処理
                                    throw new TimeoutException();
                                }

                                // Random back-off of 5 to 14 ms: Math.random()*10 truncates to 0
                                // through 9, which staggers competing threads and processes.
                                java.lang.Thread.sleep(5 + (int) (Math.random() * 10));
                            }
                            // 処理完了
                            break;
                        } catch (AccessDeniedException e) {

                            // A failed open is retried after a short pause; with a non-zero
                            // timeout it gives up once openExpire passes.
                            if (timeout != 0 && openExpire <= System.currentTimeMillis()) {
                                throw new TimeoutException();
                            }
                            java.lang.Thread.sleep(5 + (int) (Math.random() * 10));

                        } catch (Exception e) {
                            // Other errors, including TimeoutException and exceptions from the
                            // callback, propagate after try-with-resources has closed the channel.
                            throw e;
                        }
                    }

                } else {
                    // Nested exclusive call by the owning thread: the outer call already holds
                    // both locks.
                    updateExpire(timeout);
                    result = process.process();
                }

            } finally {
                // Runs after the channel and file lock are closed, so other processes can lock the
                // file before the next thread in this JVM gets the write lock.
                if (hasLock)
                    wlock.unlock();
                useCount.decrementAndGet();
            }

            // Pushes the expiry forward from the end of the work, so the entry survives at least
            // timeout, or 3000 ms for 0, after its last use.
            updateExpire(timeout);
            return result;
        }

        /**
         * ロックファイルのロックを （共有ロック）して処理を実行します。
         * @param timeout タイムアウト時間(ミリ秒)
         * @param process 排他ロック中に実行する処理のインターフェース
         * @return 処理結果のオブジェクト
         * @throws Exception 実行時の例外
         */
        public Object sharedLock(boolean isLockFileDelete, int timeout, XCFileLockProcessInterface process) throws Exception {

            // Raised first for the same reason as in exclusiveLock: the entry must not be cleaned
            // up while this thread waits.
            useCount.incrementAndGet();

            Object result = null;
            boolean hasLock = false;

            Lock rlock = this.readWriteLock.readLock();
            updateExpire(timeout);

            // Positive timeouts bound the wait. The read lock is shared with other readers but
            // waits behind another thread's write lock. A thread that itself holds the write lock
            // can still take the read lock, which nested calls rely on.
            if (timeout != 0 && !rlock.tryLock(timeout, TimeUnit.MILLISECONDS)) {
                throw new TimeoutException();
            }
            if (timeout == 0) {
                rlock.lock();
            }

            hasLock = true;

            try {
                File parentFile = lockFile.getParentFile();
                if (!parentFile.exists()) {
                    FileUtils.forceMkdir(parentFile);
                }
            } catch (Exception e) {
            }

            // READ is required here because a shared file lock needs a channel opened for reading.
            StandardOpenOption[] options = new StandardOpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE };
            if (isLockFileDelete && (!this.isWriteLock || Thread.currentThread() != this.exclusiveOwnerThread)) {
                options = new StandardOpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.DELETE_ON_CLOSE };
            }

            try {

                // Inside the same thread's exclusive callback the whole-file lock is already held,
                // and a shared region lock would overlap it in this JVM. The callback therefore
                // runs directly.
                if (!this.isWriteLock || (Thread.currentThread() != this.exclusiveOwnerThread)) {
                    // Each shared call gets its own offset, so up to 8191 readers in this JVM can
                    // hold distinct one-byte locks at once, while any whole-file exclusive lock
                    // overlaps all of them.
                    long position = getReadLockPosition();

                    int errorCount = 0;
                    long openExpire = System.currentTimeMillis() + timeout;
                    while (true) {
                        try (FileChannel fc = FileChannel.open(lockFile.toPath(), options)) {
                            long expire = System.currentTimeMillis() + timeout;
                            while (true) {
                                updateExpire(timeout);
                                // Requests a shared lock on one byte at the chosen offset. The
                                // byte may lie beyond the end of the file, which file locks allow.
                                try (FileLock flock = fc.tryLock(position, 1, true)) {
                                    if (flock != null) {
                                        this.isReadLock = true;
                                        try {
                                            result = process.process();
                                        } finally {
                                            this.isReadLock = false;
                                        }
                                        break;
                                    }
                                } catch (OverlappingFileLockException e) {
                                }
                                // Reached when the region was refused or overlapped a lock held
                                // elsewhere in this JVM; the call gives up once expire passes.
                                if (expire <= System.currentTimeMillis()) {
                                    // タイムアウト処理
                                    throw new TimeoutException();
                                }

                                java.lang.Thread.sleep(5 + (int) (Math.random() * 10));
                            }
                            // 処理完了
                            break;
                        } catch (AccessDeniedException e) {
                            errorCount++;
                            // Open failures are retried like in exclusiveLock; a non-zero timeout
                            // stops the retries at openExpire.
                            if (timeout != 0 && openExpire <= System.currentTimeMillis()) {
                                throw new TimeoutException();
                            }
                            java.lang.Thread.sleep(5 + (int) (Math.random() * 10));

                        } catch (Exception e) {
                            throw e;
                        }
                    }

                } else {
                    // Nested shared call by the thread that holds the exclusive lock.
                    updateExpire(timeout);
                    result = process.process();
                }

            } finally {
                // Released only after the channel is closed, which also deletes the file when
                // DELETE_ON_CLOSE was used.
                if (hasLock)
                    rlock.unlock();
                useCount.decrementAndGet();
            }

            // Keeps the entry alive for the grace period after the last reader finishes.
            updateExpire(timeout);
            return result;
        }

        /**
         * ロックファイルのロックを （排他ロック）して処理を実行します。
         * @param process 排他ロック中に実行する処理
         * @return ロックを取得できた場合 true
         * @throws Exception 実行時の例外
         */
        public boolean tryLock(XCFileLockProcess process) throws Exception {

            // Makes a single non-waiting attempt at each level. It opens and creates the file with
            // DELETE_ON_CLOSE before trying the in-JVM write lock, then tries the whole-file lock,
            // and runs the callback only if both succeed.
            useCount.incrementAndGet();

            boolean result = false;
            boolean hasLock = false;

            Lock wlock = this.readWriteLock.writeLock();

            try (FileChannel fc = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.DELETE_ON_CLOSE)) {
                if (wlock.tryLock()) {
                    hasLock = true;
                    try (FileLock flock = fc.tryLock()) {
                        if (flock != null) {
                            result = true;
                            process.process();
                        }
                    }
                } else {
                    // Another thread in this JVM holds the read or write lock, so no wait is
                    // attempted.
                    return false;
                }
            } finally {
                if (hasLock) {
                    // After the channel has closed, the write lock is held for another 5 to 24 ms
                    // (Math.random()*20 truncates to 0 through 19) before other threads may enter.
                    java.lang.Thread.sleep(5 + (int) (Math.random() * 20));
                    wlock.unlock();
                }
                useCount.decrementAndGet();
            }

            return result;
        }

        /**
         * ロックファイルのロックを （排他ロック）して処理を実行します。
         * @param process 排他ロック中に実行する処理
         * @return ロックを取得できた場合 true
         * @throws Exception 実行時の例外
         */
        public boolean tryWriteLock(XCFileLockProcess process) throws Exception {

            // Makes one attempt without waiting and returns false at once if any thread in this
            // JVM holds the read or write lock. Returns true only when the file lock was also
            // obtained; an exception from the callback propagates after cleanup.
            boolean result = false;
            boolean hasLock = false;

            Lock wlock = this.readWriteLock.writeLock();
            try {
                if (wlock.tryLock()) {

                    hasLock = true;

                    FileOutputStream fs = null;
                    FileChannel fc = null;
                    FileLock flock = null;

                    try {
                        // FileOutputStream creates the file, or truncates an existing one to zero
                        // length; the file is not deleted afterwards.
                        fs = new FileOutputStream(lockFile);
                        fc = fs.getChannel();
                        try {
                            // Whole-file exclusive lock; null means another process holds a
                            // conflicting lock, and the method then returns false.
                            flock = fc.tryLock();
                            if (flock != null) {
                                result = true;
                                process.process();
                            }
                        } catch (Exception e) {
                            throw e;
                        } finally {
                            // The file lock is released before its channel and stream are closed.
                            if (flock != null)
                                flock.release();
                        }
                    } catch (Exception e) {
                        throw e;
                    } finally {
                        // Errors while closing are ignored so that they neither replace an
                        // exception from the callback nor skip the unlock below.
                        if (fc != null) {
                            try {
                                fc.close();
                            } catch (Exception e) {
                            }
                        }
                        if (fs != null) {
                            try {
                                fs.close();
                            } catch (Exception e) {
                            }
                        }
                        fc = null;
                        fs = null;
                    }
                } else {
                    return false;
                }
            } finally {
                if (hasLock)
                    wlock.unlock();
            }

            return result;
        }
    }

    /**
     * 外部からの生成不可
     */
    private XCFileLockManager() {
        // Field initializers, including processThreadFactory and process, run before this
        // constructor body even though they are declared after it, so both are ready here.
        executor = Executors.newScheduledThreadPool(1, this.processThreadFactory);
        // The first cleanup runs after 500 ms, and each later run starts 3 s after the previous
        // one ends.
        executor.scheduleWithFixedDelay(this.process, 500, 3 * 1000, TimeUnit.MILLISECONDS);
    }

    public static XCFileLockManager getInstance() {
        return instance;
    }

    /**
     * Executors.defaultThreadFactory makes non-daemon threads, so the scheduler keeps the JVM
     * alive until this is called or System.exit runs. Waits up to 1 s for a running cleanup, then
     * interrupts it.
     */
    public void shutdown() {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(1 * 1000, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
            }
        } catch (java.lang.InterruptedException e) {
            executor.shutdownNow();
        }
    }

    private ScheduledExecutorService executor = null;
    private XCFileLockCleanupSchedule process = new XCFileLockCleanupSchedule();

    /**
     * Wraps the default factory only to give scheduler threads readable names.
     */
    private ThreadFactory processThreadFactory = new ThreadFactory() {

        private ThreadFactory defaultFactory = Executors.defaultThreadFactory();
        private Long threadNo = 0l;

        @Override
        public Thread newThread(Runnable run) {
            Thread thread = defaultFactory.newThread(run);
            synchronized (threadNo) {
                threadNo++;
            }
            // The first thread created is named XCFLckSchTH[1].
            thread.setName(new StringBuilder("XCFLckSchTH[").append(threadNo).append("]").toString());
            return thread;
        }
    };

    /**
     * ロックファイルのロックを （排他ロック）して処理を実行します。
     * @param timeout タイムアウト時間(ミリ秒)
     * @param process 排他ロック中に実行する処理のインターフェース
     * @return 処理結果のオブジェクト
     * @throws Exception 実行時の例外
     */
    public <T> T exclusiveLock(String fileName, boolean isLockFileDelete, int timeout, XCFileLockProcessInterface process) throws Exception {

        XCFileLock lock = null;

        // Lookup and creation share the monitor with the cleanup task, so an entry is never
        // created twice or removed mid-lookup.
        synchronized (lockObject) {

            lock = lockMap.get(fileName);
            if (lock == null) {
                lock = new XCFileLock(new File(fileName));
                lockMap.put(fileName, lock);
            }
            // Refreshed while still holding the monitor. The entry's use count is only raised
            // later, inside lock.exclusiveLock, so until then this expiry is what keeps the
            // cleanup task from dropping it.
            lock.updateExpire(timeout);
        }

        // Unchecked cast: if T does not match the callback's result type, the ClassCastException
        // is raised at the caller's assignment.
        return (T) lock.exclusiveLock(isLockFileDelete, timeout, process);
    }

    /**
     * ロックファイルのロックを （共有ロック）して処理を実行します。
     * @param timeout タイムアウト時間(ミリ秒)
     * @param process 排他ロック中に実行する処理のインターフェース
     * @return 処理結果のオブジェクト
     * @throws Exception 実行時の例外
     */
    public <T> T sharedLock(String fileName, boolean isLockFileDelete, int timeout, XCFileLockProcessInterface process) throws Exception {

        XCFileLock lock = null;

        synchronized (lockObject) {

            lock = lockMap.get(fileName);
            if (lock == null) {
                lock = new XCFileLock(new File(fileName));
                lockMap.put(fileName, lock);
            }
            // As in exclusiveLock, this keeps the cleanup thread from dropping the entry before
            // lock.sharedLock raises its use count.
            lock.updateExpire(timeout);
        }

        // The callback's result is passed back through the same unchecked cast as in
        // exclusiveLock.
        return (T) lock.sharedLock(isLockFileDelete, timeout, process);
    }

    /**
     * ロックファイルのロックを （排他ロック）して処理を実行します。
     * @param process 排他ロック中に実行する処理
     * @return ロックを取得できた場合 true
     * @throws Exception 実行時の例外
     */
    public boolean tryLock(String fileName, XCFileLockProcess process) throws Exception {

        XCFileLock lock = null;

        synchronized (lockObject) {

            // Unlike the other entry points, this does not refresh the expiry before delegating.
            lock = lockMap.get(fileName);
            if (lock == null) {
                lock = new XCFileLock(new File(fileName));
                lockMap.put(fileName, lock);
            }
        }

        // Delegates to tryWriteLock, which makes one attempt and returns false instead of waiting.
        return lock.tryWriteLock(process);
    }

    /**
     * システムで用意された一時フォルダパス上でファイルパスを作成します。
     * @param filePath ファイルパス
     * @return ロックファイルパス
     */
    public static String SystemTempLockFilePath(String filePath) {
        XCAppManager appManager = XCAppManager.getInstance();

        // The lock folder comes from webfw.path.templock, falling back to webfw.upload.temp when
        // that key is absent.
        String tempFld = appManager.getAppConfig("webfw.path.templock");
        if (tempFld == null) {
            tempFld = appManager.getAppConfig("webfw.upload.temp");
        }

        // Replaces backslash, slash, colon, * ? " < > and | with underscores so the whole path
        // becomes a single file name; for example, "C:/data/a.txt" becomes "C__data_a.txt".
        String path = filePath.replaceAll("[\\\\/:*?\"<>|]", "_");
        return LockFilePath(tempFld, path);
    }

    /**
     * 一時フォルダパス上でファイルパスを作成します。
     * @param filePath ファイルパス
     * @return ロックファイルパス
     */
    public static String LockFilePath(String folderPath, String filePath) {
        // When folderPath is null, File builds the path from filePath alone, and getAbsolutePath
        // resolves it against the working directory.
        return new File(folderPath, filePath).getAbsolutePath();
    }

    /**
     * ロックチェック処理
     */
    private class XCFileLockCleanupSchedule implements Runnable {

        /**
         * Exceptions are swallowed because a task that throws would stop all later runs of a
         * fixed-delay schedule.
         */
        public void run() {

            try {
                process();
            } catch (Exception e) {
            }

        }

        public void process() throws Exception {

            // Candidates are collected under the monitor, then each one is rechecked under the
            // monitor before removal, because a caller may have started using the entry in
            // between. The loop stops once the list exceeds 100, so one run handles at most 101
            // keys and later runs take the rest.
            ArrayList<String> removeArray = new ArrayList<String>();

            synchronized (lockObject) {
                for (String key : lockMap.keySet()) {
                    XCFileLock lock = lockMap.get(key);
                    if (!lock.isExpireTimeout())
                        continue;
                    removeArray.add(key);
                    // ロック情報のクリアは １回の実行で 100件程度まで
                    if (removeArray.size() > 100)
                        break;
                }
            }

            for (String key : removeArray) {
                synchronized (lockObject) {
                    XCFileLock lock = lockMap.get(key);
                    if (!lock.isExpireTimeout())
                        continue;
                    // Only the map entry is dropped; a later call for the same name creates a
                    // fresh XCFileLock.
                    lockMap.remove(key);
                }
            }

        }

    }

    /**
     * Test thread that takes a shared or exclusive lock on "lock.lock" in the working directory,
     * with a 12 s timeout and delete-on-close, and logs its progress to stdout, logout.txt and
     * logout.csv.
     */
    public static class AThread extends java.lang.Thread {
        /**
         * Computed the same way as the outer PID.
         */
        static final String PID = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        private String name = null;
        private boolean isSharedLock = false;
        private int pos = 0;

        public AThread(String name, int pos, boolean isSharedLock) {
            this.name = name;
            this.pos = pos;
            this.isSharedLock = isSharedLock;
        }

        @Override
        public void run() {

            try {
                System.out.println(name + "_" + "■AThread_S");
                logWriteOut(name + "_" + "■AThread_S" + "\n");
                logWriteOutCsv(name, "スレッド開始（ウエイト,ロック開始）" + "\n");

                XCFileLockManager lockMng = XCFileLockManager.getInstance();

                if (isSharedLock) {// 読み込み
                    // The reader callback reads loglog.txt, including a 2 s pause, so the shared
                    // lock is held for at least that long.
                    lockMng.sharedLock("lock.lock", true, 12000, () ->{
                        System.out.println(name + "_" + "S");
                        logWriteOut(name + "_" + "S" + "\n");
                        logWriteOutCsv(name, "処理開始（読み込み）" + "\n");
                        // 読み込み処理
                        logRead();
                        System.out.println(name + "_" + "E");
                        logWriteOut(name + "_" + "E" + "\n");
                        logWriteOutCsv(name, "処理終了（読み込み）" + "\n");
                        return null;
                    });
                } else {// 書き込み
                    // The writer callback appends "-WS::name-" to loglog.txt and pauses 2 s while
                    // holding the exclusive lock.
                    lockMng.exclusiveLock("lock.lock", true, 12000, () ->{
                        System.out.println(name + "_" + "S");
                        logWriteOut(name + "_" + "S" + "\n");
                        logWriteOutCsv(name, "処理開始（書き込み）" + "\n");
                        // 書き込み処理
                        logWrite("-WS::" + name + "-");
                        System.out.println(name + "_" + "E" + "\n");
                        logWriteOut(name + "_" + "E" + "\n");
                        logWriteOutCsv(name, "処理終了（書き込み）" + "\n");
                        return null;
                    });
                }
                System.out.println(name + "_" + "□AThread_E");
                logWriteOut(name + "_" + "■AThread_E" + "\n");
                logWriteOutCsv(name, "スレッド終了" + "\n");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Arguments come in pairs: a thread name whose first letter chooses reader (R) or writer (W),
     * then the milliseconds to sleep before the next pair. For example, "R1 500 W1 0" starts
     * reader R1, waits 500 ms, then starts writer W1.
     */
    public static void main(String[] args) throws Exception {

        System.out.println("args =[" + args.length + "]" + "\n");
        String astring = "";
        String wmsg = "";
        AThread Thexe[] = new AThread[5];
        logWriteOutCsv("XXX", "プログラム開始" + "\n");

        // ＜＜＜＜＜＜＜＜＜＜＜スレッド生成＞＞＞＞＞＞＞＞＞＞＞＞
        for (int i = 0; i < args.length; i = i + 2) {
            // The first character of the name; a name that is empty makes substring throw.
            astring = args[i].substring(0, 1);
            System.out.println("astring=" + astring);
            if (astring.equals("R")) {
                // Every pair gets a thread, but one whose name starts with neither R nor W is
                // created as a writer and never started by the loop below.
                Thexe[i / 2] = new AThread(args[i], i / 2, true);
            } else {
                Thexe[i / 2] = new AThread(args[i], i / 2, false);
            }
        }

        for (int i = 0; i < args.length; i = i + 2) {
            astring = args[i].substring(0, 1);
            System.out.println("astring=" + astring);
            if (astring.equals("R")) {
                wmsg = "args[" + i + "]" + args[i] + ": READ";
                System.out.println(wmsg);
                logWriteOut(wmsg + "\n");// 結果ファイル出力

                logWriteOutCsv(args[i], "呼び出し開始 args[i]=" + i + "]" + "\n");
                Thexe[i / 2].start();
                logWriteOutCsv(args[i], "呼び出し終了" + "\n");
            } else if (astring.equals("W")) {
                wmsg = "args[" + i + "]" + args[i] + ": WRITE";
                System.out.println(wmsg);
                logWriteOut(wmsg + "\n");// 結果ファイル出力

                logWriteOutCsv(args[i], "呼び出し開始 args[i]=" + i + "]" + "\n");
                Thexe[i / 2].start();
                logWriteOutCsv(args[i], "呼び出し終了" + "\n");
            } else {
                System.out.println("args[" + i + "]" + args[i] + ": …");
                logWriteOut(wmsg + "\n");// 結果ファイル出力
            }

            // Parses the second element of the pair as the delay before the next thread starts; an
            // odd argument count makes args[i + 1] throw.
            Thread.sleep(Integer.parseInt(args[i + 1]));
        }

        // Polls every 100 ms until every thread has finished. System.exit is then needed because
        // the scheduler thread is not a daemon.
        for (int i = 0; i < args.length; i = i + 2) {

            while (Thexe[i / 2].isAlive()) {
                Thread.sleep(100);
            }
        }

        System.exit(0);
    }

    /**
     * Exercises the nested paths on one thread: a shared and then an exclusive call inside an
     * exclusive callback on the same file, both of which take the direct branch. It then starts
     * writers and readers at staggered times.
     */
    public static void test01() throws Exception {

        ReentrantLock lock = new ReentrantLock(true);
        lock.newCondition();

        System.out.println(PID + ":START");

        // 排他ロック処理０１
        XCFileLockManager lockMng = XCFileLockManager.getInstance();

        lockMng.exclusiveLock("lock.lock", true, 12000, () ->{

            System.out.println("W1-S");
            try {
                // 読み込み処理０１／＞＞＞＞＞＞＞ネスト
                lockMng.sharedLock("lock.lock", true, 12000, () ->{
                    System.out.println("R2-S");
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                    }
                    System.out.println("R2-E");
                    return null;
                });

                // 書き込み処理０２／＞＞＞＞＞＞＞ネスト
                lockMng.exclusiveLock("lock.lock", true, 12000, () ->{
                    System.out.println("W2-S");
                    try {
                        java.lang.Thread.sleep(100);
                    } catch (InterruptedException e1) {
                    }
                    System.out.println("W2-E");
                    return null;
                });

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            System.out.println("W1-E");
            return null;
        });

        AThread t01 = new AThread("01", 0, false);
        AThread t02 = new AThread("02", 0, false);
        AThread t1 = new AThread("1", 0, true);
        AThread t2 = new AThread("2", 1, true);
        AThread t3 = new AThread("3", 2, true);
        AThread t4 = new AThread("4", 3, true);
        AThread t5 = new AThread("5", 4, true);

        // ＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜スレッド開始＞＞
        Thread.sleep(1000);
        t01.start();
        Thread.sleep(100);

        t1.start();
        t2.start();
        t3.start();
        Thread.sleep(100);

        t02.start();
        Thread.sleep(100);

        t4.start();
        t5.start();
        // Only t5 is joined, so the method may print FIN while other threads are still running.
        t5.join();

        System.out.println(PID + ":FIN");
    }

    /**
     * Starts five readers 1 s apart. W1 and W2 are constructed but not started, so in the wait
     * loop only the readers' state matters.
     */
    public static void test02() throws Exception {
        ReentrantLock lock = new ReentrantLock(true);
        lock.newCondition();

        System.out.println(PID + ":START");

        AThread W1 = new AThread(PID + "    " + "W1", 0, false);
        AThread W2 = new AThread(PID + "    " + "W2", 0, false);

        AThread r1 = new AThread(PID + "    " + "r1", 0, true);
        AThread r2 = new AThread(PID + "    " + "r2", 1, true);
        AThread r3 = new AThread(PID + "    " + "r3", 2, true);
        AThread r4 = new AThread(PID + "    " + "r4", 3, true);
        AThread r5 = new AThread(PID + "    " + "r5", 4, true);

        System.out.println("CALL Start" + PID);

        r1.start();
        Thread.sleep(1000);
        r2.start();
        Thread.sleep(1000);
        r3.start();
        Thread.sleep(1000);
        r4.start();
        Thread.sleep(1000);
        r5.start();
        Thread.sleep(1000);

        System.out.println("CALL End" + PID);
        while (W1.isAlive() || W2.isAlive() || r1.isAlive() || r2.isAlive() || r3.isAlive() || r4.isAlive() || r5.isAlive()) {
            Thread.sleep(100);
        }
        System.out.println(PID + ":FIN");

        System.exit(0);
    }

    /**
     * Appends to loglog.txt and keeps the file open for 2 s, so the caller holds its lock
     * noticeably longer.
     */
    public static void logWrite(String log) {
        try {
            File file = new File("loglog.txt");// ログオブジェクト生成
            FileWriter filewriter = new FileWriter(file, true);// append書き込みON
            filewriter.write(log);

            filewriter.flush();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            filewriter.close();
        } catch (IOException e) {
            System.out.println(e);
        }

    }

    /**
     * Each call opens logout.txt in append mode, writes once and closes it.
     */
    public static void logWriteOut(String log) {
        try {
            File file = new File("logout.txt");// ログオブジェクト生成
            FileWriter filewriter = new FileWriter(file, true);// append書き込みON
            filewriter.write(log);
            filewriter.flush();
            filewriter.close();
        } catch (IOException e) {
            System.out.println(e);
        }

    }

    public static void logWriteOut(char log) {
        try {
            File file = new File("logout.txt");// ログオブジェクト生成
            FileWriter filewriter = new FileWriter(file, true);// append書き込みON
            filewriter.write(log);
            filewriter.flush();
            filewriter.close();
        } catch (IOException e) {
            System.out.println(e);
        }

    }

    /**
     * Writes one CSV row of PID, label and message; the message must supply its own line break.
     */
    public static void logWriteOutCsv(String ardt, String log) {
        try {
            File file = new File("logout.csv");// ログオブジェクト生成
            FileWriter filewriter = new FileWriter(file, true);// append書き込みON
            filewriter.write(PID + "," + ardt + "," + log);
            filewriter.flush();
            filewriter.close();
        } catch (IOException e) {
            System.out.println(e);
        }

    }

    /**
     * Reads the whole of loglog.txt character by character, pauses 2 s while holding it open, then
     * copies the text to both log files. A missing loglog.txt gives a FileNotFoundException, which
     * is printed.
     */
    public static void logRead() {
        String wmsg = "";
        String wmsgCsv = "";

        try {
            File file = new File("loglog.txt");// ログオブジェクト生成
            FileReader filereader = new FileReader(file);

            wmsg = "<--------------------------------";
            wmsgCsv = "読み込み内容<-----";
            for (int ch = filereader.read(); ch != -1; ch = filereader.read()) {
                wmsg = wmsg + (char) ch;
                wmsgCsv = wmsgCsv + (char) ch;
            }

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            filereader.close();
            logWriteOut(wmsg + "-------------------------------->" + "\n");
            logWriteOutCsv("   ", wmsgCsv + wmsg + "---->\n");

        } catch (IOException e) {
            System.out.println(e);
        }

    }

    /**
     * Runs a single reader thread and polls every 100 ms until it ends, logging start and finish
     * lines.
     */
    public static void testRead(String name) throws Exception {
        ReentrantLock lock = new ReentrantLock(true);
        lock.newCondition();
        String wmsg = PID + ":START" + "[" + name + "]";
        System.out.println(wmsg);
        logWriteOut(wmsg + "\n");

        AThread r1 = new AThread(PID + "    " + name, 0, true);

        System.out.println("CALL " + name + "Start" + PID);

        r1.start();
        System.out.println("CALL " + name + "End" + PID);
        while (r1.isAlive()) {
            Thread.sleep(100);
        }
        wmsg = PID + ":FIN" + "[" + name + "]";
        System.out.println(wmsg);
        logWriteOut(wmsg + "\n");

    }

    /**
     * Same as testRead but with a single writer thread.
     */
    public static void testWrite(String name) throws Exception {
        ReentrantLock lock = new ReentrantLock(true);
        lock.newCondition();
        String wmsg = PID + ":START" + "[" + name + "]";
        System.out.println(wmsg);
        logWriteOut(wmsg + "\n");

        AThread W1 = new AThread(PID + "    " + name, 0, false);

        System.out.println("CALL " + name + "Start" + PID);

        W1.start();
        System.out.println("CALL " + name + "End" + PID);
        while (W1.isAlive()) {
            Thread.sleep(100);
        }
        wmsg = PID + ":FIN" + "[" + name + "]";
        System.out.println(wmsg);
        logWriteOut(wmsg + "\n");

    }

}
