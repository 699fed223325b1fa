/*
 * Drives the settings export screen: each request is dispatched on its command action, with the
 * form bean carrying both input and screen state. "back" returns to the system screen, while
 * "export_cancel" and "export" cancel or start a background TaskSettingExport. "export_download"
 * and "export_delete" serve or remove files under the configured export root, using
 * isInsideDirectory to keep paths inside it. State-changing actions end in a redirect to
 * "../setting_export/" carrying the bean, so a reload does not repeat them. Otherwise the device,
 * forward and tag lists and the active export task's progress are loaded into the bean and shown
 * by the "sys5000" JSP.
 */
package jp.co.sysarex.apl.cmd.system;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import jp.co.sysarex.apl.common.cmd.DeviceHeaderBean;
import jp.co.sysarex.apl.common.cmd.ForwardBean;
import jp.co.sysarex.apl.common.cmd.TagBean;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.task.TaskManager;
import jp.co.sysarex.apl.common.task.TaskStatus;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.config.tag.TagConfig;
import jp.co.sysarex.config.tag.TagManager;
import jp.co.sysarex.process.device.DeviceProcessManager;
import jp.co.sysarex.process.forward.ForwardProcessManager;
import jp.co.sysarex.xc.webfw.ctrl.BinaryDataFormBean;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.SessionBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;
import jp.co.sysarex.xc.webfw.util.FileUtil;

import org.apache.commons.io.FileUtils;

/**
 * 設定エクスポート
 * 
 */
public class Sys5000View extends ActionCommand {

    private static String CLASSNAME = Sys5000View.class.getName();

    /**
     * コマンド処理の実行
     * 
     * @param rctx  リクエストコンテキスト
     * @param ctx   レスポンスコンテキスト
     * @param form  フォームBeanの実体(実行時に指定したBeanのインスタンス)
     * @param mgr   Forward管理
     * @throws CommandExecuteException コマンド処理中に発生した業務例外
     */
    @Override
    public ForwardMessage doExecute(
        RequestContext rctx, ResponseContext ctx, FormBean form, ForwardMessageManager mgr)
            throws CommandExecuteException {

        final String METHODNAME = "doExecute";

        XCWebLog.info("START");

        Sys5000Bean inBean = (Sys5000Bean)form;
        // bean is the same object as inBean whenever a form is supplied, so error messages and
        // resets applied to bean below also land on the submitted form.
        Sys5000Bean bean = inBean;
        if (bean == null) {
            bean = new Sys5000Bean();
        }
        // Falling back to the previous session key lets the "back" action find the screen that
        // opened this one.
        if (bean.getReturnKey() == null) {
            bean.setReturnKey(inBean.getPrevSessionKey());
        }

        XCAppManager appMng = XCAppManager.getInstance();

        // Back action: the session bean stored under the return key is reused when it holds a
        // Sys1000Bean, with its command action cleared so the system screen does not replay it;
        // otherwise a fresh Sys1000Bean is sent.
        if (inBean.isCommandAction("back")) {

            //----------------------------------------------------------
            // 戻るクリック
            //----------------------------------------------------------

            // システム画面へ遷移
            SessionBean prevSessionBean = this.getSessionBean(inBean.getReturnKey());
            Sys1000Bean returnBean = new Sys1000Bean();
            if (prevSessionBean != null) {
                prevSessionBean.inBean.clearCommandAction();
                if (prevSessionBean.inBean != null && prevSessionBean.inBean instanceof Sys1000Bean) {
                    returnBean = (Sys1000Bean)prevSessionBean.inBean;
                }
            }
            ForwardMessage forward = mgr.getRedirectForwardMessage("/app/system/", returnBean);
            XCWebLog.info("END");
            return forward;
        }

        // The branches below are separate ifs checked in order; apart from a successful download,
        // they record the need for a reload here instead of returning, and the redirect happens
        // once at the end.
        boolean isRedirect = false;
        TaskManager taskManager = TaskManager.getInstance();
        // The task is created even when nothing is started, because its getTaskType() is the key
        // for finding export tasks both in the export branch and in the progress section.
        TaskSettingExport task = new TaskSettingExport();

        if (inBean.isCommandAction("export_cancel")) {

            //----------------------------------------------------------
            // TaskのCancel要求
            //----------------------------------------------------------
            String taskId = inBean.getTaskId();
            // Locks only against other threads using this same command object, the same monitor
            // guarding the task start further down.
            synchronized (this) {
                if (taskId != null) {
                    taskManager.cancelTask(taskId);
                }
                // 画面再読み込み
                isRedirect = true;
            }
        }

        if (inBean.isCommandAction("export")) {

            //----------------------------------------------------------
            // エクスポート
            //----------------------------------------------------------

            inBean.clearCommandAction();
            boolean isError = false;
            boolean isProcessNotFinish = false;

            // 処理中のExportTaskが存在するか
            taskManager.cleanUpExpiredTasks();

            try {
                // Any unfinished task of the export type blocks a new export, and finished ones
                // are cleared as they are met; an exception during the scan is printed and
                // ignored, keeping whatever isProcessNotFinish had reached.
                String[] taskList = taskManager.findTaskIdList(task.getTaskType());
                if (taskList != null) {
                    for (String taskId: taskList) {
                        if (!taskManager.isTaskFinished(taskId)) {
                            isProcessNotFinish = true;
                        } else {
                            taskManager.clearTask(taskId);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isProcessNotFinish) {
                // 処理中のExportTaskが存在する場合
                bean.setErrorMsg("error", "実行中のエクスポート処理があるため、実行できません。完了を待ってから実行してください。");
                // The blocked case still redirects, so the error message is shown on the reloaded
                // screen.
                isRedirect = true;

            } else {
                //----------------------------------------------------------
                // 入力チェック
                //----------------------------------------------------------

                Map<String, Object> jsonObj = JsonUtils.toMap(inBean.getValueJson());

                // ファイル名
                String fileName = (String)jsonObj.get("fileName");
                // A missing key or a blank name is reported as not entered; any other string goes
                // on to the character check.
                if (fileName == null || "".equals(fileName.trim())) {
                    isError = true;
                    bean.setErrorMsg("error", "ファイル名が未入力です。");
                } else if (!FileUtil.isFileNameNonInvalidChar(fileName)) {
                    isError = true;
                    bean.setErrorMsg("error", "ファイル名として使用できない文字が含まれています。「\\ / : * ? \" < > |」");
                }

                if (isError == false) {

                    // taskを起動
                    try {
                        synchronized (this) {

                            // The JSON is parsed again inside the lock, and the file name is
                            // trimmed before it is handed to the task.
                            Map<String, Object> jsonObj2 = JsonUtils.toMap(inBean.getValueJson());
                            String fileName2 = (String)jsonObj2.get("fileName");
                            String selectDeviceUCd = (String)jsonObj2.get("deviceSelectUCd");
                            String selectForwardUCd = (String)jsonObj2.get("forwardSelectUCd");
                            String selectTagUCd = (String)jsonObj2.get("tagSelectUCd");
                            String checkCompletion = (String)jsonObj2.get("checkCompletion");

                            if (fileName2 != null) {
                                task.setFileName(fileName2.trim());
                            }
                            // Each selection is a comma list, trimmed as a whole before splitting:
                            // " D1,D2 " gives ["D1","D2"], while "D1, D2" keeps the inner space as
                            // " D2". The empty check matters because "".split(",") yields one
                            // empty element.
                            if (selectDeviceUCd != null && !"".equals(selectDeviceUCd.trim())) {
                                String[] ary = selectDeviceUCd.trim().split(",");
                                task.setDeviceUCdList(ary);
                            }
                            if (selectForwardUCd != null && !"".equals(selectForwardUCd.trim())) {
                                String[] ary = selectForwardUCd.trim().split(",");
                                task.setForwardUCdList(ary);
                            }
                            if (selectTagUCd != null && !"".equals(selectTagUCd.trim())) {
                                String[] ary = selectTagUCd.trim().split(",");
                                task.setTagUCdList(ary);
                            }
                            // checkCompletion is passed through as the raw string from the JSON.
                            if (checkCompletion != null) {
                                task.setCheckCompletion(checkCompletion);
                            }

                            // If startTask throws, the exception is only printed and isRedirect
                            // stays as it was, so unless a cancel set it the screen is rendered
                            // directly with the input kept.
                            taskManager.startTask(task);

                            // 入力内容をリセット
                            bean.setInputDataJson(null);

                            // 画面再読み込み
                            isRedirect = true;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // A successful download returns the binary response at once and skips the redirect; any
        // failure becomes an error message carrying the exception text, followed by a reload.
        if (inBean.isCommandAction("export_download")) {

            //----------------------------------------------------------
            // ダウンロード
            //----------------------------------------------------------

            inBean.clearCommandAction();

            try {
                // 各パラメータを取得する。
                String targetFileUcd  = inBean.getTargetFileUcd();
                String targetFileName = inBean.getTargetFileName();
                if (targetFileUcd == null || "".equals(targetFileUcd)) {
                    throw new Exception("対象の指定パラメータ「UCD」が不正です。");
                }

                // エクスポートのファイルの格納場所を取得する。
                String rootPath = appMng.getAppConfig("xciot.path.setting.export");
                if (rootPath == null) {
                    throw new Exception("予期せぬエラーです。システム内の設定が未設定です。：xciot.path.setting.export");
                }
                // ファイルのフルパスを取得
                String filePath = FileUtil.pathAppend(new String[] { rootPath, targetFileUcd, targetFileName});
                File targetFile = new File(filePath);
                if (!isInsideDirectory(new File(rootPath), targetFile)) {
                    throw new Exception("対象の指定パラメータが不正です。");
                }
                if (targetFile == null || !targetFile.exists()) {
                    throw new Exception("予期せぬエラーです。ファイルが見つかりませんでした。既に削除されている可能性があります。");
                }

                // ダウンロード
                BinaryDataFormBean downloadBean = new BinaryDataFormBean();
                // Octet-stream content is used, and the download name is taken from the request's
                // file name.
                downloadBean.setContentType(BinaryDataFormBean.MimeType.APPLICATION_OCTET_STREAM.getType());
                downloadBean.setFile(targetFile);
                downloadBean.setFileName(targetFileName);
                ForwardMessage forward = mgr.getBinaryDataForwardMessage(downloadBean);
                return forward;

            } catch (Exception e) {
                e.printStackTrace();
                bean.setErrorMsg("error", new StringBuilder().append("ダウンロードに失敗しました。:").append(e.getMessage()).toString());
                isRedirect = true;
            }
        }

        if (inBean.isCommandAction("export_delete")) {

            //----------------------------------------------------------
            // 削除
            //----------------------------------------------------------

            inBean.clearCommandAction();

            try {
                // 各パラメータを取得する。
                String targetFileUcd  = inBean.getTargetFileUcd();
                String targetFileName = inBean.getTargetFileName();
                if (targetFileUcd == null || "".equals(targetFileUcd)) {
                    throw new Exception("対象の指定パラメータ「UCD」が不正です。");
                }

                // エクスポートのファイルの格納場所を取得する。
                String rootPath = appMng.getAppConfig("xciot.path.setting.export");
                if (rootPath == null) {
                    throw new Exception("予期せぬエラーです。システム内の設定が未設定です。：xciot.path.setting.export");
                }
                // ファイル削除 ディレクトリを一括削除
                String filePath = FileUtil.pathAppend(new String[] { rootPath, targetFileUcd });
                File targetFile = new File(filePath);
                // Because isInsideDirectory rejects the root itself, a UCD such as "." that
                // resolves to the export root cannot delete the root.
                if (!isInsideDirectory(new File(rootPath), targetFile)) {
                    throw new Exception("対象の指定パラメータ「UCD」が不正です。");
                }
                if (targetFile == null || !targetFile.exists()) {
                    throw new Exception("予期せぬエラーです。ファイルが見つかりませんでした。既に削除されている可能性があります。");

                }
                // Success is flagged only when the recursive delete reports true; a false result
                // reloads the screen with neither success nor an error message.
                if (FileUtil.deleteRecursively(targetFile)) {
                    bean.setSuccess(true);
                }
                isRedirect = true;

            } catch (Exception e) {
                e.printStackTrace();
                bean.setErrorMsg("error", new StringBuilder().append("ファイルの削除に失敗しました。:").append(e.getMessage()).toString());
                isRedirect = true;
            }
            isRedirect = true;
        }

        // The command action is cleared before redirecting so the reloaded page does not run the
        // action again.
        if (isRedirect) {
            // リダイレクト
            bean.clearCommandAction();
            ForwardMessage forward = mgr.getRedirectForwardMessage("../setting_export/", bean);
            return forward;
        }

        DeviceManager devMng = DeviceManager.getInstance();
        DeviceProcessManager proc = DeviceProcessManager.getInstance();
        // Keyed by UCD in insertion order, so the list keeps the config order, and a later config
        // with a repeated UCD replaces the earlier record's value while keeping its position.
        LinkedHashMap<String, DeviceHeaderBean> deviceMap = new LinkedHashMap<String, DeviceHeaderBean>();

        // DeviceConfigリストの取得
        DeviceConfig[] devConfigAry = devMng.getDeviceConfigList();

        // ヘッダ情報を作成
        for (DeviceConfig config: devConfigAry) {

            DeviceHeaderBean record = new DeviceHeaderBean(config);

            // XCC_DATA devices record which other devices they reference. Each device value's
            // "selectDeviceValueListJson" string is read, nulls and empty strings are skipped, and
            // the rest is parsed as a JSON array of maps. The "selectDeviceUCd" entries are then
            // collected, dropping nulls, the device's own UCD and duplicates. E.g. device D1 with
            // entries D2, D1, D2 yields ["D2"]. The final toArray throws ArrayStoreException if an
            // entry is not a String.
            if (config.getProtocolCd().equals("XCC_DATA")) {

                String[] values = config
                    .getDeviceValueMap()
                    .values()
                    .stream()
                    .map(config2 -> config2.getConfig("selectDeviceValueListJson"))
                    .filter(Objects::nonNull)
                    .map(String.class::cast)
                    .filter(Predicate.not(String::isEmpty))
                    .flatMap(value -> JsonUtils.toArray(value).stream())
                    .map(value -> ((Map<?, ?>)value).get("selectDeviceUCd"))
                    .filter(Objects::nonNull)
                    .filter(ucd -> !record.getConfigUCd().equals(ucd))
                    .distinct()
                    .toArray(String[]::new);

                record.setUsedSelectDeviceUCdList(values);
            }

            // レコード登録
            deviceMap.put(record.getConfigUCd(), record);
        }

        // 共通情報を登録
        bean.deviceRecordList = deviceMap.values().toArray(new DeviceHeaderBean[0]);

        ForwardManager frdMng = ForwardManager.getInstance();
        ForwardProcessManager frdProc = ForwardProcessManager.getInstance();
        LinkedHashMap<String, ForwardBean> forwardMap = new LinkedHashMap<String, ForwardBean>();

        // ForwardConfigリストの取得
        ForwardConfig[] frdConfigAry = frdMng.getForwardConfigList();

        // ヘッダ情報を作成
        for (ForwardConfig config: frdConfigAry) {

            ForwardBean record = new ForwardBean(config);

            // レコード登録
            forwardMap.put(record.getConfigUCd(), record);
        }

        // 共通情報を登録
        bean.forwardRecordList = forwardMap.values().toArray(new ForwardBean[0]);


        TagManager tagMng = TagManager.getInstance();
        LinkedHashMap<String, TagBean> tagMap = new LinkedHashMap<String, TagBean>();

        // TagConfigリストの取得
        TagConfig[] tagConfigAry = tagMng.getTagConfigList();

        // ヘッダ情報を作成
        for (TagConfig config: tagConfigAry) {

            TagBean record = new TagBean(config);

            // レコード登録
            tagMap.put(record.getConfigUCd(), record);
        }

        // 共通情報を登録
        bean.tagRecordList = tagMap.values().toArray(new TagBean[0]);


        // 共通情報を登録
        bean.setTaskId(null);
        // Progress fields are reset first, so the screen shows no task when none is active or the
        // lookup below fails.
        bean.setProgressFileName(null);
        bean.setProgressNum(0L);
        bean.setProgressMessage(null);

        try {
            taskManager.cleanUpExpiredTasks();
            // Only the first active export task is shown; its file name comes from the task's
            // extra values and falls back to "" when that key is absent.
            String[] taskIds = taskManager.findActiveTaskIdList(task.getTaskType());
            if (taskIds != null && taskIds.length != 0) {
                String taskId = taskIds[0];

                bean.setTaskId(taskId);
                TaskStatus taskStatus = taskManager.getTaskStatus(taskId);

                if (taskStatus != null) {
                    String fileName = taskStatus.getExtraValue().containsKey("fileName") ? (String)taskStatus.getExtraValue().get("fileName") : "";

                    bean.setProgressFileName(fileName);
                    bean.setProgressNum(taskStatus.getProgressNum());
                    bean.setProgressMessage(taskStatus.getMessage());
                }

            }
        } catch (Exception e) {
            // A failure while reading task status is printed, and the page still renders with the
            // progress fields as reset above.
            e.printStackTrace();
        }

        ForwardMessage forward = mgr.getJspForwardMessage("sys5000", bean);
        XCWebLog.info("END");
        return forward;
    }

    /**
     * 独自バリデータ処理
     *
     * @param rctx  リクエストコンテキスト
     * @param ctx   レスポンスコンテキスト
     * @param form  フォームBeanの実体(実行時に指定したBeanのインスタンス)
     * @param errs  エラー情報管理クラスの実体(実行直前に利用した状態のまま)
     * @param mgr   Forward管理
     * @throws ValidateException バリデータ処理中に発生したシステム例外
     */
    @Override
    public ForwardMessage doValidate(
        RequestContext rctx, ResponseContext ctx, FormBean form, ErrorMap errs, ForwardMessageManager mgr)
            throws ValidateException {

        final String METHODNAME = "doValidate";

        XCWebLog.info("START");

        // No screen-specific checks are made; the method always returns null.
        ForwardMessage forward = null;

        XCWebLog.info("END");

        return forward;
    }

    // 補助メソッド群

    private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
        // Canonical paths resolve ".." and symbolic links before comparing. The result is true
        // only for strict descendants, and Path.startsWith compares whole name elements, so
        // "/exp2/x" is not inside "/exp". An IOException from canonicalization propagates to the
        // callers' catch blocks and becomes an error message.
        Path base = baseDir.getCanonicalFile().toPath();
        Path path = target.getCanonicalFile().toPath();
        return !path.equals(base) && path.startsWith(base);
    }

    /**
     * Formats a file or directory size using 1024-based units with two decimals, e.g. 1536 bytes
     * gives "1.50 KB" and 1023 gives "1023 B". A null file gives "0B" without a space, unlike the
     * other results.
     */
    private String getSizeStr(File targetFile) {
        if (targetFile == null) {
            return "0B";
        }
        long length = 0;
        if (targetFile.isDirectory()) {
            // A directory's size is the sum of its contents as computed by commons-io, while a
            // plain file uses its own length.
            length = FileUtils.sizeOfDirectory(targetFile);

        } else {
            length = FileUtils.sizeOf(targetFile);
        }

        // GB,MB,KB単位の用意
        final long KB = 1024;
        final long MB = KB * 1024;
        final long GB = MB * 1024;

        if (length >= GB) {
            // String.format without a locale uses the default locale, so the decimal separator can
            // differ between environments.
            return String.format("%.2f", (double)length / GB) + " GB";
        } else if (length >= MB) {
            return String.format("%.2f", (double)length / MB) + " MB";
        } else if (length >= KB) {
            return String.format("%.2f", (double)length / KB) + " KB";
        } else {
            return length + " B";
        }

    }
}
