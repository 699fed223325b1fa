/*
 * Sample task that imitates a long job. call() marks the shared status running, stores trxUCd as
 * an extra value, and runs executeTask, which moves progress forward in twenty one-second steps
 * and checks the cancel flag after each sleep. The result is reported only through the TaskStatus
 * (stop, error, finish, progress, message), and the finally block always sets the completion time
 * so TaskManager can later expire the entry. trxUCd and setTaskCleanTime() must be set before the
 * task is passed to startTask.
 */
package jp.co.sysarex.apl.common.task;

import java.util.Random;

import jp.co.sysarex.common.XCAppManager;

public class TaskSampleProcess extends AbstractTask {


    public class DeviceImportData {
        public String selectUCd;
        public String selectChangeName;
        public DeviceImportData(String selectUCd, String selectChangeName) {
            this.selectUCd = selectUCd;
            this.selectChangeName = selectChangeName;
        }
    }
    public static class ForwardImportData {
        public String selectUCd;
        public String selectChangeName;
        public ForwardImportData(String selectUCd, String selectChangeName) {
            this.selectUCd = selectUCd;
            this.selectChangeName = selectChangeName;
        }
    }
    public static class TagImportData {
        public String selectUCd;
        public String selectChangeName;
        public TagImportData(String selectUCd, String selectChangeName) {
            this.selectUCd = selectUCd;
            this.selectChangeName = selectChangeName;
        }
    }


    /**
     * Copied into the status extra values under the key "trxUCd" when call() starts.
     */
    private String trxUCd = null;


    /**
     * The group task.setting.import is the key looked up in task.properties for the pool size; the
     * type setting-import starts the task id.
     */
    public TaskSampleProcess() {
        // 設定インポート用のタスクを作成
        super("task.setting.import", "setting-import", new TaskStatus());
    }

    public String getTrxUCd() {
        return this.trxUCd;
    }
    public void setTrxUCd(String trxUCd) {
        this.trxUCd = trxUCd;
    }

    /**
     * 600000 ms keeps the finished task registered for 10 minutes.
     */
    @Override
    public void setTaskCleanTime() {
        // タスククリーンアップ時間10分をセット
        this.taskCleanTime = 600000;
    }

    @Override
    public String call() throws Exception {
        // Setting running first lets cancelTask accept requests from this point on.
        taskStatus.setRunning(true);
        try {
            taskStatus.putExtraValue("trxUCd", trxUCd);
            // 処理
            executeTask();

        } catch (InterruptedException e) {
            // タスクがキャンセルされた場合の処理
            Thread.currentThread().interrupt();
            // Reached when executeTask passes up an interrupt, for example from
            // Future.cancel(true) during a sleep. The interrupt flag is set again, the task is
            // marked stopped with progress 0, and the fixed message replaces the one executeTask
            // wrote; the finally block still runs.
            e.printStackTrace();
            taskStatus.setStop(true);
            taskStatus.setProgressNum(0);
            taskStatus.setMessage("\u30a4\u30f3\u30dd\u30fc\u30c8\u3092\u4e2d\u65ad\u3057\u307e\u3057\u305f\u3002\u73fe\u5728\u3001\u30a8\u30af\u30b9\u30dd\u30fc\u30c8\u306f\u5b9f\u884c\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002");
            return taskStatus.getMessage();
        } catch (Exception e) {
            // Any other failure marks an error and adds the exception message after a fixed
            // prefix.
            taskStatus.setError(true);
            taskStatus.setMessage("\u30a4\u30f3\u30dd\u30fc\u30c8\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002" + e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs on every path, so the completion time is always set and the entry can always
            // expire.
            taskStatus.setRunning(false);
            taskStatus.setFinish(true);
            taskStatus.setCompletionTime(System.currentTimeMillis());
        }
        // タスクの結果は TaskStatus として別途 taskStatus.isFinish() で取得する想定
        return taskStatus.getMessage();
    }

    private void executeTask() throws InterruptedException, Exception {
        // タスクの処理を実装
        XCAppManager application = XCAppManager.getInstance();

        String trxUCd = this.trxUCd;
        String taskId  = taskStatus.getTaskId();
        String preUUID = taskStatus.getPreUUID();

        try {
            // TaskStatus に途中の進捗を入れるようにする
            int parcent = 5;
            long num = 0;

            // Step i reports i*5 plus a random 0 to 4; for example i=3 gives 15 to 19, and the
            // last step gives 95 to 99 before the final 100.
            for (int i = 0; i < 20; i++) {
                // 情報更新
                Thread.sleep(1000);
                // ======================
                // 割り込み要求 処理
                // ======================
                if (taskStatus.isCancel()) {
                    // タスクを中断
                    taskStatus.setStop(true);
                    // A cancel seen here ends by a normal return, not by throwing, so call()
                    // finishes it as done with stop set and progress 100.
                    taskStatus.setProgressNum(100);
                    taskStatus.setMessage("[" + this.trxUCd + "]\u306e\u51e6\u7406\u3092\u4e2d\u65ad\u3057\u307e\u3057\u305f\u3002");

                    // 終了
                    return;
                }

                // 途中情報更新
                num = i * parcent + (new Random()).nextInt(parcent);
                taskStatus.setMessage("Progress: " + num + "%");
                System.out.println("Progress: " + num  + "%");
                taskStatus.setProgressNum(num);
            }
        } catch (InterruptedException e) {
            // Taskがキャンセルされた場合はエラーとして処理終了する
            // 回復はできないものとする
            taskStatus.setStop(true);
            // Rethrown after this, so call()'s own InterruptedException handler overwrites the
            // message and resets progress.
            taskStatus.setProgressNum(0);
            taskStatus.setMessage("\u51e6\u7406\u3092\u4e2d\u65ad\u3057\u307e\u3057\u305f\u3002\u73fe\u5728\u3001\u51e6\u7406\u306f\u5b9f\u884c\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002");
            throw e;
        } catch (Exception e) {
            throw e;
        }

        // Reached only after all twenty steps; call()'s finally block sets finish again either
        // way.
        taskStatus.setProgressNum(100);
        taskStatus.setMessage("\u51e6\u7406\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f\u3002");
        taskStatus.setFinish(true);
    }

}
