/*
 * Carries an application error code, a message, the HTTP status when one was received, and a copy
 * of any response body buffered before the failure.
 */
package jp.co.sysarex.protocol.http;

import java.io.ByteArrayOutputStream;

public class HttpClientFatalException extends Exception{

	private static final long serialVersionUID = -3486365280145766060L;
	private Integer httpErrorCd = null;
	private String errorCd = null;
	private String errorMessage = null;
	/**
	 * Taken from the stream once, at construction, and stays null when no stream is passed.
	 */
	private byte[] bytes = null;
	public HttpClientFatalException(String errorCd, String errorMessage, ByteArrayOutputStream baos){
		super(errorCd + ":" + errorMessage);
		this.errorCd = errorCd;
		this.errorMessage = errorMessage;
		if(baos != null){
			bytes = baos.toByteArray();
		}
	}
	public HttpClientFatalException(int httpErrorCd, String errorCd, String errorMessage, ByteArrayOutputStream baos){
		super(errorCd + ":" + errorMessage);
		this.httpErrorCd = httpErrorCd;
		this.errorCd = errorCd;
		this.errorMessage = errorMessage;
		if(baos != null){
			bytes = baos.toByteArray();
		}
	}
	/**
	 * Returns false both when no body was attached and when the attached body is empty.
	 */
	public boolean hasContents(){
		if(bytes == null || bytes.length == 0){
			return false;
		}
		
		return true;
	}
	public byte[] getContents(){
		return bytes;
	}
	
	public String getErrorCd() {
		return errorCd;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public Integer getHttpErrorCd() {
		return httpErrorCd;
	}

}
