/*
 * Checked exception carrying no message, cause or fields of its own.
 */
package jp.co.sysarex.apl.common.exception;

public class TaskManagerException extends Exception {
    private static final long serialVersionUID = -3838011859942008355L;
}
