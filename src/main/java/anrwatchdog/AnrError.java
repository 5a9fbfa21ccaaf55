/*
 * An Error whose stack trace is the given main-thread stack, not the creating thread's.
 */
package anrwatchdog;

/**
 * Reports a stalled main thread. Its stack trace is the main thread's stack at the time of the stall.
 */
public class AnrError extends Error {
    public AnrError(String message, StackTraceElement[] mainThreadStack) {
        super(message);
        setStackTrace(mainThreadStack);
    }
}
