/*
 * Carries device settings screen data between requests and inherits the test and error state of
 * ConfigFormBean. It holds the model, protocol and configuration user codes, their display names,
 * and the dynamic screen input as JSON text. DeviceConfigView reads the codes and valueJson to
 * build, test or save a DeviceConfig. It writes the screen JSON back into the public configJson
 * and configJsonString fields. The values in updateValueMap are laid over the screen JSON after
 * the valueJson entries, so they take precedence over them.
 */
package jp.co.sysarex.apl.common.cmd;

import java.util.HashMap;
import java.util.Set;

/**
 * 機器設定FormBean
 */
public class DeviceConfigBean extends ConfigFormBean {
  private static final long serialVersionUID = 2689586359877721482L;
  @SuppressWarnings("javadoc")
  private String modelCd = null;
  @SuppressWarnings("javadoc")
  private String protocolCd = null;
  @SuppressWarnings("javadoc")
  private String makerName = null;
  @SuppressWarnings("javadoc")
  private String modelName = null;
  @SuppressWarnings("javadoc")
  private String protocolName = null;
  @SuppressWarnings("javadoc")
  private String configName = null;
  @SuppressWarnings("javadoc")
  private String configUCd = null;
  @SuppressWarnings("javadoc")
  private String serviceStartType = null;
  @SuppressWarnings("javadoc")
  private String valueJson = null;
  @SuppressWarnings("javadoc")
  private String returnKey = null;

  /**
   * Receives the script-escaped form of the screen JSON from processInit, while configJsonString
   * receives the same JSON unescaped.
   */
  @SuppressWarnings("javadoc")
  public String configJson = null;
  @SuppressWarnings("javadoc")
  public String configJsonString = null;
  @SuppressWarnings("javadoc")
  private String testResultJson = null;
  /**
   * Created eagerly, so the getter and the key-set method never meet a null map. Each key holds
   * one value, and a later put replaces an earlier one.
   */
  @SuppressWarnings("javadoc")
  private HashMap<String, String> updateValueMap = new HashMap<>();

  public String createEncryptJson = null;

  /**
   * 呼び出し元のキーを取得します
   *
   * @return
   */
  public String getReturnKey() {
    // Session key of the calling screen. processInit fills it from the previous session key when
    // it is null, and later processBack and processSave use it to find the caller.
    return returnKey;
  }

  /**
   * 呼び出し元のキーを初期設定します
   *
   * @param returnKey
   */
  public void setReturnKey(String returnKey) {
    this.returnKey = returnKey;
  }

  /**
   * バリデーターによる値の変換結果を保持します
   *
   * @param key
   * @param value
   */
  public void setUpdateValue(String key, String value) {
    // Null values are stored too, but processInit skips them when it builds the screen JSON.
    this.updateValueMap.put(key, value);
  }

  /**
   * バリデーターによる値の変換結果を取得します
   *
   * @return
   */
  public String getUpdateValue(String key) {
    // Returns null for a key that was never set, which processInit treats like a null value.
    return this.updateValueMap.get(key);
  }

  /**
   * key一覧を取得します
   *
   * @return
   */
  public Set<String> updateValueMapKeySet() {
    // Returns the HashMap's live key view, so its iteration order is not defined and it reflects
    // later puts.
    return this.updateValueMap.keySet();
  }

  /**
   * 動的画面の入力値を取得します
   *
   * @return 動的画面の入力値
   */
  public String getValueJson() {
    // JSON object text that save and test parse with JsonUtils.toMap. processInit ignores it when
    // it is null or empty.
    return valueJson;
  }

  /**
   * 動的画面の入力値を設定します
   *
   * @param valueJson 動的画面の入力値
   */
  public void setValueJson(String valueJson) {
    // The parsed entries are written over the stored settings key by key, and null values are
    // skipped, so keys that are absent or null keep their stored values.
    this.valueJson = valueJson;
  }

  /***
   * 機器設定のユーザーコードを取得します
   * @return 機器設定のユーザーコード
   */
  public String getConfigUCd() {
    // A null or empty code means a new configuration. A non-empty code must resolve to a file
    // inside the configuration folder, otherwise checkConfigUCd rejects it.
    return configUCd;
  }

  /***
   * 機器設定のユーザーコードを設定します
   * @param configUCd 機器設定のユーザーコード
   */
  public void setConfigUCd(String configUCd) {
    this.configUCd = configUCd;
  }

  /**
   * 機器メーカーを取得します
   *
   * @return 機器メーカー
   */
  public String getMakerName() {
    return makerName;
  }

  /**
   * 機器メーカーを設定します
   *
   * @param makerName 機器メーカー
   */
  public void setMakerName(String makerName) {
    this.makerName = makerName;
  }

  /**
   * 機器種別を取得します
   *
   * @return 機器種別
   */
  public String getModelCd() {
    return modelCd;
  }

  /**
   * 機器種別を設定します
   *
   * @param modelCd 機器種別
   */
  public void setModelCd(String modelCd) {
    this.modelCd = modelCd;
  }

  /**
   * 接続プロトコルのコードを取得します
   *
   * @return 接続プロトコルのコード
   */
  public String getProtocolCd() {
    return protocolCd;
  }

  /**
   * 接続プロトコルのコードを設定します
   *
   * @param protocolCd 接続プロトコルのコード
   */
  public void setProtocolCd(String protocolCd) {
    this.protocolCd = protocolCd;
  }

  /**
   * 機器名を取得します
   *
   * @return 機器名
   */
  public String getModelName() {
    return modelName;
  }

  /**
   * 機器名を設定します
   *
   * @param modelName 機器名
   */
  public void setModelName(String modelName) {
    this.modelName = modelName;
  }

  /**
   * 接続プロトコルを取得します
   *
   * @return 接続プロトコル
   */
  public String getProtocolName() {
    return protocolName;
  }

  /**
   * 接続プロトコルの名称を設定します
   *
   * @param protocolName 接続プロトコルの名称
   */
  public void setProtocolName(String protocolName) {
    this.protocolName = protocolName;
  }

  /**
   * サービスの起動区分を取得します。
   *
   * @return サービスの起動区分
   */

  public String getServiceStartType() {
    // Only the string "1" becomes autoStart true when saving or testing. Loading turns autoStart
    // back into "1", or into "" when it is false.
    return serviceStartType;
  }

  /**
   * サービスの起動区分を設定します。
   *
   * @param serviceStartType サービスの起動区分
   */
  public void setServiceStartType(String serviceStartType) {
    this.serviceStartType = serviceStartType;
  }

  /**
   * 設定名を取得します
   *
   * @return 設定名
   */
  public String getConfigName() {
    return configName;
  }

  /**
   * 設定名を設定します
   *
   * @param configName 設定名
   */
  public void setConfigName(String configName) {
    this.configName = configName;
  }

  /**
   * 接続テスト結果のJSONを取得します
   *
   * @return
   */
  public String getTestResultJson() {
    // Holds script-escaped JSON containing either isSuccess, or isError together with
    // errorMessage.
    return testResultJson;
  }

  /**
   * 接続テスト結果のJSONを設定します
   *
   * @param testResultJson
   */
  public void setTestResultJson(String testResultJson) {
    this.testResultJson = testResultJson;
  }
}
