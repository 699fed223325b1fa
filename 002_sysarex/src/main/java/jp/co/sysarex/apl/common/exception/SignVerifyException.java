/*
 * Checked exception carrying no message, cause or fields of its own.
 */
package jp.co.sysarex.apl.common.exception;

public class SignVerifyException extends Exception {
    private static final long serialVersionUID = -8702996119744051189L;
}
