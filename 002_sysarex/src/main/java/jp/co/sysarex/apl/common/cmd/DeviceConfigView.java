/*
 * Base action for the device settings screens. processInit builds the screen's JSON from the
 * stored file, the request values and the validator values; before that it can run a connection
 * test that never writes to disk. processSave reads or creates a DeviceConfig under an exclusive
 * file lock, writes it, and redirects to the caller or to the detail screen. processBack returns
 * to the calling screen found through the bean's returnKey. validate checks the configuration name
 * before "save" or "test" runs, and any failure there removes the command so the test branch is
 * skipped.
 */
package jp.co.sysarex.apl.common.cmd;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.sysarex.apl.cmd.device.Dev2000Bean;
import jp.co.sysarex.apl.cmd.device.Dev3000Bean;
import jp.co.sysarex.apl.common.dbm.XCDataCommandProcessor;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.common.util.StringUtil;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.ModelManager;
import jp.co.sysarex.process.device.protocol.AbstractProtocol;
import jp.co.sysarex.process.device.protocol.ProtocolException;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.SessionBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

public abstract class DeviceConfigView extends ActionCommand {
  private static String CLASSNAME = DeviceConfigView.class.getName();

  /**
   * 機器設定のユーザーコードが設定フォルダ内のファイルを指すことを確認します
   */
  private static void checkConfigUCd(DeviceManager devMng, String configUCd) throws Exception {
    // A random UUID is resolved only to learn the canonical folder that configuration files live
    // in. A user code is accepted only when its canonical file sits directly in that same folder.
    // For example, a code that resolves one level above the folder has a different parent, so the
    // method throws.
    File baseDir = devMng.getConfigFile(UUID.randomUUID().toString()).getCanonicalFile().getParentFile();
    File target = devMng.getConfigFile(configUCd).getCanonicalFile();
    // baseDir is null when the canonical path has no parent, and that case is rejected as well.
    if (baseDir == null || !baseDir.equals(target.getParentFile())) {
      throw new IllegalArgumentException("機器設定のユーザーコードが不正です。");
    }
  }

  /**
   * 呼び出し元へ戻します
   */
  protected ForwardMessage processBack(RequestContext requestContext, ResponseContext responseContext, DeviceConfigBean formBean,
      ForwardMessageManager forwardManager) {
    // When no session bean is found under the return key, null is returned and no redirect is
    // built.
    SessionBean sessionBean = this.getSessionBean(formBean.getReturnKey());
    if (sessionBean != null) {
      // The caller's pending command action is cleared before redirecting back to its path with
      // its own bean.
      sessionBean.inBean.clearCommandAction();
      ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
      XCWebLog.info("END");
      return forward;
    }
    return null;
  }

  /**
   * 機器設定を保存します
   */
  protected ForwardMessage processSave(RequestContext requestContext, ResponseContext responseContext, DeviceConfigBean formBean,
      ForwardMessageManager forwardManager) throws Exception {
    DeviceManager devMng = DeviceManager.getInstance();

    Map<String, Object> valueJsonMap = JsonUtils.toMap(formBean.getValueJson());
    String modelCd = formBean.getModelCd();
    String protocolCd = formBean.getProtocolCd();
    String configUCd = null;
    String orgConfigUCd = null;
    boolean isCreateFile = false;
    // A non-empty user code edits the existing file after the path check. Otherwise a new UUID
    // code is generated and isCreateFile is set.
    if (formBean.getConfigUCd() != null && formBean.getConfigUCd().length() != 0) {
      configUCd = formBean.getConfigUCd();
      checkConfigUCd(devMng, configUCd);
      orgConfigUCd = formBean.getConfigUCd();
    }
    else {
      isCreateFile = true;
      configUCd = UUID.randomUUID().toString();
    }
    ModelManager modelMng = ModelManager.getInstance();
    ModelManager.DeviceData deviceData = modelMng.getDeviceData(modelCd);
    ModelManager.ProtocolData protocolData = modelMng.getProtocolData(protocolCd);

    File configFile = devMng.getConfigFile(configUCd);

    // ファイル書き込み
    XCFileLockManager lockMng = XCFileLockManager.getInstance();
    // These copies exist because the lambda can capture only effectively final locals, and
    // configUCd, orgConfigUCd and isCreateFile are reassigned above.
    final String tmpConfigUCd = configUCd;
    final String tmpOrgConfigUCd = orgConfigUCd;
    final boolean tmpIsCreateFile = isCreateFile;
    // The lambda runs while holding an exclusive lock on the configuration path plus ".lock". Its
    // read-modify-write is therefore serialized with any other holder of the same lock, and its
    // result is cast to DeviceConfig.
    DeviceConfig config = (DeviceConfig)lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, () -> {
      DeviceConfig result = null;
      if (!tmpIsCreateFile) {
        // The existing file is read inside the lock, so the edits apply to its current contents.
        result = devMng.readDeviceConfig(tmpOrgConfigUCd);
      }
      else {
        result = new DeviceConfig();
        result.setConfigUCd(tmpConfigUCd);
      }
      result.setConfigName(formBean.getConfigName());
      result.setModelCd(modelCd);
      result.setProtocolCd(protocolCd);
      result.setAutoStart("1".equals(formBean.getServiceStartType()) ? true : false);

      for (String key : valueJsonMap.keySet()) {
        Object value = valueJsonMap.get(key);
        // A null in the JSON is skipped and does not erase the stored value.
        if (value == null) {
          continue;
        }
        result.setConfig(key, value);
      }
      // Names are copied only when ModelManager knows the codes; otherwise the values already in
      // the config are kept.
      if (deviceData != null) {
        result.setMakerTitle(deviceData.getMakerTitle());
        result.setMakerName(deviceData.getMakerName());
        result.setModelName(deviceData.getModelName());
      }
      if (protocolData != null) {
        result.setProtocolName(protocolData.getProtocolName());
        // The protocol class is instantiated by name through its no-argument constructor only to
        // derive the URL. Any failure is printed, and the save continues without updating the URL.
        try {
          String className = protocolData.getProcessClass();
          Class<?> classObject = Class.forName(className);
          Object object = classObject.getDeclaredConstructor().newInstance();
          if (object instanceof AbstractProtocol) {
            AbstractProtocol proto = (AbstractProtocol)object;
            result.setUrl(proto.getUrl(result));
          }
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }

      devMng.writeDeviceConfig(result);

      return result;
    });
    // This runs only after the lambda has written the file and the lock call has returned.
    XCDataCommandProcessor.updateDeviceConfig(15000);

    // 詳細表示
    Dev3000Bean dev3000Bean = new Dev3000Bean();
    // When the caller's bean is a Dev2000Bean, the code goes on to the detail screen and carries
    // over that bean's return key. Any other caller is redirected back to itself. With no session
    // bean at all, the detail screen opens with no return key.
    SessionBean sessionBean = this.getSessionBean(formBean.getReturnKey());
    if (sessionBean != null) {
      if (sessionBean.inBean instanceof Dev2000Bean) {
        dev3000Bean.setReturnKey(((Dev2000Bean)sessionBean.inBean).getReturnKey());
      }
      else {
        sessionBean.inBean.clearCommandAction();
        ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
        XCWebLog.info("END");
        return forward;
      }
    }
    // The code is taken from the saved config, so a newly generated UUID reaches the detail
    // screen.
    dev3000Bean.setConfigUCd(config.getConfigUCd());
    ForwardMessage forward = forwardManager.getRedirectForwardMessage("/app/device/detail/", dev3000Bean);
    XCWebLog.info("END");
    return forward;
  }

  /**
   * 機器設定画面を初期表示します。
   * 
   * @param requestContext
   * @param responseContext
   * @param formBean
   */
  protected ForwardMessage processInit(RequestContext requestContext, ResponseContext responseContext, DeviceConfigBean formBean,
      ForwardMessageManager forwardManager) throws Exception {

    XCAppManager.getInstance();
    ModelManager modelMng = ModelManager.getInstance();
    DeviceManager devMng = DeviceManager.getInstance();
    // On first display the previous session key becomes the return key, and later requests keep
    // the key they carry.
    if (formBean.getReturnKey() == null) {
      formBean.setReturnKey(formBean.getPrevSessionKey());
    }
    // The test builds a config the same way processSave does but never writes it. A new
    // configuration gets a throwaway UUID.
    if (formBean.isCommandAction("test")) {
      try {
        Map<String, Object> valueJsonMap = JsonUtils.toMap(formBean.getValueJson());
        DeviceConfig config = new DeviceConfig();
        String modelCd = formBean.getModelCd();
        String protocolCd = formBean.getProtocolCd();
        String configUCd = formBean.getConfigUCd();
        if (configUCd != null && configUCd.length() != 0) {
          checkConfigUCd(devMng, configUCd);
          config = devMng.readDeviceConfig(configUCd);
        }
        else {
          config = new DeviceConfig();
          config.setConfigUCd(UUID.randomUUID().toString());
        }

        config.setConfigName(formBean.getConfigName());
        config.setModelCd(modelCd);
        config.setProtocolCd(protocolCd);
        config.setAutoStart("1".equals(formBean.getServiceStartType()) ? true : false);

        for (String key : valueJsonMap.keySet()) {
          Object value = valueJsonMap.get(key);
          if (value == null) {
            continue;
          }
          config.setConfig(key, value);
        }

        ModelManager.ProtocolData protocolData = modelMng.getProtocolData(protocolCd);
        boolean isSuccess = false;
        String errorMsg = null;
        try {
          String className = protocolData.getProcessClass();
          Class<?> classObject = Class.forName(className);
          Object object = classObject.getDeclaredConstructor().newInstance();
          if (object instanceof AbstractProtocol) {
            AbstractProtocol proto = (AbstractProtocol)object;
            proto.reload(config);
            // close runs in finally, so the connection is closed even when connect throws. The
            // rethrow passes the exception on to the catches below.
            try {
              proto.connect();
              if (proto.isConnect()) {
                isSuccess = true;
              }
            }
            catch (Exception ex) {
              throw ex;
            }
            finally {
              proto.close();
            }
          }
        }
        catch (ProtocolException ex) {
          errorMsg = ex.getMessage();
        }
        catch (Exception ex) {
          errorMsg = null;
        }
        HashMap<String, Object> jsonMap = new HashMap<>();
        // setTestMode(true) is called last, after the error flag is set. updateErrorFlg therefore
        // registers a failure at that point.
        if (isSuccess) {
          jsonMap.put("isSuccess", true);
          formBean.setTestResultMessage(null);
        }
        else {
          jsonMap.put("isError", true);
          jsonMap.put("errorMessage", errorMsg);
          formBean.setTestResultMessage(errorMsg);
          formBean.setTestError(true);
        }
        ObjectMapper mapper = new ObjectMapper();
        final String json = mapper.writeValueAsString(jsonMap);
        // The JSON is escaped so it can be embedded in a script.
        formBean.setTestResultJson(StringUtil.toScriptString(json));

        formBean.setTestMode(true);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    String modelCd = formBean.getModelCd();
    String protocolCd = formBean.getProtocolCd();
    String configUCd = formBean.getConfigUCd();
    try {
      HashMap<String, Object> jsonMap = new HashMap<>();
      // For an existing file, the stored values fill jsonMap, and the model and protocol fields
      // are refreshed from the file, overriding the request values. deviceData and protocolData
      // are not null-checked here, so an unknown code ends in the commonerror page.
      if (configUCd != null && configUCd.length() != 0) {
        checkConfigUCd(devMng, configUCd);
        DeviceConfig config = devMng.readDeviceConfig(configUCd);
        ModelManager.DeviceData deviceData = modelMng.getDeviceData(config.getModelCd());
        ModelManager.ProtocolData protocolData = deviceData.getProtocol(config.getProtocolCd());

        jsonMap.put("configName", config.getConfigName());
        jsonMap.put("serviceStartType", (config.isAutoStart() ? "1" : ""));
        for (String key : config.getConfigMap().keySet()) {
          jsonMap.put(key, config.getConfigMap().get(key));
        }
        formBean.setModelCd(config.getModelCd());
        formBean.setMakerName(deviceData.getMakerName());
        formBean.setModelName(deviceData.getModelName());

        formBean.setProtocolCd(config.getProtocolCd());
        formBean.setProtocolName(protocolData.getProtocolName());
      }
      else {
        // For a new configuration, the display names come from the request codes, and each lookup
        // is null-checked.
        ModelManager.DeviceData deviceData = modelMng.getDeviceData(modelCd);
        if (deviceData != null) {
          ModelManager.ProtocolData protocolData = deviceData.getProtocol(protocolCd);
          if (protocolData != null) {
            formBean.setProtocolName(protocolData.getProtocolName());
          }
          formBean.setMakerName(deviceData.getMakerName());
          formBean.setModelName(deviceData.getModelName());
        }
      }

      // jsonMap is filled in three layers: stored values, then valueJson entries, then validator
      // values, and each layer overwrites the ones before it. For example, stored "a"="1",
      // valueJson "a"="2" and update "a"="3" give "3".
      if (formBean.getValueJson() != null && formBean.getValueJson().length() != 0) {
        Map<String, Object> valueJsonMap = JsonUtils.toMap(formBean.getValueJson());
        for (String key : valueJsonMap.keySet()) {
          Object value = valueJsonMap.get(key);
          if (value == null) {
            continue;
          }
          jsonMap.put(key, value);
        }
      }
      for (String key : formBean.updateValueMapKeySet()) {
        Object value = formBean.getUpdateValue(key);
        if (value == null) {
          continue;
        }
        jsonMap.put(key, value);
      }
      // A default name is chosen only for a new configuration without a name. Existing names
      // starting with "機器設定" are collected, and the first unused "機器設定"+index is picked, with
      // indexes below 10 zero-padded. For example, if 機器設定01 and 機器設定02 exist, the result is
      // 機器設定03.
      if (configUCd == null || configUCd.length() == 0) {
        String configName = (String)jsonMap.get("configName");
        if (configName == null || configName.length() == 0) {
          HashMap<String, String> nameMap = new HashMap<>();
          DeviceConfig[] configList = devMng.getDeviceConfigList();
          for (DeviceConfig config : configList) {
            // Errors from a single stored config, such as a null name, are swallowed so the
            // remaining entries are still collected.
            try {
              String name = config.getConfigName();
              if (name.indexOf("機器設定") == 0) {
                nameMap.put(name, config.getConfigUCd());
              }
            }
            catch (Exception ex) {
              // nop
            }
          }
          configName = null;
          // If every index is taken, the loop ends having last tried 機器設定999999, and that name is
          // used.
          for (long i = 1; i <= 999999L; i++) {
            String idx = (i < 10L) ? ("0" + i) : ("" + i);
            configName = "機器設定" + idx;
            if (nameMap.get(configName) == null) {
              break;
            }
          }
          jsonMap.put("configName", configName);
          formBean.setConfigName(configName);
        }
      }

      String json = JsonUtils.toJsonCustomEscape(jsonMap);
      formBean.configJsonString = json;
      formBean.configJson = StringUtil.toScriptString(json);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      ConfigFormBean cf = formBean;
      cf.setViewException(ex);
      ForwardMessage forward = forwardManager.getJspForwardMessage("commonerror", cf);
      XCWebLog.info("END");
      return forward;
    }
    // null is returned when the screen was built normally.
    return null;
  }

  /**
   * validate実行
   * 
   * @param requestContext
   * @param responseContext
   * @param formBean
   */

  public ForwardMessage validate(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ErrorMap errorMap,
      ForwardMessageManager forwardManager) throws ValidateException {
    if (formBean instanceof DeviceConfigBean) {
      // checkConfigName records its errors on the bean. Clearing the command action removes "save"
      // or "test", so isCommandAction("test") in processInit is then false.
      if (formBean.isCommandAction("save") || formBean.isCommandAction("test")) {
        DeviceConfigBean valueConfigBean = (DeviceConfigBean)formBean;
        String configUCd = valueConfigBean.getConfigUCd();
        String configName = valueConfigBean.getConfigName();
        DeviceManager devMng = DeviceManager.getInstance();
        devMng.checkConfigName(configUCd, configName, formBean);
        if (formBean.hasErrorMsg()) {
          formBean.clearCommandAction();
        }
      }
    }
    // This always returns null, and validation problems are reported only through the bean's error
    // messages.
    return null;
  }
}
