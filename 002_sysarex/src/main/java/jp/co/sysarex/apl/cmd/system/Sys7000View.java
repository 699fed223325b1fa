/*
 * Runs the data-save settings screen and branches on the submitted command action. "back"
 * redirects to /app/system/ with the bean held in the returning session. "save" rebuilds a
 * three-key settings JSON and writes it under an exclusive file lock, then reloads Syslog.
 * "errorList" redirects to the error-list screen. Every other path, including a finished or failed
 * save, reads the settings file back into valueJson and renders the sys7000 JSP.
 */
package jp.co.sysarex.apl.cmd.system;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.utils.Syslog;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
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

import org.apache.commons.io.FileUtils;

/**
 * システム管理_データ保存設定一覧画面 (MVC-1 Controller)
 */
public class Sys7000View extends ActionCommand {

    private static String CLASSNAME = Sys7000View.class.getName();

    @Override
    public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {

        final String METHODNAME = "doExecute";
        XCWebLog.info("START");

        // outBean is the same object as inBean unless formBean is null, so fields set on outBean
        // are also seen through inBean.
        Sys7000Bean inBean = (Sys7000Bean) formBean;
        Sys7000Bean outBean = inBean;
        if (outBean == null) {
            outBean = new Sys7000Bean();
        }
        // When no return key was submitted, the previous session key is used, so "back" returns to
        // the screen that opened this one.
        if (outBean.getReturnKey() == null) {
            outBean.setReturnKey(inBean.getPrevSessionKey());
        }

        XCAppManager appMng = XCAppManager.getInstance();

        if (inBean.isCommandAction("back")) {
            SessionBean sessionBean = this.getSessionBean(inBean.getReturnKey());

            // A fresh Sys1000Bean is the fallback when the session is gone or holds another bean
            // type.
            Sys1000Bean returnBean = new Sys1000Bean();

            if (sessionBean != null) {

                // 戻り先の処理で再度処理が行われないようにcommandActionをクリア
                if (sessionBean.inBean != null) {
                    sessionBean.inBean.clearCommandAction();
                }
                if (sessionBean.inBean != null && sessionBean.inBean instanceof Sys1000Bean) {
                    returnBean = (Sys1000Bean) sessionBean.inBean;
                }
            }

            ForwardMessage forward = forwardManager.getRedirectForwardMessage("/app/system/", returnBean);
            XCWebLog.info("END");
            return forward;
        } else if (inBean.isCommandAction("save")) {
            try {
                // The two values are cast to String; if the JSON holds a number or other
                // non-string there, the cast throws and the catch below leaves isSuccess false.
                Map<String, Object> systemConfigMap = JsonUtils.toMap(inBean.getValueJson());
                String saveErrorSkipFlg = (String) systemConfigMap.get("saveErrorSkipFlg");
                String saveErrorKeepDays = (String) systemConfigMap.get("saveErrorKeepDays");
                // The keep type comes from its own bean field, not from the submitted JSON.
                String saveErrorKeepType = inBean.getSaveErrorKeepType();

                // LinkedHashMapを使用すると、json文字列の順番が維持されるようになる。
                // 順番が維持されるようにLinkedHashMapを使用する。
                Map<String, Object> configMap = new LinkedHashMap<>();
                // The written JSON keeps the order saveErrorSkipFlg, saveErrorKeepDays,
                // saveErrorKeepType; a key absent from the input is stored with a null value.
                configMap.put("saveErrorSkipFlg", saveErrorSkipFlg);
                configMap.put("saveErrorKeepDays", saveErrorKeepDays);
                configMap.put("saveErrorKeepType", saveErrorKeepType);

                String json = JsonUtils.toJson(configMap);

                // This is the same config key that is read back below, so the rendered screen
                // shows the file just written.
                String strDataSaveConfigFile = appMng.getAppConfig("xciot.path.datasaveConfigFile");
                File dataSaveConfigFile = new File(strDataSaveConfigFile);
                File dataSaveConfigParentFile = dataSaveConfigFile.getParentFile();
                if (!dataSaveConfigParentFile.exists()) {
                    FileUtils.forceMkdir(dataSaveConfigParentFile);
                }

                XCFileLockManager lockMng = XCFileLockManager.getInstance();
                // The lock file is the config path plus ".lock"; the whole file is overwritten
                // with UTF-8 bytes inside the callback while the lock is held.
                lockMng.exclusiveLock(dataSaveConfigFile.getAbsolutePath() + ".lock", true,
                        0, () -> {
                            FileUtils.writeByteArrayToFile(dataSaveConfigFile, json.getBytes("UTF-8"));
                            return null;
                        });

                // 保存した設定を再読み込み
                Syslog syslog = Syslog.getInstance();
                // isSuccess becomes true only after both the write and the reload finish without
                // throwing.
                syslog.reload();
                outBean.isSuccess = true;
            } catch (Exception ex) {
                // On any failure the stack trace is printed and execution continues to the
                // read-back, so the screen shows whatever is on disk.
                ex.printStackTrace();
            }

        }

        // This is a separate if rather than an else-if; after a save the command action is still
        // "save", so this branch is not taken.
        if (inBean.isCommandAction("errorList")) {

            Sys8000Bean sys8000 = new Sys8000Bean();
            // Sys8000View's "back" looks up this key and redirects to the action path stored in
            // that session, which brings the user back here.
            sys8000.setReturnKey(inBean.getSessionKey()); // セッションキーを戻り先に設定
            sys8000.setLocationType("system");

            ForwardMessage forward = forwardManager.getRedirectForwardMessage("../error_list/", sys8000);
            XCWebLog.info("END");
            return forward;
        }

        /* 設定値読み込み */
        try {

            String strDataSaveConfigFile = appMng.getAppConfig("xciot.path.datasaveConfigFile");
            File dataSaveConfigFile = new File(strDataSaveConfigFile);
            File dataSaveConfigParentFile = dataSaveConfigFile.getParentFile();
            if (!dataSaveConfigParentFile.exists()) {
                FileUtils.forceMkdir(dataSaveConfigParentFile);
            }
            // If the file is missing or unreadable, the empty catch keeps the valueJson that
            // arrived with the request.
            String strConfigJson = FileUtils.readFileToString(dataSaveConfigFile, "UTF-8");
            outBean.setValueJson(strConfigJson);

        } catch (Exception ex) {
        }


        ForwardMessage forward = forwardManager.getJspForwardMessage("sys7000", outBean);
        XCWebLog.info("END");

        return forward;
    }

    /**
     * 前段でエラーが発生しなければ通過
     *
     */
    @Override
    public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ErrorMap errorMap,
            ForwardMessageManager forwardManager) throws ValidateException {

        final String METHODNAME = "doValidate";
        XCWebLog.info("START");

        // A null forward lets processing continue to doExecute.
        ForwardMessage forward = null;
        XCWebLog.info("END");
        return forward;
    }

}
