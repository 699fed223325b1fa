/*
 * Posts parameters and files to a URL as multipart/form-data and keeps the whole response body in
 * memory. request opens the connection and adds a Basic Authorization header when both credentials
 * are given. It then has sendMultipart write the body, and only after that reads the response. The
 * response is copied in 1024-byte reads; the progress callback gets a percentage after each read,
 * then onComplete or onError. Exceptions do not reach the caller; the returned result's flags
 * report the outcome.
 */
package jp.co.sysarex.xc.webfw.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

/**
 * WebRequestUtil
 * リクエスト共通クラス
 */
public class WebRequestUtil {

	/**
	 * CRequestResult class
	 * リクエスト結果
	 */
	public static class CRequestResult {
		/** isSuccess */
		public boolean isSuccess = false;
		/** isError */
		public boolean isError = false;
		/** isNetworkError */
		public boolean isNetworkError = false;
		/** data */
		public byte[] data = null;
	}

	/**
	 * CRequestProgressInterface interface
	 * プログレスインターフェース
	 */
	public interface CRequestProgressInterface {

		/**
		 * onProgress void
		 * プログレス
		 * @param progress
		 */
		public void onProgress(int progress);

		/**
		 * onComplete void
		 * プログレス（終了）
		 */
		public void onComplete();

		/**
		 * onError void
		 * プログレス（エラー）
		 */
		public void onError();
	};

	/**
	 * CRequestParam class
	 * リクエストパラメータ
	 */
	public static class CRequestParam {

		/** name 名前 */
		protected String name = null;
		/** value 値 */
		protected String value = null;
		/** fileName ファイル名 */
		protected String fileName = null;
		/** file ファイルオブジェクト */
		protected File file = null;

		/**
		 * Constructor CRequestParam
		 * コンストラクタ（名前と値のリクエスト）
		 *
		 * @param name [IN] 名前
		 * @param value [IN] 値
		 */
		public CRequestParam(String name, String value) {
			// A text parameter leaves file null, and that null is how sendMultipart chooses a text
			// part.
			this.name = name;
			this.value = value;
		}

		/**
		 * Constructor CRequestParam
		 * コンストラクタ（ファイルのリクエスト）
		 *
		 * @param name [IN] 名前
		 * @param fileName [IN] ファイル名
		 * @param file [IN] ファイル
		 */
		public CRequestParam(String name, String fileName, File file) {
			// A file parameter leaves value null; its part is built from fileName and the file's
			// bytes.
			this.name = name;
			this.fileName = fileName;
			this.file = file;
		}
	};

	/**
	 * request CRequestResult
	 * リクエスト
	 *
	 * @param downloadUrl [IN] リクエストURL
	 * @param userID [IN] ユーザーID（BASIC認証の場合）
	 * @param password [IN] パスワード（BASIC認証の場合）
	 * @param paramsArray [IN] リクエストに含めるパラメータの配列
	 * @param progressInterface [IN] プログレスインターフェース
	 *
	 * @return リクエスト結果
	 */
	public static CRequestResult request(
			String downloadUrl,
			String userID,
			String password,
			ArrayList<CRequestParam> paramsArray,
			CRequestProgressInterface progressInterface
		) {

		// Every flag starts false and data starts null; only the path that ends in success fills
		// them.
		CRequestResult result = new CRequestResult();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {

			URL url = new URL(downloadUrl);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("POST");

			// Both values must be non-null. "user:pass" is Base64-encoded from getBytes() in the
			// platform default charset.
			if (userID != null && password != null) {
				String userPassword = userID + ":" + password;
				String encodeAuthorization = Base64.encodeBase64String(userPassword.getBytes());

				connection.setRequestProperty("Authorization", "Basic " + encodeAuthorization);
			}

			// The connection attempt gives up after 5000 ms.
			connection.setConnectTimeout(5000);

			// The body has to be written before getInputStream, which sends the request and waits
			// for the answer.
			sendMultipart(connection, paramsArray);

			int fileLength = connection.getContentLength();
			InputStream input = new BufferedInputStream(connection.getInputStream());
			byte[] data = new byte[1024];
			long total = 0;
			int count;

			while ((count = input.read(data)) != -1) {

				total += count;

				// Percent of the announced length read so far: 512 of 2048 bytes gives 25. total
				// is a long, so total * 100 cannot overflow an int.
				int prg = (int)((total * 100) / fileLength);

				if (progressInterface != null) progressInterface.onProgress(prg);

				baos.write(data, 0, count);

			}

			baos.flush();
			baos.close();
			input.close();

			if (progressInterface != null) progressInterface.onComplete();
			result.data = baos.toByteArray();
			result.isSuccess = true;

			return result;

		} catch(FileNotFoundException ex) {

			// This path also catches a parameter file that sendMultipart could not open.
			result.isError =true;
			if (progressInterface != null) progressInterface.onError();
			ex.printStackTrace();

		} catch(ConnectException ex) {

			// Failing to connect is the only case that also sets isNetworkError.
			result.isError = true;
			result.isNetworkError = true;
			if (progressInterface != null) progressInterface.onError();
			ex.printStackTrace();

		} catch (Exception ex) {

			result.isError = true;
			if (progressInterface != null) progressInterface.onError();
			ex.printStackTrace();

		}

		// This line is reached only after a catch, so data is still null here.
		return result;
	}

	/**
	 * sendMultipart
	 * マルチパートリクエスト
	 *
	 * @param connection [IN] 接続
	 * @param paramsArray [IN] リクエストに含めるパラメータの配列
	 *
	 * @throws IOException
	 */
	public static void sendMultipart(HttpURLConnection connection, ArrayList<CRequestParam> paramsArray) throws IOException {

		 String twoHyphens = "--";
		 // A random UUID between asterisks makes the boundary unlikely to appear inside any part.
		 String boundary =  "*****" + UUID.randomUUID().toString() +  "*****";
		 String lineEnd = "\r\n";

		 connection.setDoInput(true);
		 connection.setDoOutput(true);
		 connection.setUseCaches(false);

		 // Setting POST again lets this method prepare a connection on its own.
		 connection.setRequestMethod("POST");
		 connection.setRequestProperty("Connection", "Keep-Alive");

		 boolean isMultiPart = false;

		 for (int i = 0; i < paramsArray.size(); i++) {

			 CRequestParam param = paramsArray.get(i);
			 if (param.file != null) isMultiPart = true;
		 }

		 // Every request carries this multipart header, text-only requests included.
		 connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

		 DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

		 for (int i = 0; i < paramsArray.size(); i++) {

			 CRequestParam param = paramsArray.get(i);

			 if (param.file != null) {

				 // Each part is "--boundary", its headers, a blank line, the content, then CRLF.
				 outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				 outputStream.writeBytes("Content-Disposition: form-data; name=\"" + param.name + "\"; filename=\"" + param.fileName + "\"" + lineEnd);
				 outputStream.writeBytes("Content-Type: application/octet-stream" + lineEnd);
				 outputStream.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
				 outputStream.writeBytes(lineEnd);

				 // File bytes are copied unchanged, matching the binary transfer header above.
				 FileInputStream fileInputStream = new FileInputStream(param.file);
				 IOUtils.copy(fileInputStream, outputStream);
				 fileInputStream.close();

				 outputStream.writeBytes(lineEnd);

			 } else {

				 outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				 outputStream.writeBytes("Content-Disposition: form-data; name=\"" + param.name + "\"" + lineEnd);
				 outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
				 outputStream.writeBytes(lineEnd);
				 // The text is sent as UTF-8 bytes, as its part header says.
				 outputStream.write(param.value.getBytes(StandardCharsets.UTF_8));
				 outputStream.writeBytes(lineEnd);

			 }
		 }

		 // The closing delimiter is the boundary with "--" on both sides, which ends the body.
		 outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

		 outputStream.flush();
		 outputStream.close();

	}

}
