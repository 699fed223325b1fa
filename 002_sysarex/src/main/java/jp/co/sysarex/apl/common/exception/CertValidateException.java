/*
 * Checked exception carrying no message, cause or fields of its own.
 */
package jp.co.sysarex.apl.common.exception;

public class CertValidateException extends Exception {
    private static final long serialVersionUID = 6484756711664121936L;
}
