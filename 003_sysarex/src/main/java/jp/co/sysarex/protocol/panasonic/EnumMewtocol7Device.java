package jp.co.sysarex.protocol.panasonic;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import jp.co.sysarex.common.util.JsonUtils;

/**
 * パナソニック Mewtocol-7プロトコルデバイス種別.
 */
public enum EnumMewtocol7Device {

  /** X:外部入力 */
  DEV_X("X0", true, false, false, 1, 16, 0x0000, 0x511F, "外部入力"),
  /** Y:外部出力 */
  DEV_Y("Y0", true, false, false, 1, 16, 0x0000, 0x511F, "外部出力"),
  /** R:内部リレー */
  DEV_R("R0", true, false, false, 1, 16, 0x0000, 0x2047F, "内部リレー"),
  /** L:リンクリレー */
  DEV_L("L0", true, false, false, 1, 16, 0x0000, 0x1023F, "リンクリレー"),
  /** T:タイマ */
  DEV_T("T0", true, false, false, 1, 10, 0x0000, 0x0FFF, "タイマ"),
  /** C:カウンタ */
  DEV_C("C0", true, false, false, 1, 10, 0x0000, 0x03FF, "カウンタ"),
  /** E:異常報知リレー */
  DEV_E("E0", false, false, false, 1, 10, 0x0000, 0x0FFF, "異常報知リレー"),
  /** P:パルスリレー */
  DEV_P("P0", true, false, false, 1, 16, 0x0000, 0x255F, "パルスリレー"),
  /** SR:システムリレー */
  DEV_SR("S0", false, false, false, 1, 10, 0x0000, 0x0460, "システムリレー"),
  /** IN:直接入力 */
  DEV_IN("IN", false, true, false, 1, 16, 0x0000, 0x062F, "直接入力"),
  /** OT:直接出力 */
  DEV_OT("OT", false, true, false, 1, 16, 0x0000, 0x062F, "直接出力"),
  /** DN:データレジスタのビット指定 */
  DEV_DTn("DN", true, false, false, 1, 16, 0x00000000, 0x131071F, "データレジスタのビット指定"),
  /** LN:リンクレジスタのビット指定 */
  DEV_LDn("LN", true, false, false, 1, 16, 0x00000000, 0x16383F, "リンクレジスタのビット指定"),

  // ) ワード型
  /** WX:外部入力 */
  DEV_WX("WX", true, false, true, 16, 10, 0x0000, 0x01FF, "外部入力"),
  /** WY:外部出力 */
  DEV_WY("WY", true, false, true, 16, 10, 0x0000, 0x01FF, "外部出力"),
  /** WR:内部リレー */
  DEV_WR("WR", true, false, true, 16, 10, 0x0000, 0x07FF, "内部リレー"),
  /** WL:リンクリレー */
  DEV_WL("WL", true, false, true, 16, 10, 0x0000, 0x03FF, "リンクリレー"),
  /** WS:システムリレーワード */
  DEV_WS("WS", false, false, true, 16, 10, 0x0000, 0x00DF, "システムリレーワード"),
  /** TS:タイマ設定値エリア */
  DEV_TS("TS", true, false, true, 32, 10, 0x0000, 0x0FFF, "タイマ設定値エリア"),
  /** TE:タイマ経過値エリア */
  DEV_TE("TE", true, false, true, 32, 10, 0x0000, 0x0FFF, "タイマ経過値エリア"),
  /** CS:カウンタ設定値エリア */
  DEV_CS("CS", true, false, true, 32, 10, 0x0000, 0x0FFF, "カウンタ設定値エリア"),
  /** CE:カウンタ経過値エリア */
  DEV_CE("CE", true, false, true, 32, 10, 0x0000, 0x0FFF, "カウンタ経過値エリア"),
  /** IX:インデックスレジスタ */
  DEV_IDX("IX", false, false, true, 32, 16, 0x0000, 0x000E, "インデックスレジスタ"),
  /** SD:システムデータレジスタ */
  DEV_SD("SD", false, false, true, 16, 10, 0x0000, 0x00FF, "システムデータレジスタ"),
  /** WI:入力レジスタ */
  DEV_WI("WI", false, true, true, 16, 10, 0x0000, 0x003E, "入力レジスタ"),
  /** WO:出力レジスタ */
  DEV_WO("WO", false, true, true, 16, 10, 0x0000, 0x003E, "出力レジスタ"),
  /** DT:データレジスタ */
  DEV_DT("DT", true, false, true, 16, 10, 0x0000, 0x1FFFF, "データレジスタ"),
  /** LD:リンクレジスタ */
  DEV_LD("LD", true, false, true, 16, 10, 0x0000, 0x03FFF, "リンクレジスタ"),
  /** UM:ユニットメモリ */
  DEV_UM("UM", false, true, true, 16, 16, 0x0000, 0x7FFFF, "ユニットメモリ");

  /** デバイスコード */
  private String deviceCd = null;
  /** ローカル指定の使用有無 */
  private boolean useLocal = false;
  /** スロット有効有無 */
  private boolean useSlot = false;
  /** ワードデバイスか否か */
  private boolean isDataDevice = false;
  /** ビット長 */
  private int bitLength = 0;
  /** デバイスの基数 */
  private int deviceRadix = 0;
  /** アドレス範囲（開始） */
  private int startIndex = 0x0000;
  /** アドレス範囲（終了） */
  private int endIndex = 0x0000;
  /** デバイス名称 */
  private String deviceName = null;

  /** 通常コンストラクタ */
  private EnumMewtocol7Device(String deviceCd, boolean useLocal, boolean useSlot,
      boolean isDataDevice, int bitLength, int deviceRadix, int startIndex, int endIndex,
      String deviceName) {
    // Values are stored exactly as listed in the table; start and end are not checked against each
    // other or against the radix.
    this.deviceCd = deviceCd;
    this.useLocal = useLocal;
    this.useSlot = useSlot;
    this.isDataDevice = isDataDevice;
    this.bitLength = bitLength;
    this.deviceRadix = deviceRadix;
    this.startIndex = startIndex;
    this.endIndex = endIndex;
    this.deviceName = deviceName;
  }

  /**
   * 機能.<br>
   * {@link #deviceCd} の getterメソッド
   *
   * @return the deviceCd
   */
  public String getCode() {
    // Returns the same field as getDeviceCd(); both names stay in use.
    return deviceCd;
  }

  /**
   * 機能.<br>
   * {@link #deviceCd} の getterメソッド
   *
   * @return the deviceCd
   */
  public String getDeviceCd() {
    return deviceCd;
  }

  /**
   * 機能.<br>
   * {@link #useLocal} の getterメソッド
   *
   * @return the useLocal
   */
  public boolean useLocal() {
    return useLocal;
  }

  /**
   * 機能.<br>
   * {@link #useSlot} の getterメソッド
   *
   * @return the useSlot
   */
  public boolean useSlot() {
    return useSlot;
  }

  /**
   * 機能.<br>
   * {@link #isDataDevice} の getterメソッド
   *
   * @return the isDataDevice
   */
  public boolean isDataDevice() {
    return isDataDevice;
  }

  /**
   * 機能.<br>
   * {@link #bitLength} の getterメソッド
   *
   * @return the bitLength
   */
  public int getBitLength() {
    return bitLength;
  }

  /**
   * 機能.<br>
   * {@link #deviceRadix} の getterメソッド
   *
   * @return the deviceRadix
   */
  public int getDeviceRadix() {
    return deviceRadix;
  }

  /**
   * 機能.<br>
   * {@link #startIndex} の getterメソッド
   *
   * @return the startIndex
   */
  public int getStartIndex() {
    return startIndex;
  }

  /**
   * 機能.<br>
   * {@link #endIndex} の getterメソッド
   *
   * @return the endIndex
   */
  public int getEndIndex() {
    return endIndex;
  }

  /**
   * 機能.<br>
   * {@link #deviceName} の getterメソッド
   *
   * @return the deviceName
   */
  public String getDeviceName() {
    return deviceName;
  }

  /**
   * 機能.<br>
   * valueOf拡張メソッド
   *
   * @param value デバイスコード
   * @return 該当するデバイス種別（該当なしの場合はnull）
   */
  public static EnumMewtocol7Device valueOf2(String value) {
    // Linear scan in declaration order, matching the device code (such as "WX") rather than the
    // constant name, so it differs from valueOf(). Codes are all distinct, so at most one constant
    // matches. The match is case-sensitive, and a null argument matches nothing.
    for (EnumMewtocol7Device val : EnumMewtocol7Device.values()) {
      if (val.deviceCd.equals(value)) {
        return val;
      }
    }
    // An unknown code gives null instead of an exception, so callers must check the result.
    return null;
  }


  /**
   * 機能.<br>
   * JSON文字列化
   *
   * @return 全デバイス種別のJSON文字列
   */
  public static String toJsonString() {
    ArrayList<Object> array = new ArrayList<Object>();
    for (EnumMewtocol7Device val : EnumMewtocol7Device.values()) {
      // LinkedHashMap keeps the keys in insertion order in the JSON.
      LinkedHashMap<String, Object> map = new LinkedHashMap<>();
      map.put("deviceCd", val.deviceCd);
      map.put("useLocal", val.useLocal);
      map.put("useSlot", val.useSlot);
      map.put("isDataDevice", val.isDataDevice);
      map.put("bitLength", val.bitLength);
      map.put("deviceRadix", val.deviceRadix);
      // deviceRadixStr is written only for radix 8, 10 or 16; any other radix leaves the key out.
      // No constant currently uses 8.
      if (val.deviceRadix == 8) {
        map.put("deviceRadixStr", "oct");
      }
      if (val.deviceRadix == 10) {
        map.put("deviceRadixStr", "dec");
      }
      if (val.deviceRadix == 16) {
        map.put("deviceRadixStr", "hex");
      }
      // Indexes are emitted as plain decimal numbers, e.g. 0x511F becomes 20767.
      map.put("startIndex", val.startIndex);
      map.put("endIndex", val.endIndex);
      map.put("deviceName", val.deviceName);
      array.add(map);
    }
    return JsonUtils.toJson(array);
  }
}
