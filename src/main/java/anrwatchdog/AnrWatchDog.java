/*
 * A daemon thread checks the main looper in rounds: it clears a flag, posts a task that sets it,
 * sleeps the timeout, then looks. A set flag starts the next round, while an unset one reports
 * once and ends the thread. An interrupted sleep also ends the thread.
 */
package anrwatchdog;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts a tick to the main looper and waits the timeout. When the tick has not run by then, the
 * listener is told once with the main thread's stack, and the watchdog ends.
 */
public class AnrWatchDog extends Thread {
    public interface AnrListener {
        void onAppNotResponding(AnrError error);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int timeoutMillis;
    private AnrListener anrListener;
    /**
     * Set on the main thread and read on this one; volatile makes the write visible here.
     */
    private volatile boolean ticked;

    public AnrWatchDog(int timeoutMillis) {
        super("AnrWatchDog");
        setDaemon(true);
        this.timeoutMillis = timeoutMillis;
    }

    public AnrWatchDog setAnrListener(AnrListener listener) {
        anrListener = listener;
        return this;
    }

    @Override
    public void run() {
        while (true) {
            ticked = false;
            mainHandler.post(() -> ticked = true);
            try {
                Thread.sleep(timeoutMillis);
            } catch (InterruptedException e) {
                return;
            }
            if (!ticked) {
                Thread main = Looper.getMainLooper().getThread();
                // Runs the listener on this watchdog thread, with the main thread's stack taken at
                // this moment.
                anrListener.onAppNotResponding(new AnrError("Application Not Responding for at least "
                        + timeoutMillis + " ms.", main.getStackTrace()));
                return;
            }
        }
    }
}
