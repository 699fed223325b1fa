/*
 * Base class for background jobs that TaskManager runs as Callable<String>. Each job holds one
 * shared TaskStatus, a group name that picks the thread pool, and a type that starts the task id.
 * Long steps should call isCallCancel now and then, so that a thread interrupt or the status
 * cancel flag becomes an InterruptedException that call() can catch. Subclasses must give a value
 * to setTaskCleanTime(), and must do it before startTask, because startTask copies the field into
 * the status only once.
 */
package jp.co.sysarex.apl.common.task;

import jp.co.sysarex.common.XCAppManager;

public abstract class AbstractTask implements TaskExecutable {
    protected final TaskStatus taskStatus;                // タスクのステータス情報
    protected final String taskGroup;                // タスクの処理グループ
    protected final String taskType;                // タスクタイプ
    /**
     * Milliseconds that a finished task stays registered; 0 makes TaskManager use its one-hour
     * default.
     */
    protected long taskCleanTime = 0;

    // コンストラクタ
    protected AbstractTask(String taskGroup, String taskType, TaskStatus taskStatus) {
        this.taskGroup = taskGroup;
        this.taskType = taskType;
        this.taskStatus = taskStatus;
    }

    protected void updateProgress(String message) {
        taskStatus.setMessage(message);
    }

    // タスクの状態取得用メソッド
    public TaskStatus getTaskStatus() {
        return taskStatus;
    }
    // タスクタイプを取得
    public String getTaskType() {
        return taskType;
    }
    // タスクグループ名を取得
    public String getTaskGroup() {
        return taskGroup;
    }

    public long getTaskCleanTime() {
        return this.taskCleanTime;
    }

    public abstract void setTaskCleanTime();
    public void setTaskCleanTime(long taskCleanTime) {
        this.taskCleanTime = taskCleanTime;
    }

    /**
     * Sleeps 100 ms on every check, then throws if the thread was interrupted (for example by
     * Future.cancel(true)) or if cancelTask or clearTask set the status cancel flag.
     */
    protected void isCallCancel() throws InterruptedException {
        // ======================
        // 割り込み要求 処理
        // ======================
        Thread.sleep(100);

        // スレッドのinterruptフラグをチェックし、キャンセルされた場合は例外をスロー
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }

        if (taskStatus.isCancel()) {
            // タスクを中断
            throw new InterruptedException();
        }
    }

    /**
     * Does nothing unless xciot.debug.task.finish.wait.count is configured. A missing or
     * non-numeric value keeps the default of 10 loops of 1000 ms; for example count=3 with no
     * sleep key gives three 1 s waits.
     */
    protected void debugTaskSleep() throws InterruptedException {
        // テスト用のsleep()処理
        XCAppManager appMng = XCAppManager.getInstance();
        String waitCount    = appMng.getAppConfig("xciot.debug.task.finish.wait.count");
        String waitSleep    = appMng.getAppConfig("xciot.debug.task.finish.wait.sleep");

        if (waitCount != null) {
            int loopCount = 10;
            int loopSleep = 1000;
            try {
                if (waitCount != null)      {   loopCount = Integer.parseInt(waitCount);  }
                if (waitSleep != null)      {   loopSleep = Integer.parseInt(waitSleep);  }
            } catch (Exception ex) {
                // 数値にパースできない場合は既定値を使用
            }
            debugTaskSleep(loopCount, loopSleep);
        }
    }

    /**
     * 指定回数、指定ミリ秒のスリープを入れるメソッド
     * 
     * @param loopCount スリープを繰り返す回数
     * @param loopSleep スリープ時間（ミリ秒）
     */
    protected void debugTaskSleep(int loopCount, int loopSleep) throws InterruptedException {
        // Checks for cancellation before each sleep, so a cancel ends the wait within one sleep
        // plus 100 ms. InterruptedException is passed up; any other exception is only printed.
        try {
            for(int i=0; i<loopCount; i++) {
                isCallCancel();
                Thread.sleep(loopSleep);
                System.out.println("debug:wait-sleep(" + loopSleep + "ms) -> ( " + i + " / " + loopCount + " )");
            } 
        } catch (InterruptedException e) {
            // 中断された時だけ投げる
            throw e;
        } catch (Exception e) {
            // その他の例外
            e.printStackTrace();
        }
    }
}
