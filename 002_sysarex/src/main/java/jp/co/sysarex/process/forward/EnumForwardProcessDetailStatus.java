package jp.co.sysarex.process.forward;

/**
 * Connection stages of a forward process. isConnect is true only for STATUS_CONNECT and
 * STATUS_CONNECT_DATA_ERROR. isError is true for both error stages, so a data error counts as
 * connected and as an error.
 */
public enum EnumForwardProcessDetailStatus {
  STATUS_NONE,
  STATUS_START,
  STATUS_CONNECT,
  STATUS_CONNECT_ERROR,
  STATUS_CONNECT_DATA_ERROR;
  
  public boolean isConnect() {
    if (
         this == STATUS_NONE
      || this == STATUS_START
      || this == STATUS_CONNECT_ERROR
    ) {
      return false;
    }
    return true; 
  }
  
  public boolean isError() {
    if (
         this == STATUS_CONNECT_ERROR
         || this == STATUS_CONNECT_DATA_ERROR
    ) {
      return true;
    }
    return false; 
  }
  
}
