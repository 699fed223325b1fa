/*
 * Checked exception carrying no message, cause or fields of its own.
 */
package jp.co.sysarex.apl.common.exception;

public class CertFormatException extends Exception {
    private static final long serialVersionUID = 4469161735757639417L;
}
