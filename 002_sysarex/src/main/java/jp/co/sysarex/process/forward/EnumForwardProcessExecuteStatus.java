package jp.co.sysarex.process.forward;

/**
 * Execution state of a forward process. isStop is true only for STATUS_NONE, and isExecute is its
 * negation, so STATUS_ERROR counts as executing. isSuccess and isError each match exactly one
 * constant.
 */
public enum EnumForwardProcessExecuteStatus {
  STATUS_NONE,
  STATUS_EXECUTE,
  STATUS_ERROR;
  
  public boolean isStop() {
    if (
         this == STATUS_NONE
    ) {
      return true;
    }
    return false; 
  }
  
  public boolean isExecute() {
    if (
         this != STATUS_NONE
    ) {
      return true;
    }
    return false; 
  }
  
  public boolean isSuccess() {
    if (
         this == STATUS_EXECUTE
    ) {
      return true;
    }
    return false; 
  }
  
  public boolean isError() {
    if (
         this == STATUS_ERROR
    ) {
      return true;
    }
    return false; 
  }
}
