/*
 * Runs tasks on fixed thread pools, one pool per group, and keeps process-wide maps of each task's
 * TaskStatus, Future and lock, keyed by a generated task id. startTask registers the status and
 * then submits the task to its group's pool. Callers then poll with getTaskStatus or
 * getTaskStatusJson, ask for cancellation with cancelTask, or remove entries with clearTask. A
 * finished task expires after its clean time: either lazily, when getTaskStatus looks it up, or
 * all at once through cleanUpExpiredTasks. All maps are static, so every instance shares the same
 * state. shutdown stops every pool; unless forced, it first refuses while any registered task is
 * unfinished.
 */
package jp.co.sysarex.apl.common.task;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;

public class TaskManager {

    private static TaskManager instance;

    public static final long serialVersionUID = 4566163170050709558L;

    // タスクグループごとにスレッドプールを管理するMap
    private static final ConcurrentHashMap<String, ExecutorService> groupServicePoolMap = new ConcurrentHashMap<>();

    // タスクの状態を管理するMap
    private static final ConcurrentHashMap<String, TaskStatus> taskStatusMap = new ConcurrentHashMap<>();

    // タスクのロック管理用Map
    private static final ConcurrentHashMap<String, ReentrantLock> taskLocks = new ConcurrentHashMap<>();

    // タスクIDとSubmitTaskのFutureを紐づけるMap（キャンセル用に必要）
    private static final ConcurrentHashMap<String, Future<String>> taskFutureMap = new ConcurrentHashMap<>();
    
    // 1h で確保
    private static final long TASK_EXPIRY_DURATION_MS = 60 * 60 * 1000;

    // プライベートコンストラクタで外部からのインスタンス化を制限
    private TaskManager() {
    }

    /**
     * TaskManagerのシングルトンインスタンスを取得します。
     * シングルトンパターンにより、同時に1つのインスタンスのみが存在します。
     *
     * @return TaskManagerのインスタンス
     */
    public static TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    /**
     * 指定されたタスクグループに対応するExecutorServiceのインスタンスを取得します。
     * タスクグループが見つからない場合、そのグループ用のスレッドプールを新規作成します。
     *
     * @param group タスクグループ名
     * @return ExecutorServiceのインスタンス
     */
    private ExecutorService getExecutorServiceInstance(String group) {
        ExecutorService executorService = groupServicePoolMap.get(group);

        if (executorService == null) {
            // Each pool is built once per group and reused. Its size is the property named after
            // the group in WEB-INF/task.properties; for example task.setting.import=3 gives three
            // threads. A missing file, a missing key or a non-numeric value leaves the size at 1.
            int poolSize = 1;
            try {
                final File file;
                FileInputStream fileInputStream = null ;
                XCAppManager appMng = XCAppManager.getInstance();
                file = new File(appMng.getAbsolutePath("./WEB-INF/task.properties"));
                if (file.isFile() && file.exists()) {
                    String fileName = file.getAbsolutePath();
                    fileInputStream = new FileInputStream(fileName);
                    Properties prop = new Properties();
                    prop.load(fileInputStream);
                    fileInputStream.close();
                    fileInputStream = null;

                    String num = prop.getProperty(group);
                    // getProperty returns null for an absent key, and Integer.parseInt(null)
                    // throws NumberFormatException, which the catch turns into the size-1 default.
                    poolSize   = Integer.parseInt(num);
                }
            } catch (Exception ex) {
                // Pool サイズが取得できない場合はサイズ1のまま
            }
            // Storing the pool means later tasks of the same group queue on it; with size 1 they
            // run strictly one after another.
            executorService = Executors.newFixedThreadPool(poolSize);
            groupServicePoolMap.put(group, executorService);
        }
        return executorService;
    }

    public void shutdown(final boolean isForceStop) throws Exception {
        // Without force, the first registered status whose finish flag is false makes shutdown
        // throw before any pool is touched. Finished tasks that have not yet expired do not block
        // it.
        if (!isForceStop ) {
            // 終了していないタスクがないかを確認
            String[] taskIds = taskStatusMap.keySet().toArray(new String[0]);

            if (taskIds != null) {
                for (String taskId : taskIds) {
                    TaskStatus status = taskStatusMap.get(taskId);
                    if (!status.isFinish()) {
                        throw new Exception("\u7d42\u4e86\u3057\u3066\u3044\u306a\u3044\u30bf\u30b9\u30af\u304c\u3042\u308b\u305f\u3081\u3001\u30bf\u30b9\u30af\u306e\u30b9\u30b1\u30b8\u30e5\u30fc\u30eb\u3092\u4e2d\u65ad\u3057\u307e\u3057\u305f\u3002");
                    }
                }
            }
        }
        // Each pool gets an orderly shutdown with up to 60 s to drain, then shutdownNow.
        // shutdownNow interrupts running tasks, so their sleeps and isCallCancel checks throw
        // InterruptedException.
        groupServicePoolMap.forEach((taskId, executorService) -> {
            try {
                executorService.shutdown();
                if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                }
            } catch (InterruptedException ex) {
                // タスク中断例外はスレッドを中断
                executorService.shutdownNow();
                // Sets the interrupt flag again, because it is cleared when awaitTermination
                // throws, so that the caller can still see the interrupt.
                Thread.currentThread().interrupt();
            } catch (Exception ex) {
                // その他の例外はタスク中断一種異常終了
                executorService.shutdownNow();
            }
        });
    }
    
    /**
     * タスクを開始する
     *
     * @param task
     * @return
     */
    public String startTask(TaskExecutable task) {
        // AbstractTaskへのキャスト
        AbstractTask absTask = (AbstractTask) task;

        // タスクを一意に識別するためのID (タスクを種別ごとに区別する)
        String preUUID = UUID.randomUUID().toString();
        // The id has the form "<type>-task-<uuid>", for example setting-import-task-<uuid>. The
        // type prefix is what findTaskId and the list finders match against.
        String taskId = absTask.taskType + "-task-" + preUUID;

        // タスク状態を持たせてタスクIDとマッピング
        TaskStatus taskStatus = absTask.getTaskStatus();
        // The status is registered before submission, so getTaskStatus finds the task even while
        // it waits in the pool queue; running stays false until the task itself sets it.
        taskStatusMap.put(taskId, taskStatus);
        taskStatus.setTaskId(taskId);
        taskStatus.setPreUUID(preUUID);
        // The clean time is copied once here, so later changes to the task's own field are not
        // seen by TaskManager.
        taskStatus.setTaskCleanTime(absTask.taskCleanTime);

        // タスクごとにロックを取得する
        // computeIfAbsent でマッピングする。
        ReentrantLock lock = taskLocks.computeIfAbsent(taskId, k -> new ReentrantLock());
        // tryLock does not wait. If another thread, such as cancelTask, holds this id's lock, the
        // task is not submitted and only the message is set, yet the id stays registered and is
        // still returned.
        boolean acquiredLock = lock.tryLock();
        if (acquiredLock) {
            try {
                // タスクグループに基づいたExecutorServiceの取得
                ExecutorService executorService = getExecutorServiceInstance(absTask.getTaskGroup());

                // タスクの実行をサービスに提出し、Futureを保持
                Future<String> f = executorService.submit(task);
                // The Future is kept so that clearTask(id, true) can cancel the task with an
                // interrupt.
                taskFutureMap.put(taskId, f);     // タスクIDとFutureを紐づけ
            } finally {
                // タスク提出後、ロックを解除
                lock.unlock();
            }
        } else {
            taskStatus.setMessage("Task is already in progress.");
        }

        return taskId;
    }

    /**
     * 指定されたタスクIDのタスクをキャンセルする
     *
     * @param taskId
     */
    public void cancelTask(String taskId) {
        // タスクごとのロックを取得
        ReentrantLock lock = taskLocks.get(taskId);
        // Cancellation is cooperative: only the cancel flag is set and the fixed notice is added
        // to the current message, and the task reacts at its next isCancel or isCallCancel check.
        // Unknown ids and tasks that are not yet running or are already finished are left
        // unchanged.
        if (lock != null) { // ロックが存在する場合のみキャンセル処理を行う
            lock.lock();
            try {
                TaskStatus taskStatus = taskStatusMap.get(taskId);
                if (taskStatus != null && taskStatus.isRunning() && !taskStatus.isFinish()) {   // 実行中かつ未完了の場合のみ中断を要求
                    taskStatus.setCancel(true);
                    String msg = taskStatus.getMessage();
                    taskStatus.setMessage(msg + "\u73fe\u5728\u3001\u4e2d\u65ad\u306e\u8981\u6c42\u304c\u3055\u308c\u3066\u3044\u307e\u3059\u3002");
                }
            } finally {
                lock.unlock();
            }
        }
    }

    public void cleanUpExpiredTasks() {
        // タスクの完了後に一定時間が経過したものを清掃
        long currentTime = System.currentTimeMillis();
        // Iterating a ConcurrentHashMap is weakly consistent, so clearTask may remove entries
        // during this forEach without a ConcurrentModificationException.
        taskStatusMap.forEach((taskId, taskStatus) -> {
            long expireTime = taskStatus.getTaskCleanTime();
            if (expireTime == 0) {
                expireTime = TASK_EXPIRY_DURATION_MS;
            }
            // A completion time of 0 means the task has not finished, so only completed tasks can
            // expire. Example: clean time 600000 ms and completion 11 minutes ago gives 660000 >
            // 600000, so the task is cleared.
            if (taskStatus.getCompletionTime() > 0 && (currentTime - taskStatus.getCompletionTime()) > expireTime) {
                try {
                    // Forced, so a status still flagged running is cancelled instead of throwing;
                    // any error is printed and the sweep goes on.
                    clearTask(taskId, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        return;
    }

    /**
     * タスクを停止しプロセス内のタスク管理の情報を破棄
     * 
     * @param taskId
     * @return
     * @throws Exception
     */
    public boolean clearTask(String taskId) throws Exception {
        // Non-forced: throws if the task is still flagged running.
        return clearTask(taskId, false);
    }

    /**
     * タスクを停止しプロセス内のタスク管理の情報を破棄
     * 
     * @param taskId
     * @return
     * @throws Exception
     */
    public boolean clearTask(String taskId, boolean isForce) throws Exception {
        try {
            // ================
            // パラメータ check
            // ================
            if (taskId == null) {   // taskId がnullの場合処理終了
                // A null id counts as nothing to clear and reports success; an unknown id reports
                // false.
                return true;
            }
            if (!taskStatusMap.containsKey(taskId)) {   // taskIdが管理に存在しない場合
                return false; 
            }
            TaskStatus taskStatus = taskStatusMap.get(taskId);
            // A running task is removed only when forced: its cancel flag is set and its Future is
            // cancelled with interrupt, so blocking calls inside the task throw
            // InterruptedException.
            if (taskStatus != null && taskStatus.isRunning()) { // タスクが実行中の場合は、キャンセル
                if (!isForce) {
                    throw new Exception("\u5b9f\u884c\u4e2d\u306e\u30bf\u30b9\u30af\u300c" + taskId + "\u300d\u3092\u524a\u9664\u3057\u3088\u3046\u3068\u3057\u307e\u3057\u305f\u3002");
                }

                // 中断要求を設定し、Futureをキャンセル
                Future<String> f = taskFutureMap.get(taskId);
                taskStatus.setCancel(true);
                f.cancel(true);
            }

            // プログラム上のタスク管理情報を削除
            taskStatusMap.remove(taskId);
            // After removal, getTaskStatus answers for this id with the not-found placeholder.
            taskFutureMap.remove(taskId);

            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 指定されたタスクIDのタスクの状態を取得します。
     *
     * @param taskId タスクID
     * @return タスクの状態を表すTaskStatusオブジェクト
     * @throws IOException 入出力エラーが発生した場合
     */
    public TaskStatus getTaskStatus(String taskId) throws IOException {
        // Never returns null. A null id, an unknown id, expiry and exceptions each give a fresh
        // TaskStatus carrying flags and a message, in place of the live object.
        TaskStatus taskStatus = null;
        try {
            // ================
            // パラメータ check
            // ================
            if (taskId == null) {
                // Placeholder for a missing id: error is true, defined is false, and a fixed
                // parameter message is set.
                taskStatus = new TaskStatus();
                taskStatus.setError(true);
                taskStatus.setDefined(false);
                taskStatus.setMessage("\u30d1\u30e9\u30e1\u30fc\u30bf\u304c\u4e0d\u6b63\u3067\u3059\u3002taskId\u304c\u30d1\u30e9\u30e1\u30fc\u30bf\u30fc\u306b\u6307\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002");
                return taskStatus;
            }
            // ================
            // タスク情報 check
            // ================
            // taskStatusMapは初期状態でConcurrentHashMapであるため実質スレッドセーフ
            // 参照のみの処理ではロック不要
            taskStatus = taskStatusMap.get(taskId);
            if (taskStatus == null) {
                // An unknown or already removed id gets the same error and defined=false flags,
                // with a not-found message.
                taskStatus = new TaskStatus();
                taskStatus.setError(true);
                taskStatus.setDefined(false);
                taskStatus.setMessage("\u30bf\u30b9\u30af\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3067\u3057\u305f\u3002\u65e2\u306b\u7d42\u4e86\u3057\u3066\u3044\u308b\u53ef\u80fd\u6027\u304c\u3042\u308a\u307e\u3059\u3002");
                return taskStatus;
            }

            // ================
            // タスク情報 clean 処理
            // ================
            // タスク完了から一定時間経過で タスク管理情報を破棄
            long currentTime = System.currentTimeMillis();
            // Same expiry rule as cleanUpExpiredTasks; for example, with the default of 3600000
            // ms, a task that completed two hours ago is expired here.
            long expireTime = taskStatus.getTaskCleanTime();
            if (expireTime == 0) {
                expireTime = TASK_EXPIRY_DURATION_MS;
            }
            if (taskStatus.getCompletionTime() > 0 && (currentTime - taskStatus.getCompletionTime()) > expireTime) {
                // プログラム上のタスク管理情報を削除
                clearTask(taskId);

                // The replacement status has only expireDelete set, not error. If the expired task
                // is still flagged running, the non-forced clearTask throws and the catch below
                // reports an error instead.
                taskStatus = new TaskStatus();
                taskStatus.setExpireDelete(true);
                taskStatus.setMessage("\u30bf\u30b9\u30af\u304c\u5b8c\u4e86\u5f8c\u4e00\u5b9a\u6642\u9593[" + expireTime + "ms]\u3092\u8d85\u3048\u305f\u305f\u3081\u3001\u524a\u9664\u3055\u308c\u307e\u3057\u305f\u3002");
                return taskStatus;
            }

        } catch (Exception e) {
            e.printStackTrace();
            taskStatus = new TaskStatus();
            taskStatus.setError(true);
            taskStatus.setMessage("An exception error has occurred : " + e.getMessage());
        }
        // For a live task this is the same object the worker keeps updating, not a snapshot.
        return taskStatus;
    }

    //-----------------------------------------------------------------------
    // タスクの状態を判定
    //-----------------------------------------------------------------------
    public boolean isTaskRunning(String taskId) {
        // A null id counts as running here, and as finished in isTaskFinished; unknown or removed
        // ids give false in both.
        boolean isRunninng = false;

        if (taskId == null) {
            return true;
        }
        TaskStatus taskStatus = taskStatusMap.get(taskId);
        if (taskStatus != null) {
            isRunninng = taskStatus.isRunning();
        }

        return isRunninng;
    }

    public boolean isTaskFinished(String taskId) {
        boolean isRunninng = false;

        if (taskId == null) {
            return true;
        }
        TaskStatus taskStatus = taskStatusMap.get(taskId);
        if (taskStatus != null) {
            isRunninng = taskStatus.isFinish();
        }

        return isRunninng;
    }

    //-----------------------------------------------------------------------
    // タスクの状態をJSON文字列で返却
    //-----------------------------------------------------------------------
    public String getTaskStatusJson(String taskId) throws IOException {
        // Serializes whatever getTaskStatus returns, including the error and expired placeholders.
        return JsonUtils.toJsonCustomEscape(this.getTaskStatus(taskId));
    }

    //-----------------------------------------------------------------------
    // 該当の Task を検索
    //-----------------------------------------------------------------------
    /**
     * タスク内部情報taskStatusMapを検索し、最初に一致したtaskIdを返却する。
     * 
     * @param prefix
     * @return
     */
    public String findTaskId(String prefix) {
        // taskStatusMap内を検索
        return taskStatusMap.keySet().stream()
            .filter(key -> key.startsWith(prefix))
            .findFirst()
            .orElse(null);
    }

    /**
     * タスク内部情報taskStatusMapを検索し、一致したtaskIdを配列で返却する。
     * 見つからなかった場合はnullを返却する。
     * 
     * @param prefix
     * @return
     */
    public String[] findTaskIdList(String prefix) {
        // Optional で該当が無い場合の null化
        // stream()→ toArray() は、スレッドセーフ
        return Optional.ofNullable(
                taskStatusMap.keySet().stream()
                         .filter(key -> key.startsWith(prefix))
                         .toArray(String[]::new) // ストリームの要素を String 配列に変換
            )
            .filter(arr -> arr.length > 0) // 配列が空の場合は null を返す
            .orElse(null);
    }

    /**
     * タスク内部情報taskStatusMapを検索し、一致したtaskIdのうち実行中のtaskIdを配列で返却する。
     * 見つからなかった場合はnullを返却する。
     * 
     * @param prefix
     * @return
     */
    public String[] findActiveTaskIdList(String prefix) {
        // The stream yields an empty array, never null, so the Optional always holds a value and
        // only the length filter turns "no match" into null. Passing "<type>-task-" selects the
        // tasks of one type; map order is unspecified.
        return Optional.ofNullable(
            taskStatusMap.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith(prefix)) // keyでフィルタリング
                .filter(entry -> entry.getValue().isRunning()) // Valueのrunningフラグで追加フィルタリング
                .map(Map.Entry::getKey) // taskIdのみを抽出
                .toArray(String[]::new)
            )
            .filter(arr -> arr.length > 0)  // 1つ以上の要素がある場合のみ処理
            .orElse(null); // 要素がない場合はnullを返す
    }

}
