/*
 * Checked exception carrying no message, cause or fields of its own.
 */
package jp.co.sysarex.apl.common.exception;

public class JsonLengthException extends Exception {
    private static final long serialVersionUID = -4407303394964158325L;
}
