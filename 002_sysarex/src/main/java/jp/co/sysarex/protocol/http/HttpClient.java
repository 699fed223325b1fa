/*
 * Sends one HTTP or HTTPS request described by an HttpClientParams and returns the whole response
 * body as bytes. requestMethod builds credentials for the target and an optional proxy, a TLS
 * socket factory, a pooling connection manager and a client. It then picks a multipart POST, a GET
 * with query parameters, or a form or string POST from the params. The body is buffered before the
 * status is checked, so each failure status raises HttpClientFatalException carrying that body.
 * Connection, timeout and setup errors are also mapped to HttpClientFatalException with EHTP_
 * codes, so callers handle one checked type.
 */
package jp.co.sysarex.protocol.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.apache.hc.client5.http.HttpHostConnectException;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.Credentials;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.entity.mime.FileBody;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.entity.mime.StringBody;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;

public class HttpClient {

	
	/**
	 * Only status 200 returns normally. Each call builds and closes its own client and connection
	 * pool, so no connections are kept between calls.
	 */
	public static byte[] requestMethod(HttpClientParams params) throws HttpClientFatalException{
		
		
		String requestUrl = params.requestUrl;
		String requestUserName = params.requestUserName;
		String requestPassword = params.requestPassword;
		String proxyHostName = params.proxyHostName;
		int proxyPortNo = params.proxyPortNo;
		String proxyUserName = params.proxyUserName;
		String proxyPassword = params.proxyPassword;
		
		int connectTimeout = params.connectTimeout;
		int responseTimeout = params.responseTimeout;
		// Collects the response body and is also handed to the status exceptions, so their payload
		// matches what was read.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try{
			URI uri = new URI(requestUrl);
			String hostName = uri.getHost();
			int portNo = uri.getPort();
			if(portNo == -1 && "http".equals(uri.getScheme())){
				portNo = 80;
			}
			if(portNo == -1 && "https".equals(uri.getScheme())){
				portNo = 443;
			}
			
			BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
			// Target credentials are registered only when both user name and password are
			// non-empty, scoped to the request host and the port derived above.
			if(	requestUserName != null && requestUserName.length() != 0 &&
				requestPassword != null && requestPassword.length() != 0){
				Credentials credentials = new UsernamePasswordCredentials(requestUserName, requestPassword.toCharArray());
				AuthScope authScope = new AuthScope(hostName, portNo);
				credsProvider.setCredentials(authScope, credentials);
			}
			// Proxy credentials are scoped to the configured proxy host and port and are
			// registered whether or not useProxy is set.
			if(	proxyUserName != null && proxyUserName.length() != 0 &&
				proxyPassword != null && proxyPassword.length() != 0){
				Credentials credentials = new UsernamePasswordCredentials(proxyUserName, proxyPassword.toCharArray());
				AuthScope authScope = new AuthScope(proxyHostName, proxyPortNo);
				credsProvider.setCredentials(authScope, credentials);
			}
			
	        KeyManager[] keyManagers = null;
	        SSLContext sslContext = SSLContext.getInstance("TLS");
	        // null trust managers: the platform's default certificate validation is used
	        if(params.keyManagerFactory != null) {
		        sslContext.init(params.keyManagerFactory.getKeyManagers(), null, new SecureRandom());
	        }else {
	        	sslContext.init(keyManagers, null, new SecureRandom());
	        }
	        SSLParameters sslParams = new SSLParameters();
	        sslParams.setEndpointIdentificationAlgorithm("HTTPS");
			// HTTPS connections are limited to TLS 1.2 and 1.3 over the context built above.
			SSLConnectionSocketFactory sslSocketFactory = SSLConnectionSocketFactoryBuilder.create()
			.setTlsVersions(new String[] {"TLSv1.2","TLSv1.3"})
     		.setSslContext(sslContext)
     		.build();
			HttpClientConnectionManager cm = PoolingHttpClientConnectionManagerBuilder.create()
			        .setSSLSocketFactory(sslSocketFactory)
			        .build();
			// The client is closed when this block ends, which is after the body has been copied
			// into baos.
			try(CloseableHttpClient httpclient = HttpClients.custom()
					.setConnectionManager(cm).setDefaultCredentialsProvider(credsProvider).build()){
				RequestConfig.Builder configBuilder = RequestConfig.custom();
				// A proxy is applied only when useProxy is true and a non-empty host name is
				// given.
				if(params.useProxy){
					if(proxyHostName != null && proxyHostName.length() != 0){
						HttpHost proxy = new HttpHost(proxyHostName, proxyPortNo);
						configBuilder.setProxy(proxy);
					}
				}
				// Both timeouts are in milliseconds; the params default each to 10000.
				configBuilder.setConnectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
				configBuilder.setResponseTimeout(responseTimeout, TimeUnit.MILLISECONDS);
				HttpUriRequestBase httpMethod = null;

				
				
				// Multipart mode sends text parts from entryMap, file parts from entryFileMap and
				// binary parts from entryFileByteMap, each in its map's insertion order. postBody
				// is not used on this path.
				if(params.isUseMultipart()){
					RequestConfig config = configBuilder.build();
			        URIBuilder uriBuilder = new URIBuilder(requestUrl);	
			        uriBuilder.setCharset(StandardCharsets.UTF_8);
			        MultipartEntityBuilder entryBuilder = MultipartEntityBuilder.create();
		        	
		        	for(String key : params.entryMap.keySet()){
		        		Object value = params.entryMap.get(key);
		        		// String.valueOf turns a null entry value into the text "null" rather than
		        		// failing.
		        		StringBody body = new StringBody(String.valueOf(value), ContentType.create("text/plain", StandardCharsets.UTF_8));
		        		entryBuilder.addPart(key, body);
		        	}
		        	
		        	for(String key : params.entryFileMap.keySet()){
		        		File file = params.entryFileMap.get(key);
		        		FileBody body = new FileBody(file);
		        		entryBuilder.addPart(key, body);
		        	}
		        	for(String key : params.entryFileByteMap.keySet()) {
		        		byte[] fileByte = params.entryFileByteMap.get(key);
		        		entryBuilder.addBinaryBody(key, fileByte);
		        	}
		        	
		        	// Only POST is accepted for multipart; GET and every other method raise
		        	// EHTP_100.
		        	if("POST".equals(params.method)){
				    	
		        		httpMethod = new HttpPost(uriBuilder.build());
		        		httpMethod.setEntity(entryBuilder.build());
		        		httpMethod.setConfig(config);

		        	}else if("GET".equals(params.method)){
						throw new HttpClientFatalException("EHTP_100", "HTTP METHOD ERROR. METHOD must specify POST", null);
					}else {
						throw new HttpClientFatalException("EHTP_100", "HTTP METHOD ERROR. METHOD must specify POST", null);	
					}
					
		        	 
		        }else{
					RequestConfig config = configBuilder.build();
			        URIBuilder uriBuilder = new URIBuilder(requestUrl);	
			        uriBuilder.setCharset(StandardCharsets.UTF_8);
			    	ArrayList<NameValuePair> paramArray = new ArrayList<>();
			        for(String key : params.entryMap.keySet()){
			        	Object value = params.entryMap.get(key);
			        	// Calling toString on a null entry value throws NullPointerException,
			        	// which the outer handler reports as EHTP_111.
			        	paramArray.add(new BasicNameValuePair(key, value.toString()));
			        }
			        // For GET, entry values become UTF-8 query parameters on the URL, and a
			        // non-empty postBody is still attached as a request entity.
			        if("GET".equals(params.method)){
						if(paramArray.size() != 0){
							uriBuilder.setParameters(paramArray);
						}
			        	HttpGet httpget = new HttpGet(uriBuilder.build());
						if(params.getPostBody() != null && params.getPostBody().length()!= 0) {
							StringEntity stringEntity = new StringEntity(params.getPostBody(), StandardCharsets.UTF_8);
							httpget.setEntity(stringEntity);
						}
						httpget.setConfig(config);
						httpMethod = httpget;
			        }else if("POST".equals(params.method)){
			    		HttpPost httppost = new HttpPost(uriBuilder.build());
			    		httppost.setConfig(config);
			    		// For POST, entries are sent as a UTF-8 form body. If postBody is also
			    		// set, the second setEntity replaces that form entity, so postBody wins.
			    		if(paramArray.size() != 0){
							UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(paramArray, StandardCharsets.UTF_8);
							httppost.setEntity(formEntity);
			    		}
						if(params.getPostBody() != null && params.getPostBody().length() != 0) {
				    		StringEntity stringEntity = new StringEntity(params.getPostBody(), StandardCharsets.UTF_8);
				    		httppost.setEntity(stringEntity);							
						}
						httpMethod = httppost;
			        }else{
						// Method names are compared case-sensitively, so "get" or a null method
						// ends up here.
						throw new HttpClientFatalException("EHTP_100", "HTTP METHOD ERROR", null);
			        }
		        }
		        
				
				// Headers are added after the request is built and apply to every branch; the map
				// keeps one value per name.
				for(String key : params.headerMap.keySet()){
					String value = params.headerMap.get(key);
					httpMethod.addHeader(key, value);
				}
		        try(CloseableHttpResponse response = httpclient.execute(httpMethod);){
		        	
		            
		            HttpEntity entity = response.getEntity();
		            if (entity != null) {
		            	try(InputStream inStream = entity.getContent();){
			            	// Reads the stream in 32768-byte chunks until read returns -1, writing
			            	// only the bytes actually read each time.
			            	while(true){
			            		byte[] bytes = new byte[32768];
			            		int result = inStream.read(bytes);
			            		if(result == -1){
			            			break;
			            		}
			            		baos.write(bytes, 0, result);
			            	}
		            	}catch(IOException ex){
		            		throw ex;
		            	}
		            }
		            // The status is checked only after the body is fully read, so each exception
		            // below carries the server's response body.
		            if(response.getCode() == 400){
		            	throw new HttpClientFatalException(response.getCode(), "EHTP_400",
		            			"HTTPリクエストエラー:" + response.getReasonPhrase(), baos);
		            }
		            if(response.getCode() == 401){
		            	throw new HttpClientFatalException(response.getCode(), "EHTP_401",
		            			"HTTP認証エラー:" + response.getReasonPhrase(), baos);
		            }
		            if(response.getCode() == 403){
		            	throw new HttpClientFatalException(response.getCode(), "EHTP_403",
		            			"HTTP閲覧禁止エラー:" + response.getReasonPhrase(), baos);
		            }
		            if(response.getCode() == 404){
		            	throw new HttpClientFatalException(response.getCode(), "EHTP_404",
		            			"HTTPアドレスエラー:" + response.getReasonPhrase(), baos);
		            }
		            if(response.getCode() == 415){
		            	throw new HttpClientFatalException(response.getCode(), "EHTP_415",
		            			"HTTPサポートフォーマットエラー:" + response.getReasonPhrase(), baos);
		            }
		            if(response.getCode() == 429){
		            	throw new HttpClientFatalException(response.getCode(), "EHTP_429",
		            			"HTTPリクエスト上限エラー:" + response.getReasonPhrase(), baos);
		            }
		            if(response.getCode() == 500){
		            	throw new HttpClientFatalException(response.getCode(), "EHTP_500",
		            			"HTTPサーバー応答エラー:" + response.getReasonPhrase(), baos);
		            }
		            if(response.getCode() == 503){
		            	throw new HttpClientFatalException(response.getCode(), "EHTP_503",
		            			"HTTPサーバー閲覧制限機能応答エラー:" + response.getReasonPhrase(), baos);
		            }
		            // Any other code that is not 200, including other 2xx codes such as 204, fails
		            // with a code built from the number, for example EHTP_302.
		            if(response.getCode() != 200){
		            	throw new HttpClientFatalException(response.getCode(), "EHTP_" + response.getCode(),
		            			"HTTPエラー:" + response.getReasonPhrase(), baos);
		            }
		        }
			}catch(HttpHostConnectException ex){
    			// A refused or unreachable host maps to EHTP_112 without a body.
    			throw new HttpClientFatalException("EHTP_112", "接続が出来ない又は拒否されました。アドレスおよびログイン情報が正しいか接続が可能な状態かを確認をしてください。", null);
        	}catch(SocketTimeoutException ex){
    			// Timeouts raised inside the client block become EHTP_113.
    			throw new HttpClientFatalException("EHTP_113", "接続がタイムアウト(" + connectTimeout + "ms)になりました。ネットワークが利用可能かProxyサーバー等の情報を確認してください。", null);
    		}catch(Exception ex){
     			// Everything else, including the HttpClientFatalException thrown above, passes to
     			// the outer handlers unchanged.
     			throw ex;
     		} 
		} catch(HttpClientFatalException ex){
			// Exceptions that are already mapped are rethrown as they are, so their code and body
			// are kept.
			throw ex;
		}catch(SocketTimeoutException ex){
			ex.printStackTrace();
			//REQUEST TIME OUT 	
			throw new HttpClientFatalException("EHTP_110", "HTTP Response Timeout", null);
		}catch(Exception ex){
			// Remaining failures, such as a malformed URL, an unavailable TLS algorithm or an I/O
			// error, are printed and wrapped as EHTP_111 with the original message.
			ex.printStackTrace();
			//HTTP REQUEST ERROR
			throw new HttpClientFatalException("EHTP_111", "HTTP ERROR:" + ex.getMessage(), null);
     	} 
		
		// Reached only for status 200; an absent or empty entity gives an empty array.
		return baos.toByteArray();
		
	}
}
