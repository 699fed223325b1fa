/*
 * Checked exception carrying no message, cause or fields of its own.
 */
package jp.co.sysarex.apl.common.exception;

public class JsonFormatException extends Exception {
    private static final long serialVersionUID = -3557308920941688146L;
}
