/*
 * Holds the connection-test state and the screen-display exception state that device settings
 * forms share. setTestResultMessage, setTestMode and setTestError each store their value and then
 * call updateErrorFlg. As a result, the "testResultErrorMsg" error is registered as soon as test
 * mode and test error are both true, whatever order the three setters run in. setViewException
 * derives a display message from the exception it stores.
 */
package jp.co.sysarex.apl.common.cmd;

import jp.co.sysarex.xc.webfw.ctrl.FormBean;

/**
 * 設定共通FormBean
 */
public class ConfigFormBean extends FormBean {
  private static final long serialVersionUID = -8819041966926702889L;

  @SuppressWarnings("javadoc")
  private Exception viewException = null;
  @SuppressWarnings("javadoc")
  private String viewExceptionMessage = null;
  @SuppressWarnings("javadoc")
  private String testResultMessage = null;
  @SuppressWarnings("javadoc")
  private boolean isTestMode = false;
  @SuppressWarnings("javadoc")
  private boolean isTestError = false;

  /**
   * 接続テスト結果のエラーメッセージを保持します
   */
  public void updateErrorFlg() {
    // Nothing is registered unless both flags are true. For example, the view calls
    // setTestResultMessage("x"), then setTestError(true), then setTestMode(true). The first two
    // calls do nothing here because test mode is still false. The third call registers the failure
    // prefix followed by "x".
    if (isTestMode() && isTestError()) {
      String errorMsg = "接続テストに失敗しました：";
      // A null result message falls back to generic text asking the user to check the settings and
      // the network connection.
      if (getTestResultMessage() != null) {
        errorMsg += getTestResultMessage();
      }
      else {
        errorMsg += "例外が発生しました。設定内容およびネットワークの接続状態を確認してください。";
      }
      setErrorMsg("testResultErrorMsg", errorMsg);
    }
  }

  /**
   * 接続テストエラーメッセージを取得します
   *
   * @return
   */
  public String getTestResultMessage() {
    return testResultMessage;
  }

  /**
   * 接続テストエラーメッセージを設定します
   *
   * @param testResultMessage
   */
  public void setTestResultMessage(String testResultMessage) {
    this.testResultMessage = testResultMessage;
    updateErrorFlg();
  }

  /**
   * 接続テストモードを取得します
   *
   * @return
   */
  public boolean isTestMode() {
    return isTestMode;
  }

  /**
   * 接続テストモードを設定します
   *
   * @param isTestMode
   */
  public void setTestMode(boolean isTestMode) {
    this.isTestMode = isTestMode;
    updateErrorFlg();
  }

  /**
   * 接続テストエラーを取得します
   *
   * @return 接続テストエラーであれば true
   */
  public boolean isTestError() {
    return isTestError;
  }

  /**
   * 接続テストエラーを設定します
   *
   * @param isTestError 接続テストエラーであれば true
   */
  public void setTestError(boolean isTestError) {
    this.isTestError = isTestError;
    updateErrorFlg();
  }

  /**
   * 画面表示で発生した例外を取得します
   *
   * @return 画面表示で発生した例外
   */
  public Exception getViewException() {
    return viewException;
  }

  /**
   * 画面表示で発生した例外を設定します
   *
   * @param viewException 画面表示で発生した例外
   */
  public void setViewException(Exception viewException) {
    this.viewException = viewException;
    // Passing null stores the null exception but leaves the previous message in place, so the
    // message is replaced by this setter and never cleared by it.
    if (viewException != null) {
      this.viewExceptionMessage = "予期せぬエラーが発生しました：" + viewException.getLocalizedMessage();
    }
  }

  /**
   * 表示例外に発生した例外のメッセージを取得します
   *
   * @return 発生した例外のメッセージ
   */
  public String getViewExceptionMessage() {
    return viewExceptionMessage;
  }
}
