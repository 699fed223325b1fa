/*
 * Thrown by MaintenanceManager.memoryUserateCheck when heap usage stays above the limit.
 */
package jp.co.sysarex.apl.cmd.system;

public class MemoryUserateWarningException extends Exception
{
	public MemoryUserateWarningException()
	{
		super();
	}
}
