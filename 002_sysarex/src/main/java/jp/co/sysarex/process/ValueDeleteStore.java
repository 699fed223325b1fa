/*
 * Declares no members of its own, so it carries only the inherited priority and key-value map.
 */
package jp.co.sysarex.process;

public class ValueDeleteStore extends ValueBaseRecord {

	private static final long serialVersionUID = 739667333075894248L;

}
