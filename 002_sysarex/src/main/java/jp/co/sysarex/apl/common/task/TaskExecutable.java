/*
 * Marker type for the tasks TaskManager accepts; each returns a String.
 */
package jp.co.sysarex.apl.common.task;

import java.util.concurrent.Callable;

public interface TaskExecutable extends Callable<String> {
};
