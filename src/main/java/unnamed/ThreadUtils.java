/*
 * Singleton offering two executors: a shared cached thread pool for blocking work, and an executor
 * that wraps a new main-looper Handler on each call. Tasks given to it run in post order on that
 * looper.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadUtils {

    private static final ThreadUtils INSTANCE = new ThreadUtils();

    private final ExecutorService ioExecutor = Executors.newCachedThreadPool();

    public static ThreadUtils getInstance() {
        return INSTANCE;
    }

    /** Runs blocking work, such as network calls, off the main thread. */
    public Executor ioExecutor() {
        return ioExecutor;
    }

    /** Posts to the main thread. */
    public Executor uiExecutor() {
        return new Handler(Looper.getMainLooper())::post;
    }
}
