/*
 * Read parameters for device protocols, either created empty or filled from a map of names to
 * values.
 */
package jp.co.sysarex.process.device.protocol;

import java.util.Map;

import jp.co.sysarex.process.ReadParams;

/**
 * 機器プロトコル読み込みパラメータ
 */
public class ProtocolReadParams extends ReadParams {

	private static final long serialVersionUID = -2279416403950871625L;

	public ProtocolReadParams() {
		super();
	}

	/**
	 * Copies the entries of the map; a null map gives empty parameters.
	 */
	public ProtocolReadParams(Map<String, Object> paramsMap) {
		super();
		if (paramsMap != null) {
			// Each entry is passed to put in the map's iteration order, so the map's own ordering
			// is kept.
			for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
				put(entry.getKey(), entry.getValue());
			}
		}
	}
}
