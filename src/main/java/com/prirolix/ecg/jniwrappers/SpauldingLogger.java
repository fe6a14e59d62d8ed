package com.prirolix.ecg.jniwrappers;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static helpers that tag each native log entry with the caller's class name and hash code.
 */
public class SpauldingLogger {
	/**Used to log Debug information.
	 * @param thiz
	 * @param what
	 */
	public static void logDebug(Object thiz, String what)
	{
		// thiz must not be null, because getClass() and hashCode() would throw
		// NullPointerException before anything is logged.
		LogDebug(thiz.getClass().getName(), thiz.hashCode(), what);
	}
	/**
	 * Used to log warnings.
	 * @param thiz
	 * @param what
	 */
	public static void logWarning(Object thiz, String what)
	{
		LogWarning(thiz.getClass().getName(), thiz.hashCode(), what);
	}
	/**This function is for uncaught errors in a particular module as
	 * opposed to fatal or caught exceptions
	 * @param thiz
	 * @param what
	 */
	public static void logError(Object thiz, String what)
	{
		LogError(thiz.getClass().getName(), thiz.hashCode(), what);
	}
	/**This function is to be called from catch blocks. It logs the stack
	 * trace of the exception as an error
	 * @param thiz
	 * @param obj
	 */
	public static void logException(Object thiz, Exception obj)
	{
		// Writes the full stack trace into a string so it reaches native logging as a single error
		// entry.
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		obj.printStackTrace(printWriter);
		LogError(thiz.getClass().getName(), thiz.hashCode(), result.toString());

	}
	private static native void LogDebug(String thizToString, long thizHash, String debug);
	private static native void LogWarning(String thizToString, long thizHash, String warning);
	private static native void LogError(String thizToString, long thizHash,String error);

}
