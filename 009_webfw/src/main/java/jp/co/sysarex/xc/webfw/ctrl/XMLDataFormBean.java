/*
 * Holds one string to be written as the response body, together with its Content-Type.
 */
package jp.co.sysarex.xc.webfw.ctrl;

/**
 * <pre>
 * XML(文字列データ)出力用のフォームBean
 * </pre>
 * 唯一の利用箇所(Sys4001View)がJSON文字列を設定するため、Content-TypeはJSONとする。
 */
public class XMLDataFormBean extends FormBean {

	/** シリアライズキー */
	private static final long serialVersionUID = 1L;

	/** 出力する文字列 */
	private String xmlString = null;

	/** Content-Type */
	private String contentType = "application/json; charset=UTF-8";

	public String getXmlString() {
		return xmlString;
	}

	public void setXmlString(String xmlString) {
		this.xmlString = xmlString;
	}

	/**
	 * There is no setter, so this always returns the value the field starts with.
	 */
	public String getContentType() {
		return contentType;
	}
}
