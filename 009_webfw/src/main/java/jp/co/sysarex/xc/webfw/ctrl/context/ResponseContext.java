/*
 * Pairs the servlet response for the current request with the form bean chosen for output. This
 * lets both be handed around together as one Serializable object.
 */
package jp.co.sysarex.xc.webfw.ctrl.context;

import java.io.Serializable;

import javax.servlet.http.HttpServletResponse;

import jp.co.sysarex.xc.webfw.ctrl.FormBean;

/**
 * レスポンス情報<br>
 */
public class ResponseContext implements Serializable {
	private static final long serialVersionUID = 1L;

	/** HttpServletResponse */
	private transient HttpServletResponse response = null;

	/** レスポンスBean */
	private FormBean responseBean = null;

	/**
	 * HttpServletResponseを取得する
	 * @return HttpServletResponse
	 */
	public HttpServletResponse getResponse() {
		// The response field is transient, so after this object is deserialized this returns null
		// until setResponse is called again.
		return response;
	}

	/**
	 * HttpServletResponseを設定する
	 * @param response
	 */
	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	/**
	 * レスポンスBeanを取得する
	 * @return FormBean
	 */
	public FormBean getResponseBean() {
		return responseBean;
	}

	/**
	 * レスポンスBeanを設定する
	 * @param responseBean
	 */
	public void setResponseBean(FormBean responseBean) {
		// The bean reference is stored as given and is serialized along with this context.
		this.responseBean = responseBean;
	}
}
