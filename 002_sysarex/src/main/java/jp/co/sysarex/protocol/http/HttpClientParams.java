/*
 * Holds every setting that one HttpClient.requestMethod call reads: the target URL and
 * credentials, the proxy, the method name, timeouts, client key material and the body sources.
 * Entries, headers and file parts live in insertion-ordered maps, so parameters and parts go out
 * in the order they were added, and re-adding a key replaces its value. The Json helpers serialize
 * a value with Jackson and store the resulting string. Fields are protected and read directly by
 * HttpClient in the same package.
 */
package jp.co.sysarex.protocol.http;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.LinkedHashMap;

import javax.net.ssl.KeyManagerFactory;

public class HttpClientParams{
	protected String requestUrl = null;
	protected String requestUserName = null;
	protected String requestPassword = null;
	
	protected boolean useProxy = false;
	protected String proxyHostName = null;
	/**
	 * Used as the proxy port and as the scope of the proxy credentials.
	 */
	protected int proxyPortNo = 0;
	protected String proxyUserName = null;
	protected String proxyPassword = null;

	/**
	 * HttpClient compares this exactly against "GET" and "POST"; any other value, or null, is
	 * rejected.
	 */
	protected String method = null;
	
	/**
	 * These values are sent as query parameters for GET, as form fields for POST, or as text parts
	 * in multipart mode.
	 */
	protected LinkedHashMap<String, Object> entryMap = new LinkedHashMap<>();
	protected LinkedHashMap<String, String> headerMap = new LinkedHashMap<>();
	/**
	 * Read only when useMultipart is true.
	 */
	protected LinkedHashMap<String, File> entryFileMap = new LinkedHashMap<>();
	protected LinkedHashMap<String, byte[]> entryFileByteMap = new LinkedHashMap<>();
	
	protected int connectTimeout = 10000;
	protected int responseTimeout = 10000;
	
	protected KeyManagerFactory keyManagerFactory = null;
	
	/**
	 * Sent as a UTF-8 string entity for GET or POST. For POST it replaces any form body built from
	 * entryMap, and multipart mode ignores it.
	 */
	protected String postBody = null;
	
	/**
	 * When true, HttpClient sends a multipart POST built from all three entry maps.
	 */
	protected boolean useMultipart = false;
	
	public void addHeader(String key, String value){
		headerMap.put(key, value);
	}
	
	/**
	 * Stores the JSON text of the value as the header value, so a list holding 1 and 2 is stored
	 * as [1,2].
	 */
	public void addHeaderJson(String key, Object value) throws Exception{
        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(value);
        headerMap.put(key, json);
	}
	
	public void addEntry(String key, Object value){
		entryMap.put(key, value);
	}
	
	/**
	 * Stores the JSON text as a string entry, so it is sent like any other text value.
	 */
	public void addEntryJson(String key, Object value) throws Exception{
        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(value);
        entryMap.put(key, json);
	}
	
	public void addEntryFile(String key, File file){
		entryFileMap.put(key, file);
	}
	public void addEntryFileByte(String key, byte[] fileByte) {
		entryFileByteMap.put(key, fileByte);
	}
	
	
	public String getRequestUrl() {
		return requestUrl;
	}
	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}
	public String getRequestUserName() {
		return requestUserName;
	}
	public void setRequestUserName(String requestUserName) {
		this.requestUserName = requestUserName;
	}
	public String getRequestPassword() {
		return requestPassword;
	}
	public void setRequestPassword(String requestPassword) {
		this.requestPassword = requestPassword;
	}
	public boolean isUseProxy() {
		return useProxy;
	}
	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}
	public String getProxyHostName() {
		return proxyHostName;
	}
	public void setProxyHostName(String proxyHostName) {
		this.proxyHostName = proxyHostName;
	}
	public int getProxyPortNo() {
		return proxyPortNo;
	}
	public void setProxyPortNo(int proxyPortNo) {
		this.proxyPortNo = proxyPortNo;
	}
	public String getProxyUserName() {
		return proxyUserName;
	}
	public void setProxyUserName(String proxyUserName) {
		this.proxyUserName = proxyUserName;
	}
	public String getProxyPassword() {
		return proxyPassword;
	}
	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getResponseTimeout() {
		return responseTimeout;
	}

	public void setResponseTimeout(int responseTimeout) {
		this.responseTimeout = responseTimeout;
	}

	public KeyManagerFactory getKeyManagerFactory() {
		return keyManagerFactory;
	}

	public void setKeyManagerFactory(KeyManagerFactory keyManagerFactory) {
		this.keyManagerFactory = keyManagerFactory;
	}

	public String getPostBody() {
		return postBody;
	}
	public void setPostBody(String postBody) throws Exception{
		// Throws only when both entryMap and entryFileMap are non-empty; entries added after this
		// call are not checked.
		if(this.entryMap.size() != 0 && this.entryFileMap.size() != 0) {
			throw new Exception("ENTRY VALUE FOUND");
		}
		this.postBody = postBody;
	}
	public void setPostBodyJson(Object value) throws Exception {
		// Uses the same check as setPostBody before serializing the value with Jackson.
		if(this.entryMap.size() != 0 && this.entryFileMap.size() != 0) {
			throw new Exception("ENTRY VALUE FOUND");
		}
        ObjectMapper mapper = new ObjectMapper();
        this.postBody = mapper.writeValueAsString(value);
	}
	
	public boolean isUseMultipart() {
		return useMultipart;
	}
	public void setUseMultipart(boolean useMultipart) {
		this.useMultipart = useMultipart;
	}

}
