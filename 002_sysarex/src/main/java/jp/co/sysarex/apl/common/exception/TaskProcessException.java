/*
 * Checked exception that wraps a cause, keeping it as the standard cause and in a separate field
 * that can be read or replaced.
 */
package jp.co.sysarex.apl.common.exception;

public class TaskProcessException extends Exception {

    private static final long serialVersionUID = -3838011859942008355L;

    private Exception originException;

    private String message;

    public TaskProcessException(Exception exception, String message) {
        // Passing the exception to super makes getCause and printed stack traces show it.
        super(exception);
        this.originException = exception;
        this.message = message;
    }

    /**
     * @return the originException
     */
    public Exception getOriginException() {
        return originException;
    }

    /**
     * @param originException the originException to set
     */
    public void setOriginException(Exception originException) {
        // Replacing this field does not change getCause, which the constructor fixed.
        this.originException = originException;
    }

}
