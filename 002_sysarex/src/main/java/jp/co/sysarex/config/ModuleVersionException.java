/*
 * Checked exception that carries only a message string.
 */
package jp.co.sysarex.config;

public class ModuleVersionException extends Exception {
    private static final long serialVersionUID = 308405803841010222L;
    public ModuleVersionException(String msg) {
        super(msg);
    }
}
