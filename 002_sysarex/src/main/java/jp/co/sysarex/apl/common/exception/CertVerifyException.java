/*
 * Checked exception carrying no message, cause or fields of its own.
 */
package jp.co.sysarex.apl.common.exception;

public class CertVerifyException extends Exception {
    private static final long serialVersionUID = -2713727229906212061L;
}
