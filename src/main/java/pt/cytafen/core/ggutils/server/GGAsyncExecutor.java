package pt.cytafen.core.ggutils.server;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs backgroundTask on a shared worker pool and hands its result to the listener on the main
 * thread.
 */
public abstract class GGAsyncExecutor {
    /**
     * One cached pool for all instances: threads are created when needed and reused while idle.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private final GGAsyncTaskListener_v2 _listener;

    public GGAsyncExecutor(GGAsyncTaskListener_v2 listener) {
        _listener = listener;
    }

    protected abstract GGAsyncTaskResult backgroundTask(String... strings);

    public void executeAsync(final String... params) {
        // Bound to the main looper, so onFinishedTask runs on the main thread even when
        // executeAsync is called from a worker.
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            final GGAsyncTaskResult result = backgroundTask(params);
            main.post(() -> _listener.onFinishedTask(result));
        });
    }
}
