/*
 * Mutable progress record for one task. The worker thread writes it, while TaskManager and pollers
 * read it, and it is serialized to JSON as a whole. Every field is volatile, so each single read
 * or write is seen across threads; compound steps such as addProgressNum or changes inside the
 * extra-value map are separate operations. running marks execution, cancel is a request, stop
 * means the task acted on it, and finish with completionTime marks the end. defined=false, error
 * and expireDelete mark the placeholders TaskManager builds for bad or expired ids.
 */
package jp.co.sysarex.apl.common.task;

import java.util.LinkedHashMap;

public class TaskStatus {
    /**
     * Empty until startTask assigns the generated id.
     */
    private volatile String taskId          = "";   // タスクのID
    private volatile String preUUID         = "";   // タスクのUUID
    private volatile String taskGroup       = "";   // タスクのGroupId

    private volatile boolean defined        = true;     // タスク定義の有無
    private volatile boolean running        = false;    // 実行中

    private volatile long progressNum       = 0;        // 進捗
    /**
     * Epoch milliseconds; 0 means not finished, and TaskManager only expires statuses with a
     * positive value.
     */
    private volatile long completionTime    = 0;        // タスク完了時間
    private volatile boolean error          = false;    // タスクエラー
    private volatile String  errorCd        = null;     // タスクエラーコード

    private volatile boolean finish         = false;    // 完了
    private volatile boolean expireDelete   = false;    // 完了 (期限切れ削除)
    /**
     * Set by cancelTask or a forced clearTask; the task polls it and sets stop once it has acted
     * on it.
     */
    private volatile boolean cancel         = false;    // 中断要求
    private volatile boolean stop           = false;    // 中断完了

    private volatile String message         = "";       // 要求結果のメッセージ
    /**
     * Milliseconds kept after completion; 0 selects TaskManager's one-hour default.
     */
    private volatile long taskCleanTime     = 0;        // タスクのクリーンアップ時間

    /**
     * Extra values kept in insertion order; volatile covers only swapping the map reference, not
     * its contents.
     */
    private volatile LinkedHashMap<String, Object> extraValue = new LinkedHashMap<String, Object>();

    // タスクの状態取得用メソッド
    public String getTaskId() {
        return taskId;
    }
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getPreUUID() {
        return preUUID;
    }
    public void setPreUUID(String preUUID) {
        this.preUUID = preUUID;
    }

    public String getTaskGroup() {
        return taskGroup;
    }
    public void setTaskGroup(String taskGroup) {
        this.taskGroup = taskGroup;
    }


    public boolean isDefined() {
        return this.defined;
    }
    public void setDefined(boolean defined) {
        this.defined = defined;
    }
    public boolean isRunning() {
        return running;
    }
    public void setRunning(boolean running) {
        this.running = running;
    }

    public long getProgressNum() {
        return progressNum;
    }
    public void setProgressNum(long progressNum) {
        this.progressNum = progressNum;
    }
    /**
     * Caps the total at 100, for example 95 + 10 gives 100; a negative addition has no lower
     * bound.
     */
    public void addProgressNum(long addNum) {
        if (this.progressNum + addNum > 100) {
            this.progressNum = 100;
        } else {
            this.progressNum += addNum;
        }
        System.out.println(this.taskId + ":" + this.progressNum);
    }

    public String getMessage() {
        return this.message;
    }
    public void setMessage(String message) {
        this.message = message;
    }

    public long getCompletionTime() {
        return completionTime;
    }
    public void setCompletionTime(long completionTime) {
        this.completionTime = completionTime;
    }

    public boolean isError() {
        return this.error;
    }
    public void setError(boolean error) {
        this.error = error;
    }
    public String getErrorCd() {
        return this.errorCd;
    }
    public void setErrorCd(String errorCd) {
        this.errorCd = errorCd;
    }

    public boolean isFinish() {
        return finish;
    }
    public void setFinish(boolean finish) {
        this.finish = finish;
    }
    public boolean isExpireDelete() {
        return expireDelete;
    }
    public void setExpireDelete(boolean expireDelete) {
        this.expireDelete = expireDelete;
    }
    public boolean isCancel() {
        return cancel;
    }
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
    public boolean isStop() {
        return stop;
    }
    public void setStop(boolean stop) {
        this.stop = stop;
    }


    public long getTaskCleanTime() {
        return this.taskCleanTime;
    }
    public void setTaskCleanTime(long taskCleanTime) {
        this.taskCleanTime = taskCleanTime;
    }

    public void putExtraValue(String key, Object value) {
        this.extraValue.put(key, value);
    }
    public LinkedHashMap<String, Object> getExtraValue() {
        // Returns the live map, so changes made by the caller show up in this status.
        return this.extraValue;
    }
    public void setExtraValue(LinkedHashMap<String, Object> extraValue) {
        this.extraValue = extraValue;
    }

}
