package jp.co.sysarex.xc.webfw.ctrl.context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jp.co.sysarex.xc.webfw.ctrl.ActionInfo;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.log.XCWebFwLog;

public class RequestContext implements Serializable {
	private static final long serialVersionUID = 1L;

	private static String CLASSNAME = RequestContext.class.getName();

	/** リクエストパス */
	private String requestPath = null;

	/** ActionInfo */
	private ActionInfo actionInfo = null;

	/** リクエストBean */
	private FormBean requestBean = null;

	/** アクションID */
	private String actionId = null;

	/** コマンド名 */
	private String commandName = null;
	
	/** コマンドクラス */
	private Class<?> commandClass = null;
	
	/** タスクコード */
	private String taskCd = null;
	
	/** BasicAuth用ユーザID */
	private String basicAuthUser = null;
	
	/** BasicAuth用パスワード */
	private String basicAuthPassword = null;
	
	/** XMLファイル読み込みの場合の文字列 */
	private String xmlString = null;
	
	/** JSON文字列を扱う場合のJSON文字列 */
	private String jsonString = null;
	
	/** SessionKey */
	private String sessionKey = null;
	
	/** HttpServletRequest */
	private HttpServletRequest request = null;
	
	/** x-forwarded-for1 */
	private String xForwardedFor1 = null;
	
	/** x-forwarded-for2 */
	private String xForwardedFor2 = null;
	
	/** sessionを使うか */
	private boolean isSession = true;
	
	/** リクエストパラメータのMap */
	private HashMap<String, Object> requestMap = new HashMap<String, Object>();

	/**
	 * Actionのトークン情報を管理するクラス
	 *
	 */
	private static class Token implements Serializable {
		/**
		 * Token is kept in the session under "FW-TOEKN", which is why it is Serializable. IDs are
		 * held oldest first, because add appends to the end.
		 */
		private static final long serialVersionUID = 4646139559202338387L;
		
		/** トークン数 */
		private static final int TOKEN_MAX = 100;
		
		/** トークンID配列 */
		private ArrayList<String> tokenArray = new ArrayList<String>();

		/**
		 * コンストラクタ
		 */
		public Token() {
		}

		/**
		 * トークンIDを取得する
		 * @param i INDEX
		 * @return String トークンID
		 */
		public String get(int i) {
			return tokenArray.get(i);
		}

		/**
		 * トークン数を取得する
		 * @return int トークン数
		 */
		public int size() {
			return tokenArray.size();
		}

		/**
		 * トークンを追加する
		 * @param tokenId
		 */
		public void add(String tokenId) {
			tokenArray.add(tokenId);
		}

		/**
		 * トークンを削除する
		 * @param tokenId
		 * @return boolean true:削除成功,false:削除失敗
		 */
		public boolean remove(String tokenId) {
			// Only the first match is removed. A null tokenId never matches, because equals is
			// called on the stored ID.
			for (int i = 0; i < tokenArray.size(); i++) {
				String id = (String)tokenArray.get(i);
				if (id.equals(tokenId)) {
					tokenArray.remove(i);
					return true;
				}
			}
			return false;
		}

		/**
		 * トークン情報を最新の形にする．
		 */
		public void refresh() {
			// Tokens beyond TOKEN_MAX are dropped from the front. With 103 stored, offset is 3 and
			// the three oldest go; at 100 or fewer nothing is removed.
			int offset = tokenArray.size() - TOKEN_MAX;
			if (offset < 0) {
				offset = 0;
			}

			for (int i = 0; i < offset; i++) {
				tokenArray.remove(0);
			}
		}
	}

	/**
	 * Actionのトークンを生成し保存する．
	 * @param formBean フォームBean
	 */
	public void saveToken(FormBean formBean) {
		final String METHODNAME = "saveToken";
		// request must have been set before this. getSession(true) creates a session when there is
		// none.
		HttpSession session = request.getSession(true);
		// intern() returns one shared String per session ID, so concurrent requests of the same
		// session run this read-modify-write one at a time, while other sessions lock different
		// objects.
		synchronized (session.getId().intern()) {
			Token token = (Token) session.getAttribute("FW-TOEKN");
			if (token == null) {
				token = new Token();
			}

			// The new ID is added before refresh, so when 100 are already stored the oldest is
			// evicted and the new one survives.
			String tokenId = UUID.randomUUID().toString();
			token.add(tokenId);

			// FormBeanにもtokenIdを保存しておく
			formBean.setTokenId(tokenId);

			XCWebFwLog.log(CLASSNAME, METHODNAME, "add token:" + tokenId);

			token.refresh();
			for (int i = 0; i < token.size(); i++) {
				XCWebFwLog.log(CLASSNAME, METHODNAME, "token["
						+ i + "]:" + token.get(i));
			}

			// The attribute is set again after the change so that containers which track updates
			// through setAttribute see it.
			session.setAttribute("FW-TOEKN", token);
		}
	}

	/**
	 * トークンの有効性をを確認する．（チェックに成功したらトークンは削除される．
	 * @param formBean フォームBean
	 * @return boolean true:有効,false:無効
	 */
	public boolean isTokenValid(FormBean formBean) {
		// Each token passes only once, because a successful check removes it. A repeated
		// submission with the same ID, or a session without tokens, returns false.
		final String METHODNAME = "isTokenValid";
		HttpSession session = request.getSession(true);
		synchronized (session.getId().intern()) {
			Token token = (Token) session.getAttribute("FW-TOEKN");
			if (token == null) {
				return false;
			} else {
				if (token.remove(formBean.getTokenId())) {
					XCWebFwLog.log(CLASSNAME, METHODNAME, "remove token:"
							+ formBean.getTokenId());
					session.setAttribute("FW-TOEKN", token);
					return true;
				} else {
					return false;
				}
			}
		}
	}

	/**
	 * トークンを削除する．
	 * @param formBean
	 */
	public void removeToken(FormBean formBean) {
		// Removes the token without a result. A missing session attribute or an unknown ID is
		// ignored.
		final String METHODNAME = "removeToken";
		HttpSession session = request.getSession(true);
		synchronized (session.getId().intern()) {
			Token token = (Token) session.getAttribute("FW-TOEKN");
			if (token == null) {
				// 処理なし
			} else {
				if (token.remove(formBean.getTokenId())) {
					XCWebFwLog.log(CLASSNAME, METHODNAME,
							"remove token:" + formBean.getTokenId());
					session.setAttribute("FW-TOEKN", token);
				}
			}
		}

		XCWebFwLog.log(CLASSNAME, METHODNAME, "removeToken最終行:"
				+ formBean.getTokenId());
	}

	/**
	 * アクションIDを取得する
	 * @return String アクションID
	 */
	public String getActionId() {
		return actionId;
	}

	/**
	 * アクションIDを設定する
	 * @param actionId アクションID
	 */
	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	/**
	 * リクエストパスを取得する
	 * @return String リクエストパス
	 */
	public String getRequestPath() {
		return requestPath;
	}

	/**
	 * リクエストパスを設定する
	 * @param requestPath リクエストパス
	 */
	public void setRequestPath(String requestPath) {
		this.requestPath = requestPath;
	}

	/**
	 * ActionInfoを取得する
	 * @return ActionInfo
	 */
	public ActionInfo getActionInfo() {
		return actionInfo;
	}

	/**
	 * ActionInfoを設定する
	 * @param actionInfo
	 */
	public void setActionInfo(ActionInfo actionInfo) {
		this.actionInfo = actionInfo;
	}

	/**
	 * リクエストBeanを取得する
	 * @return FormBean リクエストBean
	 */
	public FormBean getRequestBean() {
		return requestBean;
	}

	/**
	 * リクエストBeanを設定する
	 * @param requestBean リクエストBean
	 */
	public void setRequestBean(FormBean requestBean) {
		this.requestBean = requestBean;
	}

	/**
	 * BASIC認証用ユーザーIDを取得する
	 * @return BASIC認証用ユーザーID
	 */
	public String getBasicAuthUser() {
		return basicAuthUser;
	}

	/**
	 * BASIC認証用ユーザーIDを設定する
	 * @param basicAuthUser BASIC認証用ユーザーID
	 */
	public void setBasicAuthUser(String basicAuthUser) {
		this.basicAuthUser = basicAuthUser;
	}

	/**
	 * BASIC認証用パスワードを取得する
	 * @return BASIC認証用パスワード
	 */
	public String getBasicAuthPassword() {
		return basicAuthPassword;
	}

	/**
	 * BASIC認証用パスワードを設定する
	 * @param basicAuthPassword
	 */
	public void setBasicAuthPassword(String basicAuthPassword) {
		this.basicAuthPassword = basicAuthPassword;
	}

	/**
	 * XML文字列を取得する
	 * @return XML文字列
	 */
	public String getXmlString() {
		return xmlString;
	}
	
	/**
	 * XMLを設定する
	 * @param xmlString
	 */
	public void setXmlString(String xmlString) {
		this.xmlString = xmlString;
	}

	/**
	 * HttpRequestを取得する
	 * @return HttpServletRequest
	 */
	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * HttpRequestを設定する
	 * @param request
	 */
	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * 送信された値をマップに格納する
	 * @param keyName キー
	 * @param value 値
	 */
	public void setRequestMap(String keyName, Object value) {
		// A repeated key overwrites the earlier value, so for repeated multipart fields the last
		// one wins.
		requestMap.put(keyName, value);
	}

	/**
	 * 送信された値をマップから取得する
	 * @param keyName キー
	 * @return Object キーに対する値
	 */
	public Object getRequestMap(String keyName) {
		return requestMap.get(keyName);
	}

	/**
	 * 送信された値のマップを取得する
	 * @return HashMap 送信された値のマップ
	 */
	public HashMap<String, Object> getRequestMap() {
		// Returns the internal map itself, so changes made by the caller change this context.
		return requestMap;
	}

	/**
	 * タスクコードを取得する
	 * @return String タスクコード
	 */
	public String getTaskCd() {
		return taskCd;
	}

	/**
	 * タスクコードを設定する
	 * @param taskCd タスクコード
	 */
	public void setTaskCd(String taskCd) {
		this.taskCd = taskCd;
	}

	/**
	 * コマンドクラスを取得する．
	 * @return Class<?> コマンドクラス
	 */
	public Class<?> getCommandClass() {
		return commandClass;
	}

	/**
	 * コマンドクラスを設定する．
	 * @param commandClass コマンドクラス
	 */
	public void setCommandClass(Class<?> commandClass) {
		this.commandClass = commandClass;
	}

	/**
	 * コマンド名を取得する
	 * @return String コマンド名
	 */
	public String getCommandName() {
		return commandName;
	}

	/**
	 * コマンド名を設定する
	 * @param commandName コマンド名
	 */
	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	/**
	 * セッションキーを取得する
	 * @return String セッションキー
	 */
	public String getSessionKey() {
		return sessionKey;
	}
	
	/**
	 * セッションキーを設定する
	 * @param sessionKey セッションキー
	 */
	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	/**
	 * JSON文字列を取得する
	 * @return String JSON文字列
	 */
	public String getJsonString() {
		return jsonString;
	}

	/**
	 * JSON文字列を設定する
	 * @param jsonString JSON文字列
	 */
	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}

	/**
	 * x-forwarded-for1を取得する
	 * @return String x-forwarded-for1 クライアントIP
	 */
	public String getxForwardedFor1() {
		return xForwardedFor1;
	}

	/**
	 * x-forwarded-for1を設定する
	 * @param xForwardedFor1 クライアントIP
	 */
	public void setxForwardedFor1(String xForwardedFor1) {
		this.xForwardedFor1 = xForwardedFor1;
	}

	/**
	 * x-forwarded-for2を取得する
	 * @return String x-forwarded-for2 クライアントIP
	 */
	public String getxForwardedFor2() {
		return xForwardedFor2;
	}

	/**
	 * x-forwarded-for2を設定する
	 * @param xForwardedFor2 クライアントIP
	 */
	public void setxForwardedFor2(String xForwardedFor2) {
		this.xForwardedFor2 = xForwardedFor2;
	}
	
	/**
	 * Sessionを使うかどうかを設定する
	 * @param isSession true:Session使う,false:Session使わない
	 */
	public void setSession(boolean isSession) {
		// Defaults to true until ActionInfo or the FormBean sets it.
		this.isSession = isSession;
	}
	
	/**
	 * Sessionを使うかどうか
	 * @return boolean true:Session使う,false:Session使わない
	 */
	public boolean isSession() {
		return isSession;
	}
}
