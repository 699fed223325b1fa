package jp.co.sysarex.protocol.panasonic;

/**
 * 中断コマンド.
 */
public class MewtocolComAbortCommand extends MewtocolComCommand {

  /**
   * 通常コンストラクタ.
   *
   * @param unitNo 局番
   */
  public MewtocolComAbortCommand(int unitNo) {
    super(unitNo, "AB");

    // The abort request is the command code "AB" with an empty body.
    StringBuilder sb = new StringBuilder();
    setCommandValue(sb.toString());
  }

  /**
   * レスポンス取込用コンストラクタ.
   *
   * @param commandBytes 返信電文データ
   * @param requestCommand リクエスト情報
   * @throws Exception 例外
   */
  public MewtocolComAbortCommand(byte[] commandBytes, MewtocolComCommand requestCommand)
      throws Exception {
    super(commandBytes, requestCommand);
  }

  /**
   * {@inheritDoc}
   *
   * @see jp.co.sysarex.protocol.panasonic.MewtocolComCommand#getValues()
   */
  @Override
  public Short[] getValues() {
    // An abort reply carries no data; this returns null rather than an empty array.
    return null;
  }
}
